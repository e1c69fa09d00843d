/*
 * Lets the user pick one image or video and reports its file path. The AppCompatActivity is found
 * either directly or behind a MutableContextWrapper, and storage permission is requested first.
 * The picker result then reaches listener as a path. Denial, cancel or an empty selection all
 * deliver an empty string.
 */
package com.ixmeto.webview.extras

import android.content.Context
import android.content.MutableContextWrapper
import androidx.appcompat.app.AppCompatActivity
import app.image.ImageEngine
import app.info.XsLogger
import app.permission.impl.WriteStoragePermission
import com.luck.picture.lib.PictureSelectionModel
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.listener.OnResultCallbackListener
import com.luck.picture.lib.m1.c

object ImagePicker {

    /**
     * 拍照工具
     * @param context context对象
     * @param listener 拍照回调
     */
    fun pickImage(context: Context, acceptTypes: Array<String>, listener: (path: String) -> Unit) {
        val activity: AppCompatActivity? = if (context is AppCompatActivity) {
            context
        } else if (context is MutableContextWrapper) {
            context.baseContext as? AppCompatActivity
        } else {
            null
        }
        // 由最后一个acceptType决定选择类型
        var chooseMode = 0
        acceptTypes.forEach {
            XsLogger.logInfoShort("ImageUtil takePhoto acceptTypes:" + it)
            chooseMode = when (it) {
                "video/*" -> {
                    2
                }
                "image/*" -> {
                    1
                }
                else -> {
                    0
                }
            }
        }

        // When no AppCompatActivity is found, no permission is requested and listener is never
        // called.
        if (activity != null)
            WriteStoragePermission().requestPermission(activity) { granted ->
                if (granted) {
                    val selector: PictureSelectionModel = PictureSelector.create(activity)
                        .openGallery(chooseMode)
                        .imageEngine(ImageEngine.create())
                        .h(true)
                        .a(c.a())
                        .g(true)
                        .setButtonFeatures(259)
                        .a(true)
                        .isCamera(true)
                        .maxSelectNum(1)
                        .minSelectNum(1)

                    selector.forResult(object : OnResultCallbackListener<LocalMedia> {
                        override fun onResult(result: MutableList<LocalMedia>?) {
                            if (result.isNullOrEmpty()) {
                                listener.invoke("")
                                return
                            }
                            // maxSelectNum(1) means only the first item is read.
                            val file = result[0].path
                            listener.invoke(file)
                        }

                        override fun onCancel() {
                            listener.invoke("")
                        }
                    })
                } else {
                    listener.invoke("")
                }
            }
    }
}
