/*
 * Starts the push SDK once per instance, then sets up at most one vendor channel, chosen by
 * PushChannel checks. init sets its flag only after all setup has returned, so a second call just
 * logs an error and returns. The vendor setup logs the registration ids it reads and does not keep
 * them.
 */
package app.push.plugin

import android.content.Context
import app.push.net.PushChannel
import app.push.net.PushLogger
import com.igexin.sdk.PushManager
import com.vivo.push.PushClient
import com.xiaomi.mipush.sdk.MiPushClient

class PushSdk {

    private var initialized = false
    val isInitialized get() = initialized

    fun init(context: Context) {
        if (isInitialized) {
            PushLogger.error("push sdk is already init")
            return
        }
        //sdk初始化
        PushManager.getInstance().initialize(context)
        //注册小米push接口获取regId
        when {
            // Branches are tried in order and only the first match runs, so a device matching
            // isXiaomi never reaches the vivo branch; if none match, only the base SDK is
            // initialized.
            PushChannel.isXiaomi() -> {
                initMiPush(context)
            }
            PushChannel.isOtherVendor() -> {
                initOtherPush(context)
            }
            PushChannel.isVivo() -> {
                initVivoPush(context)
            }
        }
        initialized = true
    }

    private fun initMiPush(context: Context) {
        // An exception while reading the regId is caught and logged, so init still goes on to set
        // its flag.
        try {
            val regId = MiPushClient.getRegId(context)
            PushLogger.debug("获取小米regId成功，regId = $regId")
        } catch (e: java.lang.Exception) {
            PushLogger.error("获取小米regId失败,e = ${e.message}")
            e.printStackTrace()
        }
    }

    private fun initOtherPush(context: Context) {
    }

    private fun initVivoPush(context: Context) {
        PushClient.getInstance(context).initialize()
        PushClient.getInstance(context).turnOnPush {
            onVivoPushInit(context, it)
        }
        PushLogger.error("PushClient.getInstance(context).isSupport : ${PushClient.getInstance(context).isSupport}")
    }

    //在turnOnPush回调函数中调用，可以确保调用vivo推送的函数都是在initialize接口成功之后调用
    private fun onVivoPushInit(context: Context, state: Int) {
        val regId: String? = PushClient.getInstance(context).regId
        PushLogger.error("vivo push init : $state; regId:$regId")
    }

    companion object {
        val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { PushSdk() }
    }
}
