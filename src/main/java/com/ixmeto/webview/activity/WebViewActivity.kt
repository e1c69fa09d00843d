/*
 * Shows a web page inside an activity, using a URL and a serializable PageConfig that navigate
 * passes as intent extras. onCreate reads both extras and takes a web view from WebViewPool before
 * the base class runs, so url, pageConfig and xsWebView are set before anything reads them. Load
 * progress from the web view's listener drives the loading display, and a finished load starts
 * BlankChecker; repeated blank results escalate from a reload to a cache-clearing reload and then
 * to an error view. Lifecycle events go to ServiceLoader plugins, the activity monitor and the
 * page's XSLifeApi handlers, and activity results that no plugin consumes are rebroadcast locally.
 * On destroy the web view goes back to the pool.
 */
package com.ixmeto.webview.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.config.AppConfig
import app.info.JsonUtils
import app.info.MainThreadUtil
import app.info.ResultFactory
import app.info.ToastUtil
import app.info.XsLogger
import app.info.result.ActivityResultHelper
import app.info.result.ResultStream
import app.info.result.VersionSwitchResult
import app.common.ui.BaseActivity
import com.gyf.immersionbar.ImmersionBar
import com.ixmeto.library.view.LoadingStateView
import com.ixmeto.library.view.TopActionLayout
import com.ixmeto.library.view.XsToolBar
import com.ixmeto.webview.WebViewInitializer
import com.ixmeto.webview.XSWebView
import com.ixmeto.webview.binding.ActivityWebviewBinding
import com.ixmeto.webview.bridge.MonitorRegistry
import com.ixmeto.webview.callback.WebViewListener
import com.ixmeto.webview.debug.DebugSettings
import com.ixmeto.webview.debugconsole.FloatingDebugView
import com.ixmeto.webview.extras.BlankChecker
import com.ixmeto.webview.extras.WebViewPool
import com.ixmeto.webview.plugin.PluginHost
import com.ixmeto.webview.plugin.ToolbarBinder
import com.ixmeto.webview.plugin.WebPlugin
import com.ixmeto.webview.util.JsBridge
import java.io.Serializable
import java.util.HashMap
import java.util.ServiceLoader

/**
 * WebView
 */
class WebViewActivity : BaseActivity(), PluginHost {

    /**
     * WebViewActivity 页面配置
     * @param torreLixWhenGoBack 当点击回退，是否返回手机桌面，当为true的时候，点击回退直接回到手机桌面
     * @param showToolbar 是否显示ToolBar，默认true
     * @param toolbarColor ToolBar 颜色（16进制，例如#FF00FF）, 如果为空使用默认主题色
     * @param headers 可对WebView 加载追加头信息
     * @param useDefaultLoadingAnim 是否使用默认webview加载Loading，默认 true 为加载条，false 为自定义布局
     * @param orientation 屏幕方向，portrait 屏幕竖屏方向，landscape 屏幕横屏方向，其他值无旋转限制
     */
    data class PageConfig(
        val torreLixWhenGoBack: Boolean = false,
        val showToolbar: Boolean = true,
        val toolbarColor: String? = null,
        val headers: Map<String, String> = HashMap(),
        val useDefaultLoadingAnim: Boolean = true,
        val orientation: String = ""
    ) : Serializable

    /**
     * Lets plugins reach this activity through the PluginHost interface.
     */
    override fun provideActivity(): BaseActivity = this

    // 当前 BaseActivity 的 onBackPressed 是否已经被拦截
    private var backPressIntercepted = false
    /**
     * onBackPressed invokes this instead of normal back handling, but only while
     * backPressIntercepted is true.
     */
    private var onBackPressedCallback: (() -> Unit)? = null

    /**
     * Sets the flag and the callback together; passing false leaves the callback stored, but
     * onBackPressed stops calling it.
     */
    fun setBackPressHandler(intercept: Boolean, onBackPressed: () -> Unit) {
        backPressIntercepted = intercept
        onBackPressedCallback = onBackPressed
    }

