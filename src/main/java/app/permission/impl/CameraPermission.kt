/*
 * A requester for the CAMERA permission that uses the interface's default request and settings
 * flow.
 */
package app.permission.impl

import android.Manifest
import app.permission.PermissionRequester

class CameraPermission : PermissionRequester {

    override fun getPermission(): String {
        return Manifest.permission.CAMERA
    }
}
