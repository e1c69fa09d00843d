/*
 * Shared base for Flutter method-channel printer plugins: it keeps the current call, a one-shot
 * reply wrapper and the host activity, reads arguments with defaults, and turns device-picker
 * results into printer connections. bindActivity has to run first, because onMethodCall only wraps
 * the reply once an activity is bound; subclasses then dispatch each call and answer through
 * result. onActivityResult maps request codes 0 to 3 to Bluetooth, USB, Wi-Fi and serial-port
 * pickers. The USB, Wi-Fi and serial branches build a ConnectionInfo directly, while Bluetooth
 * goes through the subclass's connectToDevice. A main-thread Handler, given to each
 * PrinterCallback, turns messages into toasts and dialogs.
 */
package plugin.printer.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.gprinter.utils.ByteUtils;
import com.gprinter.utils.Command;
import com.gprinter.utils.ConnMethod;
import com.gprinter.utils.LogUtils;
import com.ixmeto.xs_gprinter_tsc.core.AppPreferences;
import com.ixmeto.xs_gprinter_tsc.core.PrinterManager;
import com.ixmeto.xs_gprinter_tsc.core.SerialPortDeviceActivity;
import com.ixmeto.xs_gprinter_tsc.core.UsbDeviceUtil;
import com.ixmeto.xs_gprinter_tsc.core.WifiDeviceActivity;

import xs.device.ConnectionInfo;

import xs.printer.StringResources;
import xs.printer.callback.PrinterCallback;

