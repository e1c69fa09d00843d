/*
 * Base screen that runs a fixed startup sequence in onCreate: optional orientation, entry
 * transition and brightness override, then super.onCreate, system bar setup through ImmersionBar,
 * then setContentView, initData, initView and initListener in that order. Each step's elapsed
 * milliseconds is logged through XsLogger. Subclasses supply the content view and the three init
 * hooks, and may override isImmersion and orientation to change the bar setup and screen rotation.
 * One flag shared by setEnableNavigateBack and enableNavigateBack decides whether back presses are
 * honoured, and finish plays the reverse of the entry transition.
 */
package app.common.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.annotation.CallSuper
import androidx.annotation.ColorRes
import androidx.appcompat.app.AppCompatActivity
import app.common.AnimRes
import app.config.AppConfig
import app.info.XsLogger
import com.gyf.immersionbar.ImmersionBar

abstract class BaseActivity : AppCompatActivity() {

    /**
     * Prefixes every timing log line with the concrete subclass name, so lines from different
     * screens can be told apart.
     */
    @Suppress
    private val TAG = this.javaClass.simpleName


    /**
     * 是否启用返回功能
     */
    private var enableNavigateBack = true

    /**
     * Set when the instance is constructed, so the Start and End log lines measure from
     * construction rather than from the onCreate call.
     */
    private var startTime = System.currentTimeMillis()

    /**
     * 是否启用返回功能
     */
    protected fun getEnableNavigateBack(): Boolean {
        return enableNavigateBack
    }

    /**
     * 设置启用返回功能
     */
    protected fun setEnableNavigateBack(enable: Boolean) {
        enableNavigateBack = enable
    }

    abstract fun getContentView(): View

    /**
     * 是否启用沉浸式, 默认为 true
     */
    open fun isImmersion(): Boolean {
        return true
    }

    /**
     * 获取导航栏颜色
     */
    @ColorRes
    fun getNavigationBarColor(): Int {
        return android.R.color.white
    }

    abstract fun initData()

    abstract fun initView()

    abstract fun initListener()

    /**
     * Extras are copied onto the intent only when a bundle is given; a null bundle starts the
     * target with no extras.
     */
    protected fun navigation(clazz: Class<*>, bundle: Bundle? = null) {
        val intent = Intent(this, clazz)
        if (bundle != null)
            intent.putExtras(bundle)
        startActivity(intent)
    }

    protected fun showLong(content: String) {
        Toast.makeText(this, content, Toast.LENGTH_LONG).show()
    }

    protected fun showToast(content: String) {
        Toast.makeText(this, content, Toast.LENGTH_SHORT).show()
    }

    open fun fromBackGround() {}

    open fun toBackGround() {}

    /**
     * Public setter for the same flag as setEnableNavigateBack, so code outside subclasses can
     * also block back navigation.
     */
    fun enableNavigateBack(enable: Boolean) {
        enableNavigateBack = enable
    }

    override fun onBackPressed() {
        // While disabled, the back press is dropped entirely and super is never reached, so the
        // screen stays open.
        if (!enableNavigateBack)
            return
        super.onBackPressed()
    }

    override fun finish() {
        super.finish()
        // Runs after super.finish so this exit animation replaces the default one, mirroring the
        // entry pair set in onCreate.
        overridePendingTransition(AnimRes.anim_left_in_half, AnimRes.anim_right_out)
    }

    @CallSuper
    override fun onCreate(savedInstanceState: Bundle?) {
        // A null orientation leaves the requested orientation unchanged.
        this.orientation()?.let {
            requestedOrientation = it
        }
        overridePendingTransition(AnimRes.anim_right_in, AnimRes.anim_left_out_half)
        // With -1f the window brightness is left untouched; any other value is written into the
        // window attributes before the view is created.
        if (AppConfig.brightness != -1f) {
            val layoutParams = window.attributes
            layoutParams.screenBrightness = AppConfig.brightness
            window.attributes = layoutParams
        }
        XsLogger.logInfo("$TAG onCreate Start Cast:" + (System.currentTimeMillis() - startTime))
        val cast1 = System.currentTimeMillis()
        super.onCreate(savedInstanceState)
        XsLogger.logInfo("$TAG onCreate Super Cast:" + (System.currentTimeMillis() - cast1))
        val t_a = System.currentTimeMillis()
        // The immersive branch only colours the navigation bar; the other branch colours both bars
        // with the theme colour and fits content inside the system windows so it is not drawn
        // under them.
        if (isImmersion()) {
            ImmersionBar.with(this, false).apply {
                navigationBarColor(getNavigationBarColor())
                navigationBarDarkIcon(true)
                keyboardEnable(true)
                init()
            }
        } else {
            ImmersionBar.with(this, false).apply {
                barColor(AppConfig.themeColor)
                navigationBarDarkIcon(true)
                keyboardEnable(true)
                fitsSystemWindows(true)
                init()
            }
        }
        XsLogger.logInfo("$TAG onCreate ConfigStatusBar Cast:" + (System.currentTimeMillis() - t_a))
        val t_b = System.currentTimeMillis()
        // The content view is set before the init hooks, so initData, initView and initListener
        // all run with the layout already attached; each hook is timed separately.
        setContentView(getContentView())
        XsLogger.logInfo("$TAG onCreate setContentView Cast:" + (System.currentTimeMillis() - t_b))
        val t_c = System.currentTimeMillis()
        initData()
        XsLogger.logInfo("$TAG onCreate InitData Cast:" + (System.currentTimeMillis() - t_c))
        val t_d = System.currentTimeMillis()
        initView()
        XsLogger.logInfo("$TAG onCreate InitView Cast:" + (System.currentTimeMillis() - t_d))
        val t_e = System.currentTimeMillis()
        initListener()
        XsLogger.logInfo("$TAG onCreate InitListener Cast:" + (System.currentTimeMillis() - t_e))
        XsLogger.logInfo("$TAG onCreate End Cast:" + (System.currentTimeMillis() - startTime))
    }

    /**
     * 指定屏幕方向, 返回 null 时不设置
     */
    open fun orientation(): Int? {
        return null
    }

    protected fun navigation(intent: Intent) {
        startActivity(intent)
    }

}
