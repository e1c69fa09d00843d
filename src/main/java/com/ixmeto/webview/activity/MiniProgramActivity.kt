/*
 * Hosts a web mini program in a pooled XSWebView and loads it in one of two ways: straight from a
 * URL (online), or through an offline module whose load-state flow drives progress, the entry page
 * and errors. Progress is split into two ranges. Offline package loading fills 0–70. Page
 * rendering fills 70–100 once a manifest exists, or 0–100 without one. Plugins found by
 * ServiceLoader follow the activity lifecycle through attach/onAttach/onDetach/onDestroy and get
 * first claim on activity results. Lifecycle events are forwarded to the page through callH5.
 * onCreate must obtain the web view and run initOffline before launchWeb, and reloadPage repeats
 * that sequence on a fresh web view.
 */
package com.ixmeto.webview.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Handler
import android.os.Parcelable
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import androidx.lifecycle.coroutineScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.gyf.immersionbar.ImmersionBar
import com.ixmeto.library.view.TopActionLayout
import com.ixmeto.library.view.LoadingStateView
import com.ixmeto.library.view.XsToolBar
import com.ixmeto.offlinemodule.ModuleContext
import com.ixmeto.offlinemodule.OfflineModule
import com.ixmeto.offlinemodule.ResourceResult
import com.ixmeto.offlinemodule.internal.data.loader.FailedReason
import com.ixmeto.offlinemodule.internal.data.loader.LoadState
import com.ixmeto.offlinemodule.internal.data.model.MppManifest
import com.ixmeto.offlinemodule.of
import com.ixmeto.webview.WebViewInitializer
import com.ixmeto.webview.XSWebView
import com.ixmeto.webview.binding.ActivityMiniAppBinding
import com.ixmeto.webview.callback.ResourceInterceptor
import com.ixmeto.webview.callback.WebViewListener
import com.ixmeto.webview.debugconsole.FloatingDebugView
import com.ixmeto.webview.extras.KeyboardResizer
import com.ixmeto.webview.extras.WebViewPool
import com.ixmeto.webview.plugin.PluginHost
import com.ixmeto.webview.plugin.WebPlugin
import app.common.ui.BaseActivity
import app.config.AppConfig
import app.info.JsonUtils
import app.info.ResultFactory
import app.info.ToastUtil
import app.info.XsLogger
import app.info.result.ActivityResultHelper
import app.info.result.ResultStream
import app.info.result.VersionSwitchResult
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import org.json.JSONObject
import java.util.ServiceLoader

class MiniProgramActivity : BaseActivity() , PluginHost{

    private val tag = MiniProgramActivity::class.java.simpleName
    /**
     * Captured when the instance is constructed; the load listeners subtract it to log elapsed
     * milliseconds.
     */
    private val startTime = System.currentTimeMillis()

    private lateinit var xsWebView: XSWebView

    /**
     * Stays null in ONLINE mode because initOffline returns early, so every use goes through a
     * safe call.
     */
    private var moduleContext: ModuleContext? = null
    /**
     * Set only when the offline module reaches Succeed. A non-null value switches onProgress to
     * the 70–100 rendering range.
     */
    private var mppManifest: MppManifest? = null
    private var destroyed = false
    private var console: FloatingDebugView? = null
    /**
     * java.util.ServiceLoader caches the providers it instantiates, so each forEach below reaches
     * the same plugin instances.
     */
    private val serviceLoader: ServiceLoader<WebPlugin> =
        ServiceLoader.load(WebPlugin::class.java)

    private val binding by lazy {
        ActivityMiniAppBinding.inflate(layoutInflater)
    }

    override fun provideToolbar(): XsToolBar {
        return binding.xsToolbar
    }
    /**
     * Both views are created on first access; initView adds them to the layout.
     */
    private val loadingView by lazy { LoadingStateView(this) }
    private val navBar by lazy { TopActionLayout(this) }
    /**
     * Turned off once the page reports more than 99% progress, so later onProgress calls cannot
     * reopen the loading view. reloadPage turns it back on.
     */
    private var progressEnabled = true
    /**
     * Read from the intent in initData. showToolBar(true, ...) has no visible effect while this is
     * false.
     */
    private var showToolBar = true

