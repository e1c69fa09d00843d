/*
 * Flutter plugin that answers method calls on one channel: it reports the Android release and can
 * send the current activity's task to the background. Engine attachment creates the channel and
 * makes this object its handler. The activity hooks keep the current activity only while one is
 * attached, including across configuration changes. onMethodCall reads that field to decide
 * whether a task move is possible, and it answers unknown method names with notImplemented.
 */
package app.torrelix

import android.app.Activity
import android.content.Context
import android.os.Build
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class TorreLixPlugin : FlutterPlugin, MethodCallHandler, ActivityAware {

    private lateinit var channel: MethodChannel
    private var registeredChannel: MethodChannel? = null
    private var activity: Activity? = null


    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        setupChannel(flutterPluginBinding.applicationContext, flutterPluginBinding.binaryMessenger)
    }

    @Suppress("UNUSED_PARAMETER")
    fun setupChannel(context: Context, binaryMessenger: BinaryMessenger) {
        // The Dart side must open a channel with this exact name to reach onMethodCall.
        registeredChannel = MethodChannel(binaryMessenger, "com.ixmeto.flutter.back_to_desktop")
        registeredChannel?.setMethodCallHandler(this)

    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        if (::channel.isInitialized) {
            channel.setMethodCallHandler(null)
        }
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        // Held only while attached, so torreLix can tell whether there is an activity to
        // move.
        activity = binding.activity
    }

    override fun onDetachedFromActivity() {
        activity = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        // Configuration changes reuse the plain attach and detach logic, so the field follows the
        // recreated activity.
        onAttachedToActivity(binding)
    }

    override fun onDetachedFromActivityForConfigChanges() {
        onDetachedFromActivity()
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when {
            call.method == "getPlatformVersion" -> {
                // For example, "Android 14" on a device whose release string is 14.
                result.success("Android ${Build.VERSION.RELEASE}")
            }
            call.method == "torreLix" -> {
                if (activity != null) {
                    // moveTaskToBack(false) returns a boolean that is ignored here, so true means
                    // the call was made, not that the task moved.
                    activity?.moveTaskToBack(false)
                    result.success(true)
                }else {
                    // Reached when no activity is attached, for example between the detach and
                    // reattach of a configuration change.
                    result.success(false)
                }
            }
            else -> {
                result.notImplemented()
            }
        }
    }
}
