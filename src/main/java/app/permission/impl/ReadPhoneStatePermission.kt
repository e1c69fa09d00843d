/*
 * A requester for READ_PHONE_STATE that relies fully on the interface's default request flow.
 */
package app.permission.impl

import android.Manifest
import app.permission.PermissionRequester

class ReadPhoneStatePermission : PermissionRequester{

    override fun getPermission(): String {

        return Manifest.permission.READ_PHONE_STATE
    }
}
