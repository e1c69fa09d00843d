/*
 * Assembles the upgrade report from HotFixStarter's app and package info plus the device ABI.
 * JvmName exposes the function to Java as ReportDataBuilder.buildReportData().
 */
@file:JvmName("ReportDataBuilder")

package com.ixmeto.flutter.hotfix.internal.report

import android.os.Build
import com.ixmeto.flutter.hotfix.internal.HotFixStarter

fun buildReportData(): ReportData {
    // 获取版本号（兼容低版本）
    val versionCode: Long =
        if (Build.VERSION.SDK_INT >= 28) HotFixStarter.packageInfo.longVersionCode else HotFixStarter.packageInfo.versionCode.toLong()
    // Uses the first, preferred entry of SUPPORTED_ABIS on API 21 and above.
    val abi: String = if (Build.VERSION.SDK_INT >= 21) Build.SUPPORTED_ABIS[0] else Build.CPU_ABI
    // currentVersion is taken from fixedLibAppMD5 and may be null.
    return ReportData(
        HotFixStarter.flutterApp.packageName,
        HotFixStarter.packageInfo.versionName, versionCode, abi, HotFixStarter.fixedLibAppMD5
    )
}
