/*
 * Handles notification access, which is read through NotificationManagerCompat rather than
 * requested through RxPermissions, so both default methods are replaced. A request only checks
 * whether notifications are enabled and reports that to the listener. If they are off, it shows
 * the same style of dialog as the default flow, and confirming it can open the app's notification
 * settings page.
 */
package app.permission.impl

import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat
import app.permission.PermissionRequester
import app.permission.PermissionType
import com.ixmeto.library.view.XsDialog

class NotificationPermission : PermissionRequester {


    override fun getPermission(): String {
        return PermissionType.Notification.name
    }

    override fun openSettings(context: Context) {
        val intent = Intent()
        // API 26 and up pass the package in the platform extra, while 21 to 25 use the app_package
        // and app_uid extras instead.
        if (android.os.Build.VERSION.SDK_INT >= 26) {
            // android 8.0引导
            intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
            intent.putExtra("android.provider.extra.APP_PACKAGE", context.packageName)
        }
        if (android.os.Build.VERSION.SDK_INT >= 21 && android.os.Build.VERSION.SDK_INT < 26) {
            //5.0
            intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
            intent.putExtra("app_package", context.packageName)
            intent.putExtra("app_uid", context.applicationInfo.uid)
        }
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        context.startActivity(intent)
    }

    override fun requestPermission(activity: AppCompatActivity, showSettingsDialog: Boolean, listener: (Boolean) -> Unit) {
        val supportCompat = NotificationManagerCompat.from(activity)
        // No system prompt is shown here, and the listener gets the current state synchronously on
        // the calling thread.
        val boolean = supportCompat.areNotificationsEnabled()
        listener(boolean)
        if (!boolean) {
            val builder = XsDialog.Builder(activity)
            builder.setTitle("授权提示")
            builder.setContent("获取通知权限需要您的准许")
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
