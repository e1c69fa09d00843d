/*
 * Gives web page JavaScript four media operations: taking a photo or video with the camera,
 * picking media from the gallery, saving an image given as base64 or a URL, and downloading and
 * saving a video. Each entry point first asks for permissions through a callback. It then reads
 * optional keys from the JSON parameters, falling back to defaults, and answers through the
 * ResultCallback with a success or failure result. Camera and gallery selections become
 * ImageResult values through handleResult on the plugin's ioScope. Video thumbnails are pulled
 * from the first frame and written as JPEG files under the app's external pictures directory.
 */
package app.image

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.Environment
import android.webkit.JavascriptInterface
import app.info.BitmapLoader
import app.info.FileDownloader
import app.info.ResultFactory
import app.permission.impl.CameraPermission
import app.permission.impl.WriteStoragePermission
import app.media.saver.MediaSaver
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.listener.OnResultCallbackListener
import com.luck.picture.lib.m1.c
import com.ixmeto.image.entity.ImageResult
import com.ixmeto.library.entity.BaseResult
import com.ixmeto.library.view.MainThreadLoadingDialog
import com.ixmeto.webview.callback.ResultCallback
import com.ixmeto.webview.plugin.BasePlugin
import com.google.gson.JsonObject
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 描述：图片相关 api
 */
class XSImageApi : BasePlugin() {

    /**
     * Default media type for camera when the JSON has no "type"; like defaultType it is "image",
     * so toPictureType maps it to ofImage.
     */
    private val moduleName = "image";

    private val defaultType = "image"

    /**
     * Opens the camera and returns one captured item as ImageResult; "type", "isFront" and
     * "isThumb" are optional.
     */
    @JavascriptInterface
    fun camera(paramsList: JsonObject, callBack: ResultCallback<BaseResult<ImageResult>>) {
        // Camera permission is requested first and storage only inside its callback, so the
        // storage prompt appears only after the camera is granted; either denial replies with a
        // failure and stops.
        CameraPermission().requestPermission(activity) { cameraGranted ->
            if (!cameraGranted) {
                callBack.accept(ResultFactory.createFailResult("权限获取失败"))
                return@requestPermission
            }
            WriteStoragePermission().requestPermission(activity) { storageGranted ->
                if (!storageGranted) {
                    callBack.accept(ResultFactory.createFailResult("权限获取失败"))
                    return@requestPermission
                }
                // Defaults are "image", back camera (isFront false) and thumbnails on (isThumb
                // true).
                val type = paramsList.get("type")?.asString ?: moduleName
                val isFront = paramsList.get("isFront")?.asBoolean ?: false
                val isThumb = paramsList.get("isThumb")?.asBoolean ?: true

                PictureSelector.create(activity)
                    .openCamera(toPictureType(type))
                    .apply {
                        imageEngine(ImageEngine.create())
                        // Compression follows isThumb, so handleResult reads compressPath only
                        // when compression was requested.
                        isCompress(isThumb)
                        a(true)
                        g(true)
                        isCameraAroundState(isFront)
                        setButtonFeatures(259)
                        // The selector reports back here asynchronously; a null or empty list
                        // counts as a failure, not a cancel.
                        forResult(object : OnResultCallbackListener<LocalMedia> {
                            override fun onResult(
                                result: MutableList<LocalMedia>?
                            ) {
                                if (result.isNullOrEmpty()) {
                                    callBack.accept(ResultFactory.createFailResult("图片获取失败"))
                                } else {
                                    // Conversion runs on ioScope because a video thumbnail means
                                    // decoding a frame and writing a file; only the first item is
                                    // used since the camera yields a single capture.
                                    ioScope.launch {
                                        val res = handleResult(isThumb, result.first())
                                        callBack.accept(ResultFactory.createSuccessResult(res))
                                    }
                                }
                            }

                            // Cancelling the camera is reported as a failure result, so the caller
                            // gets a reply on every path.
                            override fun onCancel() {
                                callBack.accept(ResultFactory.createFailResult("用户取消"))
                            }
                        })
                    }
            }
        }
    }

