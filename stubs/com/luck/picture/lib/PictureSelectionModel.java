// Stand-in for PictureSelector's com.luck.picture.lib.PictureSelectionModel: the selection model. No picker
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

import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.engine.ImageEngine;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnResultCallbackListener;
import com.luck.picture.lib.m1.c;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class PictureSelectionModel {
    /** The engine of the last model that was given one: the picker's screens load with it. */
    static ImageEngine engine;

    private final PictureSelector selector;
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
    private int buttonFeatures;
    private boolean flagA, flagG, flagH;
    private c options;

    PictureSelectionModel(PictureSelector selector, int mimeType, boolean camera) {
        this.selector = selector;
        this.mimeType = mimeType;
        this.camera = camera;
    }

    public PictureSelectionModel imageEngine(ImageEngine imageEngine) {
        engine = imageEngine;
        return this;
    }

    /** A switch the callers set, kept. */
    public PictureSelectionModel a(boolean value) {
        flagA = value;
        return this;
    }

    public PictureSelectionModel compressQuality(int quality) {
        compressQuality = quality;
        return this;
    }

    /** Default options. */
    public PictureSelectionModel a(c options) {
        this.options = options;
        return this;
    }

    /** Offers the camera in the gallery. */
    public PictureSelectionModel isCamera(boolean value) {
        // Stored but never read: no camera tile is offered, unlike PictureSelector's grid, which
        // shows one first when this is set.
        showCamera = value;
        return this;
    }

    public PictureSelectionModel maxSelectNum(int max) {
        maxSelect = max;
        return this;
    }

    /** Front camera. */
    public PictureSelectionModel isCameraAroundState(boolean front) {
        frontCamera = front;
        return this;
    }

    public PictureSelectionModel maxVideoSelectNum(int max) {
        maxVideo = max;
        return this;
    }

    public PictureSelectionModel isCompress(boolean value) {
        compress = value;
        return this;
    }

    public PictureSelectionModel minSelectNum(int min) {
        minSelect = min;
        return this;
    }

    public PictureSelectionModel isGif(boolean value) {
        gif = value;
        return this;
    }

    public PictureSelectionModel minVideoSelectNum(int min) {
        minVideo = min;
        return this;
    }

    /** 1 single, 2 multiple. */
    public PictureSelectionModel selectionMode(int mode) {
        selectionMode = mode;
        return this;
    }

    /** Whether the external preview offers no download. */
    public PictureSelectionModel isNotPreviewDownload(boolean value) {
        // Stored but never read: the preview screen here has no download at all, where
        // PictureSelector's preview offers one unless this is set.
        previewImage = value;
        return this;
    }

    /** A switch the callers set, kept. */
    public PictureSelectionModel g(boolean value) {
        flagG = value;
        return this;
    }

    /** The custom camera's buttons (0x103: capture and record). */
    public PictureSelectionModel setButtonFeatures(int features) {
        // Stored but never read: there is no custom camera to give capture or record buttons to,
        // unlike PictureSelector's, which shows only the buttons these features allow.
        buttonFeatures = features;
        return this;
    }

    /** A switch the callers set, kept. */
    public PictureSelectionModel h(boolean value) {
        flagH = value;
        return this;
    }

    public PictureSelectionModel videoMaxSecond(int seconds) {
        videoMaxSecond = seconds;
        return this;
    }

    public PictureSelectionModel videoMinSecond(int seconds) {
        videoMinSecond = seconds;
        return this;
    }

    /** Shows the media from the given position. */
    public void openExternalPreview(int position, List<LocalMedia> media) {
        ArrayList<String> paths = new ArrayList<>();
        for (LocalMedia m : media) paths.add(m.getPath());
        Intent intent = new Intent(selector.activity, PictureExternalPreviewActivity.class)
                .putStringArrayListExtra(PictureExternalPreviewActivity.PATHS, paths)
                .putExtra(PictureExternalPreviewActivity.POSITION, position);
        selector.activity.startActivity(intent);
    }

    public void forResult(OnResultCallbackListener<LocalMedia> listener) {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            List<LocalMedia> result;
            try {
                result = camera ? capture() : pick();
            } catch (Exception e) {
                android.util.Log.e("PictureSelector", "no media", e);
                result = null;
            }
            final List<LocalMedia> done = result;
            main.post(() -> {
                if (done == null) listener.onCancel();
                else listener.onResult(done);
            });
        }, "picture-selector").start();
    }

    private List<LocalMedia> capture() throws Exception {
        if (mimeType == PictureMimeType.ofVideo()) return null; // no recorder: as if cancelled
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        dir.mkdirs();
        File file = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
        Bitmap frame = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        new Canvas(frame).drawColor(frontCamera ? Color.rgb(90, 120, 160) : Color.rgb(120, 160, 90));
        try (FileOutputStream out = new FileOutputStream(file)) {
            frame.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        List<LocalMedia> list = new ArrayList<>();
        list.add(withCompress(new LocalMedia(file.lastModified(), file.getPath(), "image/jpeg", 640, 480)));
        return list;
    }

    private List<LocalMedia> pick() throws Exception {
        List<File> files = new ArrayList<>();
        for (String d : new String[]{Environment.DIRECTORY_DCIM, Environment.DIRECTORY_PICTURES, Environment.DIRECTORY_MOVIES}) {
            collect(Environment.getExternalStoragePublicDirectory(d), files);
        }
        files.sort((x, y) -> Long.compare(y.lastModified(), x.lastModified()));
        // Single mode caps images and videos at one each, so an ofAll pick can return two items,
        // where PictureSelector's single mode ends with one.
        int maxImages = selectionMode == 1 ? 1 : maxSelect;
        int maxVideos = selectionMode == 1 ? 1 : maxVideo;
        List<LocalMedia> images = new ArrayList<>();
        List<LocalMedia> videos = new ArrayList<>();
        for (File f : files) {
            String mime = mimeOf(f.getName());
            if (mime == null) continue;
            boolean video = PictureMimeType.isHasVideo(mime);
            if (video && mimeType == PictureMimeType.ofImage()) continue;
            if (!video && mimeType == PictureMimeType.ofVideo()) continue;
            if (!video && !gif && mime.equals("image/gif")) continue;
            if (video) {
                if (videos.size() >= maxVideos || !durationFits(f)) continue;
                videos.add(new LocalMedia(f.lastModified(), f.getPath(), mime, 0, 0));
            } else {
                if (images.size() >= maxImages) continue;
                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inJustDecodeBounds = true;
                decode(f, o);
                images.add(withCompress(new LocalMedia(f.lastModified(), f.getPath(), mime, o.outWidth, o.outHeight)));
            }
        }
        // Fewer images than the minimum ends as a cancel, where PictureSelector's grid instead
        // keeps the user from confirming until the minimum is reached.
        if (mimeType != PictureMimeType.ofVideo() && !images.isEmpty() && images.size() < minSelect) return null;
        if (!videos.isEmpty() && videos.size() < minVideo) return null;
        List<LocalMedia> result = new ArrayList<>(images);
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

    private LocalMedia withCompress(LocalMedia media) throws Exception {
        if (!compress || PictureMimeType.isHasVideo(media.getMimeType())) return media;
        Bitmap bitmap = decode(new File(media.getPath()), null);
        if (bitmap == null) return media;
        File dir = new File(selector.activity.getCacheDir(), "picture_compress");
        dir.mkdirs();
        File out = new File(dir, "CMP_" + media.getId() + "_" + media.getFileName() + ".jpg");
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
