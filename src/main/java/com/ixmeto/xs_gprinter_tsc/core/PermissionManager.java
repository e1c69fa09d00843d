/*
 * Requests the Android 12 Bluetooth permissions when constructed, and recognises the matching
 * result. The constructor asks, under REQUEST_CODE, only for the permissions not yet granted. The
 * host must forward its permission results to onRequestPermissionsResult, which logs each refusal.
 */
package com.ixmeto.xs_gprinter_tsc.core;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import xs.printer.Logger;

/**
 * Asks for the Bluetooth permissions that the printers need (Android 12+) when the plugin meets its
 * activity, and takes the answer.
 */
public class PermissionManager {

    static final int REQUEST_CODE = 0x6701;

    public PermissionManager(Activity activity) {
        // BLUETOOTH_CONNECT and BLUETOOTH_SCAN exist from Android 12 (S). Older versions grant
        // Bluetooth use at install, so nothing is requested there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return;
        }
        List<String> missing = new ArrayList<>();
        for (String permission : new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN}) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // When both permissions are already granted, nothing is requested and no result will
        // arrive.
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_CODE);
        }
    }

    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A false return tells the caller that the result belongs to some other request.
        if (requestCode != REQUEST_CODE) {
            return false;
        }
        // An empty result array logs nothing and still returns true. A refusal is only logged,
        // never asked again.
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                Logger.error("蓝牙权限被拒绝: " + permissions[i]);
            }
        }
        return true;
    }
}
