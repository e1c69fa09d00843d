/*
 * Builds QR code bitmaps with ZXing, optionally with a logo drawn in the middle. The overloads
 * fall through to the most general one, filling in black modules, a logo ratio of 0.2, and hints
 * for UTF-8 text, error correction level H and a one-module margin. That method encodes into a
 * size by size bit matrix and maps set modules to the colour and the rest to white. It then copies
 * the pixels into an ARGB_8888 bitmap and overlays the logo when one is given. Encoding failures
 * return null.
 */
package com.ixmeto.hanzoscanplugin.core.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.HashMap;
import java.util.Map;

/**
 * 二维码生成器
 */
public final class QrCodeGenerator {

    /**
     * 生成二维码
     *
     * @param text 文本
     * @param size 图片大小
     * @param logo logo
     * @return 二维码图片
     */
    public static Bitmap createQrCode(String text, int size, Bitmap logo) {
        return createQrCode(text, size, logo, Color.BLACK);
    }

    /**
     * 生成二维码
     *
     * @param text 文本
     * @param size 图片大小
     * @param logo logo
     * @param color 颜色
     * @return 二维码图片
     */
    public static Bitmap createQrCode(String text, int size, Bitmap logo, int color) {
        return createQrCode(text, size, logo, 0.2f, color);
    }

    /**
     * 生成二维码
     *
     * @param text 文本
     * @param size 图片大小
     * @param logo logo
     * @param color 颜色
     * @return 二维码图片
     */
    public static Bitmap createQrCode(String text, int size, Bitmap logo, float ratio, int color) {
        Map<EncodeHintType, Object> hints = new HashMap<>();
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
        //设置二维码容错率
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
        hints.put(EncodeHintType.MARGIN, 1);
        return createQrCode(text, size, logo, ratio, hints, color);
    }

    /**
     * 生成二维码
     *
     * @param text 文本
     * @param size 图片大小
     * @param logo logo
     * @param hints MAP
     * @param color 颜色
     * @return 二维码图片，生成失败时为null
     */
    public static Bitmap createQrCode(String text, int size, Bitmap logo, float ratio,  Map<EncodeHintType, ?> hints,
                                      int color) {
        try {
            // The writer scales the matrix to the requested size, so the loops below read exactly
            // size by size cells.
            BitMatrix bitMatrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints);
            int[] pixels = new int[size * size];
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    if (bitMatrix.get(x, y)) {
                        // Pixels are row-major, so (x, y) lands at y * size + x; for size 4, cell
                        // (1, 2) is index 9.
                        pixels[y * size + x] = color;
                    } else {
                        pixels[y * size + x] = Color.WHITE;
                    }
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(size, size,
                    Bitmap.Config.ARGB_8888);
            // Stride equals size because each row in the array is exactly one bitmap row.
            bitmap.setPixels(pixels, 0, size, 0, 0, size, size);
            if (logo != null) {
                bitmap = overlayLogo(bitmap, logo, ratio);
            }
            return bitmap;
        } catch (WriterException e) {
            Logger.logWarn(e.getMessage());
            return null;
        }
    }

    /**
     * 把图片插入到二维码中间
     *
     * @param qrcode 二维码图片
     * @param logo   logo
     * @return 插入logo的二维码
     */
    private static Bitmap overlayLogo(Bitmap qrcode, Bitmap logo, float scale) {
        // Returns null when the QR bitmap is missing or has zero size or drawing fails, and
        // returns the QR unchanged when the logo is missing or empty.
        Bitmap resultBitmap = null;
        if (qrcode == null) return null;
        if (logo == null) return qrcode;

        int qrcodeW = qrcode.getWidth();
        int qrcodeH = qrcode.getHeight();
        int w = logo.getWidth();
        int h = logo.getHeight();
        if (qrcodeW == 0 || qrcodeH == 0) {
            return null;
        }
        if (w == 0 || h == 0) {
            return qrcode;
        }

        //按比例设置logo相对二维码的大小
        float sx = (scale * qrcodeW / w);
        //定义画布的宽高
        int width = qrcodeW;
        int height = qrcodeH;
        // ARGB_8888，8888指像素的各色分量（RGB）和透明度（A）的总数（8、8、8、8）位数
        final Bitmap.Config ARGB_8888 = Bitmap.Config.ARGB_8888;
        resultBitmap = Bitmap.createBitmap(width, height, ARGB_8888);
        try {
            Canvas canvas = new Canvas(resultBitmap);
            canvas.drawBitmap(qrcode, 0, 0, null);//在画布中插入原二维码内容
            // Scaling about the centre keeps the logo centred; it is drawn at its unscaled centred
            // offset, which the scale then maps around the same point.
            canvas.scale(sx, sx, qrcodeW / 2, qrcodeH / 2);//前两个参数是缩放比例，后两个参数是缩放中心点
            // The offsets use integer division, so odd differences round toward zero.
            canvas.drawBitmap(logo, (qrcodeW - w) / 2, (qrcodeH - h) / 2, null);//把logo插在二维码的中心点
            canvas.save();
            canvas.restore();

        } catch (Exception e) {
            resultBitmap = null;
            Logger.logWarn(e.getMessage());
        }

        return resultBitmap;
    }

}
