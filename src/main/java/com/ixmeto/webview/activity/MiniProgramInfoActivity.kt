/*
 * Shows the details of one offline module as a scrolling list of rows. The launcher puts a JSON
 * string in the intent, and initView parses it into a ModuleInfo. Five builder methods each turn
 * one part of that ModuleInfo into a section of Item rows, and InfoAdapter maps each row's
 * ItemType to a layout and a view holder. Tapping a text row copies its text to the clipboard. The
 * basic-info header opens a version-switch web page, and when that page reports result code
 * -999888 this activity hands the same code back to its caller and finishes.
 */
package com.ixmeto.webview.activity

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.config.AppConfig
import app.info.JsonUtils
import app.info.XsLogger
import app.info.PrefsStore
import app.info.ToastUtil
import app.info.result.ActivityResultHelper
import app.info.result.ResultStream
import app.info.result.VersionSwitchResult
import app.common.ui.BaseActivity
import com.ixmeto.library.view.XsToolBar
import com.ixmeto.offlinemodule.ModuleInfo
import com.ixmeto.offlinemodule.internal.utilities.listFiles
import com.ixmeto.offlinemodule.internal.utilities.manifestFile
import com.ixmeto.offlinemodule.internal.utilities.offlineLibraryVersion
import com.ixmeto.webview.R
import com.ixmeto.webview.XSWebView
import com.ixmeto.webview.binding.ActivityMiniProgramInfoBinding
import com.ixmeto.webview.plugin.PluginHost
import com.google.gson.reflect.TypeToken
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.UnsupportedEncodingException

open class MiniProgramInfoActivity : BaseActivity(), PluginHost {
    /**
     * Where a row sits inside a rounded card. It selects the top, middle or bottom background
     * drawable, and the extra padding, for LABEL and CONTENT rows.
     */
    private enum class BgType {
        TOP,
        CENTER,
        BOTTOM,
    }

    /**
     * getItemViewType returns value and onCreateViewHolder switches on it, so every constant needs
     * a distinct value.
     */
    private enum class ItemType(val value: Int) {
        TITLE(0),
        LABEL(1),
        RES(2),
        CONTENT(3),
        ICON_CONTENT(4),
    }

    /**
     * Common type for every list row. Each subclass fixes its own itemType, and that type decides
     * the layout used for the row.
     */
    private interface Item {
        val itemType: ItemType
    }

    /**
     * Section header. The optional view is placed after the icon and title in the header
     * container. Because the item holds that same view instance across rebinds, binding must
     * detach it from any previous parent first.
     */
    private inner class TitleItem(
        val iconRes: Int,
        val title: String,
        val view: View? = null
    ) : Item {
        override val itemType: ItemType
            get() = ItemType.TITLE
    }

    private inner class LabelItem(
        val label: String,
        val content: String,
        val bgType: BgType
    ) : Item {
        override val itemType: ItemType
            get() = ItemType.LABEL
    }

    /**
     * One key/value pair from activeResourceMap, shown in two text fields that can each be copied
     * on their own.
     */
    private inner class ResItem(val resNet: String, val resLocal: String) :
        Item {
        override val itemType: ItemType
            get() = ItemType.RES

    }

    private inner class ContentItem(
        val content: String,
        val bgType: BgType,
    ) : Item {
        override val itemType: ItemType
            get() = ItemType.CONTENT
    }

    /**
     * One URL from inactiveResourceUrl. Its background alternates with its adapter position.
     */
    private inner class IconItem(
        val content: String
    ) : Item {
        override val itemType: ItemType
            get() = ItemType.ICON_CONTENT
    }

    /**
     * navigate returns the result stream only when it is started from an Activity; callers must
     * handle null.
     */
    companion object Launcher {
        fun navigate(
            context: Context,
            infoJson: String
        ): ResultStream<VersionSwitchResult>? {
            XsLogger.logDebug("MiniProgramInfoActivity infoJson:$infoJson")
            val intent = Intent(context, MiniProgramInfoActivity::class.java)
            intent.putExtra("key_mini_app_module_info", infoJson)
            // A non-Activity context cannot receive a result, and starting an activity from it
            // needs FLAG_ACTIVITY_NEW_TASK, so the screen is just started and no stream is
            // returned.
            if (context !is Activity) {
                XsLogger.logDebug("MiniProgramInfoActivity navigate context !is Activity")
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
                return null
            }
            // Starts for a result with request code 999 through ActivityResultHelper; the caller
            // subscribes to the returned stream.
            return ActivityResultHelper(context).startForResult(intent, 999)
        }
    }