    @JavascriptInterface
    fun mediaPicker(paramsList: JsonObject, callBack: ResultCallback<BaseResult<List<ImageResult>>>) {
        // Only storage permission is needed here, because the gallery does not use the camera
        // permission check.
        WriteStoragePermission().requestPermission(activity) { hasPermission ->
            if (!hasPermission) {
                callBack.accept(ResultFactory.createFailResult("权限获取失败"))
                return@requestPermission
            }
            // Defaults: type "image", no GIFs, camera entry shown, up to 9 images (at least 1),
            // exactly 1 video, and video length between 0 and 120 passed to videoMinSecond and
            // videoMaxSecond.
            val type = paramsList.get("type")?.asString ?: defaultType
            val isThumb = paramsList.get("isThumb")?.asBoolean ?: true
            val isSelectGif = paramsList.get("isSelectGif")?.asBoolean ?: false
            val isOpenCamera = paramsList.get("isTakePhoto")?.asBoolean ?: true
            val imageSelectedCount = paramsList.get("maxCount")?.asInt ?: 9
            val imageSelectedMinCount = paramsList.get("minCount")?.asInt ?: 1
            val videoSelectedCount = paramsList.get("maxVideoCount")?.asInt ?: 1
            val videoSelectedMinCount = paramsList.get("minVideoCount")?.asInt ?: 1
            val videoMinDuration = paramsList.get("minVideoDuration")?.asInt ?: 0
            val videoMaxDuration = paramsList.get("maxVideoDuration")?.asInt ?: 120

            PictureSelector.create(activity)
                .openGallery(toPictureType(type))
                .apply {
                    imageEngine(ImageEngine.create())
                    h(true)
                    a(c.a())
                    g(true)
                    setButtonFeatures(259)
                    a(true)
                    isCamera(isOpenCamera)
                    isGif(isSelectGif)
                    isCompress(isThumb)
                    maxSelectNum(imageSelectedCount)
                    minSelectNum(imageSelectedMinCount)
                    maxVideoSelectNum(videoSelectedCount)
                    minVideoSelectNum(videoSelectedMinCount)
                    videoMinSecond(videoMinDuration)
                    videoMaxSecond(videoMaxDuration)
                    forResult(object : OnResultCallbackListener<LocalMedia> {
                        override fun onResult(result: MutableList<LocalMedia>?) {
                            if (result.isNullOrEmpty()) {
                                callBack.accept(ResultFactory.createFailResult("图片获取失败"))
                            } else {
                                // All selected items are converted together, keeping the picker's
                                // order in the returned list.
                                ioScope.launch {
                                    val res = handleResults(isThumb, result)
                                    callBack.accept(ResultFactory.createSuccessResult(res))
                                }
                            }
                        }

                        override fun onCancel() {
                            callBack.accept(ResultFactory.createFailResult("用户取消"))
                        }
                    })
                }

        }
    }

    @JavascriptInterface
    fun saveImage(paramsList: JsonObject, callBack: ResultCallback<BaseResult<Unit>>) {
        // Either key may be missing; when both are present, imageUrl wins at the branch below.
        val imageBase64 = paramsList.get("imageBase64")?.asString
        val imageUrl = paramsList.get("imageUrl")?.asString
        // Fails before any permission prompt when base64 is blank and the URL is empty; for
        // example base64 "  " with no imageUrl is rejected here.
        if (imageBase64.isNullOrBlank() && imageUrl.isNullOrEmpty()) {
            callBack.accept(ResultFactory.createFailResult("调用失败，imageBase64 和 imageUrl 均为空"))
            return
        }
        WriteStoragePermission().requestPermission(activity) { hasPermission ->
            if (!hasPermission) {
                callBack.accept(ResultFactory.createFailResult("权限获取失败"))
                return@requestPermission
            }
            // The dialog covers only the bitmap load, because it is dismissed before
            // MediaSaver.saveImage runs.
            val loading = MainThreadLoadingDialog(activity)
            loading.show()
            // A new IO scope is created here, so this job is not bound to the plugin's ioScope or
            // mainScope.
            CoroutineScope(Dispatchers.IO).launch {
                // An empty or null imageUrl falls back to decoding base64, so imageUrl "" with
                // valid base64 still saves the decoded image.
                var bitmap = if (imageUrl.isNullOrEmpty()) {
                    BitmapLoader.decodeBase64(imageBase64)
                } else {
                    BitmapLoader.loadBitmapFromUrl(imageUrl)
                }
                loading.dismiss()
                if (bitmap == null) {
                    callBack.accept(ResultFactory.createFailResult("保存失败"))
                    return@launch
                }
                // MediaSaver.saveImage reports success as a Boolean, and each outcome maps to one
                // callback reply.
                if (MediaSaver.saveImage(appContext, bitmap)) {
                    callBack.accept(ResultFactory.createSuccessResult(Unit))
                } else {
                    callBack.accept(ResultFactory.createFailResult("保存失败"))
                }
            }
        }
    }

