// Stand-in for PictureSelector (obfuscated com.luck.picture.lib.g0): the selection model. No picker
// UI: the gallery takes the newest media of the device's shared DCIM, Pictures and Movies folders
// within the limits set, and nothing picked is a cancel; the camera (a device) saves a plain frame
// into DCIM/Camera. Compression re-encodes images as JPEG at the quality set. Results come back on
// the main thread.
package com.luck.picture.lib;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.luck.picture.lib.c1.b;
import com.luck.picture.lib.d1.a;
import com.luck.picture.lib.h1.m_2;
import com.luck.picture.lib.m1.c;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class g0 {
    /** The engine of the last model that was given one: the picker's screens load with it. */
    static b engine;

    private final h0 selector;
    private final int mimeType;
    private final boolean camera;
    int themeStyle;
    private boolean compress;
    private int compressQuality = 90;
    private boolean gif;
    private boolean frontCamera;
    private boolean showCamera = true;
    private boolean previewImage;
    private int selectionMode = 2;
    private int maxSelect = 9;
    private int minSelect = 0;
    private int maxVideo = 1;
    private int minVideo = 0;
    private int videoMinSecond;
    private int videoMaxSecond;
    private int requestedOrientation = -1;
    private boolean flagA, flagG, flagH;
    private c options;

    g0(h0 selector, int mimeType, boolean camera) {
        this.selector = selector;
        this.mimeType = mimeType;
        this.camera = camera;
    }

    /** imageEngine */
    public g0 a(b imageEngine) {
        engine = imageEngine;
        return this;
    }

    /** isOriginalImageControl-style switch, kept. */
    public g0 a(boolean value) {
        flagA = value;
        return this;
    }

    /** compressQuality */
    public g0 a(int quality) {
        compressQuality = quality;
        return this;
    }

    /** default options */
    public g0 a(c options) {
        this.options = options;
        return this;
    }

    /** isCamera: offer the camera in the gallery */
    public g0 b(boolean value) {
        showCamera = value;
        return this;
    }

    /** maxSelectNum */
    public g0 b(int max) {
        maxSelect = max;
        return this;
    }

    /** isCameraAroundState: front camera */
    public g0 c(boolean front) {
        frontCamera = front;
        return this;
    }

    /** maxVideoSelectNum */
    public g0 c(int max) {
        maxVideo = max;
        return this;
    }

    /** isCompress */
    public g0 d(boolean value) {
        compress = value;
        return this;
    }

    /** minSelectNum */
    public g0 d(int min) {
        minSelect = min;
        return this;
    }

    /** isGif */
    public g0 e(boolean value) {
        gif = value;
        return this;
    }

    /** minVideoSelectNum */
    public g0 e(int min) {
        minVideo = min;
        return this;
    }

    /** selectionMode: 1 single, 2 multiple */
    public g0 f(int mode) {
        selectionMode = mode;
        return this;
    }

    /** isPreviewImage */
    public g0 f(boolean value) {
        previewImage = value;
        return this;
    }

    /** a switch the callers set, kept */
    public g0 g(boolean value) {
        flagG = value;
        return this;
    }

    /** setRequestedOrientation */
    public g0 g(int orientation) {
        requestedOrientation = orientation;
        return this;
    }

    /** a switch the callers set, kept */
    public g0 h(boolean value) {
        flagH = value;
        return this;
    }

    /** videoMaxSecond */
    public g0 i(int seconds) {
        videoMaxSecond = seconds;
        return this;
    }

    /** videoMinSecond */
    public g0 j(int seconds) {
        videoMinSecond = seconds;
        return this;
    }

    /** openExternalPreview: shows the media from the given position. */
    public void a(int position, List<a> media) {
        ArrayList<String> paths = new ArrayList<>();
        for (a m : media) paths.add(m.u());
        Intent intent = new Intent(selector.activity, PictureExternalPreviewActivity.class)
                .putStringArrayListExtra(PictureExternalPreviewActivity.PATHS, paths)
                .putExtra(PictureExternalPreviewActivity.POSITION, position);
        selector.activity.startActivity(intent);
    }

    /** forResult */
    public void a(m_2<a> listener) {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            List<a> result;
            try {
                result = camera ? capture() : pick();
            } catch (Exception e) {
                android.util.Log.e("PictureSelector", "no media", e);
                result = null;
            }
            final List<a> done = result;
            main.post(() -> {
                if (done == null) listener.a();
                else listener.a(done);
            });
        }, "picture-selector").start();
    }

    private List<a> capture() throws Exception {
        if (mimeType == com.luck.picture.lib.a1.a.g()) return null; // no recorder: as if cancelled
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        dir.mkdirs();
        File file = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
        Bitmap frame = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        new Canvas(frame).drawColor(frontCamera ? Color.rgb(90, 120, 160) : Color.rgb(120, 160, 90));
        try (FileOutputStream out = new FileOutputStream(file)) {
            frame.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        List<a> list = new ArrayList<>();
        list.add(withCompress(new a(file.lastModified(), file.getPath(), "image/jpeg", 640, 480)));
        return list;
    }

    private List<a> pick() throws Exception {
        List<File> files = new ArrayList<>();
        for (String d : new String[]{Environment.DIRECTORY_DCIM, Environment.DIRECTORY_PICTURES, Environment.DIRECTORY_MOVIES}) {
            collect(Environment.getExternalStoragePublicDirectory(d), files);
        }
        files.sort((x, y) -> Long.compare(y.lastModified(), x.lastModified()));
        int maxImages = selectionMode == 1 ? 1 : maxSelect;
        int maxVideos = selectionMode == 1 ? 1 : maxVideo;
        List<a> images = new ArrayList<>();
        List<a> videos = new ArrayList<>();
        for (File f : files) {
            String mime = mimeOf(f.getName());
            if (mime == null) continue;
            boolean video = com.luck.picture.lib.a1.a.k(mime);
            if (video && mimeType == com.luck.picture.lib.a1.a.e()) continue;
            if (!video && mimeType == com.luck.picture.lib.a1.a.g()) continue;
            if (!video && !gif && mime.equals("image/gif")) continue;
            if (video) {
                if (videos.size() >= maxVideos || !durationFits(f)) continue;
                videos.add(new a(f.lastModified(), f.getPath(), mime, 0, 0));
            } else {
                if (images.size() >= maxImages) continue;
                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inJustDecodeBounds = true;
                decode(f, o);
                images.add(withCompress(new a(f.lastModified(), f.getPath(), mime, o.outWidth, o.outHeight)));
            }
        }
        if (mimeType != com.luck.picture.lib.a1.a.g() && !images.isEmpty() && images.size() < minSelect) return null;
        if (!videos.isEmpty() && videos.size() < minVideo) return null;
        List<a> result = new ArrayList<>(images);
        result.addAll(videos);
        return result.isEmpty() ? null : result; // nothing picked is a cancel
    }

    private boolean durationFits(File f) {
        if (videoMinSecond <= 0 && videoMaxSecond <= 0) return true;
        MediaMetadataRetriever r = new MediaMetadataRetriever();
        try {
            r.setDataSource(f.getPath());
            String ms = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (ms == null) return true;
            long s = Long.parseLong(ms) / 1000;
            return s >= videoMinSecond && (videoMaxSecond <= 0 || s <= videoMaxSecond);
        } catch (Exception e) {
            return true;
        } finally {
            try {
                r.release();
            } catch (Exception ignored) {
            }
        }
    }

    private a withCompress(a media) throws Exception {
        if (!compress || com.luck.picture.lib.a1.a.k(media.p())) return media;
        Bitmap bitmap = decode(new File(media.u()), null);
        if (bitmap == null) return media;
        File dir = new File(selector.activity.getCacheDir(), "picture_compress");
        dir.mkdirs();
        File out = new File(dir, "CMP_" + media.n() + "_" + media.l() + ".jpg");
        try (FileOutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, compressQuality, os);
        }
        media.setCompressPath(out.getPath());
        return media;
    }

    private static Bitmap decode(File file, BitmapFactory.Options options) throws java.io.IOException {
        try (java.io.InputStream in = new java.io.FileInputStream(file)) {
            return BitmapFactory.decodeStream(in, null, options);
        }
    }

    private static void collect(File dir, List<File> into) {
        File[] list = dir == null ? null : dir.listFiles();
        if (list == null) return;
        for (File f : list) {
            if (f.isDirectory()) collect(f, into);
            else into.add(f);
        }
    }

    private static String mimeOf(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".gif")) return "image/gif";
        if (n.endsWith(".webp")) return "image/webp";
        if (n.endsWith(".mp4")) return "video/mp4";
        if (n.endsWith(".3gp")) return "video/3gpp";
        return null;
    }
}
