/*
 * Int constants named after string entries. PrinterCallback passes conning, checking and
 * conn_success to Context.getString, so these values are used as string resource ids. Each must
 * match the id the resource table gives that string. Otherwise getString returns a different
 * string or throws Resources.NotFoundException.
 */
package xs.printer;

public final class StringResources {
  /**
   * Order and Quantity come before the lowercase names because uppercase letters sort first. The
   * values rise in the same order as the names.
   */
  public static final int Order = 2131820544;
  public static final int Quantity = 2131820545;
  public static final int abc_action_bar_home_description = 2131820546;
  public static final int abc_action_bar_up_description = 2131820547;
  public static final int abc_action_menu_overflow_description = 2131820548;
  public static final int abc_action_mode_done = 2131820549;
  public static final int abc_activity_chooser_view_see_all = 2131820550;
  public static final int abc_activitychooserview_choose_application = 2131820551;
  public static final int abc_capital_off = 2131820552;
  public static final int abc_capital_on = 2131820553;
  public static final int abc_menu_alt_shortcut_label = 2131820554;
  public static final int abc_menu_ctrl_shortcut_label = 2131820555;
  public static final int abc_menu_delete_shortcut_label = 2131820556;
  public static final int abc_menu_enter_shortcut_label = 2131820557;
  public static final int abc_menu_function_shortcut_label = 2131820558;
  public static final int abc_menu_meta_shortcut_label = 2131820559;
  public static final int abc_menu_shift_shortcut_label = 2131820560;
  public static final int abc_menu_space_shortcut_label = 2131820561;
  public static final int abc_menu_sym_shortcut_label = 2131820562;
  public static final int abc_prepend_shortcut_label = 2131820563;
  public static final int abc_search_hint = 2131820564;
  public static final int abc_searchview_description_clear = 2131820565;
  public static final int abc_searchview_description_query = 2131820566;
  public static final int abc_searchview_description_search = 2131820567;
  public static final int abc_searchview_description_submit = 2131820568;
  public static final int abc_searchview_description_voice = 2131820569;
  public static final int abc_shareactionprovider_share_with = 2131820570;
  public static final int abc_shareactionprovider_share_with_application = 2131820571;
  public static final int abc_toolbar_collapse_description = 2131820572;
  /**
   * The values jump from 2131820572 to 2131820588 here, so an id can't be found by counting
   * entries.
   */
  public static final int app_name = 2131820588;
  public static final int blue_label = 2131820600;
  public static final int bluetooth_is_not_enabled = 2131820601;
  public static final int camera = 2131820604;
  public static final int camera_permission = 2131820605;
  public static final int cancel = 2131820606;
  public static final int cashier = 2131820607;
  public static final int check_state = 2131820611;
  /**
   * Used for the onCheckCommand toast in PrinterCallback.
   */
  public static final int checking = 2131820612;
  public static final int complete = 2131820633;
  public static final int conn_fail = 2131820634;
  public static final int conn_first = 2131820635;
  /**
   * Used for the onSuccess toast in PrinterCallback.
   */
  public static final int conn_success = 2131820636;
  public static final int conned = 2131820637;
  /**
   * Used for the onConnecting toast in PrinterCallback.
   */
  public static final int conning = 2131820638;
  public static final int disconnect = 2131820639;
  public static final int ethernet_label = 2131820641;
  /**
   * Shares its name with PrinterConfig.gap but holds a different value, so the two are not
   * interchangeable.
   */
  public static final int gap = 2131820645;
  public static final int gps_permission = 2131820646;
  public static final int ip_is_illegal = 2131820679;
  public static final int name = 2131820731;
  public static final int no_permission = 2131820732;
  public static final int no_read = 2131820733;
  public static final int none_usb_device = 2131820734;
  public static final int not_connected = 2131820735;
  public static final int ok = 2131820736;
  public static final int paired = 2131820737;
  public static final int pdf_error = 2131820743;
  public static final int permission = 2131820744;
  public static final int price = 2131820809;
  public static final int print_example = 2131820810;
  public static final int print_fail = 2131820811;
  public static final int print_menu = 2131820812;
  public static final int print_pdf = 2131820813;
  public static final int print_state = 2131820814;
  public static final int print_success = 2131820815;
  public static final int print_xml = 2131820816;
  public static final int scan_connect = 2131820819;
  public static final int search_bt = 2131820820;
  public static final int search_menu_title = 2131820821;
  public static final int searching = 2131820822;
  public static final int send_fail = 2131820823;
  public static final int send_success = 2131820824;
  public static final int serial_device = 2131820825;
  public static final int status_bar_notification_info_overflow = 2131820826;
  public static final int status_error = 2131820827;
  public static final int status_fail = 2131820828;
  public static final int status_feed = 2131820829;
  public static final int status_normal = 2131820830;
  public static final int status_open = 2131820831;
  public static final int status_out_of_paper = 2131820832;
  public static final int status_overheated = 2131820833;
  /**
   * Named like PrinterConfig.baudrate but with a different value; the two constants are separate.
   */
  public static final int str_baudrate = 2131820858;
  public static final int str_no_serialport = 2131820859;
  public static final int str_serialport_path = 2131820860;
  public static final int tip = 2131820861;
  public static final int total_amount = 2131820862;
  public static final int unpaired = 2131820880;
  public static final int usb_label = 2131820905;
}
