/*
 * Turns the printer library's connection events into feedback. Connecting, checking and success
 * show short toasts whose text comes from StringResources ids. Disconnect and failure post a
 * message with what = 2 to the handler given at construction, so the handler's owner can react.
 * Every event is also logged through LogUtils.
 */
package xs.printer.callback;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.gprinter.utils.CallbackListener;
import com.gprinter.utils.LogUtils;

import app.device.info.ConnectionInfo;

import xs.printer.StringResources;

public class PrinterCallback implements CallbackListener {

    private final Context context;
    private final Handler handler;

    public PrinterCallback(Context context, Handler printerHandler) {
        this.context = context;
        handler = printerHandler;
    }

    /**
     * Ids are resolved against the stored context, which must be able to load the app's string
     * resources.
     */
    private String getString(int resId) {
        return context.getString(resId);
    }

    @Override
    public void onConnecting() {
        // Toast.makeText needs a thread with a Looper, so the toast events must arrive on such a
        // thread.
        Toast.makeText(context, getString(StringResources.conning), Toast.LENGTH_SHORT).show();
        LogUtils.print("连接中");
    }

    @Override
    public void onDisconnect() {
        LogUtils.print("断开连接");
        // obtainMessage ties the message to this handler, and sendToTarget queues it on that
        // handler's looper. Disconnect and failure both use what = 2 and differ only in obj.
        Message message = handler.obtainMessage(2);
        message.obj = "断开连接";
        message.sendToTarget();
    }

    @Override
    public void onCheckCommand() {
        Toast.makeText(context, getString(StringResources.checking), Toast.LENGTH_SHORT).show();
        LogUtils.print("查询中");
    }

    @Override
    public void onSuccess(ConnectionInfo connectionInfo) {
        Toast.makeText(context, getString(StringResources.conn_success), Toast.LENGTH_SHORT).show();

        if (connectionInfo != null) {
            LogUtils.print("连接成功:" + connectionInfo.toString());
        } else {
            LogUtils.print("连接成功");
        }
    }

    @Override
    public void onReceive(byte b[]) {
        // new String(b) decodes the bytes with the platform default charset.
        LogUtils.print("收到数据: " + new String(b));
    }

    @Override
    public void onFailure() {
        LogUtils.print("连接失败");
        Message message = handler.obtainMessage(2);
        message.obj = "连接失败";
        message.sendToTarget();
    }
}