    /**
     * Counts blank detections in a row from startBlankCheck and drops back to 0 as soon as a check
     * finds content.
     */
    private var blankCount = 0
    /**
     * This and the other lateinit fields are assigned in onCreate before super.onCreate; reading
     * one any earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var url: String
    private lateinit var xsWebView: XSWebView
    /**
     * Matters only with a custom loading layout: once true, showLoading ignores progress until
     * reloadPage clears it.
     */
    private var loadingShown: Boolean = false
    private lateinit var pageConfig: PageConfig

    private val logTag = WebViewActivity::class.java.simpleName
    /**
     * Taken at construction, so the load-start and load-finish logs report milliseconds since the
     * activity object was created.
     */
    private val createTime: Long = System.currentTimeMillis()
    /**
     * Both loaders are iterated several times; a ServiceLoader keeps the providers it has already
     * created, so each pass reaches the same instances.
     */
    private val toolbarBinders: ServiceLoader<ToolbarBinder> = ServiceLoader.load(ToolbarBinder::class.java)
    /**
     * Plugins get attach in initView, onAttach/onDetach on every resume/pause, and also
     * onActivityResult and onDestroy.
     */
    private val serviceLoader: ServiceLoader<WebPlugin> = ServiceLoader.load(WebPlugin::class.java)

    /**
     * Inflated on first access, which getContentView triggers when the base class asks for the
     * content view.
     */
    private val binding by lazy { ActivityWebviewBinding.inflate(layoutInflater) }
    private val loadingViewLazy by lazy { LoadingStateView(this) }
    private val topActionLayout by lazy { TopActionLayout(this) }

    override fun isImmersion(): Boolean = false

    override fun getContentView(): View = binding.root

    /**
     * Non-null only while debug mode is on, as kept by syncDebugView.
     */
    private var debugView: FloatingDebugView? = null

    fun syncDebugView() {
        // The debug view is created only once while debug mode is on, and released as soon as it
        // is off.
        if (WebViewInitializer.isDebugMode()) {
            // Runs in onCreate before super.onCreate; calling it again after the mode changes
            // creates or releases the view to match.
            if (debugView == null) {
                debugView = FloatingDebugView.Builder(this)
                    .apply { withMode(FloatingDebugView.DebugMode.NORMAL) }
                    .build()
            }
        } else {
            debugView?.release()
            debugView = null
        }
    }

    /**
     * 加载出错展示
     */
    private fun errorLoading(message: String = "遇到了些小问题\n请稍后重试~") {
        XsLogger.logDebug("$logTag errorLoading:$message")
        // A retry action is offered only while the web view is alive, since retrying reloads it;
        // after destroy the error shows without a retry.
        if (!xsWebView.isDestroyed()) {
            loadingViewLazy.showError(message) { onRetryClick(it) }
        } else {
            loadingViewLazy.showError(message)
        }
    }

    /**
     * 结束加载动画
     */
    private fun showLoadComplete() {
        // In custom mode the overlay is pushed to 100, hidden, and marked shown, so later progress
        // events cannot bring it back until reloadPage resets the flag.
        if (!pageConfig.useDefaultLoadingAnim) {
            //自定义动画
            loadingViewLazy.showLoading(100)
            loadingViewLazy.hideLoading()
            loadingShown = true
        } else {
            //原生动画
            binding.webProgress.hide()
        }
    }

    override fun initListener() {
        XsLogger.logDebug("$logTag initListener Start")
        // Load events feed the loading display and the blank-page check.
        xsWebView.setOnLoadListener(object : WebViewListener {
            override fun onProgress(progress: Int) {
                // Any progress event cancels a pending blank check, because the page is still
                // changing.
                super.onProgress(progress)
                XsLogger.logDebug("$logTag onProgress:$progress")
                //执行取消加载动作
                BlankChecker.cancelCheck()
                showLoading(progress)
            }

            override fun onReceivedTitle(title: String) {
                super.onReceivedTitle(title)
            }

            override fun onLoadStart(url: String) {
                super.onLoadStart(url)
                XsLogger.logDebug("$logTag onLoadStart Cast:${System.currentTimeMillis() - createTime}ms url:$url webView:$xsWebView")
                //开始执行取消加载销毁的操作
                BlankChecker.cancelCheck()
            }

            override fun onLoadFinish(url: String) {
                super.onLoadFinish(url)
                // Only a finish at full progress (100) ends the loading display and starts the
                // blank check; a finish reported at lower progress just cancels any check.
                if (xsWebView.progress > 99) {
                    // 结束加载动画
                    showLoadComplete()
                    //js 复现加载出错,页面出现空白或者白屏
                    startBlankCheck()
                } else {
                    BlankChecker.cancelCheck()
                }
                XsLogger.logDebug("$logTag onLoadFinish Cast:${System.currentTimeMillis() - createTime}ms url:$url progress:${xsWebView.progress}")
            }

            override fun onLoadError(message: String) {
                super.onLoadError(message)
                //加载错误展示
                errorLoading(message)
            }

        })
    }


