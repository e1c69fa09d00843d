/*
 * Shows log entries in a scrolling list, taken either from the app's own logger or from the system
 * log and filtered by the text typed into a search field. A switch picks the source, and a text
 * watcher re-queries that source on every edit and hands the result to LogAdapter. The adapter
 * cuts long messages short, colors each row by level and copies a tapped message to the clipboard.
 * The activity also acts as a PluginHost, supplying itself and a web view but no toolbar.
 */
package com.ixmeto.webview.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.common.ui.BaseActivity
import app.config.AppConfig
import app.info.LogEntry
import app.info.LogLevel
import app.info.XsLogger
import app.info.result.ActivityResultHelper
import app.info.result.ResultStream
import app.info.result.VersionSwitchResult
import com.ixmeto.library.view.XsToolBar
import com.ixmeto.webview.R
import com.ixmeto.webview.XSWebView
import com.ixmeto.webview.binding.ActivityLogBinding
import com.ixmeto.webview.plugin.PluginHost

class LogActivity : BaseActivity(), PluginHost {
   private val binding by lazy {
        ActivityLogBinding.inflate(layoutInflater)
    }

    companion object {
        /**
         * From an Activity this starts the screen for a result through ActivityResultHelper with
         * request code 999 and returns its stream; from any other context it returns null.
         */
        fun navigate(context: Context): ResultStream<VersionSwitchResult>? {
            val intent = Intent(context, LogActivity::class.java)
            if (context is Activity) {
                return ActivityResultHelper(context)
                    .startForResult(intent, 999)
            } else {
                XsLogger.logDebug("LogActivity navigate context !is Activity")
                // Starting an activity from a non-Activity context needs the new-task flag, and no
                // result can come back on this path.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
                return null
            }
        }
    }

    override fun getContentView(): View {
        return binding.root
    }

    override fun initView() {
        binding.rvLog
    }

    override fun initData() {
    }

    override fun initListener() {
    }

    override fun isImmersion(): Boolean {
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding.xsToolbar.setToolbarColor(AppConfig.themeColor)
        binding.xsToolbar.setRefreshButtonVisibility(View.GONE)
        binding.xsToolbar.setTitle("原生日志")

        val adapter = LogAdapter(XsLogger.getLogs())
        val linearLayoutManager = LinearLayoutManager(this)
        // Fills the list from the bottom, so the last entries show first.
        linearLayoutManager.setStackFromEnd(true)
        binding.rvLog.setLayoutManager(linearLayoutManager)
        binding.rvLog.setAdapter(adapter)
        //监听输入框变化
        binding.etLog.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {

            }

            // Each edit re-queries the source chosen by the switch, using the current text as the
            // filter, then scrolls to the last row.
            override fun afterTextChanged(editable: Editable?) {
                if (binding.swLog.isChecked) {
                    adapter.updateItems(XsLogger.readSystemLog(editable.toString()))
                } else {
                    adapter.updateItems(XsLogger.getLogs(editable.toString()))
                }
                linearLayoutManager.scrollToPositionWithOffset(adapter.itemCount - 1, Int.MIN_VALUE)
            }
        })
        // This is set before the listener is attached, so the initial state does not trigger a
        // reload.
        binding.swLog.isChecked = false
        // Changing the source clears the filter, and that setText also fires the text watcher,
        // which reads the switch's new state.
        binding.swLog.setOnCheckedChangeListener { _, isChecked ->
            binding.etLog.setText("")
            val logs = if (isChecked) {
                XsLogger.readSystemLog()
            } else {
                XsLogger.getLogs()
            }
            linearLayoutManager.scrollToPositionWithOffset(adapter.itemCount - 1, Int.MIN_VALUE)
            adapter.updateItems(logs)
        }
        binding.ivTop.setOnClickListener {
            binding.rvLog.scrollToPosition(0)
        }
        binding.ivBottom.setOnClickListener {
            // Stopping any fling first keeps an ongoing scroll from overriding the jump to the
            // last row.
            binding.rvLog.stopScroll()
            linearLayoutManager.scrollToPositionWithOffset(adapter.itemCount - 1, Int.MIN_VALUE)
        }
    }

    /**
     * It is an inner class so rows can use the activity for inflation and its application context
     * for the clipboard; updateItems replaces items as a whole.
     */
    inner class LogAdapter(private var items: List<LogEntry>) :
        RecyclerView.Adapter<LogAdapter.LogViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LogViewHolder {
            val view = LayoutInflater.from(this@LogActivity)
                .inflate(R.layout.layout_log_item, parent, false)
            return LogViewHolder(view)
        }

        @SuppressLint("SetTextI18n")
        override fun onBindViewHolder(holder: LogViewHolder, position: Int) {
            val item = items[position]
            // A message longer than 500 characters shows only its first 500 plus ten dots, so an
            // 800-character message is cut to 500, while a 500-character one is shown whole.
            if (item.message.length > 500) {
                holder.logText.text = item.message.substring(0, 500) + ".........."
            } else {
                holder.logText.text = item.message
            }
            // As an expression, this when must cover every LogLevel, so each level gets a fixed
            // text color.
            val color = when (item.level) {
                LogLevel.DEBUG -> Color.parseColor("#343B54")
                LogLevel.INFO -> Color.parseColor("#00007F")
                LogLevel.WARN -> Color.parseColor("#C7AB1A")
                LogLevel.ERROR -> Color.parseColor("#7F0000")
            }
            holder.logText.setTextColor(color)
            // Tapping a row copies the full message rather than the shortened text, and a toast
            // reports whether the clipboard manager was available.
            holder.rootView.setOnClickListener {
                if (applicationContext.getSystemService(Context.CLIPBOARD_SERVICE) != null) {
                    val clipboard =
                        applicationContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    // 创建一个持有数据的ClipData对象
                    val clip = ClipData.newPlainText("示例应用", item.message)
                    // 将ClipData对象添加到剪切板
                    clipboard.setPrimaryClip(clip)
                    app.info.ToastUtil.show(applicationContext, "复制成功")
                } else {
                    app.info.ToastUtil.show(
                        applicationContext,
                        "获取剪切板管理器失败"
                    )
                }
            }
        }

        override fun getItemCount(): Int {
            return items.size
        }

        @SuppressLint("NotifyDataSetChanged")
        fun updateItems(newItems: List<LogEntry>) {
            items = newItems
            notifyDataSetChanged()
        }

        inner class LogViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val rootView: View = itemView
            val logText: TextView = itemView.findViewById(R.id.tv_log)
        }

    }
    override fun provideWebView(): XSWebView {
        // Each call builds a new XSWebView tied to this activity.
        return XSWebView(this)
    }

    override fun provideActivity(): BaseActivity {
        return this
    }

    /**
     * No toolbar is offered to plugins, so callers get null.
     */
    override fun provideToolbar(): XsToolBar? {
        return null
    }

}