    /**
     * The binding is inflated on first access; getContentView and onCreate both read this same
     * instance.
     */
    private val bindingLazy = lazy { ActivityMiniProgramInfoBinding.inflate(layoutInflater) }
    private val binding by bindingLazy

    override fun getContentView(): View {
        return binding.root
    }

    override fun initView() {
        val infoJson = intent.getStringExtra("key_mini_app_module_info") ?: ""
        // The anonymous TypeToken subclass captures ModuleInfo as a reflective Type for the JSON
        // parser.
        val collectionType = object : TypeToken<ModuleInfo>() {}.type
        val moduleInfo = JsonUtils.fromJson<ModuleInfo>(infoJson, collectionType)
        // The order of these calls fixes the section order on screen: basic info, resource map,
        // online URLs, zip files, manifest lines.
        val list = arrayListOf<Item>().apply {
            addAll(buildBasicInfoItems(moduleInfo))
            addAll(buildResourceItems(moduleInfo))
            addAll(buildOnlineUrlItems(moduleInfo))
            addAll(buildZipResourceItems(moduleInfo))
            addAll(buildLocalManifestItems(moduleInfo))
        }
        binding.rvMiniProgramInfoList.layoutManager = LinearLayoutManager(this)
        binding.rvMiniProgramInfoList.adapter = InfoAdapter(list)
    }


    /**
     * The header row is added even when there is no manifest; the section then has no content
     * rows.
     */
    private fun buildLocalManifestItems(moduleInfo: ModuleInfo): ArrayList<Item> {
        val items = arrayListOf<Item>()

        items.add(TitleItem(R.drawable.ic_info_mpp, "本地 mpp.manifest"))

        // A null mppManifest gives a null file, which readManifestLines turns into an empty array.
        val moduleManifest = moduleInfo.mppManifest?.let {
            moduleInfo.run {
                it.manifestFile()
            }
        }

        val lines = readManifestLines(moduleManifest)
        // Index 0 always gets TOP, even for a single line, so a one-line section never gets the
        // BOTTOM style. readStreamAsText ends every line with a newline, so a file containing
        // "a\nb" is split into "a", "b", "", which gives the rows TOP a, CENTER b and BOTTOM with
        // empty text.
        for ((index, line) in lines.withIndex()) {
            when {
                index == 0 -> items.add(ContentItem(line, BgType.TOP))
                index == lines.size - 1 -> items.add(
                    ContentItem(
                        line,
                        BgType.BOTTOM
                    )
                )
                else -> items.add(ContentItem(line, BgType.CENTER))
            }
        }

        return items
    }

