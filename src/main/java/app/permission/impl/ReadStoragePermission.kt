/*
 * A requester for READ_EXTERNAL_STORAGE, the same string that PhotoAlbumPermission returns.
 */
package app.permission.impl

import android.Manifest
import app.permission.PermissionRequester

class ReadStoragePermission : PermissionRequester {
    override fun getPermission(): String {
        return Manifest.permission.READ_EXTERNAL_STORAGE
    }
}
