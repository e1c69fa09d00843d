/*
 * Exposes a label printer to Dart over a method channel, with getInstance handing out one lazily
 * created instance that dispatches each call by its method name. Most calls append one command to
 * a shared LabelCommand builder and reply true, or false when "init" has not run yet. "print"
 * checks the printer status and then sends the builder's accumulated bytes, both on the
 * TaskExecutor. Connections go through PrinterManager, and the Bluetooth picker call keeps its
 * reply aside until onActivityResult puts it back. Work that finishes later on another thread
 * captures the current reply object first, because each new call replaces the shared result field.
 */
package tsc.plugin;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Message;
import android.text.TextUtils;

import com.ixmeto.xs_gprinter_tsc.core.AppPreferences;
import com.ixmeto.xs_gprinter_tsc.core.BlueToothDeviceActivity;
import com.ixmeto.xs_gprinter_tsc.core.PrinterManager;
import com.ixmeto.xs_gprinter_tsc.core.TaskExecutor;

import com.gprinter.bean.PrinterDevices;
import com.gprinter.command.EscCommand;
import com.gprinter.command.LabelCommand;
import com.gprinter.io.PortManager;
import com.gprinter.utils.Command;
import com.gprinter.utils.ConnMethod;

import xs.printer.Logger;
import xs.printer.callback.PrinterCallback;
import plugin.printer.base.PrinterPluginBase;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

/**
 * This class turns Flutter method calls into commands on a LabelCommand builder, which is created by
 * "init".
 * Replies go through the inherited result field.
 */
public class TscFlutterPlugin extends PrinterPluginBase {

    /**
     * Holder class: INSTANCE is created only when getInstance first touches this class, and JVM
     * class initialization makes that creation happen once even across threads.
     */
    static class PluginHolder {

        static TscFlutterPlugin INSTANCE = new TscFlutterPlugin();

    }

    public static TscFlutterPlugin getInstance() {
        return PluginHolder.INSTANCE;
    }


    /**
     * Null until "init" runs; each later "init" swaps in a new builder and drops any commands
     * added before it. The add handlers and print check it through isUninitialized.
     */
    LabelCommand labelCommand;
    private MethodChannel channel;


    /**
     * Must run before any call can reach onMethodCall; onDetachedFromEngine later clears the
     * handler on this same channel field.
     */
    public void setupChannel(BinaryMessenger messenger) {
        channel = new MethodChannel(messenger, "xs_gprinter_tsc.ble.tsc");
        channel.setMethodCallHandler(this);
    }


    /**
     * 连接
     */
    private void connect() {

        // Unlike the label commands, an uninitialized builder makes this call answer null, and no
        // connection is attempted, even though connecting does not use labelCommand.
        if (isUninitialized()) {
            result.success(null);
            return;
        }
        String macAddress = getArgumentOrDefault("macAddress", "");
        // Dart passes no name here, so the status map built for the reply gets an empty name.
        connectToDevice(macAddress, "");
    }

    /**
     * @param macAddress mac地址
     * @param name       设备名字
     */
    @Override
    protected void connectToDevice(final String macAddress, final String name) {
        // Describes a Bluetooth connection that speaks the TSC command set; PrinterCallback gets
        // the activity and the shared handler, the same handler that print uses for its status
        // messages.
        PrinterDevices.Build connectionBuilder = new PrinterDevices.Build();
        connectionBuilder.setContext(activity);
        connectionBuilder.setConnMethod(ConnMethod.BLUETOOTH);
        connectionBuilder.setMacAddress(macAddress);
        connectionBuilder.setCommand(Command.TSC);
        connectionBuilder.setCallbackListener(new PrinterCallback(activity, handler));
        // The reply is sent from the listener once the connection attempt finishes, not when this
        // method returns, to the call that asked: a newer call replaces result meanwhile.
        final SafeResult reply = result;
        PrinterManager.connect(connectionBuilder.build(), new PrinterManager.ConnectListener() {
            @Override
            public void onConnectResult(boolean connected) {
                // The map is built from the outcome plus the mac and name this call was given, so
                // the stored name from autoConnectLast flows back to Dart here.
                Map map = buildStatusMap(connected, macAddress, name);
                reply.success(map);
            }
        });
    }

