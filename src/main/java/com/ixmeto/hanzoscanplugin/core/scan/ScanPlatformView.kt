/*
 * Embeds a native camera preview in a Flutter widget, runs barcode analysis on its frames, and
 * draws tappable boxes over a frozen result image. getView inflates the layout once and builds the
 * camera scan with an analyzer chosen from the two format flags. It then starts the camera if
 * permission allows; results go to the callback passed in, not to this class. Flutter drives
 * pause, resume, restart, release and the torch through the method channel, while the factory
 * calls setScanEnabled and showScanResult on results. The camera scan object is created in
 * getView, so channel commands and setScanEnabled rely on getView having run first.
 */
package com.ixmeto.hanzoscanplugin.core.scan

import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.camera.view.PreviewView
import androidx.lifecycle.LifecycleOwner

import com.ixmeto.hanzoscanplugin.core.util.Logger
import com.ixmeto.hanzoscanplugin.core.util.PermissionUtils
import com.ixmeto.hanzoscanplugin.core.view.PositionedImageView

import com.google.mlkit.vision.barcode.Barcode
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.king.mlkit.vision.barcode.analyze.BarcodeScanningAnalyzer
import com.king.mlkit.vision.camera.AnalyzeResult
import com.king.mlkit.vision.camera.BaseCameraScan
import com.king.mlkit.vision.camera.CameraScan
import com.king.mlkit.vision.camera.analyze.Analyzer
import com.king.mlkit.vision.camera.config.CameraConfig

import evvirex.scan.plugin.EvvirexScanPlugin
import evvirex.scan.plugin.R

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView

/**
 * 原生扫码View
 */
