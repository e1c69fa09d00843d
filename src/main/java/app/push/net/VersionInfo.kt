/*
 * Reads this app's versionName from the package manager.
 */
package app.push.net

import android.content.Context
import android.content.pm.PackageManager

object VersionInfo {
    fun getVersionName(context: Context): String {
        // Stays empty when getPackageInfo throws, since the catch only prints the trace.
        var versionName = "";

        val manager = context.getPackageManager();
        try {
            val info = manager.getPackageInfo(context.getPackageName(), 0);
            versionName = info.versionName;
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace();
        }


        return versionName
    }


}
