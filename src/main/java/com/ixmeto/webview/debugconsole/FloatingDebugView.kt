/*
 * Puts a draggable button into the host activity's window that opens a bottom-sheet panel of debug
 * actions. The Builder creates the instance, sets the mode and attaches it. Attaching adds the
 * button through the WindowManager at the position last saved in DebugSettings and registers a
 * lifecycle observer that removes the button when the activity is destroyed. The touch listener
 * moves the button, saves its position on release and turns a short tap into a click that builds a
 * fresh PanelView. PanelView picks its action list from the mode and the developer-debug flag and
 * dispatches each item.
 */
package com.ixmeto.webview.debugconsole

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Color
import android.graphics.PixelFormat
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.common.ui.BaseActivity
import app.info.XsLogger
import app.info.DensityUtil
import app.info.JsonUtils
import app.info.PrefsStore
import app.info.ToastUtil

import com.blankj.utilcode.util.AppUtils
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.gyf.immersionbar.ktx.statusBarHeight
import com.ixmeto.library.view.XsDialog
import com.ixmeto.offlinemodule.ModuleInfo
import com.ixmeto.webview.R
import com.ixmeto.webview.WebViewInitializer
import com.ixmeto.webview.activity.LogActivity
import com.ixmeto.webview.activity.MiniProgramActivity
import com.ixmeto.webview.activity.MiniProgramInfoActivity
import com.ixmeto.webview.activity.WebMode
import com.ixmeto.webview.activity.WebViewActivity
import com.ixmeto.webview.debug.DebugSettings

import kotlin.math.abs

/**
 * @description 悬浮按钮调试视图
 */
class FloatingDebugView {
    private var windowManager: WindowManager? = null
    /**
     * Set once in attachToActivity and then shared with the drag listener, which changes its x and
     * y in place and passes it to every layout update.
     */
    private lateinit var wmParams: WindowManager.LayoutParams
    /**
     * Screen size in pixels, read once when attaching; used for the default position and as the
     * status-bar fallback while dragging.
     */
    private var screenHeight = 0
    private var screenWidth = 0
    /**
     * Latest screen coordinates of the finger, refreshed at the start of every touch event.
     */
    private var rawX = 0f
    private var rawY = 0f
    /**
     * Offset of the finger inside the button at ACTION_DOWN; subtracting it keeps the same point
     * of the button under the finger while dragging.
     */
    private var touchX = 0f
    private var touchY = 0f
    /**
     * Screen position at ACTION_DOWN, compared with the ACTION_UP position to tell a tap from a
     * drag.
     */
    private var downRawX = 0f
    private var downRawY = 0f
    /**
     * Read only when a panel is built, so a value set later still reaches the next panel that
     * opens.
     */
    private var moduleInfo: ModuleInfo? = null
    private var floatButton: AppCompatButton? = null
    /**
     * Cleared in release so the instance stops holding the activity.
     */
    private var activity: BaseActivity? = null
    /**
     * Changed only through the Builder, before the button is attached.
     */
    private var mode = DebugMode.NORMAL
    private var moduleId: String = ""
    /**
     * Ties the button's lifetime to the activity: on destroy, release removes the window view and
     * unregisters this observer.
     */
    private val lifecycleObserver = LifecycleEventObserver { _, event ->
        if (Lifecycle.Event.ON_DESTROY == event) {
            release()
        }
    }

    /**
     * Chooses which set of panel items getFunListWithType returns.
     */
    enum class DebugMode {
        /**
         * 正常模式
         */
        NORMAL,

        /**
         * 小程序模式
         */
        MINI_PROGRAM
    }

    /**
     * The only way to get an attached instance, since attachToActivity is private; build adds the
     * button to the window at once, so withMode has to be called before build.
     */
    class Builder(private val activity: BaseActivity) {
        private val floatingView = FloatingDebugView()

        fun withMode(type: DebugMode) = apply {
            floatingView.mode = type
        }

        fun build(): FloatingDebugView {
            floatingView.attachToActivity(activity)
            return floatingView
        }
    }

    /**
     * Passed into each new PanelView, where it is shown in the header and appended to the
     * version-switch URL.
     */
    fun setModuleId(id: String) {
        moduleId = id
    }

    fun setModuleInfo(moduleInfo: ModuleInfo?) {
        this.moduleInfo = moduleInfo
    }