    override fun initView() {
        // 添加 WebView 到布局中去
        binding.flContainer.addView(xsWebView, 0)
        binding.flContainer.addView(loadingViewLazy)
        setupToolbar()
        showLoading()
        // Plugins are attached before the first load starts.
        serviceLoader.forEach { it.attach(this) }
        toolbarBinders.forEach { it.reset() }
        // A blank init URL means the pooled web view has loaded nothing yet, so the URL is loaded
        // with the configured headers. Otherwise the loading display is finished here only if the
        // page already reached 100; a page still loading is left to the listener's later events.
        if (xsWebView.getInitUrl().isBlank()) {
            //主动加载 url
            xsWebView.loadUrl(url, pageConfig.headers)
        } else {
            if (xsWebView.progress > 99) {
                // 结束加载动画
                showLoadComplete()
                //js 复现加载出错,页面出现空白或者白屏
                startBlankCheck()
            }
        }
        // Debug mode follows the saved debug flag.
        DebugSettings.isDebugEnabled = DebugSettings.isDebugPreference()
    }

    private fun startBlankCheck() {
        // Each check result is handled on the main thread because it touches the web view and the
        // loading views.
        BlankChecker.startCheck(xsWebView) {
            MainThreadUtil.runOnMainThread {
                // Trace: first blank result → reload; second → clearCache(false) then reload;
                // third and later → error view. Any non-blank result, or a page below full
                // progress, resets the count and cancels the check.
                if (it && xsWebView.progress > 99) {
                    // blankCount counts consecutive blank detections.
                    blankCount += 1
                    when (blankCount) {
                        1 -> xsWebView.reload()
                        2 -> {
                            xsWebView.clearCache(false)
                            xsWebView.reload()
                        }
                        else -> errorLoading()
                    }
                } else {
                    blankCount = 0
                    BlankChecker.cancelCheck()
                }
            }
        }
    }

    private fun setupToolbar() {
        // 设置标题栏
        binding.xsToolbar.setOnClickRefreshListener {
            onToolbarRefreshClick(it)
        }
        toolbarBinders.forEach { it.setToolbar(binding.xsToolbar) }
        // A null or blank color falls back to AppConfig.themeColor; for example "" gives the theme
        // color and "#FF00FF" is kept.
        val toolbarColor = pageConfig.toolbarColor.takeIf { !it.isNullOrBlank() } ?: AppConfig.themeColor
        if (pageConfig.showToolbar) {
            ImmersionBar.with(this, false)
                .apply {
                    // Exceptions thrown while setting up the bar are logged, and init still runs
                    // with whatever was applied.
                    try {
                        statusBarColor(toolbarColor) //状态栏颜色
                        statusBarDarkFont(true)
                        navigationBarColor(this@WebViewActivity.getNavigationBarColor()) //虚拟全面屏底部导航颜色
                        navigationBarDarkIcon(true)
                        fitsSystemWindows(true)
                    } catch (e: Exception) {
                        XsLogger.logDebug("状态栏配置异常，e = $e")
                    }
                }
                .init()
            binding.xsToolbar.setToolbarColor(toolbarColor)
        } else {
            // With the toolbar hidden, a top action layout on the loading overlay provides the
            // close and refresh buttons instead.
            ImmersionBar.with(this, false)
                .apply { navigationBarColor(this@WebViewActivity.getNavigationBarColor()) }
                .apply { navigationBarDarkIcon(true) }
                .apply { keyboardEnable(true) }
                .init()
            loadingViewLazy.addView(topActionLayout)
            topActionLayout.setOnCloseClickListener { onCloseClick(it) }
            topActionLayout.setOnRefreshClickListener { onReloadClick(it) }
        }
        binding.xsToolbar.visibility = if (pageConfig.showToolbar) View.VISIBLE else View.GONE
    }

