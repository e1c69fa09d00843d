/*
 * Checks runtime permissions, prompts the user toward the app's system settings page, and probes
 * the camera by actually opening it. hasCameraPermission is hasPermissions applied to the camera
 * permission alone.
 */
package com.ixmeto.hanzoscanplugin.core.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtils {
    public final static String[] CAMERA_PERMISSIONS = new String[]{Manifest.permission.CAMERA};

    public static boolean hasCameraPermission(Context context){
        return hasPermissions(CAMERA_PERMISSIONS, context);
    }

    /**
     * 校验权限
     * @param permissions
     * @param context
     * @return 是否已授予全部权限
     */
    public static boolean hasPermissions(String[] permissions, Context context){
        // Collects each permission not yet granted; the result is true only when none are missing,
        // so an empty array also returns true.
        List<String> lackPermissions = new ArrayList<>();
        for(String permission: permissions){
            if(ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED){
                lackPermissions.add(permission);
            }
        }

        if(lackPermissions.isEmpty()){
            return true;
        }

        return false;
    }

    public static void showPermissionDialog(Activity activity, String msg) {
        // Without an activity there is nothing to show a dialog on, so the message is only logged.
        if(activity == null){
            Log.e("PermissionUtils", msg);
            return;
        }
        AlertDialog mPermissionDialog = new AlertDialog.Builder(activity)
                .setTitle("提示")
                .setMessage(msg)
                .setPositiveButton("确认", (dialogInterface, i) -> {
                    dialogInterface.dismiss();
                    // Confirm closes the dialog and then opens the settings page, while cancel
                    // only closes it.
                    openAppSettings(activity);
                })
                .setNegativeButton("取消", (dialogInterface, i) -> dialogInterface.dismiss())
                .create();
        mPermissionDialog.show();
    }

    /**
     * 打开APP设置
     */
    public static void openAppSettings(Activity activity) {
        Intent intent = new Intent();
        // NEW_TASK lets the settings screen start as its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package URI points the details screen at this app rather than a settings list.
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }

    public static boolean isCameraAvailable(){
        Camera camera = null;
        try {
            // Camera.open() returns null when there is no back-facing camera, and getParameters
            // then throws, which is caught as unavailable; the parameter round trip also fails if
            // another app holds the camera.
            camera = Camera.open();
            Camera.Parameters mParameters = camera.getParameters();
            camera.setParameters(mParameters);
            return true;
        } catch (Exception e) {
            return false;
        }finally {
            // The camera is released on every path, so a successful probe does not keep it locked.
            if(camera != null){
                camera.release();
            }
        }
    }


}
