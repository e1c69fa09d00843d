/*
 * Defines one requestable permission. Implementers supply only the permission string, and the
 * default methods check it, request it through RxPermissions, and on denial show a dialog that can
 * lead to the app's system settings page. The caller's listener always gets the result before any
 * dialog appears.
 */
package app.permission

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AppCompatActivity
import app.info.MainThreadUtil
import com.ixmeto.library.view.XsDialog
import com.tbruyelle.rxpermissions2.RxPermissions

interface PermissionRequester {

    fun getPermission(): String

    /**
     * Opens the system app-details screen for this package, and NEW_TASK is added so the call also
     * works from a non-activity Context.
     */
    fun openSettings(context: Context) {
        val intent = Intent()
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.action = "android.settings.APPLICATION_DETAILS_SETTINGS"
        val uri = Uri.fromParts("package", context.packageName, null)
        intent.data = uri
        context.startActivity(intent)
    }

    /**
     * @param showSettingsDialog 拒绝后，提示去授权的dialog是否进行设置
     */
    fun requestPermission(activity: AppCompatActivity, showSettingsDialog: Boolean = true, listener: (granted:Boolean) -> Unit) {
        MainThreadUtil.runOnMainThread {
            val rxPermissions = RxPermissions(activity)
            // If the permission is already granted, the listener gets true at once and no request
            // is made.
            if (rxPermissions.isGranted(getPermission())) {
                listener(true)
            } else {
                rxPermissions.request(getPermission())
                        .subscribe {
                            listener(it)
                            // On denial the dialog is always shown, and showSettingsDialog only
                            // decides whether confirming it also opens settings.
                            if (!it) {
                                val builder = XsDialog.Builder(activity)
                                builder.setTitle("授权提示")
                                builder.setContent("获取" + PermissionFactory.getPermissionLabel(getPermission()) + "权限需要您的准许")
                                builder.setOnConfirmListener {
                                    it.dismiss()
                                    if (showSettingsDialog) {
                                        openSettings(activity)
                                    }
                                }
                                builder.show()
                            }
                        }
            }
        }
    }

}