class ScanPlatformView(
    private val plugin: EvvirexScanPlugin,
    private val binaryMessenger: BinaryMessenger,
    private val scanCallback: CameraScan.OnScanResultCallback<List<Barcode>>,
    leftMargin: Double,
    topMargin: Double,
    //设备像素比
    private val devicePixelRatio: Double,
    //widget宽度
    widgetWidth: Double,
    //widget高度
    private val widgetHeight: Double,
    //支持条形码
    private val barcodeEnabled: Boolean,
    //支持二维码
    private val qrCodeEnabled: Boolean,
) : PlatformView, MethodChannel.MethodCallHandler {
    /**
     * Every use casts this to Activity, and initCameraScan also casts it to LifecycleOwner, so the
     * plugin's activity must be both.
     */
    val context: Context
        get() = plugin.activity
    /**
     * Assigned only in getView, so initCameraScan must not run before the layout has been
     * inflated.
     */
    private lateinit var previewView: PreviewView
    /**
     * Null until the first getView; after that, every getView call returns this same view.
     */
    private var rootView: View? = null
    /**
     * Holds the frozen frame image, the hint text and the overlay boxes that drawResultBoxes adds.
     */
    private var multiResultLayout: RelativeLayout? = null
    private var selectResultImage: PositionedImageView? = null
    private var hintView: TextView? = null
    /**
     * Set by initCameraScan; the restartCamera command replaces it with a new instance.
     */
    private lateinit var mCameraScan: CameraScan<*>
    /**
     * Bound while the view is constructed; every view uses the same channel name, so the handler
     * set last on the messenger receives the commands.
     */
    private var methodChannel: MethodChannel =
        MethodChannel(binaryMessenger, "com.ixmeto.scan.methodInvoke").also {
            it.setMethodCallHandler(this)
        }

    /**
     * Draws one outlined rectangle in its own coordinates over the ImageView's content;
     * drawResultBoxes passes a rect starting at 0,0 and sizes the view to match it.
     */
    class RectOverlayView(private val rect: Rect, private val paint: Paint, context: Context) :
        ImageView(context) {
        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            canvas.drawRect(rect, paint)
        }
    }

    /**
     * Display width in pixels, used to centre the scaled frame horizontally when placing result
     * boxes.
     */
    private val screenWidth: Int

    init {
        val wm = context.applicationContext?.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val point = wm.defaultDisplay
        screenWidth = point.width
        point.height
    }

    /**
     * Both flags give every format, only QR gives QR codes, and only barcode gives Code 39, 93 and
     * 128. With both false, no format is set and the builder's default applies.
     */
    private fun createAnalyzer(): Analyzer<List<Barcode>> {
        val optionsBuilder = BarcodeScannerOptions.Builder()
        if (barcodeEnabled && qrCodeEnabled) {
            optionsBuilder.setBarcodeFormats(Barcode.FORMAT_ALL_FORMATS)
        } else if (!barcodeEnabled && qrCodeEnabled) {
            optionsBuilder.setBarcodeFormats(Barcode.FORMAT_QR_CODE)
        } else if (barcodeEnabled) {
            optionsBuilder.setBarcodeFormats(
                Barcode.FORMAT_CODE_39,
                Barcode.FORMAT_CODE_93,
                Barcode.FORMAT_CODE_128,
            )
        }
        return BarcodeScanningAnalyzer(optionsBuilder.build())
    }

    /**
     * Builds a fresh camera scan tied to the activity lifecycle and the preview view, with beep
     * and vibration on a result and a default camera config. It does not start the camera;
     * requestCameraPermission does that.
     */
    private fun initCameraScan() {
        val cameraScan: BaseCameraScan<List<Barcode>> =
            BaseCameraScan(context as Activity, (context as LifecycleOwner), previewView)
        cameraScan.setAnalyzer(createAnalyzer())
        cameraScan.setOnScanResultCallback(scanCallback)
        cameraScan.setPlayBeep(true)
        cameraScan.setVibrate(true)
        cameraScan.setCameraConfig(CameraConfig(context))
        this.mCameraScan = cameraScan
    }

    private fun releaseCameraScan() {
        mCameraScan.release()
    }

    /**
     * From API 23 on, it checks the runtime camera permission; below that, it only checks that a
     * camera is available. On failure it shows the settings dialog instead of starting the camera.
     */
    private fun requestCameraPermission() {
        val activity = context as Activity
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (PermissionUtils.hasCameraPermission(activity)) {
                mCameraScan.startCamera()
            } else {
                PermissionUtils.showPermissionDialog(
                    activity,
                    "扫码识别需要授权，点击确认前往设置，手动开启相机和存储权限"
                )
            }
        } else {
            if (PermissionUtils.isCameraAvailable()) {
                mCameraScan.startCamera()
            } else {
                PermissionUtils.showPermissionDialog(
                    activity,
                    "扫码识别需要授权，点击确认前往设置，手动开启相机和存储权限"
                )
            }
        }
    }

    // ----------------------
    // 覆写 PlatformView 方法
    // ----------------------
    override fun getView(): View? {
        Logger.logDebug("调用getView，view = $rootView")
        // Returning the cached view keeps repeated getView calls from inflating a second preview
        // and camera scan.
        rootView?.also { return it }
        val view: View =
            LayoutInflater.from(context).inflate(R.layout.layout_flutter_scan, null)
        rootView = view
        previewView = view.findViewById<PreviewView>(R.id.previewView)
        multiResultLayout = view.findViewById<RelativeLayout>(R.id.rl_multi_result)
        selectResultImage = view.findViewById<PositionedImageView>(R.id.iv_select_result)
        hintView = view.findViewById<TextView>(R.id.tv_hint)
        // previewView must be found before initCameraScan hands it to the camera scan, and the
        // scan must exist before requestCameraPermission starts it.
        initCameraScan()
        requestCameraPermission()
        return view
    }


    /**
     * Releases only the camera scan; the inflated view and the channel handler are left as they
     * are.
     */
    override fun dispose() {
        releaseCameraScan()
    }

    /**
     * Each known command runs and then answers success with null; unknown names answer
     * notImplemented and return early, so the result is not answered twice.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        Logger.logDebug("method = ${call.method}")
        when (call.method) {
            "pauseScan" -> {
                setScanEnabled(false)
            }
            "continueScan" -> {
                setScanEnabled(true)
            }
            "restartCamera" -> {
                // Builds a new camera scan on the existing preview view and starts it if
                // permission allows; the previous instance is not released here.
                initCameraScan()
                requestCameraPermission()
            }
            "releaseCamera" -> {
                mCameraScan.release()
            }
            "disableTorch" -> {
                mCameraScan.enableTorch(false)
            }
            "enableTorch" -> {
                mCameraScan.enableTorch(true)
            }
            else -> {
                result.notImplemented()
                return
            }
        }
        result.success(null)
    }

    /**
     * Resuming hides the result layout and sets the overlay boxes in it to GONE without removing
     * them, while the frozen image and hint views are kept for reuse. Pausing leaves the UI as it
     * is, and in both cases only frame analysis is toggled.
     */
    fun setScanEnabled(isEnable: Boolean) {
        if (isEnable) {
            multiResultLayout?.visibility = View.GONE
            val childCount = multiResultLayout?.childCount ?: 0
            for (index in 0..childCount) {
                val child = multiResultLayout?.getChildAt(index)
                if (child is PositionedImageView || child is TextView) continue
                child?.visibility = View.GONE
            }
        }
        mCameraScan.setAnalyzeImage(isEnable)
    }

    /**
     * The factory uses this to show the hint only when several codes need a choice.
     */
    fun getHintView():TextView?{
        return hintView;
    }

    /**
     *  显示扫码结果截图及识别框
     */
    fun showScanResult(
        result: AnalyzeResult<List<Barcode>>,
        onClickQrCode: ((qrCodeResult: String) -> Unit)
    ) {
        multiResultLayout?.visibility = View.VISIBLE
        val bitmap = result.bitmap
        selectResultImage?.setImageBitmap(bitmap)
        // Height comes first here to match the parameter order of drawResultBoxes.
        drawResultBoxes(bitmap.height, bitmap.width, result, onClickQrCode)
    }

    /**
     * 从 已扫描到的结果中画出红色矩形框
     */
    private fun drawResultBoxes(
        bitmapHeight: Int, bitmapWidth: Int,
        loadResult: AnalyzeResult<List<Barcode>>,
        onClickQrCode: ((qrCodeResult: String) -> Unit)
    ) {
        // Barcodes without a bounding box are skipped; every other barcode gets its own overlay
        // view and click listener.
        loadResult.result.forEach {
            val calculateRect = it.boundingBox ?: return@forEach
            Logger.logDebug("二维码位置: ${calculateRect.toShortString()}")
            val paint = Paint().apply {
                strokeWidth = (10f)
                style = Paint.Style.STROKE
                color = Color.RED
            }
            //传入的图片高度和宽度与实际图片的高度的宽度不一样,需要调整,
            val ratioSize =
                (widgetHeight * devicePixelRatio) / bitmapHeight
            /**
             * 需要按比例调整坐标
             */
            val scaleWidth = ((it.boundingBox.right - it.boundingBox.left) * (ratioSize)).toInt()
            val scaleHeight = ((it.boundingBox.bottom - it.boundingBox.top) * (ratioSize)).toInt()
            // The rect is relative to the overlay view, which the layout params place on the
            // frame.
            val rect = Rect(0, 0, scaleWidth, scaleHeight)
            val overlayView = RectOverlayView(rect, paint, context)
            val calculateRect2 = it.boundingBox
            calculateRect2?.let { rect ->
                val params = RelativeLayout.LayoutParams(
                    scaleWidth, scaleHeight
                )
                // Centres the scaled bitmap width on the screen, then adds the scaled left edge.
                // For example, screen 1080 and bitmap width 720 scaled to 562.5 give an offset of
                // 258.75, and left 100 scales to 78.125, so the margin is 336.
                val startPadding =
                    ((screenWidth - bitmapWidth * (ratioSize)) / 2 + rect.left * ratioSize).toInt()
                params.leftMargin = startPadding
                // The top has no centring offset, so it is measured from the layout's top edge.
                params.topMargin =
                    ((rect.top * ratioSize)).toInt()
                multiResultLayout?.addView(overlayView, params)
            }
            // A tap sends this barcode's raw value, which must be non-null for the !! to pass.
            overlayView.setOnClickListener { _ ->
                onClickQrCode(it.rawValue!!)
            }
        }
    }
}
