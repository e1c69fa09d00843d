// Stand-in for RxPermissions (com.tbruyelle.rxpermissions2, JitPack-only upstream): check and request runtime permissions.
package com.tbruyelle.rxpermissions2;

import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/** new RxPermissions(activity).isGranted(permission); new RxPermissions(activity).request(permissions...).subscribe(granted -> ...). */
public class RxPermissions {
    private static final String TAG = "RxPermissions";
    private final FragmentActivity activity;

    public RxPermissions(FragmentActivity activity) {
        this.activity = activity;
    }

    public boolean isGranted(String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** Requests the permissions; the result is true when every one of them is granted. */
    public PermissionObservable<Boolean> request(String... permissions) {
        // The permission request starts as soon as request is called, whereas RxPermissions only
        // asks when the returned Observable is subscribed.
        PermissionObservable<Boolean> result = new PermissionObservable<>();
        boolean all = true;
        for (String p : permissions) {
            all &= isGranted(p);
        }
        if (all) {
            result.emit(true);
            return result;
        }
        RxPermissionsFragment fragment = new RxPermissionsFragment();
        fragment.permissions = permissions;
        fragment.result = result;
        activity.getSupportFragmentManager().beginTransaction().add(fragment, TAG).commitNowAllowingStateLoss();
        return result;
    }

    public static class RxPermissionsFragment extends Fragment {
        String[] permissions;
        PermissionObservable<Boolean> result;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (permissions != null) {
                requestPermissions(permissions, 42);
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] perms, @NonNull int[] grants) {
            boolean all = grants.length > 0;
            for (int g : grants) {
                all &= g == PackageManager.PERMISSION_GRANTED;
            }
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            if (result != null) {
                result.emit(all);
            }
        }
    }
}
