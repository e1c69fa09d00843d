/*
 * Runs a permission request from a headless fragment and reports the outcome through a callback
 * stored under the request code. requestPermission stores the callback and checks the permission.
 * On API 23 and later, a permission already held calls onGranted at once; otherwise the system
 * dialog is shown. The dialog's answer arrives in onRequestPermissionsResult, which takes the
 * callback back out of the map and picks exactly one of onGranted, onDenied or
 * onRationaleRequired. Below API 23 the answer is decided at once without a dialog. Activity
 * results are handed to a listener kept under the same kind of code.
 */
package permission.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.welroro.PermissionLog;
import app.welroro.Permissions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PermissionFragment extends Fragment {
    /**
     * Listeners are keyed by request code and removed when their result is delivered, so each one
     * fires at most once.
     */
    private Map<Integer, PermissionRequester.ActivityResultListener> resultListeners = new HashMap<>();
    /**
     * A second request with the same code replaces the earlier callback, so only the latest one is
     * answered.
     */
    private Map<Integer, PermissionRequester.PermissionCallback> permissionCallbacks = new HashMap<>();

    public void requestPermission(@NonNull String permission,
                                  int requestCode,
                                  @NonNull PermissionRequester.PermissionCallback callback) {
        // The callback is stored before the activity check. When the fragment has no activity, it
        // stays stored and none of its methods is called.
        permissionCallbacks.put(requestCode, callback);

        final Activity activity = getActivity();
        if (activity == null) {
            PermissionLog.log("activity is null");
            return;
        }
        boolean hasPermission = ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
        // From API 23 permissions are granted at run time and need the dialog. Earlier levels
        // grant them at install, so the answer is known at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (hasPermission) {
                callback.onGranted();
            } else {
                // Fragment.requestPermissions shows the system dialog. Its answer comes back to
                // onRequestPermissionsResult with this same requestCode.
                requestPermissions(new String[]{permission}, requestCode);
            }
        } else {
            // The answer here comes from Permissions.hasPermission, not from the hasPermission
            // value computed above.
            if (!Permissions.hasPermission(activity, permission)) {
                callback.onDenied();
            } else callback.onGranted();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Taking the listener out of the map makes it one-shot; a code with no listener is
        // ignored.
        PermissionRequester.ActivityResultListener listener = resultListeners.remove(requestCode);
        if (listener != null) {
            listener.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained fragment instance and both maps survive activity recreation, so a pending
        // callback is still found when the answer arrives.
        setRetainInstance(true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Activity activity = getActivity();
        if (activity == null) {
            PermissionLog.log("activity is null!!!");
            return;
        }
        // Removing the callback means a repeated or unknown code is logged and dropped.
        PermissionRequester.PermissionCallback callback = permissionCallbacks.remove(requestCode);
        if (callback == null) {
            PermissionLog.log("callback is null!!!");
            return;
        }
        // An interrupted request arrives with no entries and is not a grant.
        boolean result = grantResults.length > 0;
        // Every entry must be granted, and the first one that is not ends the loop. For example,
        // [GRANTED, DENIED] gives false.
        for (int r : grantResults) {
            if (r != PackageManager.PERMISSION_GRANTED) {
                result = false;
                break;
            }
        }
        if (result) {
            callback.onGranted();
        } else {
            //拒绝且不再提示的权限
            List<String> list = new ArrayList<String>();
            for (String s : permissions) {
                // A permission with no rationale to show that is still not granted was refused
                // with "don't ask again". A first refusal still has a rationale, so it is skipped
                // here.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, s)) {
                    if (ContextCompat.checkSelfPermission(activity, s) != PackageManager.PERMISSION_GRANTED) {
                        list.add(s);
                    }
                }
            }
            // One such permission is enough for onDenied. Otherwise the user may be asked again,
            // so onRationaleRequired is called.
            if (list.size() > 0) { //拒绝的
                callback.onDenied();
            } else {            //第一次拒绝
                callback.onRationaleRequired();
            }
        }
    }
}
