/*
 * Bluetooth ESC receipt printing over the Flutter channel xs_gprinter_tsc.ble.esc: one shared
 * instance receives the calls, connects through the base class, and builds receipts through
 * EscCommander. Connection, status, format and print calls answer for themselves, often later from
 * a callback that uses the reply it captured. Every command-building call only forwards its
 * arguments to EscCommander and is answered with null at the end of onMethodCall.
 * selectAndConnectBlueTooth opens the picker and parks its reply until onActivityResult restores
 * it for the base class. print hands EscCommander's print to TaskExecutor and replies with its
 * outcome.
 */
package plugin.printer.bluetooth;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.gprinter.utils.Command;
import com.gprinter.utils.ConnMethod;
import com.gprinter.utils.ReceiptLayout;
import com.ixmeto.xs_gprinter_tsc.core.AppPreferences;
import com.ixmeto.xs_gprinter_tsc.core.BlueToothDeviceActivity;
import com.ixmeto.xs_gprinter_tsc.core.PrinterManager;
import com.ixmeto.xs_gprinter_tsc.core.TaskExecutor;

import xs.device.ConnectionInfo;

import xs.printer.Logger;
import plugin.printer.base.PrinterPluginBase;
import xs.printer.callback.BooleanCallback;
import xs.printer.callback.PrinterCallback;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

public class BluetoothPrinterPlugin extends PrinterPluginBase {

    /**
     * Created by attachToEngine; detachFromEngine relies on it already being set.
     */
    private MethodChannel channel;


    /**
     * Returns the single instance from InstanceHolder, created when getInstance first touches that
     * class.
     */
    public static BluetoothPrinterPlugin getInstance(){


        return InstanceHolder.instance;
    }

