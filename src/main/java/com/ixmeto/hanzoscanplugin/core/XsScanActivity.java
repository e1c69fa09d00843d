/*
 * Runs the barcode scanning screen on a camera scanning base activity and returns the decoded text
 * to its caller under key_scan_result with result code 7. A ScanConfig from the launch intent
 * hides the flash and album buttons and picks the formats for both the live analyzer and album
 * decoding. A live result stops further analysis and draws red boxes on the frame. It then
 * finishes at once for a single code, or waits for a tap on a box when there are several. An album
 * image is decoded once and finishes with its first code, while close and back finish with an
 * empty string.
 */
package com.ixmeto.hanzoscanplugin.core;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageButton;

import com.ixmeto.hanzoscanplugin.core.util.ActivityResultHelper;
import com.ixmeto.hanzoscanplugin.core.util.Logger;
import com.ixmeto.hanzoscanplugin.core.view.PositionedImageView;

import com.google.mlkit.vision.barcode.Barcode;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.king.mlkit.vision.barcode.BarcodeCameraScanActivity;
import com.king.mlkit.vision.barcode.BarcodeDecoder;
import com.king.mlkit.vision.barcode.analyze.BarcodeScanningAnalyzer;
import com.king.mlkit.vision.camera.AnalyzeResult;
import com.king.mlkit.vision.camera.CameraScan;
import com.king.mlkit.vision.camera.analyze.Analyzer;
import com.king.mlkit.vision.camera.config.CameraConfig;

import java.util.List;

/**
 * 扫描界面
 */
public class XsScanActivity extends BarcodeCameraScanActivity {
    /**
     * 点击闪光灯按钮时要设置的开关状态
     */
    boolean flashOn = true;
    /**
     * 扫描配置
     */
    ScanConfig scanConfig = new ScanConfig(true,true,true,true);
    private RelativeLayout resultLayout;
    /**
     * Shows the frame with the boxes drawn on it; when there are several results, its tap listener
     * supplies the point used to pick one.
     */
    private PositionedImageView resultImage;
    private TextView hintText;

    /**
     * 根据扫描配置创建条码分析器及解码类型
     *
     * @return 条码分析器
     */
    @Override
    public Analyzer<List<Barcode>> createAnalyzer() {
        BarcodeScannerOptions.Builder builder = new BarcodeScannerOptions.Builder();
        // The branches are checked in order, so the linear-only branch runs only when qrEnabled is
        // false; with both flags false no setBarcodeFormats call is made and the builder's default
        // is kept.
        if(scanConfig.linearEnabled && scanConfig.qrEnabled) {
            // 全部格式
            builder.setBarcodeFormats(Barcode.FORMAT_ALL_FORMATS);
        }else if(!scanConfig.linearEnabled && scanConfig.qrEnabled){
            // 仅二维码
            builder.setBarcodeFormats(Barcode.FORMAT_QR_CODE);
        }
        else if(scanConfig.linearEnabled){
            // CODE_39、CODE_93、CODE_128
            builder.setBarcodeFormats(Barcode.FORMAT_CODE_39, Barcode.FORMAT_CODE_93, Barcode.FORMAT_CODE_128);
        }
        return new BarcodeScanningAnalyzer(builder.build());
    }

    /**
     * @return 布局文件id
     */
    @Override
    public
    int getLayoutId() {
        return R.layout.activity_xs_scan;
    }

    /**
     * 配置相机扫描
     */
    @Override
    public void initCameraScan() {
        super.initCameraScan();
        CameraScan<List<Barcode>> dataSource = getCameraScan();
        // Turns on beep and vibration as feedback and replaces the camera configuration with a new
        // CameraConfig built for this activity.
        dataSource.setPlayBeep(true);
        dataSource.setVibrate(true);
        dataSource.setCameraConfig(new CameraConfig(this));
    }

