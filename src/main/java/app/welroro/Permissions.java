/*
 * Checks runtime permission state. `hasAllPermissions` collects every permission not yet granted
 * and is true only when none is left. `hasLocationPermission` applies it to both fine and coarse
 * location.
 */
package app.welroro;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class Permissions {

  public static final String[] LOCATION_PERMISSIONS = {
    Manifest.permission.ACCESS_FINE_LOCATION,
    Manifest.permission.ACCESS_COARSE_LOCATION
  };

  public static boolean hasLocationPermission(Context context) {
    return hasAllPermissions(LOCATION_PERMISSIONS, context);
  }

  /**
   * An empty array denies nothing, so the method returns true.
   */
  public static boolean hasAllPermissions(String[] permissions, Context context) {
    List<String> deniedPermissions = new ArrayList<>();
    for (String permission : permissions) {
      if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
        deniedPermissions.add(permission);
      }
    }
    if (deniedPermissions.isEmpty()) {
      return true;
    }
    return false;
  }

  /**
   * Checks whether the given permission is granted to this app's package.
   */
  public static boolean hasPermission(Context context, String permission) {
    // Unlike `hasAllPermissions`, this asks the package manager about the package by name.
    PackageManager pm = context.getPackageManager();
    return pm.checkPermission(permission, context.getPackageName())
        == PackageManager.PERMISSION_GRANTED;
  }
}