    private void startDeviceSelection(){

        // The flag is raised before the picker starts so its result is recognised; request code 0
        // sends it to the base class's Bluetooth branch.
        awaitingDeviceSelection = true;
        selectionResult = result;
        activity.startActivityForResult(new Intent(activity, BlueToothDeviceActivity.class), 0);
    }
    /**
     * 标识由本插件发起的请求
     */
    private boolean awaitingDeviceSelection = false;
    /**
     * The selectAndConnectBlueTooth call's reply, kept while the picker is open, since other calls
     * replace result meanwhile.
     */
    private SafeResult selectionResult;
    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // The base call stores the call and builds this.result. Every reply below goes through it;
        // a reply that comes later goes through the copy its call kept, as the next call replaces
        // this.result.
        super.onMethodCall(call, result);
        // Cases that return have answered or will answer on their own; cases that break fall
        // through to the null reply at the end.
        switch (call.method){
            case "init":
                EscCommander.getInstance().init();
                // Answers true as soon as EscCommander's init returns.
                this.result.success(true);
                return;
            case "selectAndConnectBlueTooth":
              // No reply is sent here; the kept reply is answered once the picker closes.
              startDeviceSelection();
                return;

            case  "autoConnectLastBlueTooth":
                autoConnectLastDevice();
                return;
            case "connect":
                connect();
                return;
            case "isConnected":
                isConnected();
                return;
            case "disconnect":
                disconnect();
                return;
            case "drawImage":{
                // Image calls are answered with null, even when no image bytes were passed.
                drawImage(call);
                break;
            }

            case "addInitializePrinter":{
                EscCommander.getInstance().initializePrinter();
                break;
            }

            case "addSelectJustification":{
                String just =  call.argument("just");
                EscCommander.getInstance().setAlignment(just);
                break;
            }

            case "addSetCharcterSize":{
                String width =  call.argument("width");
                String height =  call.argument("height");
                EscCommander.getInstance().setFontSize(width,height);
                break;
            }

            case "addText":{
                String text =  call.argument("text");
                EscCommander.getInstance().addText(text);
                break;
            }

            case "addPrintAndLineFeed":{
                EscCommander.getInstance().printAndLineFeed();
                break;
            }

            case "addSelectPrintingPositionForHRICharacters":{
                String position =  call.argument("position");
                EscCommander.getInstance().setHriPosition(position);
                break;
            }

            case "addSetBarcodeHeight":{
                Integer height =  call.argument("height");
                // A missing integer argument is logged and the command is skipped, but the call is
                // still answered with null; the later integer cases follow the same rule.
                if(height==null){
                    Logger.error("addSetBarcodeHeight调用失败，未传参数");
                    break;
                }
                EscCommander.getInstance().setBarcodeHeight(height);
                break;
            }

            case "addSetBarcodeWidth":{
                Integer width =  call.argument("width");
                if(width==null){
                    Logger.error("addSetBarcodeWidth调用失败，未传参数");
                    break;
                }
                EscCommander.getInstance().setBarcodeWidth(width);
                break;
            }

            case "addCODE128":{
                String content =  call.argument("content");

                EscCommander.getInstance().printBarcode(content);
                break;
            }

            case "addSelectErrorCorrectionLevelForQRCode":{
                Integer n =  call.argument("n");
                if(n==null){
                    Logger.error("addSelectErrorCorrectionLevelForQRCode调用失败，未传参数");
                    break;
                }
                EscCommander.getInstance().setQrCodeErrorCorrectionLevel(n);
                break;
            }

            case "addSelectSizeOfModuleForQRCode":{
                Integer n =  call.argument("n");
                if(n==null){
                    Logger.error("addSelectSizeOfModuleForQRCode调用失败，未传参数");
                    break;
                }
                EscCommander.getInstance().setQrCodeModuleSize(n);
                break;
            }

            case "addStoreQRCodeData":{
                String content =  call.argument("content");

                EscCommander.getInstance().storeQrCode(content);
                break;
            }

            case "addPrintQRCode":{


                EscCommander.getInstance().printQrCode();
                break;
            }

            case "addSelectCharacterFont":{
                String font =  call.argument("font");
                EscCommander.getInstance().setCharacterFont(font);
                break;
            }

            case "addPrintAndFeedLines":{
                Integer n =  call.argument("n");
                if(n==null){
                    Logger.error("addPrintAndFeedLines调用失败，未传参数");
                    break;
                }
                EscCommander.getInstance().printAndFeedLines(n);
                break;
            }

            case "addTurnEmphasizedModeOnOrOff":{
                String enable =  call.argument("enable");
                EscCommander.getInstance().setEmphasizedMode(enable);
                break;
            }

            case "addCutPaper":{

                EscCommander.getInstance().cutPaper();
                break;
            }

            case "addGeneratePlus":{
                String foot =  call.argument("foot");
                Integer t1 =  call.argument("t1");
                Integer t2 =  call.argument("t2");
                // t1 and t2 must both be present, while foot is passed on as given.
                if(t1 == null || t2 == null){

                    Logger.error("调用addGeneratePlus失败，t1 = "+t1 + ", t2 = "+t2);
                    break;
                }
                EscCommander.getInstance().generatePlus(foot,t1,t2);
                break;
            }

            case "formatTwoData":{
                String leftText =  call.argument("leftText");
                String rightText =  call.argument("rightText");
                // When either side is empty, ReceiptLayout is skipped and the texts are joined with one
                // space. A null side appears as the text "null".
                if(TextUtils.isEmpty(leftText) || TextUtils.isEmpty(rightText)){
                    this.result.success(leftText +" " + rightText);
                    return;
                }

                // With both texts non-empty, ReceiptLayout lays them out as two columns, and that
                // string is the reply.
                String text = ReceiptLayout.twoColumns(leftText,rightText);
                this.result.success(text);
                return;
            }

            case "print":{
                // The reply is captured because a later call may replace this.result before the
                // task runs; any exception from print becomes a false reply.
                SafeResult reply = this.result;
                TaskExecutor.getInstance().executeAfter(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            boolean result = EscCommander.getInstance().print(handler);
                            reply.success(result);
                        }catch (Exception exception){
                            reply.success(false);
                        }

                    }
                });
                return;
            }
        }

        // Reached by every case that breaks and by any method name not listed above.
        this.result.success(null);
    }



    private void connect() {

        // Uses an empty address when macAddress is missing or empty, and an empty device name.
        connectToDevice(getArgumentOrDefault("macAddress",""),"");
    }

    private void disconnect() {
       boolean closed = PrinterManager.close();
       this.result.success(closed);
    }

    /**
     * Holder class: instance is created once, on the first access to this class.
     */
    static class InstanceHolder {
        static BluetoothPrinterPlugin instance = new BluetoothPrinterPlugin() ;
    }
    private void isConnected() {

        // Captured so the callback answers this call even if another call arrives first.
        SafeResult reply = this.result;
        EscCommander.getInstance().checkConnected(new BooleanCallback() {
            @Override
            public void onResult(boolean connected) {
                reply.success(connected);
            }
        });

    }

    public void detachFromEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        // Clearing the handler stops further calls from reaching this instance.
        channel.setMethodCallHandler(null);
    }

    public void attachToEngine(BinaryMessenger messager){
        // A new channel replaces any earlier one each time the engine attaches.
        channel = new MethodChannel(messager, "xs_gprinter_tsc.ble.esc");
        channel.setMethodCallHandler(this);
    }

    private void drawImage(MethodCall call){
        byte[] image = call.argument("image");
        Integer width = call.argument("width");
        // Without image bytes nothing is drawn; a missing width uses the single-argument
        // printBitmap.
        if(image == null){
            return;
        }
        Bitmap bitmap =  BitmapFactory.decodeByteArray(image, 0, image.length);
        if(width == null){
            EscCommander.getInstance().printBitmap(bitmap);
        }else {
            EscCommander.getInstance().printBitmap(bitmap,width);
        }
    }

    private void autoConnectLastDevice() {
        // Reads the address and name the base class saved when the picker returned an address.
        String macAddress = AppPreferences.getInstance(activity).getString("", "key_mac_address2");
        String deviceName = AppPreferences.getInstance(activity).getString("", "key_device_name2");
        // With no saved address the call is answered at once with status false, an empty address
        // and the saved name.
        if(TextUtils.isEmpty(macAddress)){
            Logger.debug("自动连接失败，Mac地址为空");
            this.result.success(buildStatusMap(false,"", deviceName));
            return;
        }else {
            Logger.debug("自动连接，Mac地址 = "+macAddress);
        }
        // Otherwise the reply comes later from connectToDevice's listener.
        connectToDevice(macAddress,deviceName);
    }

    @Override
    protected void connectToDevice(String macAddress,String name){


        // Bluetooth uses ESC command mode, unlike the TSC mode of the base class's other
        // transports.
        ConnectionInfo.ConnectionBuilder builder = new ConnectionInfo.ConnectionBuilder();
        // 设置上下文
        builder.setContext(activity);
        //设备连接方式  SERIALPORT,BLUETOOTH,USB,WIFI
        builder.setConnectionType(ConnMethod.BLUETOOTH);
        //设置蓝牙连接mac地址
        builder.setMacAddress(macAddress);

        //设置打印机指令模式
        builder.setCommand(Command.ESC);


        //设置回调
        builder.setCallback(new PrinterCallback(activity,handler));

        // Captured so the connect listener answers the call that started it: connect,
        // autoConnectLastBlueTooth, or the picker's restored selection reply.
        SafeResult reply = this.result;
        PrinterManager.connect(builder.build(), new PrinterManager.ConnectListener() {
            @Override
            public void onConnectResult(boolean isConnnected) {
                // The status map is the reply on failure too, so callers read its status field.
                Map<String, Object> map = buildStatusMap(isConnnected,macAddress, name);
                reply.success(map);

            }
        });

    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {


        // Results from pickers this plugin did not open return false and leave this.result
        // untouched.
        if(!awaitingDeviceSelection){
            // 不是本插件中打开的其它设备
            return  false;
        }

        // The flag is cleared first so one selection is handled only once. The kept reply then
        // becomes this.result for the base class, whose Bluetooth branch answers it with null or
        // passes it to connectToDevice.
        awaitingDeviceSelection = false;
        this.result = selectionResult;
        return super.onActivityResult(requestCode,resultCode,data);
    }
}
