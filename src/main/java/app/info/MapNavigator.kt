package app.info

import android.content.Context
import android.content.Intent
import android.net.Uri

object MapNavigator {

    /**
     * 使用高德地图启动导航
     * @param context 上下文
     * @param longitude 经度
     * @param latitude 纬度
     * @param sname 起点名称
     * @param dname 终点名称
     */
    fun openAmapRoute(context: Context, longitude: String, latitude: String, sname: String, dname: String
    ) {
        try {
            // Destination values are inserted into the URI as given, without encoding.
            val url = "androidamap://route/plan/?sourceApplication=tms&did=&dlat=$latitude&dlon=$longitude&dname=$dname&dev=0&t=0"
            val intent = Intent()
            intent.action = "android.intent.action.VIEW"
            intent.addCategory("android.intent.category.DEFAULT")
            intent.data = Uri.parse(url)
            intent.setPackage("com.autonavi.minimap")
            // Throws ActivityNotFoundException when the app with the package set above is missing,
            // which leads to the toast below.
            context.startActivity(intent)
        } catch (e: Exception) {
            ToastUtil.showToast(context, "请安装高德地图")
        }
    }

    /**
     * 使用百度地图路线规划
     * @param context 上下文
     * @param latitude 纬度
     * @param longitude 经度
     * @param coord_type 坐标类型
     * @param mode 路线规划模式
     * @param src 应用包名
     */
    fun openBaiduRoute(context: Context, latitude: String, longitude: String, coord_type: String = "gcj02",
        mode: String = "driving", src: String = "com.example.nav") {
        try {
            val intent = Intent()
            // The target app is named only inside the URI text; the intent itself sets no action
            // or package.
            intent.data = Uri.parse("baidumap://map/direction?destination=$latitude,$longitude&coord_type=$coord_type&mode=$mode&src=$src#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end")
            context.startActivity(intent)
        } catch (e: Exception) {
            ToastUtil.showToast(context, "请安装百度地图")
        }
    }

    /**
     * 使用腾讯地图路线规划
     * @param context 上下文
     * @param latitude 纬度
     * @param longitude 经度
     */
    fun openQQMapRoute(context: Context, latitude: String, longitude: String) {
        try {
            val uri = Uri.parse("qqmap://map/routeplan?type=drive&fromcoord=CurrentLocation&tocoord=$latitude,$longitude&referer=YOUR-QQMAP-KEY")
            val intent = Intent(Intent.ACTION_VIEW, uri)
            // Any app that handles this scheme may be chosen; the toast shows only when none is
            // installed.
            context.startActivity(intent)
        } catch (e: Exception) {
            ToastUtil.showToast(context, "请安装腾讯地图")
        }
    }
}
