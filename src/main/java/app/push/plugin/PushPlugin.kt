/*
 * Bridges a Flutter method channel to a push SDK, local notifications and device reporting.
 * onAttachedToEngine sets the context, preferences and NotificationHelper before it registers the
 * handler. onMethodCall then sends each method name to a private handler. Each handler reads its
 * arguments, updates the shared AppInfo or ReportConfig objects, calls PushManager,
 * NotificationHelper or EventReporter, and answers through result. bindUser and unbindUser need
 * initPushSDK to have run first. setTags and bindAlias only reach PushManager while a client id is
 * stored in preferences, and unbindUser clears that id.
 */
package app.push.plugin

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.util.Log
import com.igexin.sdk.PushManager
import com.igexin.sdk.Tag
import com.ixmeto.xs_push_plugin.vendor.EventReporter
import com.ixmeto.xs_webview_plugin.util.PreferenceUtils
import app.push.net.NotificationHelper
import app.push.net.PushLogger
import app.push.net.VersionInfo
import app.push.plugin.ReportConfig.AppInfo
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * 推送插件
 */
class PushPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
    /**
     * Created only in onAttachedToEngine, so onDetachedFromEngine checks isInitialized before it
     * touches the channel.
     */
    private lateinit var channel: MethodChannel
    /**
     * Holds the application context from the engine binding. The badge and push on/off handlers
     * check isInitialized and reply with an error instead of reading it while unset.
     */
    private lateinit var context: Context

    // 通知相关组件
    private lateinit var notificationHelper: NotificationHelper

    /**
     * 显示自定义通知
     * 
     * @param call Flutter方法调用信息，需要包含title（通知标题）、content（通知内容）、payload（消息负载）参数
     */
    private fun showCustomNotice(call: MethodCall) {
        // A missing argument becomes an empty string. onMethodCall replies true after this
        // returns, whatever the helper did.
        val title = call.argument<String>(KEY_TITLE) ?: ""
        val content = call.argument<String>(KEY_CONTENT) ?: ""
        val payload = call.argument<String>(KEY_PAYLOAD) ?: ""
        notificationHelper.showFloatNotify(context, title, content, payload)
    }

    /**
     * 更新已显示的通知
     * 
     * @param call Flutter方法调用信息，需要包含id（通知ID）、title（通知标题）、content（通知内容）、payload（消息负载）参数
     */
    private fun updateNotification(call: MethodCall) {
        // A missing id falls back to 1, the same default generateNotification passes, so both
        // calls hand the helper the same id unless the caller gives one.
        val id = call.argument<Int>(KEY_ID) ?: 1
        val title = call.argument<String>(KEY_TITLE) ?: ""
        val payload = call.argument<String>(KEY_PAYLOAD) ?: ""
        val content = call.argument<String>(KEY_CONTENT) ?: ""
        notificationHelper.updateNotification(context, id, title, content, payload)
    }

    /**
     * 初始化推送SDK
     * 
     * @param call Flutter方法调用信息，需要包含pushAppId、appVersion、deviceId、baseUrl参数
     * @param result Flutter方法调用结果回调，用于返回初始化结果
     */
    private fun initPushSdk(call: MethodCall, result: MethodChannel.Result) {
        // With no arguments map the call replies false and leaves AppInfo and ReportConfig
        // untouched.
        val argument = call.arguments<Map<*, *>>()
        if (argument == null) {
            PushLogger.error("init failed!! argument is null")
            result.success(false)
            return
        }

        // pushAppId uses a plain cast. The other three use as?, so a missing or non-String value
        // becomes null and takes the fallbacks below.
        val pushAppId = argument[KEY_PUSH_APP_ID] as String
        val appVersion = argument[KEY_APP_VERSION] as? String
        val deviceId = argument[KEY_DEVICE_ID] as? String
        val baseUrl = argument[KEY_BASE_URL] as? String

        AppInfo.appId = pushAppId
        // A null or blank version, for example "", is replaced by the name VersionInfo reads from
        // the context.
        AppInfo.appVersion = if (appVersion.isNullOrBlank()) VersionInfo.getVersionName(context) else appVersion

        // Only a non-blank id overwrites ReportConfig.deviceId, so otherwise the value loaded by
        // loadDeviceId in initialize is kept.
        if (!deviceId.isNullOrBlank()) {
            ReportConfig.deviceId = deviceId
        }

        // prefetchUrls runs only for a caller-given URL, and only after baseUrl has been assigned.
        // The default URL path skips it.
        if (baseUrl.isNullOrBlank()) {
            ReportConfig.baseUrl = DEFAULT_BASE_URL
        } else {
            ReportConfig.baseUrl = baseUrl
            ReportConfig.prefetchUrls()
        }

        // SDK init and the device report share one try, so any Exception from either replies false
        // rather than an error. True is sent only when both return.
        try {
            val pushSdk = PushSdk.instance
            pushSdk.init(context)

            // A null client id is reported as an empty string.
            val clientId = PreferenceUtils.getString(KEY_PUSH_CLIENT_ID)
            EventReporter.reportDevice(context, clientId ?: "")
            result.success(true)
        } catch (e: Exception) {
            result.success(false)
        }
    }

    /**
     * 设置调试日志
     * 
     * @param call Flutter方法调用信息，可选包含TAG参数用于指定日志标签
     * @param result Flutter方法调用结果回调，用于返回设置结果
     */
    private fun setDebugLogger(call: MethodCall, result: MethodChannel.Result) {
        val arg = call.arguments<Map<*, *>>()
        // Defaults to "PUSH_LOG". Any non-null value under the "TAG" key replaces it and is logged
        // through toString, so 42 becomes the tag "42".
        var tag: Any = "PUSH_LOG"
        if (arg != null) {
            val temp = arg[TAG]
            if (temp != null) tag = temp
        }
        PushManager.getInstance().setDebugLogger(context) { msg: String ->
            Log.i(
                tag.toString(),
                msg
            )
        }
        // Runs after the logger is set, and the call replies true regardless of what either
        // PushManager call does.
        PushManager.getInstance().checkManifest(context)
        result.success(true)
    }

    /**
     * 设置标签
     * 
     * @param call Flutter方法调用信息，参数为标签列表
     * @param result Flutter方法调用结果回调，用于返回设置结果
     */
    private fun setTags(call: MethodCall, result: MethodChannel.Result) {
        // Null or non-list arguments become an empty list. Elements are assumed to be strings
        // because of the unchecked cast.
        @Suppress("UNCHECKED_CAST")
        val tags: List<String> = call.arguments as? List<String>
            ?: ArrayList()
        val tagArray = tags.map { Tag().apply { name = it } }.toTypedArray()
        // The tags are stored in AppInfo even when no client id exists and the SDK call is
        // skipped.
        AppInfo.tags = tagArray
        val clientId = PreferenceUtils.getString(KEY_PUSH_CLIENT_ID)

        // With a blank or missing client id the reply is false and PushManager is not called.
        if (!clientId.isNullOrBlank()) {
            // Each name is followed by ", ", so ["a","b"] logs as "a, b, ".
            PushLogger.debug("setTag => cid不为空，设置用户标签:${tagArray.joinToString("") { "${it.name}, " }}")
            val setTagResult = PushManager.getInstance()
                .setTag(context, tagArray, System.currentTimeMillis().toString())
            PushLogger.debug("绑定标签结果：$setTagResult")
            result.success(true)
        } else {
            result.success(false)
        }
    }

    /**
     * 解绑用户
     * 
     * @param call Flutter方法调用信息，可选包含userId（用户ID）、bizType（业务类型）、token（令牌）参数
     * @param result Flutter方法调用结果回调，用于返回解绑结果
     */
    private fun unbindUser(call: MethodCall, result: MethodChannel.Result) {
        val arg = call.arguments<Map<*, *>>()
        // The error reply uses an empty code, with the message naming the required call.
        if (!PushSdk.instance.isInitialized) {
            PushLogger.error("you must call 'initPushSDK' before 'unbindUser'")
            result.error("", "you must call 'initPushSDK' before 'unbindUser'", "")
            return
        }
        // Each value is read with as?, so a missing or non-String entry becomes null.
        val userId = arg?.get("userId") as? String
        val bizType = arg?.get("bizType") as? String
        val token = arg?.get("token") as? String

        // Missing arguments fall back to the values bindUser saved.
        EventReporter.reportDeviceUnbind(
            userId ?: AppInfo.userId,
            bizType ?: AppInfo.bizType,
            token ?: AppInfo.token
        )
        // Clearing the stored client id makes later setTags and bindAlias reply false until a
        // non-blank id is stored again.
        PreferenceUtils.putStringImmediately(KEY_PUSH_CLIENT_ID, "")
        result.success(true)
    }

    /**
     * 绑定用户
     * 
     * @param call Flutter方法调用信息，可选包含userId（用户ID）、bizType（业务类型）、token（令牌）参数
     * @param result Flutter方法调用结果回调，用于返回绑定结果
     */
    private fun bindUser(call: MethodCall, result: MethodChannel.Result) {
        val arg = call.arguments<Map<*, *>>()
        // Same initialization guard and error reply as unbindUser.
        if (!PushSdk.instance.isInitialized) {
            PushLogger.error("you must call 'initPushSDK' before 'bindUser'")
            result.error("", "you must call 'initPushSDK' before 'bindUser'", "")
            return
        }
        val userId = arg?.get("userId") as? String
        val bizType = arg?.get("bizType") as? String
        val token = arg?.get("token") as? String

        // All three fields are overwritten, including with null. They are the fallbacks unbindUser
        // uses later.
        AppInfo.userId = userId
        AppInfo.bizType = bizType
        AppInfo.token = token

        // Takes no arguments and is called only after the three AppInfo fields are set.
        EventReporter.reportDeviceBind()
        result.success(true)
    }

    /**
     * 绑定别名
     * 
     * @param call Flutter方法调用信息，需要包含alias（别名）参数
     * @param result Flutter方法调用结果回调，用于返回绑定结果
     */
    private fun bindAlias(call: MethodCall, result: MethodChannel.Result) {
        // toString on a missing argument stores the text "null" as the alias.
        AppInfo.alias = call.argument<Any>(KEY_ALIAS).toString()
        val clientId = PreferenceUtils.getString(KEY_PUSH_CLIENT_ID)

        // Gated on the stored client id like setTags. Here the reply carries bindAlias's own
        // return value instead of a fixed true.
        if (!clientId.isNullOrBlank()) {
            val alias = AppInfo.alias
            PushLogger.debug("bindUser => cid不为空，绑定别名: $alias")
            val bindAliasResult =
                PushManager.getInstance().bindAlias(context, alias, System.currentTimeMillis().toString())
            PushLogger.debug("绑定别名结果：$bindAliasResult")
            result.success(bindAliasResult)
        } else {
            result.success(false)
        }
    }

    /**
     * 设置徽章数量
     * 
     * @param call Flutter方法调用信息，可选包含badgeNum（徽章数量）参数
     * @param result Flutter方法调用结果回调，用于返回设置结果
     */
    private fun setHwBadgeNum(result: MethodChannel.Result, call: MethodCall) {
        // Unlike the other handlers, this one takes result before call.
        if (!this::context.isInitialized) {
            result.error("error_context_not_initialized", "setHwBadgeNum", "")
            return
        }
        val arg = call.arguments<Map<*, *>>()
        // A missing or non-Int badgeNum gives 0. A Dart integer too large for 32 bits arrives as
        // Long, which also fails the cast and gives 0.
        PushManager.getInstance().setHwBadgeNum(context, arg?.get(KEY_BADGE_NUM) as? Int ?: 0)
        result.success(true)
    }

    /**
     * 检查推送是否已开启
     * 
     * @param result Flutter方法调用结果回调，用于返回推送开启状态
     */
    private fun isPushTurnedOn(result: MethodChannel.Result) {
        // The error message is the method name, with an empty details string.
        if (!this::context.isInitialized) {
            result.error("error_context_not_initialized", "isPushTurnedOn", "")
            return
        }
        result.success(PushManager.getInstance().isPushTurnedOn(context))
    }

    /**
     * 关闭推送
     * 
     * @param result Flutter方法调用结果回调，用于返回关闭推送结果
     */
    private fun turnOffPush(result: MethodChannel.Result) {
        // Same context guard as isPushTurnedOn. Replies true once turnOffPush returns.
        if (!this::context.isInitialized) {
            result.error("error_context_not_initialized", "turnOffPush", "")
            return
        }
        PushManager.getInstance().turnOffPush(context)
        result.success(true)
    }

    /**
     * 开启推送
     * 
     * @param result Flutter方法调用结果回调，用于返回开启推送结果
     */
    private fun turnOnPush(result: MethodChannel.Result) {
        // Same context guard. Replies true once turnOnPush returns.
        if (!this::context.isInitialized) {
            result.error("error_context_not_initialized", "turnOnPush", "")
            return
        }
        PushManager.getInstance().turnOnPush(context)
        result.success(true)
    }

    // 自定义通知工具使用方法

    /**
     * 生成自定义通知
     * 
     * @param call Flutter方法调用信息，包含通知相关参数：
     *             - id: 通知ID
     *             - title: 通知标题
     *             - content: 通知内容
     *             - payload: 消息负载
     *             - smallIcon: 小图标字节数组
     *             - largeIcon: 大图标字节数组
     *             - importance: 通知重要性级别
     */
    private fun generateNotification(call: MethodCall) {
        // Missing values default to id 1, importance 1 and empty strings.
        val id = call.argument<Int>(KEY_ID) ?: 1
        val title = call.argument<String>(KEY_TITLE) ?: ""
        val payload = call.argument<String>(KEY_PAYLOAD) ?: ""
        val content = call.argument<String>(KEY_CONTENT) ?: ""
        val importance = call.argument<Int>(KEY_IMPORTANCE) ?: 1

        // Both icons are optional byte arrays. An absent array, or bytes BitmapFactory cannot
        // decode, reach the helper as a null bitmap.
        val smallIcon = call.argument<ByteArray>(KEY_SMALL_ICON)
        val largeIcon = call.argument<ByteArray>(KEY_LARGE_ICON)

        val smallIconBitmap = smallIcon?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        val largeIconBitmap = largeIcon?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }

        notificationHelper.showNotification(context, id, title, content, smallIconBitmap, largeIconBitmap, importance, payload)
    }

    /**
     * 初始化插件
     * 
     * @param context 应用上下文
     */
    fun initialize(context: Context) {
        // The context is set first, because loadDeviceId, PreferenceUtils and NotificationHelper
        // all receive it. PreferenceUtils must be ready before any handler reads the client id.
        this.context = context
        ReportConfig.loadDeviceId(context)
        // 初始化PreferenceUtils
        PreferenceUtils.init(context)
        // 初始化通知工具类
        notificationHelper = NotificationHelper(context)
    }

    /**
     * 当插件附加到Flutter引擎时调用
     * 初始化MethodChannel并设置方法调用处理器
     * 
     * @param flutterPluginBinding Flutter插件绑定信息
     */
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        // Logs a fixed debug marker when the engine attaches.
        PushLogger.debug("registeronAttachedToEngineWith")
        // The channel name must match the one the Dart side uses.
        this.channel = MethodChannel(flutterPluginBinding.getFlutterEngine().getDartExecutor(), "xs_push_plugin")
        // Runs before setMethodCallHandler, so no call can arrive while the context or
        // notificationHelper is unset.
        initialize(flutterPluginBinding.getApplicationContext())
        this.channel.setMethodCallHandler(this)
        // Hands the binary messenger to PushBridge.instance.
        PushBridge.instance.attachMessenger(flutterPluginBinding.getBinaryMessenger())
    }

    /**
     * 当插件从Flutter引擎分离时调用
     * 清理MethodChannel的方法调用处理器
     * 
     * @param binding Flutter插件绑定信息
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // The guard covers a detach with no earlier attach, when the lateinit channel was never
        // assigned.
        if (this::channel.isInitialized) {
            channel.setMethodCallHandler(null)
        }
    }

    /**
     * 处理方法调用
     * 
     * @param call Flutter方法调用信息
     * @param result Flutter方法调用结果回调
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // The notification handlers return nothing, so their branches reply true themselves. Any
        // unlisted name gets notImplemented.
        when (call.method) {
            UNBIND_USER -> unbindUser(call, result)
            "generateIntentUri" -> generateIntentUri(call, result)
            "showCustomNotice" -> { showCustomNotice(call); result.success(true) }
            "generateNotification" -> { generateNotification(call); result.success(true) }
            "bindAlias" -> bindAlias(call, result)
            "setHwBadgeNum" -> setHwBadgeNum(result, call)
            "turnOffPush" -> turnOffPush(result)
            "updateNotification" -> { updateNotification(call); result.success(true) }
            "hideCustomNotice" -> { notificationHelper.dismissFloatNotify(context); result.success(true) }
            "turnOnPush" -> turnOnPush(result)
            "setDebugLogger" -> setDebugLogger(call, result)
            "bindUser" -> bindUser(call, result)
            "isPushTurnedOn" -> isPushTurnedOn(result)
            "initPushSDK" -> initPushSdk(call, result)
            "setTags" -> setTags(call, result)
            else -> result.notImplemented()
        }
    }

    /**
     * 当插件附加到Activity时调用
     * 
     * @param binding Activity绑定信息
     */
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    }

    /**
     * 当插件从Activity分离时调用
     */
    override fun onDetachedFromActivity() {
    }

    /**
     * 当配置更改时，插件从Activity分离
     */
    override fun onDetachedFromActivityForConfigChanges() {
    }

    /**
     * 当配置更改时，插件重新附加到Activity
     * 
     * @param binding Activity绑定信息
     */
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    }

    /**
     * 生成路由Intent URI
     * 
     * @param call Flutter方法调用信息，包含路由相关参数
     * @param result Flutter方法调用结果回调，用于返回生成的Intent URI
     */
    private fun generateIntentUri(call: MethodCall, result: MethodChannel.Result) {
        // Reads four values with plain casts and passes them straight to replyRouteIntentUri.
        val arguments = call.arguments<Map<*, *>>()
        val pkg = arguments?.get("pkg") as String
        val msgId = arguments?.get("msgId") as Int
        val pushType = arguments?.get("pushType") as Int
        val payLoad = arguments?.get("payLoad") as String

        replyRouteIntentUri(pkg, msgId, pushType, payLoad, result)
    }

    /**
     * 构建路由Intent并返回其URI
     * 
     * @param pkg 包名
     * @param msgId 消息ID
     * @param pushType 推送类型
     * @param payLoad 消息负载
     * @param result Flutter方法调用结果回调，用于返回生成的Intent URI
     */
    private fun replyRouteIntentUri(pkg: String, msgId: Int, pushType: Int, payLoad: String, result: MethodChannel.Result) {
        // Builds an explicit intent aimed at a RouteActivity class inside the given package.
        val intent = Intent()
        intent.`package` = pkg
        // msgId is widened to a Long extra while pushType stays an Int, so readers must use
        // getLongExtra and getIntExtra to match.
        intent.putExtra("msgId", msgId.toLong())
        intent.putExtra("pushType", pushType)
        intent.putExtra("payload", payLoad)
        intent.action = "com.ixmeto.action.push"
        intent.component = ComponentName(pkg, "com.ixmeto.xs_push_plugin.route.RouteActivity")

        // URI_INTENT_SCHEME serializes the package, action, component and extras into one
        // "intent:" string, which is also the reply value.
        PushLogger.debug("intent: ${intent.toUri(Intent.URI_INTENT_SCHEME)}")

        result.success(intent.toUri(Intent.URI_INTENT_SCHEME))
    }

    /**
     * Argument keys shared with the Dart side, plus the preference key and fallback URL.
     */
    companion object {
        private const val KEY_TITLE = "title"
        private const val KEY_CONTENT = "content"
        private const val KEY_PAYLOAD = "payload"
        private const val KEY_ID = "id"
        private const val KEY_IMPORTANCE = "importance"
        private const val KEY_SMALL_ICON = "smallIcon"
        private const val KEY_LARGE_ICON = "largeIcon"
        private const val KEY_PUSH_APP_ID = "pushAppId"
        private const val KEY_APP_VERSION = "appVersion"
        private const val KEY_DEVICE_ID = "deviceId"
        private const val KEY_BASE_URL = "baseUrl"
        private const val DEFAULT_BASE_URL = "https://msgbox.example/"
        /**
         * The preference key that initPushSdk, setTags and bindAlias read and unbindUser clears.
         */
        private const val KEY_PUSH_CLIENT_ID = "flutter.key_push_client_id"
        /**
         * An argument key read by setDebugLogger, not a log tag.
         */
        private const val TAG = "TAG"
        private const val KEY_ALIAS = "alias"
        private const val KEY_BADGE_NUM = "badgeNum"
        /**
         * The only method name kept as a constant. The other names are literals in onMethodCall.
         */
        private const val UNBIND_USER = "unbindUser"
    }
}
