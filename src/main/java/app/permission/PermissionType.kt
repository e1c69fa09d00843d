/*
 * The names of these constants are the keys that PermissionFactory.createPermission matches.
 */
package app.permission

enum class PermissionType {

    Camera, PhotoAlbum,
    Location, CoarseLocation, Notification, Bluetooth, ReadPhoneState,
    WriteExternalStorage, ReadExternalStorage
}
