/*
 * Maps names to int values, grouped by prefix. Within the add_tag, bind_alias, unbind_alias, hms,
 * push_cat and upsdk groups, values rise by one per name in the order listed. Fields given a value
 * where they are declared are compile-time constants that javac copies into reading classes. The
 * error, success and unknown_exception variants of the tag and alias groups are blank finals
 * filled by the static block, so reading one initializes this class at run time.
 */
package app.push.plugin;

public final class StringRes {
    /**
     * add_tag is inline and sits one below add_tag_error_black_list (2131820573 vs 2131820574),
     * which heads the run filled in the static block.
     */
    public static final int add_tag = 2131820573;
    /**
     * This and the other bare declarations below are blank finals. The compiler requires each one
     * to be assigned exactly once in the static block, so dropping an assignment there fails
     * compilation.
     */
    public static final int add_tag_error_black_list;
    public static final int add_tag_error_count;
    public static final int add_tag_error_exceed;
    public static final int add_tag_error_frequency;
    public static final int add_tag_error_not_online;
    public static final int add_tag_error_null;
    public static final int add_tag_error_repeat;
    public static final int add_tag_error_tagIllegal;
    public static final int add_tag_error_unbind;
    /**
     * add_tag_sn_null keeps an inline value, 2131820583, between add_tag_error_unbind (582) and
     * add_tag_success (584), so the add_tag run has no gaps across both styles.
     */
    public static final int add_tag_sn_null = 2131820583;
    public static final int add_tag_success;
    public static final int add_tag_unknown_exception;
    /**
     * app_name stands alone, and no field here uses 2131820586, 2131820587 or 2131820589.
     */
    public static final int app_name = 2131820588;
    public static final int bind_alias = 2131820590;
    /**
     * The bind_alias error, success and unknown_exception names match the unbind_alias set name
     * for name, with values 2131820591 to 2131820599 against 2131820871 to 2131820879.
     */
    public static final int bind_alias_error_alias_invalid;
    public static final int bind_alias_error_cid_lost;
    public static final int bind_alias_error_connect_lost;
    public static final int bind_alias_error_frequency;
    public static final int bind_alias_error_param_error;
    public static final int bind_alias_error_request_filter;
    public static final int bind_alias_error_sn_invalid;
    public static final int bind_alias_success;
    public static final int bind_alias_unknown_exception;
    /**
     * The hms entries are all inline constants from 2131820648 to 2131820677, one per name with no
     * gaps.
     */
    public static final int hms_abort = 2131820648;
    public static final int hms_abort_message = 2131820649;
    public static final int hms_base_google = 2131820650;
    public static final int hms_base_vmall = 2131820651;
    public static final int hms_bindfaildlg_message = 2131820652;
    public static final int hms_bindfaildlg_title = 2131820653;
    public static final int hms_cancel = 2131820654;
    public static final int hms_check_failure = 2131820655;
    public static final int hms_check_no_update = 2131820656;
    public static final int hms_checking = 2131820657;
    public static final int hms_confirm = 2131820658;
    public static final int hms_download_failure = 2131820659;
    public static final int hms_download_no_space = 2131820660;
    public static final int hms_download_retry = 2131820661;
    public static final int hms_downloading = 2131820662;
    public static final int hms_downloading_loading = 2131820663;
    public static final int hms_downloading_new = 2131820664;
    public static final int hms_gamebox_name = 2131820665;
    public static final int hms_install = 2131820666;
    public static final int hms_install_message = 2131820667;
    public static final int hms_push_channel = 2131820668;
    public static final int hms_push_google = 2131820669;
    public static final int hms_push_vmall = 2131820670;
    public static final int hms_retry = 2131820671;
    public static final int hms_update = 2131820672;
    public static final int hms_update_continue = 2131820673;
    public static final int hms_update_message = 2131820674;
    public static final int hms_update_message_new = 2131820675;
    public static final int hms_update_nettype = 2131820676;
    public static final int hms_update_title = 2131820677;
    /**
     * push_cat_body and push_cat_head are an adjacent pair, 2131820817 and 2131820818.
     */
    public static final int push_cat_body = 2131820817;
    public static final int push_cat_head = 2131820818;
    public static final int status_bar_notification_info_overflow = 2131820826;
    public static final int unbind_alias = 2131820870;
    public static final int unbind_alias_error_alias_invalid;
    public static final int unbind_alias_error_cid_lost;
    public static final int unbind_alias_error_connect_lost;
    public static final int unbind_alias_error_frequency;
    public static final int unbind_alias_error_param_error;
    public static final int unbind_alias_error_request_filter;
    public static final int unbind_alias_error_sn_invalid;
    public static final int unbind_alias_success;
    public static final int unbind_alias_unknown_exception;
    /**
     * The upsdk entries run from 2131820881 to 2131820904 with no gaps, and all are inline.
     */
    public static final int upsdk_app_dl_installing = 2131820881;
    public static final int upsdk_app_download_info_new = 2131820882;
    public static final int upsdk_app_size = 2131820883;
    public static final int upsdk_app_version = 2131820884;
    public static final int upsdk_cancel = 2131820885;
    public static final int upsdk_checking_update_prompt = 2131820886;
    public static final int upsdk_choice_update = 2131820887;
    public static final int upsdk_connect_server_fail_prompt_toast = 2131820888;
    public static final int upsdk_detail = 2131820889;
    public static final int upsdk_getting_message_fail_prompt_toast = 2131820890;
    public static final int upsdk_install = 2131820891;
    public static final int upsdk_no_available_network_prompt_toast = 2131820892;
    public static final int upsdk_ota_app_name = 2131820893;
    public static final int upsdk_ota_cancel = 2131820894;
    public static final int upsdk_ota_force_cancel_new = 2131820895;
    public static final int upsdk_ota_notify_updatebtn = 2131820896;
    public static final int upsdk_ota_title = 2131820897;
    public static final int upsdk_storage_utils = 2131820898;
    public static final int upsdk_store_url = 2131820899;
    public static final int upsdk_third_app_dl_cancel_download_prompt_ex = 2131820900;
    public static final int upsdk_third_app_dl_install_failed = 2131820901;
    public static final int upsdk_third_app_dl_sure_cancel_download = 2131820902;
    public static final int upsdk_update_check_no_new_version = 2131820903;
    public static final int upsdk_updating = 2131820904;
    
