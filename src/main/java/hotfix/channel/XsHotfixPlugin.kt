/*
 * Links Dart and the native patch engine over a BasicMessageChannel. A Map from Dart is stored and
 * triggers a debounced update check. String commands either reply with the saved patch version or
 * switch and persist the server environment. The channel is static, so sendMessage can reach Dart
 * from anywhere, always via the main thread.
 */
package hotfix.channel

import android.content.Context
import app.hotfix.util.HotfixPrefs
import app.hotfix.util.Logger
import app.hotfix.util.ServerConfig
import app.hotfix.util.SystemUtil
import com.ixmeto.flutter.hotfix.internal.HotFixEngine
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.StandardMessageCodec

class XsHotfixPlugin : FlutterPlugin, BasicMessageChannel.MessageHandler<Any> {

    private lateinit var context: Context

    companion object {
        /**
         * Holds the last Map received from Dart. Volatile makes the newest write visible to other
         * threads.
         */
        @Volatile
        var pendingData: Map<*, *>? = null

        var channel: BasicMessageChannel<Any>? = null

        private val checkTask = Runnable {
            HotFixEngine.checkUpdate(true)
        }

        /**
         * Before any engine attaches, channel is null and the posted message is dropped.
         */
        fun sendMessage(message: Any) {
            Logger.logWarn(
                "XsHotfixPlugin",
                "sendMessage() -> message=$message"
            )
            SystemUtil.mainHandler.post {
                channel?.send(message)
            }
        }
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        context = flutterPluginBinding.applicationContext
        channel = BasicMessageChannel(
            flutterPluginBinding.binaryMessenger,
            "xs_hotfix",
            StandardMessageCodec()
        )
        channel?.setMessageHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Only the handler is cleared. The static channel stays set, so sendMessage still uses it
        // after detach.
        channel?.setMessageHandler(null)
    }

    override fun onMessage(message: Any?, reply: BasicMessageChannel.Reply<Any>) {
        message ?: return
        Logger.logDebug("XsHotfixPlugin", "onMessage() -> message=$message")

        if (message is Map<*, *>) {
            pendingData = message
            // Removing the task before posting it debounces the check: several Maps within one
            // second lead to one check, one second after the last.
            SystemUtil.mainHandler.removeCallbacks(checkTask)
            SystemUtil.mainHandler.postDelayed(checkTask, 1000)
        } else if (message is String) {
            when (message) {
                "getPatchVersion" -> {
                    val patchVersion = HotfixPrefs.getPatchVersion(context)
                    Logger.logDebug("XsHotfixPlugin", "onMessage() -> reply patchVersion=$patchVersion")
                    reply.reply(patchVersion)
                }

                "switchRelease" -> {
                    ServerConfig.baseUrl = "https://hotfix-release.example/"
                    HotfixPrefs.setEnv(context, true)
                    Logger.logDebug("XsHotfixPlugin", "onMessage() -> switch to ${ServerConfig.baseUrl}")
                }

                "switchUAT" -> {
                    ServerConfig.baseUrl = "https://hotfix-uat.example/"
                    HotfixPrefs.setEnv(context, false)
                    Logger.logDebug("XsHotfixPlugin", "onMessage() -> switch to ${ServerConfig.baseUrl}")
                }
            }
        }
    }
}
