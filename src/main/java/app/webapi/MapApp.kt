/*
 * Supported map apps, each keyed by the package name checked for installation.
 */
package app.webapi

enum class MapApp(val packageName: String) {
    BAI_DU("com.baidu.BaiduMap"),
    GAO_DE("com.autonavi.minimap"),
    TENCENT("com.tencent.map")
}
