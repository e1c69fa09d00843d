/*
 * A requester for ACCESS_FINE_LOCATION that relies fully on the interface's default request flow.
 */
package app.permission.impl

import android.Manifest
import app.permission.PermissionRequester

class FineLocationPermission : PermissionRequester {

    override fun getPermission(): String {
        return Manifest.permission.ACCESS_FINE_LOCATION
    }

}
