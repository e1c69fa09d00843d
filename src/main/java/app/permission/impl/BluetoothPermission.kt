/*
 * A requester whose permission string is ACCESS_COARSE_LOCATION, the same one
 * CoarseLocationPermission uses.
 */
package app.permission.impl

import android.Manifest
import app.permission.PermissionRequester

class BluetoothPermission : PermissionRequester {

    override fun getPermission(): String {
        return Manifest.permission.ACCESS_COARSE_LOCATION
    }
}
