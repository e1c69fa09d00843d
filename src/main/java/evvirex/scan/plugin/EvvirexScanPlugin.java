/*
 * Serves a Flutter method channel that opens a scan screen, checks or requests camera permission,
 * decodes a barcode from a picked album image, and renders a QR code as JPEG bytes.
 * onAttachedToEngine registers that channel, a platform view factory, an activity lifecycle
 * tracker and a bridge channel. The activity field, kept current by the attach callbacks and the
 * tracker, is the host for every call. onMethodCall wraps each Result in SingleUseResult so that
 * at most one success goes back per call. Permission answers arrive later through
 * onRequestPermissionsResult, which replies through permissionResult.
 */
package evvirex.scan.plugin;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.mlkit.vision.barcode.Barcode;
import com.king.mlkit.vision.barcode.BarcodeDecoder;
import com.king.mlkit.vision.camera.analyze.Analyzer;
import com.ixmeto.hanzoscanplugin.core.ScanConfig;
import com.ixmeto.hanzoscanplugin.core.XsScanActivity;
import com.ixmeto.hanzoscanplugin.core.scan.ScanViewFactory;
import com.ixmeto.hanzoscanplugin.core.util.ActivityResultHelper;
import com.ixmeto.hanzoscanplugin.core.util.Logger;
import com.ixmeto.hanzoscanplugin.core.util.PermissionUtils;
import com.ixmeto.hanzoscanplugin.core.util.QrCodeGenerator;
import com.ixmeto.hanzoscanplugin.pick.PickScanActivity;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EvvirexScanPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware, PluginRegistry.RequestPermissionsResultListener {

    /**
     * Written from two places: the attach callbacks, and ActivityTracker on each resume of any
     * activity except XsScanActivity. The last writer wins.
     */
    public Activity activity;
    /**
     * Replaced on every call, so only code that runs synchronously inside onMethodCall
     * (replyResult, generateQrCode) may read it directly. Deferred replies copy it into a local
     * first.
     */
    private SingleUseResult singleResult;
    /**
     * Set just before a permission request and read when the answer arrives. It is not cleared
     * after replying.
     */
    private SingleUseResult permissionResult;

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        // Every call replaces the wrapper. A call that replies later keeps its own: the scan and
        // album callbacks hold it, and a permission request keeps it in permissionResult.
        singleResult = new SingleUseResult(result);
        switch (call.method) {
            case "scan":
                //开启扫码页面
                startScan((HashMap<String,Object>)call.arguments);
                break;
            case "requestScanPermission":
                //检查相机权限
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    boolean hasCameraPermission = PermissionUtils.hasCameraPermission(activity);
                    Log.i("HanzoscanpluginPlugin", "permission check " + (hasCameraPermission ? "success" : "failure"));
                    if (hasCameraPermission) {//有授权
                        replyResult(1);
                    } else {//无授权，请求授权
                        // This must be stored before the request is sent, because the listener
                        // reads it to answer.
                        permissionResult = singleResult;
                        ActivityCompat.requestPermissions(activity, PermissionUtils.CAMERA_PERMISSIONS, 2457);
                    }
                } else {//低于安卓6时检查相机是否可用
                    if (PermissionUtils.isCameraAvailable()) {
                        replyResult(0);
                    } else {
                        PermissionUtils.showPermissionDialog(activity, "扫码识别需要授权，点击确认前往设置，手动开启相机和存储权限");
                        replyResult(-1);
                    }
                }
                break;
            case "scanPhotoAlbum":
                pickFromAlbum();
                break;
            case "getQrCode":
                generateQrCode(call);
                break;
            default:
                // This answers through the raw result, so the wrapper made above is never
                // consumed.
                result.notImplemented();
                break;
        }
    }


    /**
     * The map must hold the four Boolean keys and the Integer uiStyle. A missing key unboxes null
     * and throws before any reply is sent.
     */
    private void startScan(HashMap<String,Object> arguments){

        boolean isFlashLight=(Boolean)arguments.get("isFlashLight");
        boolean isPhotoAlbum=(Boolean)arguments.get("isPhotoAlbum");
        boolean isBarcode=(Boolean)arguments.get("isBarcode");
        boolean isQrCode=(Boolean)arguments.get("isQrCode");
        int uiStyle=(Integer)arguments.get("uiStyle");

        // The wrapper is captured now because singleResult may belong to a later call by the time
        // the scan screen returns.
        SingleUseResult reply = singleResult;
        ActivityResultHelper.Callback callback=(requestCode, resultCode, data) -> {
            // The result code is ignored. Any return without an Intent replies an empty string.
            if (data == null){
                reply.success("");
                return;
            }
            String result = data.getStringExtra("key_scan_result");
            reply.success(result);
        };

        //打开识别页面
        switch (uiStyle){
            case 1:
                XsScanActivity.start(activity,6,new ScanConfig(isFlashLight,isPhotoAlbum,isBarcode,isQrCode),callback);
                break;
            case 2:
                PickScanActivity.start(activity,6,new ScanConfig(isFlashLight,isPhotoAlbum,isBarcode,isQrCode),callback);
                break;
            default:
                Log.d("HanzoscanpluginPlugin","uiStyle = "+uiStyle);
                XsScanActivity.start(activity,6,new ScanConfig(isFlashLight,isPhotoAlbum,isBarcode,isQrCode),callback);
                break;
        }
    }


    private void pickFromAlbum() {
        // setDataAndType sets the URI and the MIME type together, since Intent.setType on its own
        // would clear the data URI.
        Intent intent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        SingleUseResult reply = singleResult;
        // Request code 8. The result code is not checked, so decodeAlbumResult tells a cancel
        // apart only by a null Intent.
        new ActivityResultHelper(activity).startForResult(intent, 8, new ActivityResultHelper.Callback() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                decodeAlbumResult(data, reply);
            }
        });
    }

    private void generateQrCode(MethodCall call) {
        String code = (String) call.argument("code");
        // The size is read as a Number, so a Dart int or double both work. intValue truncates, for
        // example 150.7 becomes 150, and an absent size uses 200.
        Number size = call.argument("size");
        // An empty or null code is logged and the call gets an error.
        if (TextUtils.isEmpty(code)) {
            Log.e("HanzoscanpluginPlugin", "code cannot be empty");
            singleResult.result.error("-1", "code cannot be empty", null);
            return;
        }
        Bitmap bitmap = QrCodeGenerator.createQrCode(code, size == null ? 200 : size.intValue(), null);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // JPEG at quality 100. The standard codec sends the byte array to Dart as a Uint8List.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
        byte[] bytes = byteArrayOutputStream.toByteArray();
        singleResult.success(bytes);
    }

    private void decodeAlbumResult(Intent data, SingleUseResult reply) {
        Bitmap bitmap = null;
        try {
            if (data == null) {
                reply.success("");
                return;
            }
            // The picked URI is loaded as a full bitmap before decoding. An IOException here lands
            // in the catch and replies an empty string.
            bitmap = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), data.getData());
            BarcodeDecoder.process(bitmap, new Analyzer.OnAnalyzeListener<List<Barcode>>() {
                        @Override
                        public void onSuccess(List<Barcode> result) {
                            // Only the first barcode's raw value is returned; any other barcodes
                            // in the image are dropped.
                            String text = result.get(0).getRawValue();
                            Toast.makeText(activity, "扫码结果 = " + text, Toast.LENGTH_SHORT).show();
                            reply.success(text);
                        }

                        @Override
                        public void onFailure() {
                            // On a decode failure a toast is shown and the call gets an empty
                            // string, as for a cancelled pick; the same holds when getBitmap throws.
                            Toast.makeText(activity, "扫码失败", Toast.LENGTH_SHORT).show();
                            reply.success("");
                        }
                    }, Barcode.FORMAT_ALL_FORMATS);
        } catch (IOException e) {
            e.printStackTrace();
            reply.success("");
        }
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        //新版注册插件方式，通过flutterPluginBinding
        MethodChannel channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "hanzoscanplugin");
        channel.setMethodCallHandler(this);
        // Dart embeds the scanner view under this view type. The factory gets this plugin, so it
        // reads the same activity field.
        flutterPluginBinding.getPlatformViewRegistry().registerViewFactory("hanzoscanplugin/scanview",
                new ScanViewFactory(flutterPluginBinding.getBinaryMessenger(), this));
        ((Application) flutterPluginBinding.getApplicationContext()).registerActivityLifecycleCallbacks(new ActivityTracker());

        // 添加的方法通道
        XsScanBridge.getInstance().setupChannel(flutterPluginBinding.getBinaryMessenger());
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding activityPluginBinding) {
        // Stores the host and registers the listener that answers permission requests.
        activity = activityPluginBinding.getActivity();
        activityPluginBinding.addRequestPermissionsResultListener(this);
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding activityPluginBinding) {
        onAttachedToActivity(activityPluginBinding);
    }

    @Override
    public void onDetachedFromActivity() {
    }

    @Override
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 2457 and 2456 are accepted, but onMethodCall sends only 2457.
        if (requestCode != 2457 && requestCode != 2456) {
            return false;
        }
        // An empty grantResults leaves this true, so the reply is 0.
        boolean isAllGranted = true;
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                isAllGranted = false;
                break;
            }
        }
        Logger.logWarn("isAllGranted = " + isAllGranted);

        if (isAllGranted) {//有授权
            permissionResult.success(0);
            return true;
        } else {//无授权
            List<String> notAskList = new ArrayList();
            for (String p : permissions) {
                // A permission denied with no rationale to show and still not granted counts as
                // blocked. For example, camera denied with "don't ask again" lands in notAskList
                // and the reply is -2; a plain denial replies -1.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, p)) {
                    if (ContextCompat.checkSelfPermission(activity, p) != PackageManager.PERMISSION_GRANTED) {
                        notAskList.add(p);
                    }
                }
            }
            Logger.logWarn("notAskList = " + notAskList);
            if (notAskList.size() > 0) {//用户点击了再也不提示
                permissionResult.success(-2);
            } else {//允许继续请求权限
                permissionResult.success(-1);
            }
            PermissionUtils.showPermissionDialog(activity, "扫码识别需要授权，点击确认前往设置，手动开启相机和存储权限");
        }
        // The denied branch returns false, so other listeners still see this result; only a full
        // grant returns true.
        return false;
    }


    //-1没有权限；0获得权限；1检测成功
    private void replyResult(Object o) {
        Logger.logWarn(singleResult.toString());
        singleResult.success(o);
    }


    /**
     * Forwards the first success and logs and drops any later one, so a second reply cannot reach
     * Flutter. error and notImplemented go through the raw result field and do not set consumed.
     */
    private static class SingleUseResult {

        private final MethodChannel.Result result;
        private boolean consumed = false;

        SingleUseResult(MethodChannel.Result result) {
            this.result = result;
        }

        void success(Object o) {
            if (consumed) {
                Logger.logWarn("调用success失败，result已经被消费，result = " + o.toString());
                return;
            }
            result.success(o);
            // Set only after forwarding, so if result.success throws, a later success is still
            // tried.
            consumed = true;
        }

    }

    class ActivityTracker implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // Only XsScanActivity is skipped, by comparing class names. Any other resumed
            // activity, PickScanActivity included, becomes the host for later calls.
            if (XsScanActivity.class.getName().equals(activity.getClass().getName())) {
                return;
            }
            EvvirexScanPlugin.this.activity = activity;
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
