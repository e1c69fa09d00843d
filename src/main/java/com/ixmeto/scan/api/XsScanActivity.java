/*
 * Full-screen camera scanner that reads barcodes with ML Kit and returns the chosen raw value to
 * the activity that started it. startScan puts a ScanConfig in the intent; initUI reads it,
 * falling back to all options on, and hides the flash or album button. A live frame with one
 * barcode finishes after a short delay, a frame with several shows them outlined and waits for a
 * tap, and a gallery picture is decoded on request. Each way out, including close and back, goes
 * through returnResult, which sets result code 7 with the value under key_scan_result, empty when
 * nothing was scanned.
 */
package com.ixmeto.scan.api;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageButton;

import com.google.mlkit.vision.barcode.Barcode;
import com.king.mlkit.vision.barcode.BarcodeCameraScanActivity;
import com.king.mlkit.vision.barcode.BarcodeDecoder;
import com.king.mlkit.vision.camera.AnalyzeResult;
import com.king.mlkit.vision.camera.CameraScan;
import com.king.mlkit.vision.camera.analyze.Analyzer.OnAnalyzeListener;
import com.king.mlkit.vision.camera.config.CameraConfig;
import com.ixmeto.hanzoscanplugin.core.util.ActivityResultHelper;
import com.ixmeto.hanzoscanplugin.core.util.Logger;
import com.ixmeto.hanzoscanplugin.core.view.PositionedImageView;

import g.app.scan.R;


import java.util.List;

/**
 * 二维码API
 */
public class XsScanActivity extends BarcodeCameraScanActivity {
  /**
   * Holds the state the next tap will set: it starts true, so the first tap turns the torch on and
   * the second turns it off.
   */
  boolean flashOn = true;
  /**
   * Default with every option on, used until initUI reads the intent.
   */
  ScanConfig scanConfig = new ScanConfig(true, true, true, true);
  private PositionedImageView resultImage;
  private RelativeLayout resultContainer;
  private TextView hintView;

  @Override
  public int getLayoutId() {
    return R.layout.activity_xs_scan;
  }

  @Override
  public void initCameraScan() {
    super.initCameraScan();
    CameraScan<List<Barcode>> dataSource = getCameraScan();
    dataSource.setPlayBeep(true);
    dataSource.setVibrate(true);
    dataSource.setCameraConfig(new CameraConfig(this));
  }

  @Override
  public void initUI() {
    super.initUI();

    // Yields null when the activity is started without this extra, which the check below replaces
    // with the defaults.
    scanConfig = getIntent().getParcelableExtra("key_scan_config");

    AppCompatImageButton closeBtn = findViewById(R.id.btn_close);
    AppCompatImageButton lightBtn = findViewById(R.id.btn_openflash);
    AppCompatImageButton albumBtn = findViewById(R.id.btn_openalbum);
    resultContainer = findViewById(R.id.rl_multi_result);
    resultImage = findViewById(R.id.iv_select_result);
    hintView = findViewById(R.id.tv_hint);

    if (scanConfig == null) {
      scanConfig = new ScanConfig(true, true, true, true);
    }

    if (!scanConfig.flashEnabled) {
      lightBtn.setVisibility(View.GONE);
    }
    if (!scanConfig.albumEnabled) {
      albumBtn.setVisibility(View.GONE);
    }

    // Closing returns an empty string rather than leaving the result unset.
    closeBtn.setOnClickListener(v -> {
      returnResult("");
    });
    lightBtn.setOnClickListener(v -> {
      getCameraScan().enableTorch(flashOn);
      flashOn = !flashOn;
    });
    albumBtn.setOnClickListener(v -> {
      Intent innerIntent = new Intent(Intent.ACTION_PICK,
              MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
      innerIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
              "image/*");
      // Request code 8 is the one onActivityResult matches to decode the picked image.
      startActivityForResult(innerIntent, 8);
    });
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // A cancelled picker delivers no data, so nothing is decoded and scanning simply goes on.
    if (data == null) {
      Logger.logDebug("data is null");
      return;
    }
    if (requestCode == 8) {
      decodeImage(data);
    }
  }

  @Override
  public void onBackPressed() {
    // The empty result is set before super finishes the activity; one set after finish() is lost.
    returnResult("");
    super.onBackPressed();
  }

  @Override
  public void onScanResultFailure() {

  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    return super.onTouchEvent(event);
  }

  /**
   * 开始二维码扫描
   */
  public static void startScan(Activity activity, int requestCode, ScanConfig config, ActivityResultHelper.Callback callback) {
    // The ScanConfig travels under key_scan_config, the key initUI reads; the helper delivers the
    // activity result to the callback.
    Intent intent = new Intent(activity, XsScanActivity.class);
    intent.putExtra("key_scan_config", config);
    ActivityResultHelper activityResultHelper = new ActivityResultHelper(activity);
    activityResultHelper.startForResult(intent, requestCode, callback);
  }

