/*
 * Gives an activity a handle on a single PermissionFragment, found or added under a fixed tag when
 * the requester is built. requestPermission only forwards to that fragment, so the answer comes
 * back through the fragment's callbacks rather than the activity's.
 */
package permission.fragment;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;

import androidx.annotation.NonNull;

public class PermissionRequester {
    private final PermissionFragment fragment;

    public interface ActivityResultListener {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    public PermissionRequester(Activity activity) {
        fragment = findOrAddFragment(activity);
    }

    private PermissionFragment findFragment(Activity activity) {
        // The tag is the lookup key and must be the same string used when the fragment is added
        // below.
        return (PermissionFragment) activity.getFragmentManager().findFragmentByTag("WelroRoAvoidOnResult");
    }

    private PermissionFragment findOrAddFragment(Activity activity) {
        //得到fragment并判空
        PermissionFragment fragment = findFragment(activity);
        if (fragment == null) {
            //新建一个fragment
            fragment = new PermissionFragment();
            //添加到activity
            FragmentManager fragmentManager = activity.getFragmentManager();
            // commitAllowingStateLoss lets the add go through even after the activity has saved
            // its state.
            fragmentManager.beginTransaction().add(fragment, "WelroRoAvoidOnResult").commitAllowingStateLoss();
            // Running the transaction right away attaches the fragment before this method returns.
            // A requester built right after then finds it by tag, and the fragment has an activity
            // when a request is made.
            fragmentManager.executePendingTransactions();
        }
        return fragment;
    }

    public static PermissionRequester newInstance(Activity activity) {
        return new PermissionRequester(activity);
    }

    /**
     * For a request that gets an answer, exactly one of these methods is called.
     */
    public interface PermissionCallback {
        void onGranted();
        void onDenied();
        void onRationaleRequired();
    }

    public void requestPermission(@NonNull String permission, int requestCode, @NonNull PermissionCallback callback) {
        fragment.requestPermission(permission, requestCode, callback);
    }
}
