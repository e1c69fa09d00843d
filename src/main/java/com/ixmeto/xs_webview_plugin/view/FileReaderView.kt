/*
 * Shows a local file in this layout by trying two viewers in turn and falling back to a text
 * label. show first clears any earlier content, then tries TbsReaderView and then PdfRenderer.
 * Each viewer returns false instead of throwing, so the next one gets its turn. The TBS reader is
 * kept in readerView so that stop can end it, while the PdfRenderer path renders every page into
 * bitmaps up front and keeps no reference.
 */
package com.ixmeto.xs_webview_plugin.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import app.info.XsLogger
import com.tencent.smtt.sdk.TbsReaderView
import java.io.File

/**
 * 本地文档预览：优先使用X5的TbsReaderView，X5文档内核不可用时用系统PdfRenderer逐页渲染，
 * 两者都不可用时显示文件信息
 */
class FileReaderView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    private var readerView: TbsReaderView? = null

    fun show(filePath: String) {
        removeAllViews()
        val file = File(filePath)
        // PdfRenderer is tried only when the TBS attempt returns false, so a file that TBS accepts
        // never reaches it.
        if (openWithTbs(file) || openWithPdfRenderer(file)) return
        addView(TextView(context).apply {
            gravity = Gravity.CENTER
            setTextColor(Color.parseColor("#FF333333"))
            // File.length gives 0 for a file that does not exist, so a wrong path still shows this
            // label, with size 0.
            text = "文件：${file.name}\n大小：${file.length()} 字节"
        })
    }

    private fun openWithTbs(file: File): Boolean = try {
        val reader = TbsReaderView(context) { _, _, _ -> }
        // A file without an extension, such as one named report, is offered to the reader as pdf.
        if (reader.preOpen(file.extension.ifEmpty { "pdf" }, false)) {
            addView(reader)
            reader.openFile(Bundle().apply {
                putString(TbsReaderView.KEY_FILE_PATH, file.path)
                putString(TbsReaderView.KEY_TEMP_PATH, context.cacheDir.path)
            })
            readerView = reader
            true
        } else false
    } catch (t: Throwable) {
        XsLogger.logDebug("TbsReaderView不可用，e = $t")
        false
    }

    private fun openWithPdfRenderer(file: File): Boolean = try {
        PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)).use { renderer ->
            val pages = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
            // Before layout the view's width is 0, and in that case the screen width is used.
            val width = if (width > 0) width else resources.displayMetrics.widthPixels
            for (i in 0 until renderer.pageCount) {
                renderer.openPage(i).use { page ->
                    val bitmap = Bitmap.createBitmap(width, width * page.height / page.width, Bitmap.Config.ARGB_8888)
                    // Rendering draws only the page content, so the bitmap is filled white first,
                    // otherwise blank areas would stay transparent.
                    bitmap.eraseColor(Color.WHITE)
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                    pages.addView(ImageView(context).apply { setImageBitmap(bitmap) })
                }
            }
            // The pages are attached only after every one has rendered. A failure partway
            // therefore leaves nothing on screen, and false is returned.
            addView(ScrollView(context).apply { addView(pages) })
        }
        // A PDF with zero pages still returns true and shows an empty scroll view.
        true
    } catch (t: Throwable) {
        XsLogger.logDebug("PdfRenderer无法打开文件，e = $t")
        false
    }

    fun stop() {
        readerView?.onStop()
        readerView = null
    }
}