import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public abstract class PrinterPluginBase implements MethodChannel.MethodCallHandler {


    /**
     * The call being handled, replaced on every onMethodCall, so the argument readers below always
     * read the latest call.
     */
    protected MethodCall methodCall;
    /**
     * Reply wrapper for the latest call; code that answers later must keep its own reference,
     * because the next call overwrites this field.
     */
    protected SafeResult result;
    /**
     * Set by bindActivity and needed for toasts, dialogs, string lookup, preferences and the
     * UI-thread replies of SafeResult.
     */
    protected Activity activity;

    /**
     * 获取字符串参数，如果未传递，则使用默认值
     */
    public String getArgumentOrDefault(String name,String defaultValue) {

        String value = methodCall.argument(name);
        // A missing argument and an empty one both fall back to defaultValue.
        if(TextUtils.isEmpty(value)){
            return defaultValue;
        }

        return value;

    }
    // 定义Handler对象
    protected final Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message message) {
            String status;

            // message.what picks the action: 0 toasts obj as text, 1 maps arg1 to a status text, 2
            // closes the connection and toasts obj, 3 shows obj in a dialog. Because the handler
            // is bound to the main looper, these UI calls run on the UI thread whatever thread
            // sends the message.
            switch (message.what) {
                case 0:// 提示消息
                    status = (String) message.obj;

                    Toast.makeText(activity, status, Toast.LENGTH_SHORT).show();
                    break;

                case 1:// 打印机状态
                    // arg1 codes: -1 opens a failure dialog, while 1, 0, -2, -3 and -4 toast the
                    // feed, normal, out-of-paper, open and overheated texts; any other value shows
                    // nothing.
                    if (message.arg1 == -1) {
                        new AlertDialog.Builder(activity)
                                .setTitle(getStringResource(StringResources.tip))
                                .setMessage(getStringResource(StringResources.status_fail))
                                .setPositiveButton(getStringResource(StringResources.ok),
                                        new DialogInterface.OnClickListener() {
                                            // The button has no action of its own and only
                                            // dismisses the dialog.
                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog, int which) {
                                            }
                                        }).create().show();

                    } else if (message.arg1 == 1) {
                        Toast.makeText(activity, getStringResource(StringResources.status_feed),
                                Toast.LENGTH_SHORT).show();
                    } else if (message.arg1 == 0) {
                        Toast.makeText(activity, getStringResource(StringResources.status_normal),
                                Toast.LENGTH_SHORT).show();
                    } else if (message.arg1 == -2) {
                        Toast.makeText(activity, getStringResource(StringResources.status_out_of_paper), Toast.LENGTH_SHORT).show();
                    } else if (message.arg1 == -3) {
                        Toast.makeText(activity, getStringResource(StringResources.status_open),
                                Toast.LENGTH_SHORT).show();
                    } else if (message.arg1 == -4) {
                        Toast.makeText(activity, getStringResource(StringResources.status_overheated),
                                Toast.LENGTH_SHORT).show();
                    }

                    break;

                case 2:// 关闭打印机连接并提示
                    // 在子线程中关闭打印机连接
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The close runs on its own thread so the main looper does not wait on
                            // it; the toast below is shown at once, without waiting for the close.
                            if (PrinterManager.getPrinter() != null) {
                                PrinterManager.close();
                            }
                        }
                    }).start();
                    status = (String) message.obj;
                    Toast.makeText(activity,status,Toast.LENGTH_SHORT).show();
                    break;

                case 3:// 弹窗提示
                    status = (String) message.obj;
                    new AlertDialog.Builder(activity)
                            .setTitle(getStringResource(StringResources.tip))
                            .setMessage(status)
                            .setPositiveButton(getStringResource(StringResources.ok),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                                DialogInterface dialog, int which) {
                                        }
                                    }).create().show();
                    break;
            }
        }

    };

    /**
     * Returns defaultValue only when the argument is absent; a passed zero is kept, unlike the
     * empty-string rule of getArgumentOrDefault.
     */
    public int getIntArgument(String name, int defaultValue) {

        Integer value = methodCall.argument(name);
        if (value == null) {

            return defaultValue;
        }

        return value;
    }


    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        this.methodCall = call;
        // The reply wrapper is rebuilt only once an activity is bound, since SafeResult posts its
        // reply through that activity.
        if(this.activity!=null){
            this.result = new SafeResult(activity,result);
        }


    }

    public void bindActivity(ActivityPluginBinding activityPluginBinding) {
        activity = activityPluginBinding.getActivity();

    }

    /**
     * Acts only when resultCode is RESULT_OK: requestCode 0 is the Bluetooth picker, 1 USB, 2
     * Wi-Fi and 3 serial port. It returns true in every case, including cancelled pickers and
     * unknown codes.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 0:
                    //扫描页面返回蓝牙
                    String macAddress = data.getStringExtra("address");
                    // 获取蓝牙连接的名字
                    String name = data.getStringExtra("name");

                    // The picker may answer without an address; the empty check below replies null.
                    byte[] bytes = macAddress == null ? new byte[0] : macAddress.getBytes();
                    bytes = ByteUtils.copyOf(bytes);

                    LogUtils.printHex(bytes);

                    // A missing or empty address answers the pending call with null; otherwise the
                    // address and name are saved to preferences for a later reconnect and the
                    // subclass connects.
                    if (TextUtils.isEmpty(macAddress)) {
                        // 调用失败，返回Null
                        this.result.success(null);
                    } else {

                        // 保存连接信息
                        AppPreferences.getInstance(this.activity).putString(macAddress, "key_mac_address2");
                        AppPreferences.getInstance(this.activity).putString(name, "key_device_name2");
                        // 连接蓝牙设备
                        connectToDevice(macAddress, name);
                    }
                    break;
                case 1:

                    // 获取usb设备
                    String usbName = data.getStringExtra("usb_name");
                    // The USB device is looked up by the name the picker returned.
                    UsbDevice device = UsbDeviceUtil.getUsbDevice(activity, usbName);

                    // Builds a TSC-mode USB connection, with the main-thread handler passed into
                    // its PrinterCallback.
                    ConnectionInfo.ConnectionBuilder builder = new ConnectionInfo.ConnectionBuilder();
                    // 设置上下文
                    builder.setContext(activity);
                    //设备连接方式  SERIALPORT,BLUETOOTH,USB,WIFI
                    builder.setConnectionType(ConnMethod.USB);
                    //设置USB设备
                    builder.setUsbDevice(device);

                    //设置打印机指令模式
                    builder.setCommand(Command.TSC);

                    //设置回调
                    builder.setCallback(new PrinterCallback(activity, handler));
                    // 创建连接
                    PrinterManager.connect(builder.build());
                    break;
                case 2:
                    // 扫描完成后 , 返回wifi设备的Ip
                    String ip = data.getStringExtra(WifiDeviceActivity.KEY_IP_ADDRESS);

                    // Wi-Fi connects to the picked IP on port 9100 in TSC mode, and the listener
                    // answers with the connect outcome as a boolean.
                    ConnectionInfo.ConnectionBuilder cBuilder = new ConnectionInfo.ConnectionBuilder();
                    // 设置上下文
                    cBuilder.setContext(activity);
                    //设备连接方式  SERIALPORT,BLUETOOTH,USB,WIFI
                    cBuilder.setConnectionType(ConnMethod.WIFI);
                    //设置ip地址
                    cBuilder.setIpAddress(ip);
                    //设置端口  9100
                    cBuilder.setPort(9100);

                    //设置打印机指令模式
                    cBuilder.setCommand(Command.TSC);

                    //设置回调
                    cBuilder.setCallback(new PrinterCallback(activity, handler));
                    // 创建连接

                    PrinterManager.connect(cBuilder.build(), new PrinterManager.ConnectListener() {
                        @Override
                        public void onConnectResult(boolean isConnnected) {
                            // Reads the outer result field when the callback runs, so it answers
                            // whichever call is current at that moment.
                            PrinterPluginBase.this.result.success(isConnnected);
                        }
                    });
                    break;
                case 3:
                    // 获取波特率
                    int baudrate = data.getIntExtra(SerialPortDeviceActivity.KEY_BAUDRATE,
                            9600);
                    // 获取串口设备文件路径
                    String serialPortPath = data
                            .getStringExtra(SerialPortDeviceActivity.KEY_PATH);


                    // Serial port uses the picked device path and the picked baud rate, or 9600
                    // when the picker sent none.
                    ConnectionInfo.ConnectionBuilder builder1 = new ConnectionInfo.ConnectionBuilder();
                    // 设置上下文
                    builder1.setContext(activity);
                    //设备连接方式  SERIALPORT,BLUETOOTH,USB,WIFI
                    builder1.setConnectionType(ConnMethod.SERIALPORT);
                    //设置串口设备文件路径
                    builder1.setSerialPortPath(serialPortPath);
                    //设置波特率
                    builder1.setBaudRate(baudrate);

                    //设置打印机指令模式
                    builder1.setCommand(Command.TSC);

                    //设置回调
                    builder1.setCallback(new PrinterCallback(activity, handler));

                    // 获取参数后 , 开始连接打印机
                    PrinterManager.connect(builder1.build());
                    break;
            }

        }
        return true;
    }

    /**
     * Wraps a Flutter reply so it is answered on the UI thread and at most once.
     */
    public static class SafeResult {
        private final Activity activity;
        private final MethodChannel.Result result;
        /**
         * Read and written only inside runnables on the UI thread, so the check and the set cannot
         * interleave.
         */
        private boolean consumed = false;

        SafeResult(Activity context, MethodChannel.Result result) {
            this.activity = context;
            this.result = result;
        }



        public void success(final Object result) {
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Any later success for the same call is logged and dropped instead of being
                    // sent to Flutter.
                    if (consumed) {

                        LogUtils.printError("调用success失败，result已经被消费，result = " + result);
                        return;
                    }

                    SafeResult.this.result.success(result);
                    consumed = true;

                }
            });
        }
    }

    /**
     * 创建状态对象
     */
    protected Map<String, Object> buildStatusMap(boolean status, String macAddress, String name) {
        // These three keys form the reply of the connection calls, sent whether or not the
        // connection succeeded.
        Map<String, Object> map = new HashMap<>();
        map.put("status", status);
        map.put("macAddress", macAddress);
        map.put("name", name);
        return map;
    }


    /**
     * Subclass hook for the Bluetooth connection, called when the picker returns a non-empty
     * address.
     */
    protected abstract void connectToDevice(String macAddress,String name);
    /**
     * Looks the string up through the bound activity, so it needs bindActivity to have run.
     */
    private String getStringResource(int id){
        return activity.getString(id);
    }
}
