/*
 * A requester for the photo album, backed by READ_EXTERNAL_STORAGE like ReadStoragePermission.
 */
package app.permission.impl

import android.Manifest
import app.permission.PermissionRequester

class PhotoAlbumPermission : PermissionRequester {
    override fun getPermission(): String {
        return Manifest.permission.READ_EXTERNAL_STORAGE
    }
}
