/*
 * Maps string keys to permission objects, and Android permission strings to Chinese labels.
 * createPermission expects a PermissionType name such as "Camera" and builds a new requester on
 * each call. PermissionRequester uses the label lookup to build the text of its denial dialog.
 */
package app.permission

import android.Manifest
import app.permission.impl.BluetoothPermission
import app.permission.impl.CameraPermission
import app.permission.impl.CoarseLocationPermission
import app.permission.impl.FineLocationPermission
import app.permission.impl.NotificationPermission
import app.permission.impl.PhotoAlbumPermission
import app.permission.impl.ReadPhoneStatePermission
import app.permission.impl.ReadStoragePermission
import app.permission.impl.WriteStoragePermission

object PermissionFactory {


    /**
     * Matching is exact and case-sensitive against enum names, so "camera" or an empty string
     * yields null.
     */
    fun createPermission(type: String): PermissionRequester? {
        when (type) {
            PermissionType.Camera.name -> return CameraPermission()
            PermissionType.Location.name -> return FineLocationPermission()
            PermissionType.CoarseLocation.name -> return CoarseLocationPermission()
            PermissionType.Notification.name -> return NotificationPermission()
            PermissionType.Bluetooth.name -> return BluetoothPermission()
            PermissionType.PhotoAlbum.name -> return PhotoAlbumPermission()
            PermissionType.ReadPhoneState.name -> return ReadPhoneStatePermission()
            PermissionType.WriteExternalStorage.name -> return WriteStoragePermission()
            PermissionType.ReadExternalStorage.name -> return ReadStoragePermission()
        }
        return null
    }


    /**
     * Keys are manifest permission strings as returned by getPermission, and any string not listed
     * here yields null. ACCESS_COARSE_LOCATION is returned by both BluetoothPermission and
     * CoarseLocationPermission, so both share this one label.
     */
    fun getPermissionLabel(type: String): String? {

        when (type) {
            Manifest.permission.CAMERA -> return "拍照"
            Manifest.permission.WRITE_EXTERNAL_STORAGE -> return "写入存储空间"
            Manifest.permission.READ_EXTERNAL_STORAGE -> return "读取存储空间"

            Manifest.permission.READ_PHONE_STATE -> return "手机信息"

            Manifest.permission.ACCESS_COARSE_LOCATION -> return "蓝牙"
            Manifest.permission.ACCESS_FINE_LOCATION -> return "定位"
            else -> return null
        }

    }
}
