/*
 * Builds the patch-check request from `HotFixStarter` state, device build info and the plugin's
 * `pendingData`. It returns null when there is no pending data. It reads lateinit fields of
 * `HotFixStarter`, so `HotFixStarter.init` must have completed first.
 */
package com.ixmeto.flutter.hotfix.internal.check

import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.os.Build.VERSION_CODES.LOLLIPOP
import android.os.Build.VERSION_CODES.P
import android.text.TextUtils
import hotfix.channel.XsHotfixPlugin as HotfixPlugin
import app.hotfix.util.HotfixPrefs
import app.flutter.hotfix.core.util.Md5Util.getMD5
import com.ixmeto.flutter.hotfix.internal.HotFixStarter
import java.util.UUID

fun buildParams(): PatchCheckParams? {
    if (HotfixPlugin.pendingData == null) {
        return null
    }
    // API 28 and above exposes the full long version code; older levels widen the int code.
    val currentVersionCode = if (SDK_INT >= P) {
        HotFixStarter.packageInfo.longVersionCode
    } else {
        @Suppress("DEPRECATION")
        HotFixStarter.packageInfo.versionCode.toLong()
    }

    @Suppress("DEPRECATION")
    val abi = if (SDK_INT >= LOLLIPOP) {
        // The first entry is the device's most preferred ABI.
        Build.SUPPORTED_ABIS[0]
    } else {
        Build.CPU_ABI
    }


    // The bundled library's MD5 is computed once, cached on `HotFixStarter` and sent as
    // `baseVersion`.
    if (TextUtils.isEmpty(HotFixStarter.baseLibAppMD5)) {
        HotFixStarter.baseLibAppMD5 = getMD5(HotFixStarter.baseLibAppSo)
    }
    var uuid = ""
    // A uuid is sent only when a patch MD5 exists. It is generated once, persisted and reused;
    // otherwise it stays an empty string.
    if (!TextUtils.isEmpty(HotFixStarter.fixedLibAppMD5) && HotfixPlugin.pendingData != null) {
        uuid = HotfixPrefs.getUuid(HotFixStarter.flutterApp) ?: ""
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString()
            HotfixPrefs.setUuid(HotFixStarter.flutterApp, uuid)
        }
    }
    val params = PatchCheckParams(
        packageName = HotFixStarter.flutterApp.packageName,
        versionName = HotFixStarter.packageInfo.versionName,
        versionCode = currentVersionCode,
        abi = abi,
        baseVersion = HotFixStarter.baseLibAppMD5,
        currentVersion = HotFixStarter.fixedLibAppMD5,
        payload = Payload(
            brand = Build.BRAND,
            model = Build.MODEL,
            androidVersion = SDK_INT,
            extra = HotfixPlugin.pendingData
        ),
        uuid = uuid
    )
    return params
}
