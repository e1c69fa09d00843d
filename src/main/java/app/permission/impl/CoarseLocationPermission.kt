/*
 * A requester for ACCESS_COARSE_LOCATION that relies fully on the interface's default request
 * flow.
 */
package app.permission.impl

import android.Manifest
import app.permission.PermissionRequester

class CoarseLocationPermission : PermissionRequester {

    override fun getPermission(): String {
        return Manifest.permission.ACCESS_COARSE_LOCATION
    }
}
