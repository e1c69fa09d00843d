// Stand-in for RxPermissions (obfuscated g.n.a.*, JitPack-only upstream): check and request runtime permissions.
package g.n.a;

import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/** b(activity).a(permission) = isGranted; b(activity).b(permissions...).b(granted -> ...) = request. */
public class b {
    private static final String TAG = "g.n.a.b";
    private final FragmentActivity activity;

    public b(FragmentActivity activity) {
        this.activity = activity;
    }

    public boolean a(String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** Requests the permissions; the result is true when every one of them is granted. */
    public c<Boolean> b(String... permissions) {
        c<Boolean> result = new c<>();
        boolean all = true;
        for (String p : permissions) {
            all &= a(p);
        }
        if (all) {
            result.emit(true);
            return result;
        }
        RequestFragment fragment = new RequestFragment();
        fragment.permissions = permissions;
        fragment.result = result;
        activity.getSupportFragmentManager().beginTransaction().add(fragment, TAG).commitNowAllowingStateLoss();
        return result;
    }

    public static class RequestFragment extends Fragment {
        String[] permissions;
        c<Boolean> result;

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