    static {
        // These values arrive through class initialization. A reading class sees them only after
        // this block has run, while the inline constants above are already copied into the
        // reader's bytecode.
        add_tag_error_black_list = 2131820574;
        add_tag_error_count = 2131820575;
        add_tag_error_exceed = 2131820576;
        add_tag_error_frequency = 2131820577;
        add_tag_error_not_online = 2131820578;
        add_tag_error_null = 2131820579;
        add_tag_error_repeat = 2131820580;
        add_tag_error_tagIllegal = 2131820581;
        add_tag_error_unbind = 2131820582;
        // add_tag_success and add_tag_unknown_exception skip 2131820583, because add_tag_sn_null
        // holds that value inline.
        add_tag_success = 2131820584;
        add_tag_unknown_exception = 2131820585;
        bind_alias_error_alias_invalid = 2131820591;
        bind_alias_error_cid_lost = 2131820592;
        bind_alias_error_connect_lost = 2131820593;
        bind_alias_error_frequency = 2131820594;
        bind_alias_error_param_error = 2131820595;
        bind_alias_error_request_filter = 2131820596;
        bind_alias_error_sn_invalid = 2131820597;
        bind_alias_success = 2131820598;
        bind_alias_unknown_exception = 2131820599;
        // The unbind_alias block repeats the bind_alias pattern offset by 280, for example
        // 2131820871 - 2131820591 = 280, the same gap as between unbind_alias and bind_alias
        // themselves.
        unbind_alias_error_alias_invalid = 2131820871;
        unbind_alias_error_cid_lost = 2131820872;
        unbind_alias_error_connect_lost = 2131820873;
        unbind_alias_error_frequency = 2131820874;
        unbind_alias_error_param_error = 2131820875;
        unbind_alias_error_request_filter = 2131820876;
        unbind_alias_error_sn_invalid = 2131820877;
        unbind_alias_success = 2131820878;
        // A value edited in this block reaches readers at run time. A changed inline value above
        // takes effect only once the reading classes are recompiled.
        unbind_alias_unknown_exception = 2131820879;
    }
}
