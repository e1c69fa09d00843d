/*
 * Runs a camera barcode scan that collects one row per scanned code and returns the collected rows
 * to the caller. Each scan result pauses image analysis, shows a blocking loading dialog and sends
 * the barcode text through the XsScanBridge singleton. The listener registered in initUI takes the
 * reply, closes the dialog, turns the reply's JSON into a PickItem row and resumes analysis, so
 * only one code is in flight at a time. Confirm returns every row as text, and close finishes
 * without setting a result.
 */
package com.ixmeto.hanzoscanplugin.pick

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageButton
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixmeto.hanzoscanplugin.core.ScanConfig
import com.ixmeto.hanzoscanplugin.core.util.ActivityResultHelper
import com.google.mlkit.vision.barcode.Barcode
import com.king.mlkit.vision.barcode.BarcodeCameraScanActivity
import com.king.mlkit.vision.camera.AnalyzeResult
import com.king.mlkit.vision.camera.config.CameraConfig
import evvirex.scan.plugin.R
import evvirex.scan.plugin.XsScanBridge
import org.json.JSONObject

class PickScanActivity : BarcodeCameraScanActivity() {

    companion object {

        //对外启动入口
        @JvmStatic
        fun start(activity: Activity?, requestCode: Int, scanConfig: ScanConfig, callback: ActivityResultHelper.Callback) {
            val intent = Intent(activity, PickScanActivity::class.java)
            intent.putExtra("key_scan_config", scanConfig)
            ActivityResultHelper(activity).startForResult(intent, requestCode, callback)
        }

        private fun onCloseClick(activity: PickScanActivity, view: View) {
            activity.finish()
        }

        /**
         * Applies the stored state, then flips it; since flashOn starts true, the first tap turns
         * the torch on and the second turns it off.
         */
        private fun onFlashClick(activity: PickScanActivity, view: View) {
            activity.cameraScan.enableTorch(activity.flashOn)
            activity.flashOn = !activity.flashOn
        }

        /**
         * Returns result code 7 with the adapter's text of all rows under key_scan_result; with no
         * rows scanned that text is [].
         */
        private fun onConfirmClick(activity: PickScanActivity, view: View) {
            val intent = Intent()
            intent.putExtra("key_scan_result", activity.adapter.getItemsText())
            activity.setResult(7, intent)
            activity.finish()
        }

        // 屏蔽硬件按键
        private fun onDialogKey(di: DialogInterface, keyCode: Int, event: KeyEvent): Boolean {
            return when (keyCode) {
                KeyEvent.KEYCODE_SEARCH, KeyEvent.KEYCODE_BACK -> true
                else -> false
            }
        }
    }

    private val mHandler = Handler(Looper.getMainLooper())
    private val adapter = PickAdapter()
    private lateinit var recyclerView: RecyclerView
    private lateinit var btnOpenFlash: AppCompatImageButton
    private lateinit var btnClose: AppCompatImageButton
    private lateinit var tvConfirm: TextView
    private var flashOn = true // 下次点击时要设置的闪光灯状态

    override fun getLayoutId(): Int {
        return R.layout.activity_pick_scan
    }

    override fun initCameraScan() {
        super.initCameraScan()
        cameraScan.also {
            it.setPlayBeep(true)
            it.setVibrate(true)
            it.setCameraConfig(CameraConfig(this)) // 设置相机配置
        }
    }

    override fun initUI() {
        super.initUI()
        btnClose = findViewById(R.id.btn_close)
        btnOpenFlash = findViewById(R.id.btn_openflash)
        tvConfirm = findViewById(R.id.tvConfirm)
        recyclerView = findViewById(R.id.recyclerView)

        btnClose.setOnClickListener { view -> onCloseClick(this, view) }
        btnOpenFlash.setOnClickListener { view -> onFlashClick(this, view) }
        tvConfirm.setOnClickListener { view -> onConfirmClick(this, view) }


        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
        recyclerView.itemAnimator = DefaultItemAnimator()
        // Each bridge reply appends one row and scrolls to the new last position (itemCount counts
        // the header, so the last row is itemCount - 1). Scanning resumes whether or not parsing
        // succeeded.
        XsScanBridge.getInstanceLazy().setListener { message, reply ->
            dismissLoading()
            try {
                // optString yields an empty string for a missing key, so only a message that isn't
                // a JSON object reaches the catch.
                val jsonObject = JSONObject("$message")
                val directorName = jsonObject.optString("directorName")
                val storeAddress = jsonObject.optString("storeAddress")
                val packageNo = jsonObject.optString("packageNo")
                adapter.addItem(PickAdapter.PickItem(directorName, storeAddress, packageNo))
                recyclerView.scrollToPosition(adapter.itemCount - 1)
            } catch (e: Exception) {
                Toast.makeText(this, "解析扫码结果失败", Toast.LENGTH_LONG).show()
            }
            cameraScan.setAnalyzeImage(true) // 恢复扫描
        }

    }


    private var loadingDialog: AlertDialog? = null

    /**
     * Only the first barcode of the result is used, and a null raw value is sent as an empty
     * string. Analysis stays off until the bridge listener turns it back on.
     */
    override fun onScanResultCallback(result: AnalyzeResult<List<Barcode>>) {
        cameraScan.setAnalyzeImage(false) // 停止扫描
        showLoading()
        val s = result.result[0].rawValue
        XsScanBridge.getInstanceLazy().sendMessage(s ?: "")
    }

    /**
     * Builds a new dialog on every call and keeps only the newest in loadingDialog. The
     * no-argument ColorDrawable is transparent, and the custom layout is set after show() so that
     * it replaces the dialog's own content.
     */
    private fun showLoading() {
        loadingDialog = AlertDialog.Builder(this).create()
        loadingDialog?.window?.setBackgroundDrawable(ColorDrawable())
        loadingDialog?.setCancelable(false)
        loadingDialog?.setOnKeyListener { di, keyCode, event -> onDialogKey(di, keyCode, event) }
        loadingDialog?.show()
        loadingDialog?.setContentView(R.layout.loading_alert)
        loadingDialog?.setCanceledOnTouchOutside(false)
    }


    fun dismissLoading() {
        if (loadingDialog != null && loadingDialog?.isShowing == true) {
            loadingDialog?.dismiss()
        }
    }
}
