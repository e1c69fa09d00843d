/*
 * Connects a Flutter method channel to the AMap location SDK. `initPrivacy` passes the consent
 * flags on, `setAppKey` only answers true, and `getLocation` requests fine-location permission and
 * then starts a location client. Its answer is built from the fix the client reports. Permission
 * requests and dialogs use an activity that is set on attach and then replaced on every resumed
 * activity by a lifecycle tracker. The location client is created once, reused by later calls, and
 * stopped when the engine detaches.
 */
package app.welroro;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationListener;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import permission.fragment.PermissionRequester;

import java.util.HashMap;
import java.util.Map;

public class MapViewPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {

  /**
   * Static, so the activity tracker is registered only by the first plugin attached in the
   * process, whatever the number of engines.
   */
  private static boolean callbacksRegistered;

  private MethodChannel channel;
  private Activity activity;
  private Context appContext;

  /**
   * Built lazily by `startLocation` and kept for later calls. `onDetachedFromEngine` stops it.
   */
  private AMapLocationClient locationClient;
  /**
   * Each `getLocation` call overwrites this, so an earlier unanswered result can no longer be
   * reached from here.
   */
  private MethodChannel.Result pendingResult;

  @Override
  public void onAttachedToActivity(ActivityPluginBinding binding) {
    activity = binding.getActivity();
  }

  @Override
  public void onDetachedFromActivityForConfigChanges() {

  }

  @Override
  public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {

  }

  @Override
  public void onDetachedFromActivity() {

  }