    inner class DragTouchListener : View.OnTouchListener {
        /**
         * Returning true keeps the whole gesture for this listener, so the click is raised by hand
         * from ACTION_UP instead of by the view itself.
         */
        override fun onTouch(view: View, event: MotionEvent): Boolean {
            rawX = event.rawX
            rawY = event.rawY
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    view.isPressed = true
                    touchX = event.x
                    touchY = event.y
                    downRawX = rawX
                    downRawY = rawY
                }

                MotionEvent.ACTION_MOVE -> {
                    // Movement within 5 px of the down point is not a drag. The same threshold on
                    // ACTION_UP, taken on the screen since the view follows the finger, decides
                    // whether the gesture counts as a tap.
                    if ((abs(touchX - event.x) > 5.0f || abs(touchY - event.y) > 5.0f)) {
                        // Window position is the finger position minus its offset inside the
                        // button, with y also reduced by the status bar height, or a twenty-fifth
                        // of the screen height when no activity is held. Example: finger at (500,
                        // 900), grabbed at (20, 10), status bar 60 gives x = 480, y = 830.
                        wmParams.x = (rawX - touchX).toInt()
                        wmParams.y = (rawY - touchY - (activity?.statusBarHeight
                            ?: (screenHeight / 25))).toInt()
                        windowManager?.updateViewLayout(view, wmParams)
                    }

                }

                MotionEvent.ACTION_UP -> {
                    view.isPressed = false
                    // Saved on every release, taps included, so the next attach restores the
                    // button where it was left.
                    DebugSettings.buttonX = wmParams.x
                    DebugSettings.buttonY = wmParams.y
                    // Both axes must stay within 5 px. Example: down at (300, 400) and up at (303,
                    // 398) counts as a click; up at (310, 400) does not.
                    if (abs(downRawX - rawX) <= 5.0f && abs(downRawY - rawY) <= 5.0f) {
                        view.performClick()
                    }
                }
            }
            return true
        }

    }

    @SuppressLint("ClickableViewAccessibility")
    private fun attachToActivity(activity: BaseActivity) {
        this.activity = activity
        // The button is built in code and gets a fixed size from wmParams below, 90 by 30 dp.
        floatButton = AppCompatButton(activity).apply {
            setPadding(2, 2, 2, 2)
            setBackgroundResource(R.drawable.bg_console)
            setTextColor(Color.WHITE)
            setElevation(2f)
            text = "方舟调试工具"
            textSize = 13f
        }
        screenHeight = activity.resources.displayMetrics.heightPixels
        screenWidth = activity.resources.displayMetrics.widthPixels
        windowManager = activity.getSystemService(Activity.WINDOW_SERVICE) as WindowManager
        // An application-level window above the activity content; FLAG_NOT_FOCUSABLE keeps key
        // input going to the activity instead of this window.
        wmParams = WindowManager.LayoutParams().apply {
            type = WindowManager.LayoutParams.TYPE_APPLICATION
            format = PixelFormat.RGBA_8888
            gravity = Gravity.START or Gravity.TOP
            flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            width = DensityUtil.dpToPx(activity, 90)
            height = DensityUtil.dpToPx(activity, 30)
            // A stored -1 in either coordinate means no saved position. The default puts the
            // button against the right edge, four button heights above the bottom; for a 1080 by
            // 2340 screen and a 270 by 90 px button that is x = 810, y = 1980.
            if (DebugSettings.buttonX != -1 && DebugSettings.buttonY != -1) {
                x = DebugSettings.buttonX
                y = DebugSettings.buttonY
            } else {
                x = screenWidth - width
                y = screenHeight - height * 4
            }
        }
        windowManager?.addView(floatButton, wmParams);
        // The click listener is reached only through performClick in DragTouchListener, because
        // the touch listener consumes every event.
        floatButton?.setOnClickListener {
            showPanel()
        }
        floatButton?.setOnTouchListener(DragTouchListener())
        registerLifecycle()
    }

    /**
     * Removes the button only while it still has a parent, then unregisters the observer and drops
     * the activity; a later call finds floatButton and activity null and does nothing.
     */
    fun release() {
        if (windowManager != null && floatButton != null && floatButton?.parent != null) {
            windowManager?.removeViewImmediate(floatButton)
            floatButton = null
        }
        activity?.lifecycle?.removeObserver(lifecycleObserver)
        activity = null
    }

    private fun registerLifecycle() {
        activity?.lifecycle?.addObserver(lifecycleObserver)
    }

    /**
     * Builds a new dialog and PanelView on every click, using the current moduleId, moduleInfo and
     * mode; the panel's listener dismisses the dialog. Does nothing once release has cleared the
     * activity.
     */
    private fun showPanel() {
        activity?.let { safeContext ->
            BottomSheetDialog(safeContext, R.style.bottom_sheet_dialog).apply {
                setContentView(
                    PanelView(
                        safeContext,
                        moduleId,
                        moduleInfo,
                        mode
                    ).apply { setPanelOperateListener { dismiss() } })
            }.show()
        }
    }

    /**
     * Shows the module id and a horizontal list of actions; activity is the host that actions
     * finish, reload or start screens from.
     */
    @SuppressLint("ViewConstructor")
    class PanelView constructor(
        private val activity: Activity, private val moduleId: String?,
        private val moduleInfo: ModuleInfo?,
        private val type: DebugMode,
    ) : RelativeLayout(activity) {
        /**
         * bindHeader only reads listener inside click callbacks, so the lateinit listener set
         * right after construction is in place before any click can happen.
         */
        init {
            inflate(activity, R.layout.layout_console_panel, this)
            bindHeader()
        }

        /**
         * Must be assigned before the first header or item click; reading it earlier throws
         * UninitializedPropertyAccessException.
         */
        lateinit var listener: (() -> Unit)

        fun setPanelOperateListener(listener: () -> Unit) {
            this.listener = listener
        }

        @SuppressLint("SetTextI18n")
        private fun bindHeader() {
            findViewById<TextView>(R.id.tv_panel_module_id).text = "模块ID：${moduleId ?: "无"}"
            findViewById<TextView>(R.id.tv_panel_cancel).setOnClickListener {
                listener()
            }
            setupFunList()
        }

        private fun setupFunList() {
            findViewById<RecyclerView>(R.id.rv_panel_fun_list).apply {
                layoutManager = LinearLayoutManager(activity).apply { orientation = RecyclerView.HORIZONTAL }
                adapter = FunAdapter(getFunListWithType()).apply {
                    // Every item first calls listener, which closes the panel, and then runs its
                    // action.
                    setItemClickListener {
                        listener()
                        val defaultQtDebugUrl = "https://web.example/grape-setting#/"
                        when (it) {
                            DebugPanelItem.DETAIL -> {
                                if (moduleInfo == null) {
                                    ToastUtil.showToast(context, "当前模块信息为空")
                                    return@setItemClickListener
                                }

                                // The module info goes to the info screen as JSON; if that screen
                                // reports code -999888, the host activity is finished.
                                MiniProgramInfoActivity.navigate(context, JsonUtils.toJson(moduleInfo))
                                    ?.subscribe {
                                        XsLogger.logDebug("hhh---,switch version")
                                        if (it.code == -999888) {
                                            activity.finish()
                                        }
                                    }
                            }

                            DebugPanelItem.SWITCH_VERSION -> {
                                // Base URL comes from preferences and falls back to the default
                                // when missing or not a String; the query appends the app package
                                // name, version name and moduleId after a globalEnv path.
                                val devicePageUrl = PrefsStore.getValue(
                                    "grape_setting",
                                    "qt_web_url"
                                ) as? String ?: defaultQtDebugUrl
                                MiniProgramActivity.navigate(
                                    context,
                                    devicePageUrl + "globalEnv?appId=" + AppUtils.getAppPackageName() +
                                        "&appVersion=" + AppUtils.getAppVersionName() + "&moduleId=" + moduleId,
                                    offlineMode = WebMode.ONLINE,
                                    showConsole = true
                                )
                                    ?.subscribe {
                                        XsLogger.logDebug("hhh---,switch version")
                                        if (it.code == -999888) {
                                            activity.finish()
                                        }
                                    }

                            }

                            DebugPanelItem.SWITCH_QT_VERSION -> {
                                val devicePageUrl = PrefsStore.getValue(
                                    "grape_setting",
                                    "qt_web_url"
                                ) as? String ?: defaultQtDebugUrl
                                // Same base URL with an env path appended; the returned result is
                                // subscribed to but not inspected.
                                MiniProgramActivity.navigate(
                                    context,
                                    devicePageUrl + "env",
                                    offlineMode = WebMode.ONLINE,
                                    showConsole = true
                                )
                                    ?.subscribe()
                            }

                            DebugPanelItem.REBOOT -> {
                                // Reloading applies only when the host is a MiniProgramActivity;
                                // for other hosts this item does nothing.
                                if (activity is MiniProgramActivity) {
                                    activity.reloadPage()
                                }
                            }

                            DebugPanelItem.CLOSE -> {
                                activity.finish()
                            }

                            DebugPanelItem.JUMP -> {
                                val builder = XsDialog.Builder(activity)
                                builder.setTitle("请输入跳转地址")
                                builder.setContent("")
                                builder.setCancelable(false)
                                builder.showEditText()
                                // Opens whatever text was entered in the dialog's input field,
                                // then closes the dialog.
                                builder.setOnConfirmListener { dialog ->
                                    dialog.getInputText().let { url ->
                                        MiniProgramActivity.navigate(
                                            context,
                                            url,
                                            offlineMode = WebMode.ONLINE
                                        )
                                    }?.subscribe()
                                    dialog.dismiss()
                                }
                                builder.show()
                            }

                            DebugPanelItem.API -> {
                                MiniProgramActivity.navigate(
                                    activity,
                                    "https://web.example/uat/vue_api_demo",
                                    offlineMode = WebMode.ONLINE,
                                    showConsole = true
                                )?.subscribe()
                            }

                            DebugPanelItem.X5_DEBUG -> {
                                MiniProgramActivity.navigate(
                                    activity,
                                    "http://debugx5.qq.com",
                                    offlineMode = WebMode.ONLINE,
                                    showConsole = true
                                )?.subscribe()
                            }

                            DebugPanelItem.NATIVE_DEBUG -> {
                                LogActivity.navigate(activity)?.subscribe()
                            }

                            // Turns debug mode off in the saved flags, then asks each tracked
                            // activity to rebuild its debug UI; inside the loop, activity means
                            // each tracked activity, not the panel's host.
                            DebugPanelItem.CLOSE_DEBUG -> {
                                ToastUtil.showToast(activity, "已关闭调试模式")
                                WebViewInitializer.saveDebugFlags(false)
                                WebViewInitializer.trackedActivities.forEach { activity ->
                                    if (activity is MiniProgramActivity) {
                                        activity.initDevConsole()
                                    } else if (activity is WebViewActivity) {
                                        activity.syncDebugView()
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * Adapter over a fixed array of items; its lateinit click listener is assigned immediately
         * after construction in setupFunList.
         */
        inner class FunAdapter(list: Array<DebugPanelItem>) :
            RecyclerView.Adapter<FunAdapter.FunViewHolder>() {
            private val funItems = list
            private lateinit var itemClickListener: (DebugPanelItem) -> Unit
            fun setItemClickListener(listener: (DebugPanelItem) -> Unit) {
                itemClickListener = listener
            }

            override fun onBindViewHolder(holder: FunViewHolder, position: Int) {
                val item = funItems[position]
                holder.nameView.text = item.label
                holder.iconView.setImageResource(item.iconRes)
                // The click listener is set on every bind, so a recycled holder always reports the
                // item it currently shows.
                holder.containerView.setOnClickListener {
                    itemClickListener.invoke(item)
                }
            }

            /**
             * Inflates with the enclosing PanelView's context and does not attach to parent, as
             * RecyclerView requires.
             */
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                FunViewHolder(
                    LayoutInflater.from(context).inflate(
                        R.layout.layout_fun_item,
                        parent, false
                    )
                )

            override fun getItemCount() = funItems.size

            inner class FunViewHolder(itemView: View) :
                RecyclerView.ViewHolder(itemView) {
                val containerView: View = itemView
                val nameView: TextView = itemView.findViewById(R.id.tv_fun_item_name)
                val iconView: ImageView = itemView.findViewById(R.id.iv_fun_item_icon)
            }
        }

        /**
         * Developer NORMAL mode gets six items; non-developer NORMAL gets only CLOSE_DEBUG;
         * developer MINI_PROGRAM gets every DebugPanelItem in declaration order; non-developer
         * MINI_PROGRAM gets four items.
         */
        private fun getFunListWithType(): Array<DebugPanelItem> {
            return when (type) {
                DebugMode.NORMAL -> {
                    if (DebugSettings.isDeveloperDebug()) {
                        arrayOf(
                            DebugPanelItem.CLOSE,
                            DebugPanelItem.JUMP,
                            DebugPanelItem.API,
                            DebugPanelItem.X5_DEBUG,
                            DebugPanelItem.NATIVE_DEBUG,
                            DebugPanelItem.CLOSE_DEBUG,
                        )
                    } else {
                        arrayOf(
                            DebugPanelItem.CLOSE_DEBUG,
                        )
                    }
                }

                DebugMode.MINI_PROGRAM -> {
                    if (DebugSettings.isDeveloperDebug()) {
                        DebugPanelItem.values()
                    } else {
                        arrayOf(
                            DebugPanelItem.DETAIL,
                            DebugPanelItem.SWITCH_VERSION,
                            DebugPanelItem.JUMP,
                            DebugPanelItem.CLOSE_DEBUG,
                        )
                    }
                }
            }
        }
    }
}