    /**
     * 断开连接
     */
    private void disconnect() {
        if (isUninitialized()) {
            result.success(false);
            return;
        }
        // The boolean from PrinterManager is passed straight back as the reply.
        boolean disconnected = PrinterManager.disconnect();
        result.success(disconnected);
    }

    /**
     * Set by selectDevice and cleared by onActivityResult; while false, activity results are left
     * for other handlers.
     */
    private boolean awaitingDevicePick=false;
    /**
     * The selectAndConnectBlueTooth call's reply, kept while the picker is open.
     */
    private SafeResult pickResult;

    /**
     * 打印机是否连接
     */
    private void isConnected() {

        // The status query runs on the TaskExecutor, and the reply is sent from that thread to this
        // call's result, kept before a newer call replaces the field.
        final SafeResult reply = result;
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // There is no init check, so this query works without a builder, and a missing
                // port counts as not connected.
                PortManager port = PrinterManager.getPrinter();
                if (port == null) {
                    reply.success(false);
                    return;
                }
                Command language = port.getCommand();
                try {
                    // Waits up to 2000 ms for the status. Only status 0 counts as connected, so a
                    // status of 1, or any thrown exception, replies false.
                    int status = PrinterManager.getPrinterStatus(language, 2000L);
                    boolean result = status == 0;
                    reply.success(result);
                } catch (Exception e1) {
                    e1.printStackTrace();
                    reply.success(false);
                }
            }
        });
    }

    /**
     * 打开钱箱或者驱动外接放示灯或者蜂鸣器
     */
    private void openCashDrawer() {
        if (isUninitialized()) {
            result.success(false);
            return;
        }
        // The font must match a LabelCommand.FOOT constant name exactly, because valueOf throws
        // IllegalArgumentException for any other name, the empty default included. t1 and t2 each
        // fall back to 255.
        String font = getArgumentOrDefault("font", "");
        int t1 = getIntArgument("t1", 255);
        int t2 = getIntArgument("t2", 255);
        labelCommand.addCashdrwer(LabelCommand.FOOT.valueOf(font), t1, t2);
        result.success(true);
    }

    /**
     * 清除缓存
     */
    private void clearBuffer() {
        if (isUninitialized()) {
            result.success(false);
            return;
        }
        // Appends a clear-buffer command to the builder; it does not empty the builder itself, so
        // earlier commands are still sent by print.
        labelCommand.addCls();
        result.success(true);
    }

    /**
     * 标签的准备走纸和标签的非打印区域切换时的进纸长度
     */
    private void setGap() {
        if (isUninitialized()) {
            result.success(false);
            return;
        }
        // A missing gap defaults to 0, and that value is still appended.
        int gap = getIntArgument("gap", 0);
        labelCommand.addGap(gap);
        result.success(true);
    }

    /**
     * 标签的准备走纸和标签的非打印区域切换时的进纸长度
     */
    private void setBlackLine() {
        if (isUninitialized()) {
            result.success(false);
            return;
        }
        // As with setGap, a missing value defaults to 0 and is appended.
        int bline = getIntArgument("bline", 0);
        labelCommand.addBline(bline);
        result.success(true);
    }

    /**
     * 标签打印的方向和打印的镜像设置
     */
    private void setDirection() {
        if (isUninitialized()) {
            result.success(false);
            return;
        }
        String dir = getArgumentOrDefault("direction", "");
        String mirror = getArgumentOrDefault("mirror", "");
        // Both names are required; an empty one replies false before valueOf would throw on it.
        if (TextUtils.isEmpty(dir) || TextUtils.isEmpty(mirror)) {
            result.success(false);
            return;
        }

        labelCommand.addDirection(LabelCommand.DIRECTION.valueOf(dir),
                LabelCommand.MIRROR.valueOf(mirror));
        result.success(true);
    }

    /**
     * 设置打印参考点
     */
    private void setReferencePoint() {
        if (isUninitialized()) {
            result.success(false);
            return;
        }

        // Missing coordinates default to the origin, 0,0.
        int x = getIntArgument("x", 0);
        int y = getIntArgument("y", 0);
        labelCommand.addReference(x, y);
        result.success(true);

    }

    /**
     * 设置标签尺寸
     */
    private void setPaperSize() {
        if (isUninitialized()) {
            result.success(false);
            return;
        }
        // Width and height default to 0 and are passed on without range checks.
        int w = getIntArgument("width", 0);
        int h = getIntArgument("height", 0);
        labelCommand.addSize(w, h);
        result.success(true);

    }

    /**
     * 设置打印速度
     */
    private void setSpeed() {
        if (isUninitialized()) {
            result.success(false);
            return;
        }
        String speed = getArgumentOrDefault("speed", "");
        // Unlike setDensity, no empty check comes before valueOf, so the speed must name a SPEED
        // constant.
        labelCommand.addSpeed(LabelCommand.SPEED.valueOf(speed));
        result.success(true);
    }


    /**
     * 设置蜂鸣器显示效果，也可用于报警指示
     */
    private void setSoundLevel() {

        if (isUninitialized()) {
            result.success(false);
            return;
        }

        // Defaults are level 2 and interval 100 when Dart leaves them out.
        int level = getIntArgument("level", 2);
        int interval = getIntArgument("interval", 100);
        labelCommand.addSound(level, interval);
        result.success(true);

    }

    /**
     * 设置打印份数
     */
    private void setPrintCopies() {
        if (isUninitialized()) {
            result.success(false);
            return;
        }
        // m and n each default to 1 and become the two counts of the print command.
        int m = getIntArgument("m", 1);
        int n = getIntArgument("n", 1);
        labelCommand.addPrint(m, n);
        result.success(true);
    }

    /**
     * 标签打印的浓度
     */
    private void setDensity() {
        if (isUninitialized()) {
            result.success(false);
            return;
        }

        String density = getArgumentOrDefault("density", "");
        // An empty density replies false rather than reaching valueOf, which needs an exact
        // DENSITY constant name.
        if (TextUtils.isEmpty(density)) {
            result.success(false);
            return;
        }

        labelCommand.addDensity(LabelCommand.DENSITY.valueOf(density));
        result.success(true);
    }

    /**
     * 标签在打印完成后，需要退出到撕离位置以便进行撕离操作
     */
    private void setTearMode() {
        if (isUninitialized()) {
            result.success(false);
            return;
        }
        String mode = getArgumentOrDefault("mode", "");
        if (TextUtils.isEmpty(mode)) {
            result.success(false);
            return;
        }

        // The mode names an EscCommand.ENABLE constant, so the tear flag uses the enable type from
        // the ESC command set.
        labelCommand.addTear(EscCommand.ENABLE.valueOf(mode));
        result.success(true);
    }

    /**
     * 绘制文字
     */
    private void drawText() {
        if (isUninitialized()) {
            result.success(false);
            return;
        }
        int x = getIntArgument("x", 0);
        int y = getIntArgument("y", 0);
        // Each of these four strings must name an enum constant; fontMulX and fontMulY are both
        // parsed as FONTMUL, one per axis.
        String fontType = getArgumentOrDefault("fontType", "");
        String rotation = getArgumentOrDefault("rotation", "");
        String fontMulX = getArgumentOrDefault("fontMulX", "");
        String fontMulY = getArgumentOrDefault("fontMulY", "");
        String text = getArgumentOrDefault("text", "");
        labelCommand.addText(x, y,
                LabelCommand.FONTTYPE.valueOf(fontType),
                LabelCommand.ROTATION.valueOf(rotation),
                LabelCommand.FONTMUL.valueOf(fontMulX),
                LabelCommand.FONTMUL.valueOf(fontMulY), text);
        result.success(true);
    }

    /**
     * 绘制图片
     */
    private void drawImage() {
        if (isUninitialized()) {
            result.success(false);
            return;
        }
        // The image arrives as encoded bytes; a missing array replies false, but only after all
        // the other arguments have been read.
        byte[] bytes = methodCall.argument("image");
        int x = getIntArgument("x", 0);
        int y = getIntArgument("y", 0);
        int width = getIntArgument("width", 0);
        int rotate = getIntArgument("rotate", 0);

        if (bytes == null) {
            result.success(false);
            return;
        }
        // Decodes the whole array. A non-zero rotate is applied in degrees, so for example 90
        // turns a 200x100 bitmap into 100x200.
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (rotate != 0) {
            bitmap = rotateBitmap(bitmap, rotate);
        }
        Logger.debug("bitmap大小: " + bitmap.getByteCount());
        labelCommand.addBitmap(x, y, width, bitmap);
        result.success(true);
    }

    /**
     * Rotates through a Matrix about the origin, and createBitmap shifts the result so the whole
     * rotated image fits. A null input returns null.
     */
    private Bitmap rotateBitmap(Bitmap bitmap, float rotateDegree) {
        if (null == bitmap) {
            return null;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Matrix mtx = new Matrix();
        mtx.setRotate(rotateDegree);
        Bitmap rotatedBmp = Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx,
                false);
        // createBitmap can hand back the source itself, which then must not be recycled; otherwise
        // the source is recycled so its pixels are freed at once.
        if (rotatedBmp.equals(bitmap)) {
            return rotatedBmp;
        }
        bitmap.recycle();
        return rotatedBmp;
    }

    /**
     * 打开蓝牙设备选择页面
     */
    private void selectDevice() {
        // The reply is parked in pickResult and the flag set before the picker starts, so
        // onActivityResult can put that reply back into result later.
        awaitingDevicePick =true;
        pickResult = result;
        Intent intent = new Intent(activity, BlueToothDeviceActivity.class);
        activity.startActivityForResult(intent, 0);
    }

    /**
     * 自动连接上次
     */
    private void autoConnectLast() {
        // Reads the mac and name saved under these keys; the name goes into the reply even when
        // the mac is empty.
        String mac = AppPreferences.getInstance(activity).getString("", "key_mac_address2");
        String name = AppPreferences.getInstance(activity).getString("", "key_device_name2");
        if (TextUtils.isEmpty(mac)) {
            Logger.debug("自动连接失败，Mac地址为空");
            // Replies with a disconnected status map instead of trying to connect with no address.
            result.success(buildStatusMap(false, "", name));
        } else {
            Logger.debug("自动连接，Mac地址 = " + mac);
            connectToDevice(mac, name);
        }
    }


    /**
     * 添加条码
     */
    private void addBarcode() {
        if (isUninitialized()) {
            result.success(false);
            return;
        }
        int x = getIntArgument("x", 0);
        int y = getIntArgument("y", 0);
        String type = getArgumentOrDefault("type", "");
        int height = getIntArgument("height", 0);
        String readable = getArgumentOrDefault("readable", "");
        String rotation = getArgumentOrDefault("rotation", "");
        int narrow = getIntArgument("narrow", 0);
        int width = getIntArgument("width", 0);
        String content = getArgumentOrDefault("content", "");

        // Only when narrow and width are both 0 is the shorter overload used. Any other pair, for
        // example narrow 2 and width 0, takes the full form and passes both values as given.
        if (narrow == 0 && width == 0)
            labelCommand.add1DBarcode(x, y,
                    LabelCommand.BARCODETYPE.valueOf(type), height,
                    LabelCommand.READABEL.valueOf(readable),
                    LabelCommand.ROTATION.valueOf(rotation), content);
        else labelCommand.add1DBarcode(x, y,
                LabelCommand.BARCODETYPE.valueOf(type), height,
                LabelCommand.READABEL.valueOf(readable),
                LabelCommand.ROTATION.valueOf(rotation), narrow, width, content);

        result.success(true);
    }


    /**
     * 发送自定义指令
     */
    private void sendUserCommand() {
        if (isUninitialized()) {
            result.success(false);
            return;
        }

        // The string is appended to the builder verbatim, with no check of its contents.
        String command = getArgumentOrDefault("command", "");
        labelCommand.addUserCommand(command);
        result.success(true);

    }


    /**
     * 打印
     */
    private void startPrint() {
        if (isUninitialized()) {
            result.success(false);
            return;
        }

        // With no printer, the handler gets what=0 carrying a prompt text, and the call replies
        // false without touching the builder.
        if (PrinterManager.getPrinter() == null) {
            Message message = new Message();
            message.what = 0;
            message.obj = "请先连接打印机";
            handler.sendMessage(message);
            result.success(false);
            return;
        }

        // The status check and sending happen on the TaskExecutor. A non-zero status sends what=1
        // with the status in arg1 and replies false. The reply goes to this call's result.
        final SafeResult reply = result;
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Queries the status in the connected printer's own command language, waiting
                    // up to 2000 ms.
                    int status = PrinterManager.getPrinterStatus(PrinterManager.getPrinter().getCommand(), 2000L);
                    Logger.debug("打印机状态 = " + status);
                    if (status != 0) {
                        Message message = new Message();
                        message.what = 1;
                        message.arg1 = status;
                        handler.sendMessage(message);
                        reply.success(false);
                        return;
                    }

                    // 返回拼接好的TSC命令并发送
                    boolean result = PrinterManager.getPrinter().writeDataImmediately(labelCommand.getCommand());
                    // The reply is what writeDataImmediately returned for the builder's whole
                    // command. The builder is read only when the task runs, so commands added
                    // before then are included.
                    Logger.error("打印结果 = " + result);
                    reply.success(result);
                } catch (Exception e) {
                    e.printStackTrace();
                    reply.success(false);
                }
            }
        });


    }

    /**
     * Logs and returns true when init has not run; each caller then sends its own reply, false for
     * most of them.
     */
    private boolean isUninitialized() {
        if (labelCommand == null) {
            Logger.error("未执行tsc初始化命令，请先调用init进行初始化");
            return true;
        }
        return false;

    }


    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Every case below replies through this.result, not the result parameter, so each one
        // relies on the super call; only an unknown method name uses the parameter.
        super.onMethodCall(call, result);

        switch (call.method) {
            case "init":
                // A fresh builder on each init, so a label built up after one init is discarded by
                // the next.
                labelCommand = new LabelCommand();
                this.result.success(true);
                return;
            case "isConnected":
                isConnected();
                return;
            case "selectAndConnectBlueTooth":
                selectDevice();
                return;
            case "connect":
                connect();
                return;
            case "autoConnectLastBlueTooth":
                autoConnectLast();
                return;
            case "disconnect":
                disconnect();
                return;
            case "addUserCommand":
                sendUserCommand();
                return;
            case "addSize":
                setPaperSize();
                return;
            case "addGap":
                setGap();
                return;
            case "addBline":
                setBlackLine();
                return;
            case "addDirection":
                setDirection();
                return;
            case "addReference":
                setReferencePoint();
                return;
            case "addDensity":
                setDensity();
                return;
            case "addTear":
                setTearMode();
                return;
            case "addCls":
                clearBuffer();
                return;
            case "addText":
                drawText();
                return;
            case "addSpeed":
                setSpeed();
                return;
            case "add1DBarcode":
                addBarcode();
                return;
            case "addPrint":
                setPrintCopies();
                return;
            case "addSound":
                setSoundLevel();
                return;
            case "addCashdrwer":
                openCashDrawer();
                return;
            case "drawImage":
                drawImage();
                return;
            case "print":
                startPrint();
                return;
        }
        // Reached only when no case matched, since every case returns.
        result.notImplemented();
    }

    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
      // Results are handled only while a picker started by selectDevice is pending; the request
      // code is not compared.
      if(!awaitingDevicePick) {
          return false;
      }
      awaitingDevicePick = false;
      // Puts the picker call's reply back into result before the inherited handling runs, so that
      // handling sees the reply of selectAndConnectBlueTooth rather than that of whichever call
      // came last.
      result = pickResult;
        return super.onActivityResult(requestCode, resultCode, data);
    }
}
