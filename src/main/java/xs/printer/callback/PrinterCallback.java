package xs.printer.callback;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.gprinter.utils.b;
import com.gprinter.utils.g_2;

import app.device.info.ConnectionInfo;

import xs.printer.StringResources;

/**
 * Shows toasts through context and posts two of its events to handler as what 2, with a text in
 * obj.
 */
public class PrinterCallback implements b {

    private final Context context;
    private final Handler handler;

    public PrinterCallback(Context context, Handler printerHandler) {
        this.context = context;
        handler = printerHandler;
    }

    private String getString(int resId) {
        return context.getString(resId);
    }

    @Override
    public void b() {
        // Toast.makeText needs a thread with a Looper, so these callbacks must be called on one.
        Toast.makeText(context, getString(StringResources.conning), Toast.LENGTH_SHORT).show();
        g_2.a("连接中");
    }

    @Override
    public void c() {
        g_2.a("断开连接");
        // Disconnect and connection failure both use what 2. The receiver can tell them apart only
        // by the text in obj.
        Message message = handler.obtainMessage(2);
        message.obj = "断开连接";
        message.sendToTarget();
    }

    @Override
    public void d() {
        Toast.makeText(context, getString(StringResources.checking), Toast.LENGTH_SHORT).show();
        g_2.a("查询中");
    }

    @Override
    public void a(ConnectionInfo connectionInfo) {
        Toast.makeText(context, getString(StringResources.conn_success), Toast.LENGTH_SHORT).show();

        if (connectionInfo != null) {
            g_2.a("连接成功:" + connectionInfo.toString());
        } else {
            g_2.a("连接成功");
        }
    }

    @Override
    public void a(byte b[]) {
        // new String(b) decodes the bytes with the platform default charset.
        g_2.a("收到数据: " + new String(b));
    }

    @Override
    public void a() {
        g_2.a("连接失败");
        Message message = handler.obtainMessage(2);
        message.obj = "连接失败";
        message.sendToTarget();
    }
}