    companion object {

        /**
         * Packs every option into intent extras that the instance methods read back under the same
         * keys. From an Activity it starts for a result with request code 999 and returns that
         * stream. Otherwise it returns null.
         */
        fun navigate(
            context: Context,
            moduleId: String,
            path: String = "",
            env: String = "",
            version: String = "",
            offlineMode: WebMode = WebMode.OFFLINE,
            backToDesk: Boolean = false,
            showConsole: Boolean = true,
            showToolBar: Boolean = false,
            showLoading:Boolean=false,
            orientation:String="",
        ): ResultStream<VersionSwitchResult>? {
            XsLogger.logDebug("MiniAppActivity navigate moduleId:$moduleId")
            XsLogger.logDebug("MiniAppActivity navigate path:$path")
            XsLogger.logDebug("MiniAppActivity navigate env:$env")
            XsLogger.logDebug("MiniAppActivity navigate version:$version")
            XsLogger.logDebug("MiniAppActivity navigate offlineMode:$offlineMode")
            XsLogger.logDebug("MiniAppActivity navigate backToDesk:$backToDesk")
            XsLogger.logDebug("MiniAppActivity navigate showConsole:$showConsole")
            XsLogger.logDebug("MiniAppActivity navigate showToolBar:$showToolBar")
            XsLogger.logDebug("MiniAppActivity navigate orientation:$orientation")

            // An empty module id shows a toast and starts nothing.
            if (TextUtils.isEmpty(moduleId)) {
                ToastUtil.show(context, "跳转失败，moduleId 为空")
                return null
            }

            val intent = Intent(context, MiniProgramActivity::class.java)
            intent.putExtra("key_mini_app_module_id", moduleId)
            intent.putExtra("key_mini_app_path", path)
            intent.putExtra("key_mini_app_env", env)
            intent.putExtra("key_mini_app_version", version)
            intent.putExtra("key_mini_app_offline_mode", offlineMode)
            intent.putExtra("key_mini_app_back_to_desk", backToDesk)
            intent.putExtra("key_mini_app_show_console", showConsole)
            intent.putExtra("key_mini_app_show_tool_bar", showToolBar)
            intent.putExtra("key_mini_app_orientation", orientation)
            intent.putExtra("key_mini_app_show_loading", showLoading)
            // With an Activity context the method returns here, so the NEW_TASK launch below runs
            // only for non-Activity contexts.
            if (context is Activity) {
                return ActivityResultHelper(context)
                    .startForResult(intent, 999)
            } else {
                XsLogger.logDebug("MiniAppActivity navigate context !is Activity")
            }
            // A non-Activity context has no task of its own, so the activity is started in a new
            // task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            return null
        }
    }

