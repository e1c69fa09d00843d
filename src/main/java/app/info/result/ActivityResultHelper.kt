/*
 * Turns a callback-style launcher into a ResultStream of VersionSwitchResult, one stream per
 * launch.
 */
package app.info.result

import android.app.Activity
import android.content.Intent

/**
 * Starts an activity for result and hands the result on as a stream, through the retained result
 * fragment of com.ixmeto.hanzoscanplugin.core.util.ActivityResultHelper.
 */
class ActivityResultHelper(activity: Activity) {
    private val helper = com.ixmeto.hanzoscanplugin.core.util.ActivityResultHelper(activity)

    /**
     * The stream is returned before any result exists; subscribers added before or after it
     * arrives each get it, and a null data Intent is replaced with an empty one.
     */
    fun startForResult(intent: Intent, requestCode: Int): ResultStream<VersionSwitchResult> {
        val stream = ResultStream<VersionSwitchResult>()
        helper.startForResult(intent, requestCode) { code, resultCode, data ->
            stream.emit(VersionSwitchResult(code, resultCode, data ?: Intent()))
        }
        return stream
    }
}