    @JavascriptInterface
    fun saveVideo(paramsList: JsonObject, callBack: ResultCallback<BaseResult<Unit>>) {
        // Unlike saveImage, permission is requested before videoUrl is checked, so an empty URL
        // still shows the permission prompt first.
        WriteStoragePermission().requestPermission(activity) { hasPermission ->
            if (!hasPermission) {
                callBack.accept(ResultFactory.createFailResult("权限获取失败"))
                return@requestPermission
            }
            val videoUrl = paramsList.get("videoUrl")?.asString
            if (videoUrl.isNullOrEmpty()) {
                callBack.accept(ResultFactory.createFailResult("调用失败，videoUrl 为空"))
                return@requestPermission
            }
            val loading = MainThreadLoadingDialog(activity)
            loading.show()
            // Downloads into MediaSaver's video directory; the dialog shows progress and is
            // dismissed on both success and failure.
            FileDownloader.download(activity, videoUrl, MediaSaver.getVideoDir(activity), object : FileDownloader.DownloadCallback {
                    override fun onDownloadSuccess(path: String) {
                        loading.dismiss()
                        // An empty path from the downloader is treated as a failed download rather
                        // than a failed save.
                        if (path.isNullOrEmpty()) {
                            callBack.accept(ResultFactory.createFailResult("下载失败，请重试"))
                        } else {
                            // Success is reported once MediaSaver.saveVideo has put the file in the
                            // gallery.
                            if (MediaSaver.saveVideo(activity, File(path)) == null) {
                                callBack.accept(ResultFactory.createFailResult("保存失败"))
                            } else {
                                callBack.accept(ResultFactory.createSuccessResult(Unit))
                            }
                        }
                    }

                    // Forwards the downloader's progress value to the dialog unchanged.
                    override fun onDownloading(progress: Int) {
                        loading.updateProgress(progress)
                    }

                    override fun onDownloadFailed() {
                        callBack.accept(ResultFactory.createFailResult("下载失败，请重试"))
                        loading.dismiss()
                    }
                }
            )
        }
    }

    /**
     * Maps the JSON "type" to a selector mime filter; unknown values such as "gif" fall back to
     * images, the same as "image".
     */
    private fun toPictureType(type: String): Int {
        return when(type) {
            "all" -> {
                PictureMimeType.ofAll()
            }
            "image" -> {
                PictureMimeType.ofImage()
            }
            "video" -> {
                PictureMimeType.ofVideo()
            }
            else -> {
                PictureMimeType.ofImage()
            }
        }
    }

    /**
     * Items are processed one after another on mainScope's context in input order; saveVideoThumb
     * itself switches to Dispatchers.IO for each video.
     */
    private suspend fun handleResults(isThumb: Boolean, list: List<LocalMedia>): List<ImageResult> {
        return withContext(mainScope.coroutineContext) {
            val results = list.map {
                handleResult(isThumb, it)
            }
            return@withContext results.toList()
        }
    }

    private suspend fun handleResult(isThumb: Boolean, item: LocalMedia): ImageResult {
        // The video check uses the mime type, so the thumbnail path below depends only on mimeType
        // and isThumb.
        val isVideo = PictureMimeType.isHasVideo(item.mimeType)
        // Without thumbnails, a video's fourth field is an empty string, while an image repeats
        // the value of realPath.
        if (!isThumb) {
            return ImageResult(
                item.fileName, item.mimeType, item.realPath, if (isVideo) "" else item.realPath
            )
        }
        // With thumbnails, a video gets a frame extracted and saved to disk, while an image uses
        // the path from compressPath.
        val resPath = if (isVideo) saveVideoThumb(item) else item.compressPath
        return ImageResult(
            item.fileName, item.mimeType, item.realPath, resPath
        )
    }

    /**
     * Writes the first video frame as a JPEG and returns its absolute path, or "" when no frame
     * can be read.
     */
    private suspend fun saveVideoThumb(item: LocalMedia): String {
        return withContext(Dispatchers.IO) {
            val mmr = MediaMetadataRetriever()
            mmr.setDataSource(item.realPath)
            // Time 0 asks for the frame at the very start; a null bitmap yields "", which becomes
            // ImageResult's fourth field.
            val bitmap = mmr.getFrameAtTime(0)
            if (bitmap == null) {
                return@withContext ""
            } else {
                // App-specific external storage is used, so this write does not depend on the
                // storage permission asked for elsewhere.
                val saveDir = appContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                // The name depends only on id and size; id 42 at 1080 by 1920 gives
                // IMG_VIDEO_42_1080_1920.jpg, and picking the same video again overwrites that
                // file.
                var imgName = "IMG_VIDEO_${item.id}_${item.width}_${item.height}.jpg"
                val imgFile = File(saveDir, imgName)
                val fos = FileOutputStream(imgFile)
                fos.use {
                    // Quality 50 of 100 keeps thumbnails small; the bitmap is recycled inside use,
                    // so it must not be touched after this block.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 50, fos)
                    bitmap.recycle()
                }
                return@withContext imgFile.absolutePath
            }
        }
    }

    /**
     * Returns the fixed plugin name that BasePlugin asks subclasses for.
     */
    override fun getPluginName(): String {
        return "XSImageApi"
    }

}
