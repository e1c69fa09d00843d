/*
 * Lets the user pick one of the installed supported map apps and hands it a destination for
 * navigation. showMapPicker first calls getInstalledMapApps, which checks each MapApp through
 * isAppInstalled, then shows a bottom sheet whose rows are visible only for installed apps.
 * Tapping a row builds that app's URI, launches it through an Intent and dismisses the sheet.
 * Callers pass longitude before latitude, but the URIs for BAI_DU and TENCENT write latitude
 * first.
 */
package app.webapi

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.info.ToastUtil
import app.info.XsLogger
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.util.ArrayList

object MapNavigator {


    private fun getInstalledMapApps(context: Context): MutableList<MapApp> {
        val mapAppList = MapApp.values()
        // The result keeps enum order, so with only GAO_DE and TENCENT installed it is [GAO_DE,
        // TENCENT].
        return mapAppList.filterTo(ArrayList()) {
            this.isAppInstalled(
                context,
                it.packageName
            )
        }
    }

    fun showMapPicker(activity: AppCompatActivity, longitude: String, latitude: String, tencentReferer: String) {
        val installedMapList = getInstalledMapApps(activity)
        XsLogger.logInfo("MapUtils installedMapList:$installedMapList");
        // When nothing is installed, a toast is shown and no sheet is built.
        if (installedMapList.isEmpty()) {
            ToastUtil.show(activity, "本机未安装第三方地图软件")
            return;
        }
        val bottomSheetDialog = BottomSheetDialog(activity)
        bottomSheetDialog.setCancelable(true)
        bottomSheetDialog.setContentView(R.layout.layout_bottom_sheet_map)
        if (installedMapList.contains(MapApp.BAI_DU)) {
            bottomSheetDialog.findViewById<TextView>(R.id.tv_map_baidu)?.visibility = View.VISIBLE
        } else {
            bottomSheetDialog.findViewById<TextView>(R.id.tv_map_baidu)?.visibility = View.GONE
        }
        if (installedMapList.contains(MapApp.GAO_DE)) {
            bottomSheetDialog.findViewById<TextView>(R.id.tv_map_gaode)?.visibility = View.VISIBLE
        } else {
            bottomSheetDialog.findViewById<TextView>(R.id.tv_map_gaode)?.visibility = View.GONE
        }
        // The TENCENT row also needs a non-empty tencentReferer, the value navigateTencent sends
        // as referer; if the app is installed but the referer is empty, the row stays hidden.
        if (installedMapList.contains(MapApp.TENCENT) && !TextUtils.isEmpty(tencentReferer)) {
            bottomSheetDialog.findViewById<TextView>(R.id.tv_map_tencent)?.visibility = View.VISIBLE
        } else {
            bottomSheetDialog.findViewById<TextView>(R.id.tv_map_tencent)?.visibility = View.GONE
        }
        // Listeners are attached to every row, but a row set to GONE cannot be tapped, so only
        // visible rows can launch navigation; each launch is followed by dismissing the sheet.
        bottomSheetDialog.findViewById<TextView>(R.id.tv_map_baidu)?.setOnClickListener {
            navigateBaidu(activity, longitude, latitude)
            bottomSheetDialog.dismiss()
        }
        bottomSheetDialog.findViewById<TextView>(R.id.tv_map_gaode)?.setOnClickListener {
            navigateGaode(activity, longitude, latitude)
            bottomSheetDialog.dismiss()
        }
        bottomSheetDialog.findViewById<TextView>(R.id.tv_map_tencent)?.setOnClickListener {
            navigateTencent(activity, longitude, latitude, tencentReferer)
            bottomSheetDialog.dismiss()
        }
        bottomSheetDialog.findViewById<TextView>(R.id.tv_map_cancel)?.setOnClickListener {
            bottomSheetDialog.dismiss()
        }
        bottomSheetDialog.show()
    }

    /**
     * 检查应用程序是否安装
     *
     * @param context     Context
     * @param packageName String
     * @return Boolean
     */
    private fun isAppInstalled(context: Context, packageName: String): Boolean {
        val packageManager = context.packageManager
        // Every installed package is listed with no extra flags and scanned in order for an exact
        // name match.
        val packages = packageManager.getInstalledPackages(0)
        for (packageInfo in packages) {
            if (packageInfo.packageName == packageName) {
                return true
            }
        }
        return false
    }

    /**
     * 打开腾讯地图
     *
     * @param context                   AppCompatActivity
     * @param dstlon                    String
     * @param dstlat                    String
     * @param referer                   来源标识
     */
    private fun navigateTencent(
        context: AppCompatActivity,
        dstlon: String,
        dstlat: String,
        referer: String,
    ) {
        val tencentUrl = StringBuffer()
        tencentUrl.append("qqmap://map/routeplan")
        tencentUrl.append("?type=drive")
        tencentUrl.append("&fromcoord=CurrentLocation")
        // tocoord is written as latitude,longitude, so longitude 116.39 and latitude 39.90 become
        // tocoord=39.90,116.39. The start is the device's current location, and the route type is
        // drive.
        tencentUrl.append("&tocoord=$dstlat,$dstlon")
        tencentUrl.append("&referer=$referer")
        val intent = Intent()
        intent.action = Intent.ACTION_VIEW
        intent.data = Uri.parse(tencentUrl.toString())
        context.startActivity(intent)
    }


    /**
     * 打开百度地图
     *
     * @param activity                  AppCompatActivity
     * @param dstlon                    String
     * @param dstlat                    String
     */
    private fun navigateBaidu(activity: AppCompatActivity, dstlon: String, dstlat: String) {
        val baiduUrl = StringBuffer()
        baiduUrl.append("baidumap://map/navi")
        // coord_type=gcj02 declares the destination to be in GCJ-02 coordinates, and src carries
        // this app's package name.
        baiduUrl.append("?coord_type=gcj02")
        baiduUrl.append("&location=$dstlat,$dstlon")
        baiduUrl.append("&src=${activity.packageName}")
        val intent = Intent()
        intent.data = Uri.parse(baiduUrl.toString())
        activity.startActivity(intent)
    }


    /**
     * 打开高德地图
     *
     * @param activity                          AppCompatActivity
     * @param dstlon                            String
     * @param dstlat                            String
     */
    private fun navigateGaode(activity: AppCompatActivity, dstlon: String, dstlat: String) {

        val gaodeUrl = StringBuffer()
        gaodeUrl.append("androidamap://navi")
        // sourceApplication carries this app's package name, and lat and lon take the destination
        // as separate parameters rather than as a pair.
        gaodeUrl.append("?sourceApplication=${activity.packageName}")
        gaodeUrl.append("&lat=$dstlat")
        gaodeUrl.append("&lon=$dstlon")
        gaodeUrl.append("&dev=0")
        val intent = Intent()
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        // Pinning the package limits resolution to the GAO_DE app, so no chooser appears for this
        // URI.
        intent.`package` = MapApp.GAO_DE.packageName
        intent.data = Uri.parse(gaodeUrl.toString())
        activity.startActivity(intent)
    }
}
