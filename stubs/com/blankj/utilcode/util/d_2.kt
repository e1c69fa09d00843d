// Bridge for utilcodex's obfuscated name com.blankj.utilcode.util.d_2 = AppUtils (served utilcodex).
package com.blankj.utilcode.util

object d_2 {
    /** AppUtils.exitApp() */
    @JvmStatic
    fun a() = AppUtils.exitApp()

    /** AppUtils.getAppPackageName() */
    @JvmStatic
    fun b(): String = AppUtils.getAppPackageName()

    /** AppUtils.getAppVersionName() */
    @JvmStatic
    fun c(): String = AppUtils.getAppVersionName()
}