    override fun initData() {}

    private fun onCloseClick(view: View) {
        // When torreLixWhenGoBack is set, closing the page is refused and a toast is shown.
        if (!pageConfig.torreLixWhenGoBack) {
            finish()
        } else {
            ToastUtil.show(this, "当前页面不允许返回")
        }
    }

    private fun onReloadClick(view: View) {
        reloadPage()
    }

    private fun onRetryClick(view: View) {
        reloadPage()
    }

    /**
     * The toolbar refresh goes through JsBridge rather than reloadPage, so the loading display is
     * not reset here.
     */
    private fun onToolbarRefreshClick(view: View) {
        JsBridge.reloadPage(xsWebView)
    }

    private fun reloadPage() {
        // Does nothing once the web view is destroyed; clearing loadingShown lets the custom
        // overlay show again for the new load.
        if (xsWebView.isDestroyed()) return
        loadingShown = false
        showLoading()
        xsWebView.reload()
    }

    /**
     * The default of 0 starts the indicator empty; in custom mode, progress above 99 goes to
     * showLoadComplete instead.
     */
    private fun showLoading(progress: Int = 0) {
        if (!pageConfig.useDefaultLoadingAnim) {
            //自定义动画
            if (loadingShown) {
                return
            }
            if (progress > 99) {
                showLoadComplete()
            } else {
                loadingViewLazy.showLoading(progress)
            }
        } else {
            //原生动画
            binding.webProgress.setProgress(progress)
            binding.webProgress.show()
        }
    }

    /**
     * Any other value, including the default "", returns null, so no orientation is fixed.
     */
    override fun orientation(): Int? = when (pageConfig.orientation) {
        "portrait" -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        "landscape" -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        else -> null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        //预加载webview
        pageConfig = (intent.getSerializableExtra("key_page_config")
            ?: PageConfig()) as PageConfig
        url = intent.getStringExtra("key_url") ?: ""
        xsWebView = WebViewPool.obtainWebView(this, url)
        syncDebugView()
        super.onCreate(savedInstanceState)
        // Stays registered until onDestroy removes it.
        WebViewInitializer.trackedActivities.add(this)
        MonitorRegistry.instance.activityMonitor?.onCreate()
    }

    override fun onStart() {
        super.onStart()
        MonitorRegistry.instance.activityMonitor?.onStart()
    }

    override fun fromBackGround() {
        super.fromBackGround()
        // Tells the page that the app came back to the foreground; toBackGround below sends the
        // matching background event.
        callH5("XSLifeApi.onAppForeground")
    }

    override fun toBackGround() {
        super.toBackGround()
        callH5("XSLifeApi.onAppBackground")
    }

    override fun onResume() {
        super.onResume()
        // onAttach and onDetach pair with every resume and pause, not only the first.
        serviceLoader.forEach { it.onAttach(this) }
        callH5("XSLifeApi.onPageResume")
    }

    override fun onPause() {
        super.onPause()
        serviceLoader.forEach { it.onDetach(this) }
        callH5("XSLifeApi.onPagePause")
    }

    override fun onStop() {
        super.onStop()
        MonitorRegistry.instance.activityMonitor?.onStop()
    }

    override fun onDestroy() {
        // The page is told first, while the web view still works. The blank check is cancelled
        // before the web view goes back to the pool, so no later check callback reaches a recycled
        // view.
        callH5("XSLifeApi.onPageDestroy")
        super.onDestroy()
        if (WebViewInitializer.trackedActivities.contains(this))
            WebViewInitializer.trackedActivities.remove(this)
        serviceLoader.forEach { it.onDestroy() }
        MonitorRegistry.instance.activityMonitor?.onDestroy()
        BlankChecker.cancelCheck()
        WebViewPool.recycleWebView(xsWebView)
    }