    /**
     * Only "portrait" and "landscape" map to a fixed orientation. Any other value, including the
     * empty default, gives null.
     */
    override fun orientation(): Int? {
        val orientation =
            intent.getStringExtra("key_mini_app_orientation")
        return when(orientation){
            "portrait"->{
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
            "landscape"->{
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            }
            else->{
                null
            }
        }
    }

    override fun isImmersion(): Boolean {
        return true
    }

    override fun provideActivity(): BaseActivity {
        return this
    }

    override fun provideWebView(): XSWebView {
        return xsWebView
    }

    /**
     * Brings up the launcher's home screen instead of finishing, for callers that passed
     * backToDesk.
     */
    private fun goHome() {
        val home = Intent(Intent.ACTION_MAIN)
        home.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        home.addCategory(Intent.CATEGORY_HOME)
        startActivity(home)
    }

    /**
     * Builds the ModuleContext and subscribes to its flows before launchWeb calls load(), so no
     * state update is missed. Both collectors are tied to the lifecycle coroutine scope.
     */
    private fun initOffline() {
        XsLogger.logDebug("$tag initOffline Start")
        val offlineMode = intent.getSerializableExtra("key_mini_app_offline_mode")
        // Online pages need no module, so moduleContext stays null.
        if (offlineMode == WebMode.ONLINE) return

        val moduleId = intent.getStringExtra("key_mini_app_module_id") ?: ""
        val path = intent.getStringExtra("key_mini_app_path") ?: ""
        val env = intent.getStringExtra("key_mini_app_env") ?: ""
        val version = intent.getStringExtra("key_mini_app_version") ?: ""
        val offlineModule = OfflineModule(moduleId, env, version)
        // The module context is bound to the lifecycle coroutine scope.
        moduleContext = offlineModule.of(lifecycle.coroutineScope)
        moduleContext?.let {
            // Each state switches the UI. For example, LOADING at 50% shows 35, and Succeed loads
            // entryUrl followed by the requested path.
            it.state().onEach { state ->
                XsLogger.logDebug(
                    "$tag moduleContext state=$state, progress=${state.progress}"
                )

                when (state) {
                    is LoadState.IDLE -> {
                        // The console may exist before the module does, so the module id is filled
                        // in once the context reports IDLE.
                        console?.setModuleId(it.moduleId())
                    }

                    is LoadState.LOADING -> {
                        // 离线包加载占总进度的 70%
                        showLoading((state.progress * 0.7).toInt(), state.progressDesc)
                    }

                    is LoadState.Succeed -> {
                        // Must be set before the page loads so onProgress maps page progress into
                        // the 70–100 range.
                        mppManifest = it.currentModule().mppManifest
                        console?.setModuleInfo(it.currentModule())
                        xsWebView.loadUrl(mppManifest?.entryUrl + path)

                        // From here on, resource requests from the web view are answered from the
                        // loaded module's files through getModuleRes.
                        xsWebView.setOfflineFindResListener(
                            object : ResourceInterceptor {
                                override fun loadResource(url: String): ResourceResult {
                                    return it.getModuleRes(url)
                                }
                            }
                        )
                        XsLogger.logDebug("$tag moduleContext success currentModule == null")
                    }

                    is LoadState.Failed -> {
                        // Only an unregistered module in AUTO mode falls back to treating moduleId
                        // as a direct URL. Every other failure shows the failure's message.
                        if (state.failedReason is FailedReason.NotRegistered && offlineMode == WebMode.AUTO) {
                            // 仅允许 http 开头的地址
                            if (moduleId.startsWith("http")) {
                                xsWebView.loadUrl(moduleId)
                                XsLogger.logDebug("$tag moduleContext fail mode auto loadUrl")
                            } else {
                                showError("跳转地址不正确")
                                XsLogger.logDebug("$tag moduleContext fail mode auto error url")
                            }
                        } else {
                            showError(state.failedReason.message)
                        }
                    }
                }
            }.launchIn(lifecycle.coroutineScope)

            // 收集候选模块，通知 H5 有更新
            it.candidateModule().onEach { mppManifest ->
                if (mppManifest != null) {
                    XsLogger.logInfo("$tag candidateModule is invoke mppManifest is $mppManifest")
                    // The manifest is serialized to JSON and turned into a map so that keys can be
                    // removed before it is sent.
                    val map = JsonUtils.jsonToMap(JSONObject(JsonUtils.toJson(mppManifest))).toMutableMap()
                    // resourceMap and ruleMap are dropped, so the page receives the manifest
                    // metadata without those two tables.
                    map.remove("resourceMap")
                    map.remove("ruleMap")
                    val data = ResultFactory.createSuccessResult(map)
                    // The trimmed manifest is wrapped as a success result and passed to the page's
                    // update hook as a single JSON string.
                    callH5("XSMiniProgramApi.onUpdateReady", arrayOf(JsonUtils.toJson(data)))
                } else {
                    XsLogger.logInfo("$tag candidateModule is invoke mppManifest is null")
                }
            }.launchIn(lifecycle.coroutineScope)
            XsLogger.logDebug("$tag initOffline End")
        }
    }

    /**
     * ONLINE loads moduleId directly, and only if it starts with "http". Every other mode leaves
     * the load to the module context's state collector.
     */
    private fun launchWeb() {
        XsLogger.logDebug("$tag launchWeb Start")
        val moduleId = intent.getStringExtra("key_mini_app_module_id") ?: ""
        // A missing mode extra is treated as ONLINE here.
        val webMode = intent.getSerializableExtra("key_mini_app_offline_mode") ?: WebMode.ONLINE
        if (webMode == WebMode.ONLINE) {
            if (moduleId.startsWith("http")) {
                xsWebView.loadUrl(moduleId)
            } else {
                showError("跳转地址非法")
            }
        } else {
            // This starts the state flow collected in initOffline. It does nothing when
            // moduleContext is null.
            moduleContext?.load()
        }
        // The loading view is reset to 0 in both modes, but showLoading draws nothing unless the
        // caller asked for it.
        showLoading(0)
        XsLogger.logDebug("$tag launchWeb End")
    }

    override fun fromBackGround() {
        super.fromBackGround()
        callH5("XSLifeApi.onAppForeground")
    }

    override fun getContentView(): View {
        return binding.root
    }

    override fun initData() {
        // The guard keeps the method from touching the intent or views when the flag is set.
        if (destroyed) return
        // Defaults to true when the extra is absent, although navigate always sends its own value,
        // which defaults to false.
        showToolBar = intent.getBooleanExtra("key_mini_app_show_tool_bar", true)
    }

    override fun initListener() {
        if (destroyed) return
        XsLogger.logDebug("$tag initListener Start")
        xsWebView.setOnLoadListener(object : WebViewListener {
            override fun onLoadError(message: String) {
                super.onLoadError(message)
                showError(message)
            }

            override fun onLoadFinish(url: String) {
                super.onLoadFinish(url)
                // A finish event counts as complete only past 99%. For example, a finish at 80%
                // leaves the loading view up and progress updates on.
                if (xsWebView.progress > 99) {
                    completeLoading()
                    progressEnabled = false
                }
                XsLogger.logDebug(
                    "$tag onLoadFinish Cast:${System.currentTimeMillis() - startTime}ms url:$url progress:${xsWebView.progress}"
                )
            }

            override fun onLoadStart(url: String) {
                super.onLoadStart(url)
                XsLogger.logDebug(
                    "$tag onLoadStart Cast:${System.currentTimeMillis() - startTime}ms url:$url webView:$xsWebView"
                )
            }

            override fun onProgress(progress: Int) {
                super.onProgress(progress)
                XsLogger.logDebug("$tag onProgress:$progress")
                // Skipped after completion so that late progress events cannot redraw the loader.
                if (!progressEnabled) return

                // With a manifest, page progress fills the last 30%: 50 becomes 70 + 15 = 85, and
                // 100 becomes 100, which completes. Without a manifest, progress passes through
                // unchanged.
                val finalProgress =if (mppManifest != null) 70 + (progress * 0.3).toInt()
                else progress

                val text =
                    if (mppManifest != null) "页面渲染中..."
                    else "资源加载中..."

                showLoading(finalProgress, text)
            }

            override fun onReceivedTitle(title: String) {
                super.onReceivedTitle(title)
                XsLogger.logDebug("$tag onReceivedTitle $title")
                // Empty titles are ignored. Non-empty ones reveal the toolbar with the theme
                // color, subject to the showToolBar flag.
                if (!TextUtils.isEmpty(title)) {
                    showToolBar(true, title = title)
                }
            }
        })
    }

    override fun initView() {
        if (destroyed) return

        // Plugins get attach here. reloadPage repeats the call on each new web view after
        // onDestroy.
        serviceLoader.forEach {
            it.attach(this)
        }

        // The web view goes into its own container. The nav bar is nested inside the loading view,
        // so its close and refresh actions sit with the loading and error display.
        binding.flContainer.addView(loadingView)
        binding.webContainer.addView(xsWebView)
        loadingView.addView(navBar)
        navBar.setOnCloseClickListener { finish() }
        navBar.setOnRefreshClickListener { reloadPage() }

        // Top padding equal to the status bar height keeps the toolbar clear of the status bar,
        // since the activity draws immersively.
        binding.xsToolbar.setPadding(0, ImmersionBar.getStatusBarHeight(this), 0, 0)
        binding.xsToolbar.setToolbarColor(AppConfig.themeColor)
        binding.xsToolbar.setRefreshButtonVisibility(View.GONE)
        binding.xsToolbar.setRightTextButtonVisibility(View.GONE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Starts false, so a result no plugin claims goes to the broadcast below.
        var consumed = false

        serviceLoader.forEach {
            // Consumed when any plugin consumed the result; every plugin still sees it.
            consumed = it.onActivityResult(requestCode, resultCode, data) or consumed
        }

        XsLogger.logDebug(
            "$tag onActivityResult: consumed = $consumed, requestCode = $requestCode, resultCode = $resultCode, data = $data"
        )

        // Unclaimed results are rebroadcast locally with their codes. The data field is null when
        // no data Intent came back.
        if (!consumed) {
            val intent = Intent("com.ixmeto.action.localBoradcast").apply {
                putExtra("request_code", requestCode)
                putExtra("result_code", resultCode)
                putExtra("result_data", data as? Parcelable)
            }

            val result = LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
            XsLogger.logDebug("$tag onActivityResult: 发送广播结果 sendBroadcast = $result")
        }
    }

    /**
     * The page is notified of every back press, even when getEnableNavigateBack then blocks
     * navigation.
     */
    override fun onBackPressed() {
        callH5("XSMiniProgramApi.onBackClick")
        if (!getEnableNavigateBack()) {
            return
        }
        when {
            // Web history is unwound first. Only with no history does backToDesk go home, and
            // otherwise the default back behavior runs.
            xsWebView.canGoBack() -> xsWebView.goBack()
            intent.getBooleanExtra(
                "key_mini_app_back_to_desk",
                false
            ) -> goHome()

            else -> super.onBackPressed()
        }
    }

    /**
     * The web view, console, module and first load are set up before super.onCreate, so xsWebView
     * is already assigned when the base class runs.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        if (!destroyed) {
            // A web view is taken from the shared pool, and onDestroy and reloadPage hand it back.
            xsWebView = WebViewPool.obtainWebView(this)
            initDevConsole()
            initOffline()
            launchWeb()
        }
        // The keyboard resizer and activity tracking are attached after the base class has set up
        // the content view.
        super.onCreate(savedInstanceState)
        KeyboardResizer.attach(binding.flContainer)
        WebViewInitializer.trackedActivities.add(this)
    }

    override fun onDestroy() {
        // Sent before teardown, while the web view still belongs to this activity.
        callH5("XSLifeApi.onPageDestroy")
        super.onDestroy()
        // The activity is removed from the shared tracking list only if it is in it.
        if (WebViewInitializer.trackedActivities.contains(this)) {
            WebViewInitializer.trackedActivities.remove(this)
        }

        serviceLoader.forEach {
            it.onDestroy()
        }
        // The web view goes back to the pool last, after plugins have run onDestroy.
        WebViewPool.recycleWebView(xsWebView)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar up arrow goes through the same path as the hardware back key, then still
        // falls through to the base class.
        if (item.itemId == android.R.id.home) onBackPressed()
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        // onPause pairs with onAttach in onResume, so plugins see detach/attach each time the
        // activity leaves or returns to the foreground.
        serviceLoader.forEach {
            it.onDetach(this)
        }
        callH5("XSLifeApi.onPagePause")
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Permission results skip the plugins and are always broadcast locally with the request
        // code, permissions and grant array.
        val intent = Intent("com.ixmeto.action.localBoradcast.requestPermission").apply {
            putExtra("request_code", requestCode)
            putExtra("result_permissions", permissions)
            putExtra("result_grants", grantResults)
        }

        val result = LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
        XsLogger.logDebug("$tag onRequestPermissionsResult: 发送广播结果 sendBroadcast = $result")
    }

    override fun onResume() {
        super.onResume()
        // Plugins are told the activity is active before the page receives onPageResume.
        serviceLoader.forEach {
            it.onAttach(this)
        }
        callH5("XSLifeApi.onPageResume")
    }

    override fun toBackGround() {
        super.toBackGround()
        callH5("XSLifeApi.onAppBackground")
    }

    /**
     * The toolbar shows only when both isShow and the intent-driven showToolBar flag are true.
     * With an empty titleColor, the title color follows the background's lightness.
     */
    fun showToolBar(
        isShow: Boolean,
        bgColor: String = AppConfig.themeColor,
        titleColor: String = "",
        title: String = ""
    ) {
        // Any other combination hides the toolbar.
        if (isShow && showToolBar) {
            binding.xsToolbar.setTitle(title)
            binding.xsToolbar.setToolbarColor(bgColor)

            val realTitleColor: String
            // A background that isLightColor reports as light gets a black default title and dark
            // status-bar icons. A dark background gets white for both.
            if (binding.xsToolbar.isLightColor(bgColor)) {
                realTitleColor = if (TextUtils.isEmpty(titleColor)) "#000000" else titleColor
                ImmersionBar.with(this, false).apply {
                    statusBarDarkFont(true)
                    init()
                }
            } else {
                realTitleColor = if (TextUtils.isEmpty(titleColor)) "#FFFFFF" else titleColor
                ImmersionBar.with(this, false).apply {
                    statusBarDarkFont(false)
                    init()
                }
            }

            binding.xsToolbar.setTitleColor(realTitleColor)
            binding.xsToolbar.setVisibility(View.VISIBLE)
        } else {
            binding.xsToolbar.setVisibility(View.GONE)
        }
    }

    // 大进度 这里接受 0~100
    private fun showLoading(progress: Int = 0, text: String = "加载中") {
        // The loading overlay appears only if the caller passed showLoading=true. Without it,
        // progress and completion are not drawn here.
        if (!intent.getBooleanExtra("key_mini_app_show_loading", false)) return
        // Values above 99 count as complete, so 100 hides the overlay instead of drawing a full
        // bar.
        if (progress > 99) {
            completeLoading()
        } else {
            loadingView.showLoading(progress, text)
        }
    }

    private fun completeLoading() {
        // Drawn at 100 before hiding so the bar finishes visibly.
        loadingView.showLoading(100, "加载完成") // 强制 100%
        loadingView.hideLoading()
    }

    private fun showError(message: String) {
        XsLogger.logDebug("$tag errorLoading")
        // A retry action that reloads the page is offered only while the web view is not
        // destroyed.
        if (!xsWebView.isDestroyed()) {
            loadingView.showError(message) { reloadPage() }
        } else {
            loadingView.showError(message)
        }
    }

    /**
     * With no args given, the page receives a single JSON string holding a success result with a
     * Unit payload.
     */
    private fun callH5(
        method: String,
        args: Array<Any> = arrayOf(
            JsonUtils.toJson(ResultFactory.createSuccessResult(Unit))
        )
    ) {
        // The guard keeps the web view from being called when the flag is set.
        if (destroyed) return
        xsWebView.callHandler(method, args)
    }

    /**
     * In debug mode only, one floating console is created if the console extra allows it (default
     * true). Outside debug mode any existing console is released.
     */
    fun initDevConsole() {
        val visible = intent.getBooleanExtra("key_mini_app_show_console", true)

        // Without debug mode, any existing console is released and none is created.
        if (!WebViewInitializer.isDebugMode()) {
            console?.let {
                it.release()
                console = null
            }
            return
        }

        // Prevents a second console, and none is built when the caller hid it.
        if (console != null || !visible) return

        val builder = FloatingDebugView.Builder(this)
        builder.withMode(FloatingDebugView.DebugMode.MINI_PROGRAM)
        console = builder.build()

        // From onCreate this runs before initOffline, so moduleContext is still null here and the
        // IDLE state fills in the module id later.
        moduleContext?.let {
            console?.setModuleId(it.moduleId())
            console?.setModuleInfo(it.currentModule())
        }
    }

    /**
     * Rebuilds the page on a fresh pooled web view and re-enables progress. The same plugins are
     * torn down and attached again around the swap.
     */
    fun reloadPage() {
        progressEnabled = true
        showLoading(1)

        serviceLoader.forEach {
            it.onDestroy()
        }

        // The current view goes back to the pool before the replacement is obtained.
        WebViewPool.recycleWebView(xsWebView)

        // The new web view is obtained 300 ms later on the main thread. Until then, xsWebView
        // still refers to the recycled instance.
        Handler(mainLooper).postDelayed({
            xsWebView = WebViewPool.obtainWebView(this)
            binding.webContainer.addView(xsWebView)
            serviceLoader.forEach {
                it.attach(this)
            }
            initOffline()
            launchWeb()
            // The load listeners are registered again because they were bound to the previous web
            // view instance.
            initListener()
        }, 300)
    }
}
