/*
 * Builds the scanning platform view from Flutter's creation arguments and returns recognised codes
 * to Flutter through an event stream. Each create makes a new view and event channel, remembers
 * the latest view, and passes itself as that view's scan callback. On a result, it pauses
 * analysis, shows the frozen frame with boxes, and sends the raw value of any tapped box. A single
 * result is also sent automatically after 200 ms.
 */
package com.ixmeto.hanzoscanplugin.core.scan

import android.content.Context
import android.os.Handler

import com.ixmeto.hanzoscanplugin.core.util.Logger

import com.google.mlkit.vision.barcode.Barcode
import com.king.mlkit.vision.camera.AnalyzeResult
import com.king.mlkit.vision.camera.CameraScan

import evvirex.scan.plugin.EvvirexScanPlugin

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

import android.view.View

/**
 * 创建原生扫码view
 */
class ScanViewFactory(
    private val binaryMessenger: BinaryMessenger,
    private val plugin: EvvirexScanPlugin,
) : PlatformViewFactory(StandardMessageCodec.INSTANCE), EventChannel.StreamHandler,
    CameraScan.OnScanResultCallback<List<Barcode>> {
    /**
     * Reassigned on every create, with this factory as its stream handler.
     */
    private lateinit var scanEventChannel: EventChannel
    /**
     * Set once Flutter listens; results that arrive before onListen are dropped by the null-safe
     * sends.
     */
    private var eventSink: EventChannel.EventSink? = null

    /**
     * Only the most recently created view; result handling and onCancel act on it alone.
     */
    private var scanView: ScanPlatformView? = null


    override fun create(context: Context?, viewId: Int, args: Any?): PlatformView {
        // The five size fields must be present Doubles or the casts throw, while the two format
        // flags default to true when missing or not Boolean.
        val createPrams = args as HashMap<String, Any>
        scanEventChannel = EventChannel(binaryMessenger, "com.ixmeto.scan.callback")
        scanEventChannel.setStreamHandler(this)
        val leftMargin: Double = createPrams["leftMargin"] as Double
        val topMargin: Double = createPrams["topMargin"] as Double
        val devicePixelRatio: Double = createPrams["devicePixelRatio"] as Double
        val widgetWidth: Double = createPrams["widgetWidth"] as Double
        val widgetHeight: Double = createPrams["widgetHeight"] as Double
        val isBarcode: Boolean = (createPrams["isBarcode"]) as? Boolean ?: true
        val isQRCode: Boolean = (createPrams["isQRCode"]) as? Boolean ?: true
        val scanPlatformView = ScanPlatformView(
            plugin,
            binaryMessenger,
            this,
            leftMargin,
            topMargin,
            devicePixelRatio,
            widgetWidth,
            widgetHeight,
            isBarcode,
            isQRCode
        )
        scanView = scanPlatformView
        return scanPlatformView;
    }

    override fun onListen(arguments: Any?, eventSink: EventChannel.EventSink?) {
        this.eventSink = eventSink
    }

    /**
     * Cancelling the stream releases the latest view's camera; the stored sink stays set.
     */
    override fun onCancel(arguments: Any?) {
        scanView?.dispose()
    }

    override fun onScanResultCallback(result: AnalyzeResult<List<Barcode>>) {
        // Empty results are only logged, and analysis keeps running.
        if (result.result.isEmpty()) {
            Logger.logDebug("未获取到识别结果")
            return
        }
        //先暂停扫码
        scanView?.setScanEnabled(false)
        // Each tapped box sends its own raw value, so with several codes the user's tap decides
        // what Flutter receives.
        scanView?.showScanResult(result) {
            eventSink?.success(it)
        }
        scanView?.getHintView()?.visibility = if(result.result.size==1) View.GONE else  View.VISIBLE;
        //如果只有一个结果,200ms后自动完成
        if (result.result.size == 1) {
            // The no-argument Handler posts to the looper of the thread delivering this callback.
            val handler = Handler()
            handler.postDelayed({
                // Sends the only code's raw value; analysis stays paused until
                // setScanEnabled(true), for example through continueScan.
                val qrCodeResult = result.result.first().rawValue
                eventSink?.success(qrCodeResult)
            }, 200)
        }

    }
}