    override fun onBackPressed() {
        // Nothing happens while back navigation is disabled. Then, in order: the intercept
        // callback, the web view's own history, leaving for the home screen (the activity is not
        // finished), and finally the monitor plus the normal back action.
        if (getEnableNavigateBack()) {
            if (backPressIntercepted) {
                onBackPressedCallback?.invoke()
            } else {
                if (xsWebView.canGoBack()) {
                    xsWebView.goBack()
                } else {
                    if (pageConfig.torreLixWhenGoBack) goToDesktop()
                    else {
                        MonitorRegistry.instance.activityMonitor?.onBackPressed()
                        super.onBackPressed()
                    }
                }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The home button uses the same back logic, and the base class's result is still returned.
        if (android.R.id.home == item.itemId) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun goToDesktop() {
        val intent = Intent(Intent.ACTION_MAIN)
        // Starts the launcher's home screen on top; this activity stays in its task.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        intent.addCategory(Intent.CATEGORY_HOME)
        startActivity(intent)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Consumed when any plugin consumed the result; every plugin still sees it.
        var consumed = false
        // Every plugin is called, with no short-circuit, because the call comes before or; the
        // result is consumed if any plugin returned true.
        serviceLoader.forEach {
            consumed = it.onActivityResult(requestCode, resultCode, data) or consumed
        }
        // For result code 256 with no data, the method returns with no broadcast. With data, the
        // monitor's answer replaces the plugins' answer; for example, plugins true but monitor
        // false still leads to a broadcast.
        if (resultCode == 256) {
            if (data == null) return
            consumed = MonitorRegistry.instance.activityMonitor?.onActivityResult(requestCode, resultCode, data) ?: false
        }
        XsLogger.logDebug("$logTag onActivityResult: consumed = $consumed, requestCode = $requestCode, resultCode = $resultCode, data = $data")
        // 如果插件和栈帧自己消耗了 onActivityResult 事件, 不再进行广播
        if (consumed) return

        // Receivers get the raw request code, result code and data under these keys.
        val intent = Intent("com.ixmeto.action.localBoradcast").apply {
            putExtra("request_code", requestCode)
            putExtra("result_code", resultCode)
            putExtra("result_data", data)
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent).also {
            XsLogger.logDebug("$logTag onActivityResult: 发送广播结果 sendBroadcast = $it")
        }
    }

    /**
     * Permission results skip plugins and are always broadcast.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val intent = Intent("com.ixmeto.action.localBoradcast.requestPermission").apply {
            putExtra("request_code", requestCode)
            putExtra("result_permissions", permissions)
            putExtra("result_grants", grantResults)
        }
        val booleanResult = LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
        XsLogger.logDebug("$logTag onRequestPermissionsResult: 发送广播结果 sendBroadcast = $booleanResult")
    }

    override fun provideToolbar(): XsToolBar {
        return binding.xsToolbar
    }

    override fun provideWebView(): XSWebView {
        return xsWebView
    }

    private fun callH5(method: String) {
        // Each lifecycle call passes one argument: the JSON of a success result wrapping Unit.
        xsWebView.callHandler(method, arrayOf<Any>(JsonUtils.toJson(ResultFactory.createSuccessResult(Unit))))
    }

    companion object {

        /**
         * A blank URL shows a toast and returns null. From an Activity, the page starts for a
         * result with request code 999 and a result stream is returned; from any other context it
         * needs FLAG_ACTIVITY_NEW_TASK, and null is returned.
         */
        fun navigate(context: Context, url: String, pageConfig: PageConfig): ResultStream<VersionSwitchResult>? {
            XsLogger.logDebug("WebViewActivity navigate:" + url)
            if (url.isBlank()) {
                ToastUtil.show(context, "跳转失败，url 为空")
                return null
            }
            val intent = Intent(context, WebViewActivity::class.java)
            intent.putExtra("key_url", url)
            intent.putExtra("key_page_config", pageConfig)
            if (context is Activity) {
                return ActivityResultHelper(context).startForResult(intent, 999)
            }
            XsLogger.logDebug("WebViewActivity navigate context !is Activity")
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            return null
        }

    }

}