    /**
     * Header with a grey bold status label, built in code, followed by one IconItem per URL. A
     * null URL list leaves only the header.
     */
    private fun buildOnlineUrlItems(moduleInfo: ModuleInfo): ArrayList<Item> {
        val items = arrayListOf<Item>()
        val tvResMatched = TextView(this)
        tvResMatched.text = "● 未匹配"
        tvResMatched.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD))
        tvResMatched.setTextColor(Color.parseColor("#A29EB6"))
        items.add(TitleItem(R.drawable.ic_info_online, "在线地址", tvResMatched))

        moduleInfo.inactiveResourceUrl?.let {
            for (url in it) {
                items.add(IconItem(url))
            }
        }

        return items
    }

    /**
     * One ContentItem per path from listFiles, styled by index the same way as the manifest lines.
     * Two files give TOP then BOTTOM; with no manifest only the header is added.
     */
    private fun buildZipResourceItems(moduleInfo: ModuleInfo): ArrayList<Item> {
        val items = arrayListOf<Item>()

        items.add(TitleItem(R.drawable.ic_info_mpp, "本地 Zip 资源相对路径"))

        moduleInfo.mppManifest?.let {
            val files = moduleInfo.run {
                it.listFiles()
            }

            for ((index, file) in files.withIndex()) {
                when {
                    index == 0 -> items.add(ContentItem(file, BgType.TOP))
                    index == files.size - 1 -> items.add(ContentItem(file, BgType.BOTTOM))
                    else -> items.add(ContentItem(file, BgType.CENTER))
                }
            }
        }

        return items
    }

    /**
     * Header with a green status label, followed by one ResItem per map entry, in the map's
     * iteration order.
     */
    private fun buildResourceItems(moduleInfo: ModuleInfo): ArrayList<Item> {
        val items = arrayListOf<Item>()

        val tvResMatched = TextView(this)
        tvResMatched.text = "● 使用中"
        tvResMatched.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD))
        tvResMatched.setTextColor(Color.parseColor("#05B983"))
        items.add(TitleItem(R.drawable.ic_info_map, "资源映射", tvResMatched))

        moduleInfo.activeResourceMap?.let {
            for ((key, value) in it) {
                items.add(ResItem(key, value))
            }
        }

        return items
    }


    /**
     * Builds the header, with its clickable version-switch view, and a card of label rows. Every
     * missing manifest field is shown as an empty string.
     */
    private fun buildBasicInfoItems(moduleInfo: ModuleInfo): ArrayList<Item> {
        val items = arrayListOf<Item>()

        val inflater = LayoutInflater.from(this)
        // With a null root, the layout_ attributes on the inflated root are ignored. The view is
        // attached to a header container later, at bind time.
        val titleFloatView = inflater.inflate(R.layout.layout_info_title_click, null, false)
        val textView = titleFloatView.findViewById<AppCompatTextView>(R.id.tv_mini_program_info_click)
        textView.text = "切换版本"
        titleFloatView.setOnClickListener {
            // The base URL comes from PrefsStore. If the stored value is missing or not a String,
            // the built-in default is used. Either base must end where "home" can be appended
            // directly.
            val webViewUrl = (PrefsStore.getValue("grape_setting", "qt_web_url") as? String) ?: "https://settings.example/grape-setting#/"
            // Appends "home" and query parameters for the app package name, the app version name
            // and the module ID, which is empty when there is no manifest.
            val url = "${webViewUrl}home?appId=${com.blankj.utilcode.util.AppUtils.getAppPackageName()}&appVersion=${com.blankj.utilcode.util.AppUtils.getAppVersionName()}&moduleId=${moduleInfo.mppManifest?.moduleId ?: ""}"

            val resultStream = MiniProgramActivity.navigate(
                this,
                url,
                "",
                "", "",
                WebMode.ONLINE,
                false,
                false,
                true,
                true, ""
            )
            // A null stream means no subscription, so nothing is forwarded.
            resultStream?.subscribe { result ->
                XsLogger.logDebug("hhh---,switch version")
                // Pass the version switch result on to the caller
                if (result.resultCode == -999888) {
                    this.setResult(-999888)
                    finish()
                }

            }
        }

        items.add(TitleItem(R.drawable.ic_info_base, "基础信息", titleFloatView))
        // The first label row is TOP, the last is BOTTOM and every row between them is CENTER. A
        // new row has to keep that order for the card to draw correctly.
        items.add(LabelItem("ID", moduleInfo.mppManifest?.moduleId ?: "", BgType.TOP))
        items.add(LabelItem("MD5", moduleInfo.mppManifest?.md5 ?: "", BgType.CENTER))
        items.add(LabelItem("环境名称", moduleInfo.mppManifest?.env ?: "", BgType.CENTER))
        items.add(LabelItem("当前版本", moduleInfo.mppManifest?.version ?: "", BgType.CENTER))
        items.add(LabelItem("入口地址", moduleInfo.mppManifest?.entryUrl ?: "", BgType.CENTER))
        items.add(LabelItem("下载地址", moduleInfo.mppManifest?.downloadPath ?: "", BgType.CENTER))
        // upgradeStrategy 0 maps to the first label and any other value to the second. With no
        // manifest, the first label is shown.
        val type = moduleInfo.mppManifest?.let { if (it.upgradeStrategy == 0) "强更" else "静默" } ?: "强更"
        items.add(LabelItem("更新策略", type, BgType.CENTER))
        // The first label is shown only when builtIn is true, including when there is no manifest.
        val builtIn = moduleInfo.mppManifest?.let { if (it.builtIn) "是" else "否" } ?: "否"
        items.add(LabelItem("是否内置", builtIn, BgType.CENTER))
        items.add(
            LabelItem(
                "更新日志",
                moduleInfo.mppManifest?.changelog ?: "",
                BgType.CENTER
            )
        )
        // A fixed string, not read from the module.
        items.add(LabelItem("容器版本", "1.1.0 + 2.2.10", BgType.CENTER))
        items.add(
            LabelItem(
                "离线包插件",
                offlineLibraryVersion(),
                BgType.BOTTOM
            )
        )

        return items
    }


    /**
     * Holds the list passed in at construction. Nothing here changes it or calls a notify method
     * afterwards.
     */
    private inner class InfoAdapter(private val items: ArrayList<Item>) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemViewType(position: Int): Int {
            return items[position].itemType.value
        }

        /**
         * The else branch falls back to the title layout; every current ItemType value has its own
         * branch.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return when (viewType) {
                ItemType.TITLE.value -> {
                    val view = LayoutInflater.from(this@MiniProgramInfoActivity)
                        .inflate(R.layout.layout_info_title_item, parent, false)
                    TitleViewHolder(view)
                }

                ItemType.LABEL.value -> {
                    val view = LayoutInflater.from(this@MiniProgramInfoActivity)
                        .inflate(R.layout.layout_info_label_item, parent, false)
                    LabelViewHolder(view)
                }

                ItemType.RES.value -> {
                    val view = LayoutInflater.from(this@MiniProgramInfoActivity)
                        .inflate(R.layout.layout_info_res_item, parent, false)
                    ResViewHolder(view)
                }

                ItemType.CONTENT.value -> {
                    val view = LayoutInflater.from(this@MiniProgramInfoActivity)
                        .inflate(R.layout.layout_info_content_item, parent, false)
                    ContentViewHolder(view)
                }

                ItemType.ICON_CONTENT.value -> {
                    val view = LayoutInflater.from(this@MiniProgramInfoActivity)
                        .inflate(R.layout.layout_info_icon_content_item, parent, false)
                    IconContentViewHolder(view)
                }

                else -> {
                    val view = LayoutInflater.from(this@MiniProgramInfoActivity)
                        .inflate(R.layout.layout_info_title_item, parent, false)
                    TitleViewHolder(view)
                }
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // The casts below work because onCreateViewHolder picked the holder class from the
            // same position's ItemType. Any mismatch would throw ClassCastException.
            when (holder) {
                is TitleViewHolder -> {
                    val item = items[position] as TitleItem
                    holder.icon.setImageResource(item.iconRes)
                    holder.title.text = item.title
                    // Clearing and re-adding the icon and title removes an extra view left over
                    // from the holder's previous binding.
                    holder.container.removeAllViews()
                    holder.container.addView(holder.icon)
                    holder.container.addView(holder.title)
                    if (item.view != null) {
                        // A view can have only one parent, and addView throws if it still has one.
                        // That happens when the same TitleItem is rebound after recycling. The
                        // cast works because these views are only ever added to a TitleViewHolder
                        // container, which is a LinearLayout.
                        if (item.view.parent != null) {
                            val viewGroup = item.view.parent as LinearLayout
                            viewGroup.removeView(item.view)
                        }
                        holder.container.addView(item.view)
                    }
                }

                is LabelViewHolder -> {
                    val item = items[position] as LabelItem
                    holder.label.text = item.label
                    holder.content.text = item.content
                    // Each bind replaces the listener, so a recycled holder copies its current
                    // item's text.
                    holder.content.setOnClickListener {
                        copyToClipboard(item.content)
                    }
                    // A recycled holder starts again from the layout's padding.
                    holder.container.setPadding(
                        holder.container.paddingLeft,
                        holder.paddingTop,
                        holder.container.paddingRight,
                        holder.paddingBottom
                    )
                    // CENTER keeps the base padding. With a base top padding of 8 px, a TOP row
                    // gets 24 px, because the reset just above stops it from tripling again on
                    // rebind.
                    when (item.bgType) {
                        BgType.TOP -> {
                            holder.container.setBackgroundResource(R.drawable.bg_info_top)
                            // The first row gets three times its top padding.
                            holder.container.setPadding(
                                holder.container.paddingLeft,
                                holder.container.paddingTop * 3,
                                holder.container.paddingRight,
                                holder.container.paddingBottom
                            )
                        }
                        BgType.CENTER -> {
                            holder.container.setBackgroundResource(R.drawable.bg_info_center)
                        }
                        BgType.BOTTOM -> {
                            holder.container.setBackgroundResource(R.drawable.bg_info_bottom)
                            // BOTTOM triples only the bottom padding, starting from the base value
                            // that was just restored.
                            holder.container.setPadding(
                                holder.container.paddingLeft,
                                holder.container.paddingTop,
                                holder.container.paddingRight,
                                holder.container.paddingBottom * 3
                            )
                        }
                    }
                }

                is ResViewHolder -> {
                    val item = items[position] as ResItem
                    holder.net.text = item.resNet
                    holder.local.text = item.resLocal
                    holder.net.setOnClickListener {
                        copyToClipboard(item.resNet)
                    }
                    holder.local.setOnClickListener {
                        copyToClipboard(item.resLocal)
                    }
                }

                is ContentViewHolder -> {
                    val item = items[position] as ContentItem
                    holder.textView.text = item.content
                    holder.textView.setOnClickListener { copyToClipboard(item.content) }
                    // Restores the base padding saved in ContentViewHolder, this time on itemView,
                    // before the TOP or BOTTOM multiplier is applied.
                    holder.itemView.setPadding(
                        holder.itemView.paddingLeft,
                        holder.paddingTop,
                        holder.itemView.paddingRight,
                        holder.paddingBottom
                    )
                    when (item.bgType) {
                        BgType.TOP -> {
                            holder.itemView.setBackgroundResource(R.drawable.bg_info_top)
                            holder.itemView.setPadding(
                                holder.itemView.paddingLeft,
                                holder.itemView.paddingTop * 3,
                                holder.itemView.paddingRight,
                                holder.itemView.paddingBottom
                            )
                        }
                        BgType.CENTER -> {
                            holder.itemView.setBackgroundResource(R.drawable.bg_info_center)
                        }
                        BgType.BOTTOM -> {
                            holder.itemView.setBackgroundResource(R.drawable.bg_info_bottom)
                            holder.itemView.setPadding(
                                holder.itemView.paddingLeft,
                                holder.itemView.paddingTop,
                                holder.itemView.paddingRight,
                                holder.itemView.paddingBottom * 3
                            )
                        }
                    }
                }

                is IconContentViewHolder -> {
                    val item = items[position] as IconItem
                    holder.textView.text = item.content
                    holder.textView.setOnClickListener { copyToClipboard(item.content) }
                    // The alternation uses the absolute adapter position, so the first URL's
                    // colour depends on how many rows come before the online section.
                    if (position % 2 == 0) {
                        holder.itemView.setBackgroundResource(R.drawable.bg_info_green)
                    } else {
                        holder.itemView.setBackgroundResource(R.drawable.bg_info)
                    }
                }
            }
        }

        override fun getItemCount(): Int {
            return items.size
        }


        /**
         * The container is the row that holds the icon, the title and any extra header view.
         */
        inner class TitleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val icon: AppCompatImageView =
                itemView.findViewById(R.id.tv_mini_program_info_icon)
            val title: AppCompatTextView =
                itemView.findViewById(R.id.tv_mini_program_info_title)
            val container: LinearLayout =
                itemView.findViewById(R.id.ll_mini_program_info_container)
        }

        inner class LabelViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val label: AppCompatTextView =
                itemView.findViewById(R.id.tv_mini_program_info_label)
            val content: AppCompatTextView =
                itemView.findViewById(R.id.tv_mini_program_info_content)
            val container: LinearLayoutCompat =
                itemView.findViewById(R.id.tv_mini_program_info_label_container)
            /**
             * Read at construction, before any bind has changed them. These are the base values
             * restored on every bind, so padding never grows past three times the base.
             */
            val paddingTop = container.paddingTop
            val paddingBottom = container.paddingBottom
        }

        inner class ResViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val net: AppCompatTextView =
                itemView.findViewById(R.id.tv_mini_program_info_net)
            val local: AppCompatTextView =
                itemView.findViewById(R.id.tv_mini_program_info_local)

        }

        inner class ContentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val textView: AppCompatTextView =
                itemView.findViewById(R.id.tv_mini_program_info_content_click)
            /**
             * Base padding of the content row, captured for the same reset as in LabelViewHolder.
             */
            val paddingTop = itemView.paddingTop
            val paddingBottom = itemView.paddingBottom
        }

        inner class IconContentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val textView: AppCompatTextView =
                itemView.findViewById(R.id.tv_mini_program_info_icon_content)
        }

    }

    // Lines of the file, or an empty array when there is no file or it cannot be read
    private fun readManifestLines(file: File?): Array<String> {
        // FileNotFoundException is an IOException, so a missing or unreadable file also ends in
        // the empty array. use closes the stream on both the normal and the exception path.
        try {
            if (file == null) return arrayOf()

            FileInputStream(file).use {
                val readStreamAsText: String = readStreamAsText(it)
                // Returning from inside use still closes the stream. An empty file gives one empty
                // line, because splitting "" yields [""].
                return readStreamAsText.split("\n").toTypedArray()
            }

        } catch (e: IOException) {
            e.printStackTrace()
        }
        return arrayOf()
    }

    /**
     * Declared open so a subclass can replace how text is read.
     */
    open fun readStreamAsText(stream: InputStream?): String {
        val inputReader = try {
            InputStreamReader(stream, "UTF-8")
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
            null
        }
        val reader = BufferedReader(inputReader)
        val buffer = StringBuffer("")
        try {
            // readLine strips "\n", "\r\n" or "\r", and each line is re-joined with "\n". So
            // "x\r\ny" becomes "x\ny\n".
            while (true) {
                val line = reader.readLine() ?: break
                buffer.append(line)
                buffer.append("\n")
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return buffer.toString()
    }

    /**
     * If the clipboard service is null, nothing is copied and no toast is shown. Otherwise the
     * text is set as a plain-text clip with a fixed label, and a confirmation toast follows.
     */
    fun copyToClipboard(content: String) {
        if (applicationContext.getSystemService(Context.CLIPBOARD_SERVICE) != null) {
            val clipboardManager =
                applicationContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            clipboardManager.setPrimaryClip(ClipData.newPlainText("示例商店", content))

            ToastUtil.showToast(this, "复制成功！")
        }
    }


    /**
     * The list is built in initView, so nothing is loaded here.
     */
    override fun initData() {

    }

    /**
     * No base-class toolbar is supplied; the toolbar in the binding is set up in onCreate instead.
     */
    override fun provideToolbar(): XsToolBar? {
        return null
    }

    override fun isImmersion(): Boolean {
        return false
    }

    /**
     * Reading binding here inflates it if it has not been inflated yet; otherwise the same
     * instance is reused.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Applies the theme colour from AppConfig, hides the refresh button and sets the screen
        // title.
        binding.xsToolbar.setToolbarColor(AppConfig.themeColor)
        binding.xsToolbar.setRefreshButtonVisibility(View.GONE)
        binding.xsToolbar.setTitle("模块详情")
    }

    /**
     * Used through PluginHost, this host is also the activity it reports.
     */
    override fun provideActivity(): BaseActivity {
        return this
    }

    /**
     * Every call builds a new XSWebView with this activity as its context; none is kept.
     */
    override fun provideWebView(): XSWebView {
        return XSWebView(this)
    }

    /**
     * Click handling is set up while the rows are built and bound, so nothing is registered here.
     */
    override fun initListener() {
    }
}