  @Override
  public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
    appContext = flutterPluginBinding.getApplicationContext();
    if (!callbacksRegistered) {
      // The application context from the binding is cast to `Application` so that activity
      // lifecycle callbacks can be registered.
      Application app = (Application) appContext;
      app.registerActivityLifecycleCallbacks(new ActivityTracker());
      callbacksRegistered = true;
    }
    // The channel name has to match the one the Dart side opens.
    channel = new MethodChannel(flutterPluginBinding.getFlutterEngine().getDartExecutor(), "evvirex_mapview");
    channel.setMethodCallHandler(this);
  }

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {
    // Clearing the handler stops the channel from routing calls to this instance.
    channel.setMethodCallHandler(null);
    if (locationClient != null) {
      locationClient.stopLocation();
    }
  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    // Only getLocation answers later, so only its result is kept. The permission callbacks and the
    // location listener answer through whatever is stored here when they fire.
    if (call.method.equals("initPrivacy")) {
      // All three keys must be present, since unboxing a missing one throws
      // `NullPointerException`.
      Map<String, Boolean> arguments = (Map<String, Boolean>) call.arguments;
      boolean isContainsPrivacy = arguments.get("isContainsPrivacy");
      boolean isShowPrivacy = arguments.get("isShowPrivacy");
      boolean isAgreePrivacy = arguments.get("isAgreePrivacy");
      // These consent updates are expected before `startLocation` builds the client. The catch
      // block there shows a toast asking the user to accept the privacy agreement.
      AMapLocationClient.updatePrivacyShow(appContext, isContainsPrivacy, isShowPrivacy);
      AMapLocationClient.updatePrivacyAgree(appContext, isAgreePrivacy);
      // Answers true only if all three flags are true. For example, contains=true, show=true and
      // agree=false gives false.
      result.success(isContainsPrivacy && isShowPrivacy && isAgreePrivacy);
    } else if (call.method.equals("setAppKey")) {
      result.success(true);
    } else if (call.method.equals("getLocation")) {
      pendingResult = result;
      // 权限请求
      PermissionRequester
          .newInstance(activity)
          .requestPermission(
              Manifest.permission.ACCESS_FINE_LOCATION,
              1,
              new PermissionRequester.PermissionCallback() {
                // Both denial paths show the same dialog, whose confirm button leads to the app's
                // settings page, and answer error code "-1".
                @Override
                public void onDenied() {
                  MapLog.log("permission denied permanently");
                  showMessageDialog("获取位置信息需要开启定位权限，点击确认前往设置页面手动开启权限");
                  pendingResult.error("-1", null, null);
                }

                @Override
                public void onRationaleRequired() {
                  MapLog.log("permission denied once");
                  showMessageDialog("获取位置信息需要开启定位权限，点击确认前往设置页面手动开启权限");
                  pendingResult.error("-1", null, null);
                }

                @Override
                public void onGranted() {
                  MapLog.log("permission grant");
                  // 有权限
                  startLocation();
                }
              });
    } else {
      // Any other method name is answered as not implemented.
      result.notImplemented();
    }
  }

  /**
   * 开启定位
   */
  private void startLocation() {
    if (locationClient == null) {
      // Construction may throw. The client then stays null, and the check below shows a second
      // toast and answers error code "-1".
      try {
        locationClient = new AMapLocationClient(appContext);
      } catch (Exception e) {
        e.printStackTrace();
        Toast.makeText(appContext, "定位初始化失败，请确保已经勾选并同意高德隐私协议",
            Toast.LENGTH_SHORT)
            .show();
      }
    }
    // Also covers a construction failure from the block above, so the Dart caller gets error "-1"
    // rather than no answer.
    if (locationClient == null) {
      Toast.makeText(appContext, "获取位置信息失败", Toast.LENGTH_SHORT).show();
      pendingResult.error("-1", null, null);
      return;
    }
    // Setting the listener on each call replaces the earlier one, so fixes go only through the
    // newest listener and the current `pendingResult`.
    locationClient.setLocationListener(
        new AMapLocationListener() {
          @Override
          public void onLocationChanged(AMapLocation loc) {
            if (loc != null) {
              MapLog.log(loc.toStr());
              Map map = new HashMap<>();
              map.put("address", loc.getAddress());
              map.put("city", loc.getCity());
              map.put("altitude", loc.getAltitude());
              map.put("province", loc.getProvince());
              map.put("street", loc.getStreet());
              map.put("streetNum", loc.getStreetNum());
              map.put("district", loc.getDistrict());
              map.put("precision", loc.getAccuracy());
              map.put("latitude", loc.getLatitude());
              map.put("longitude", loc.getLongitude());
              map.put("deviceTime", loc.getTime());
              map.put("direction", loc.getBearing());
              map.put("speed", loc.getSpeed());
              map.put("cityCode", loc.getCityCode());
              map.put("adCode", loc.getAdCode());
              // A returned map can still carry an SDK error: `err` and `info` hold the code and
              // text for the caller to check.
              map.put("err", loc.getErrorCode());
              map.put("info", loc.getErrorInfo());
              pendingResult.success(map);
            } else {
              // A null location answers error code "-1", the same code the permission paths use.
              pendingResult.error("-1", null, null);
            }
          }
        });
    locationClient.startLocation();
  }

  private void showMessageDialog(final String message) {
    AlertDialog dialog;
    // A dialog needs an activity window, so with none known yet the message falls back to a short
    // toast.
    if (activity == null) {
      Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();
      return;
    }
    dialog =
        new AlertDialog.Builder(activity)
            .setTitle("提示")
            .setMessage(message)
            .setPositiveButton(
                "确认",
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    openAppSettings(activity);
                  }
                })
            .setNegativeButton(
                "取消",
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                  }
                })
            .create();
    dialog.show();
  }

  private void openAppSettings(Activity activity) {
    Intent intent = new Intent();
    // `NEW_TASK` opens the settings screen in its own task.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
    // The `package:` URI with this app's package name selects this app's details page in system
    // settings.
    intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
    activity.startActivity(intent);
  }

  /**
   * Activity 跟踪
   */
  class ActivityTracker extends ActivityLifecycleAdapter {
    @Override
    public void onActivityResumed(Activity activity) {
      super.onActivityResumed(activity);
      // The qualified name is needed because the parameter hides the outer field. Whichever
      // activity resumed last becomes the one used for dialogs and permission requests.
      MapViewPlugin.this.activity = activity;
    }
  }
}