    /**
     * 初始化view{@link Activity#findViewById(int)}
     */
    @Override
    public void initUI() {
        // Reads the config that start() attached; if the extra is absent this is null and the
        // all-true fallback below replaces it.
        scanConfig = getIntent().getParcelableExtra("key_scan_config");
        ImageButton btnClose = (AppCompatImageButton) findViewById(R.id.btn_close);
        ImageButton btnOpenFlash = (AppCompatImageButton) findViewById(R.id.btn_openflash);
        ImageButton btnOpenalbum = (AppCompatImageButton) findViewById(R.id.btn_openalbum);
        //result
        resultLayout = findViewById(R.id.rl_multi_result);
        resultImage = findViewById(R.id.iv_select_result);
        hintText = findViewById(R.id.tv_hint);

        if(scanConfig == null){
            scanConfig = new ScanConfig(true,true,true,true);
        }

        // A hidden button keeps its listener but cannot be tapped while GONE.
        if(!scanConfig.flashEnabled){
            btnOpenFlash.setVisibility(View.GONE);
        }
        if(!scanConfig.albumEnabled){
            btnOpenalbum.setVisibility(View.GONE);
        }

        // Close reports an empty string as the scan text, with the same result code as a real
        // scan.
        btnClose.setOnClickListener(v -> finishWithResult(""));
        btnOpenFlash.setOnClickListener(v -> {
            // flashOn holds the state to request next: the first tap calls enableTorch(true) and
            // flips it to false, so the second tap calls enableTorch(false).
            getCameraScan().enableTorch(flashOn);
            flashOn = !flashOn;
        });
        btnOpenalbum.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            // Request code 8 is what onActivityResult matches to route the picked image to
            // decoding.
            startActivityForResult(intent, 8);
        });

        // The base initialisation runs only after scanConfig holds either the intent's value or
        // the default.
        super.initUI();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A picker closed without choosing usually returns no data; this returns before the
        // request code is checked, so nothing is decoded.
        if (null == data) {
            Logger.logDebug("data is null");
            return;
        }
        if (requestCode == 8) {
            decodeImageFromIntent(data);
        }
    }

    @Override
    public void onBackPressed() {
        // Back reports an empty result, the same as the close button. The result is set before
        // super finishes the activity, since a result set after finish() does not reach the caller.
        finishWithResult("");
        super.onBackPressed();
    }

    /**
     * 扫码结果回调，在这里处理扫码后的结果
     *
     * @param result 分析成功回调
     */
    @Override
    public void onScanResultCallback(AnalyzeResult<List<Barcode>> result) {
        // An empty list leaves analysis on, so the next frame is tried.
        if (result.getResult().isEmpty()) {
            Logger.logDebug("未获取到识别结果");
            return;
        }
        // Analysis is paused so later frames cannot replace the result on screen; it is not turned
        // back on here, so the screen stays on this result until it finishes.
        getCameraScan().setAnalyzeImage(false);
        resultLayout.setVisibility(View.VISIBLE);
        Bitmap bitmap = result.getBitmap();
        // 在bitmap上画出解析出来的二维码的位置信息。
        resultImage.setImageBitmap(drawResultBoxes(bitmap, result));

        // Only logs the image view's height after 300 ms, once layout has had time to run.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                int height = resultImage.getHeight();
                Logger.logDebug("height = " + height);
            }
        }, 300);

        if (result.getResult().size() == 1) {
            hintText.setVisibility(View.GONE);
            // The 200 ms delay lets the boxed frame show briefly before the single code's raw
            // value is returned.
            new Handler().postDelayed(() -> finishWithResult(result.getResult().get(0).getRawValue()), 200);
        } else {
            Logger.logDebug("图片高度信息： width = " + bitmap.getWidth() + ", height = " + bitmap.getHeight());
            // The hit test compares the tap point directly with the bounding boxes, so it needs
            // the listener's x and y in the same pixel space as the frame the boxes came from.
            resultImage.setOnClickListener((x, y) -> {
                Logger.logDebug("点击位置：x = " + x + ", y = " + y);
                for (Barcode barcode : result.getResult()) {
                    Rect boundingBox = barcode.getBoundingBox();
                    // Boxes without bounds are skipped and the first box containing the point
                    // wins; a tap outside every box does nothing, leaving close or back as the
                    // other ways out.
                    if (boundingBox != null && boundingBox.contains(x.intValue(), y.intValue())) {
                        finishWithResult(barcode.getRawValue());
                        return;
                    }
                }
            });
        }
    }

    @Override
    public void onScanResultFailure() {

    }

    /**
     * 触摸事件
     *
     * @param e MotionEvent 对象
     * @return 是否处理了该次事件
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        return super.onTouchEvent(e);
    }

    /**
     * 绘制识别结果
     *
     * @param bitmap 原始图片
     * @param result 分析结果
     * @return 画出二维码位置的图片
     */
    private Bitmap drawResultBoxes(Bitmap bitmap, AnalyzeResult<List<Barcode>> result) {
        // ARGB_8888，8888指像素的各色分量（RGB）和透明度（A）的总数（8、8、8、8）位数
        final Bitmap.Config ARGB_8888 = Bitmap.Config.ARGB_8888;
        // The drawing goes onto a new mutable bitmap, because a Canvas needs one, and it is the
        // frame's size so the boxes, given in frame pixels, line up.
        Bitmap resultBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), ARGB_8888);
        Canvas canvas = new Canvas(resultBitmap);
        canvas.drawBitmap(bitmap, 0, 0, null);
        Paint mPaint = new Paint();
        mPaint.setStrokeWidth(6);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.RED);
        for (Barcode barcode : result.getResult()) {
            Rect boundingBox = barcode.getBoundingBox();
            // A barcode without a bounding box is left undrawn, but it still counts toward the
            // result list.
            if (boundingBox == null) continue;
            Logger.logDebug("二维码位置: " + boundingBox.toShortString());
            //绘制二维码的区域
            canvas.drawRect(boundingBox, mPaint);
        }
        canvas.save();
        canvas.restore();
        return resultBitmap;
    }

    /**
     * 从相册图片中识别二维码
     *
     * @param data intent data
     */
    private void decodeImageFromIntent(Intent data) {
        try {
            // Reads the whole picked image from its content URI; a read or decode error lands in
            // the catch below and its message is shown in a toast.
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), data.getData());
            BarcodeDecoder.process(bitmap, new Analyzer.OnAnalyzeListener<List<Barcode>>(){

                @Override
                public void onSuccess(List<Barcode> result) {
                    // Only the first decoded code is used, even when the image holds several.
                    if(result.size()>0){
                        String txt = result.get(0).getRawValue();
                        Toast.makeText(XsScanActivity.this, txt, Toast.LENGTH_SHORT).show();
                        finishWithResult(txt);
                    }else{
                        Logger.logDebug("result is null");
                        Toast.makeText(XsScanActivity.this, "未识别到二维码", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure() {
                    Logger.logDebug("onFailure");
                    Toast.makeText(XsScanActivity.this, "识别二维码失败", Toast.LENGTH_LONG).show();
                }
            // 0：全部格式，256：仅二维码
            },scanConfig.linearEnabled ? Barcode.FORMAT_ALL_FORMATS : Barcode.FORMAT_QR_CODE);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 结束
     */
    private void finishWithResult(String data) {
        Intent intent = new Intent();
        intent.putExtra("key_scan_result", data);
        // Every exit path goes through here with result code 7, so the caller tells a scan from a
        // close only by whether the text is empty.
        setResult(7, intent);
        finish();
    }

    /**
     * The config travels as a Parcelable extra under key_scan_config, which initUI() reads. The result
     * comes back to callback through requestCode.
     */
    public static void start(Activity activity, int requestCode, ScanConfig config, ActivityResultHelper.Callback callback) {
        Intent intent = new Intent(activity, XsScanActivity.class);
        intent.putExtra("key_scan_config", config);
        // The helper launches through a headless fragment on the calling activity, and that
        // fragment hands the result to callback for this requestCode.
        new ActivityResultHelper(activity).startForResult(intent, requestCode, callback);
    }
}
