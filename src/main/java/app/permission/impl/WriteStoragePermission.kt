/*
 * A requester for WRITE_EXTERNAL_STORAGE that relies fully on the interface's default request
 * flow.
 */
package app.permission.impl

import android.Manifest
import app.permission.PermissionRequester

class WriteStoragePermission : PermissionRequester {
    override fun getPermission(): String {

        return Manifest.permission.WRITE_EXTERNAL_STORAGE
    }
}