  /**
   * 显示识别结果
   */
  @Override
  public void onScanResultCallback(AnalyzeResult<List<Barcode>> loadResult) {
    // An empty frame is ignored and the camera keeps analyzing.
    if (loadResult.getResult().isEmpty()) {
      Logger.logDebug("\u672a\u83b7\u53d6\u5230\u8bc6\u522b\u7ed3\u679c");
      return;
    }
    // Stops analysis so later frames cannot call back again while a result is being shown or
    // chosen.
    getCameraScan().setAnalyzeImage(false);
    resultContainer.setVisibility(View.VISIBLE);
    Bitmap bmp = loadResult.getBitmap();
    Bitmap drawBmp = drawBoundingBoxes(bmp, loadResult);
    resultImage.setImageBitmap(drawBmp);
    if (loadResult.getResult().size() == 1) {  //当识别结果只有一个时，直接返回结果
      hintView.setVisibility(View.GONE);
      // The outlined frame stays visible for 200 ms before the single value is returned and the
      // screen finishes.
      Handler handler = new Handler();
      handler.postDelayed(() -> {
        returnResult(loadResult.getResult().get(0).getRawValue());
      }, 200L);
      return;
    } else {
      Logger.logDebug("\u56fe\u7247\u9ad8\u5ea6\u4fe1\u606f\uff1a width = " + bmp.getWidth() + ", height = " + bmp.getHeight());
      // With several barcodes the first one whose bounding box contains the tapped point is
      // returned; a tap outside every box does nothing.
      resultImage.setOnClickListener((x, y) -> {
        Logger.logDebug("\u70b9\u51fb\u4f4d\u7f6e\uff1ax = " + x + ", y = " + y);
        for (Barcode barcode : loadResult.getResult()) {
          if (barcode.getBoundingBox() != null && barcode.getBoundingBox().contains(x.intValue(), y.intValue())) {
            returnResult(barcode.getRawValue());
            break;
          }
        }
      });
    }
  }

  /**
   * 画二维码区域
   */
  private Bitmap drawBoundingBoxes(Bitmap bmp, AnalyzeResult<List<Barcode>> loadResult) {
    // Draws onto a new ARGB_8888 copy, which a Canvas can write to, leaving the analyzed bitmap
    // untouched.
    Bitmap drawBmp = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(drawBmp);
    canvas.drawBitmap(bmp, 0, 0, null);
    Paint rectPaint = new Paint();
    rectPaint.setStrokeWidth(6);
    rectPaint.setStyle(Paint.Style.STROKE);
    // Opaque red, 6-pixel outline strokes.
    rectPaint.setColor(0xffff0000);
    // 绘制矩形区域
    for (Barcode barcode : loadResult.getResult()) {
      // Barcodes without a bounding box get no outline.
      if (barcode.getBoundingBox() == null) {
        continue;
      }
      Logger.logDebug("\u4e8c\u7ef4\u7801\u4f4d\u7f6e: " + barcode.getBoundingBox().toShortString());
      canvas.drawRect(barcode.getBoundingBox(), rectPaint);
    }
    // 保存绘图。
    canvas.save();
    // 恢复保存
    canvas.restore();
    return drawBmp;
  }

  /**
   * 解析选择的图片二维码
   */
  private void decodeImage(Intent data) {
    // Any exception while loading or decoding the picture is shown as a toast and the screen stays
    // open.
    try {
      //将获取到的图片Uri解析为Bitmap
      Bitmap mBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), data.getData());
      // 256 为二维码格式，0 为全部格式
      BarcodeDecoder.process(mBitmap, new OnAnalyzeListener<List<Barcode>>() {
        @Override
        public void onSuccess(List<Barcode> result) {
          // Only the first decoded barcode is returned, even when the picture holds several.
          if (result.size() > 0) {
            String text = result.get(0).getRawValue();
            Toast.makeText(XsScanActivity.this, text, Toast.LENGTH_SHORT).show();
            returnResult(text);
          } else {
            Logger.logDebug("result is null");
            Toast.makeText(XsScanActivity.this, "\u672a\u8bc6\u522b\u5230\u4e8c\u7ef4\u7801", Toast.LENGTH_SHORT).show();
          }
        }

        @Override
        public void onFailure() {
          Logger.logDebug("onFailure");
          Toast.makeText(XsScanActivity.this, "\u8bc6\u522b\u4e8c\u7ef4\u7801\u5931\u8d25", Toast.LENGTH_LONG).show();
        }
      }, !scanConfig.allFormats ? Barcode.FORMAT_QR_CODE : Barcode.FORMAT_ALL_FORMATS);
    } catch (Exception e) {
      e.printStackTrace();
      Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * 返回扫描结果给 activity
   */
  private void returnResult(String result) {
    // Result code 7 is set together with the value; finish() follows, so the result must be set
    // before it.
    Intent intent = new Intent();
    intent.putExtra("key_scan_result", result);
    this.setResult(7, intent);
    finish();
  }
}
