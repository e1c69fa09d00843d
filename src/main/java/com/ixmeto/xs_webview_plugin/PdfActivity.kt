/*
 * Downloads the file at the URL given to navigate and shows it in a FileReaderView, with a
 * LoadingDialog visible while the download runs. onCreate rejects a blank URL with a toast and
 * finishes; otherwise the download starts at once. A permission result in which the first two
 * permissions are granted starts the download again with the stored url. onDestroy stops the
 * reader view.
 */
package com.ixmeto.xs_webview_plugin

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.info.XsLogger
import app.info.FileDownloader
import app.info.ToastUtil
import com.ixmeto.xs_webview_plugin.view.FileReaderView
import com.ixmeto.xs_webview_plugin.view.LoadingDialog
import java.io.File

class PdfActivity : AppCompatActivity() {

    // 当前 pdf 预览资源
    private var url = ""

    companion object {

        private const val TAG = "PdfActivity"

        private const val URL_KEY = "URL"

        fun navigate(
            url: String,
            context: Context
        ) {
            val intent = Intent(context, PdfActivity::class.java)
            intent.putExtra(URL_KEY, url)
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }

    /**
     * Each call creates and shows its own LoadingDialog, and the callbacks dismiss that same
     * instance. The name "tempFile" is passed on every call.
     */
    private fun downloadFile(fileUrl: String) {
        val loadDialog = LoadingDialog(this)
        loadDialog.show()
        FileDownloader.download(
            this,
            fileUrl,
            "tempFile",
            object : FileDownloader.DownloadCallback {

                override fun onDownloading(progress: Int) {
                    XsLogger
                        .logDebug("文件下载进度：$progress", TAG)
                }

                // The callback switches to the UI thread before touching views. The file is
                // checked for existence before it is shown, and a missing file gives a toast
                // instead.
                override fun onDownloadSuccess(filePath: String) {
                    runOnUiThread {
                        loadDialog.dismiss()
                        if (File(filePath).exists()) {
                            findViewById<FileReaderView>(R.id.fileView).show(filePath)
                        } else {
                            ToastUtil
                                .showToast(this@PdfActivity, "文件不存在")
                        }
                    }
                }

                override fun onDownloadFailed() {
                    loadDialog.dismiss()
                    ToastUtil
                        .showToast(this@PdfActivity, "资源下载失败")
                }
            })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pdf)
        // A missing extra becomes "", which the blank check below rejects just like a URL made
        // only of whitespace.
        url = intent.getStringExtra(URL_KEY) ?: ""
        if (url.isBlank()) {
            ToastUtil.showToast(this, "文件地址不能为空")
            finish()
            return
        }
        downloadFile(url)
    }

    override fun onDestroy() {
        super.onDestroy()
        findViewById<FileReaderView>(R.id.fileView).stop()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String?>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The retry needs at least two results and both must be granted; [GRANTED, DENIED] or a
        // single result skips it.
        if (grantResults.size >= 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
            downloadFile(url)
        }
    }
}
