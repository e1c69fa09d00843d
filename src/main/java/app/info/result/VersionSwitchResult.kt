/*
 * A plain holder of one activity result; code and intent are read-only aliases of resultCode and
 * data, so both names always agree.
 */
package app.info.result

import android.content.Intent

/**
 * The result of a page started for result: its request code, result code and data (an empty
 * Intent when the page set none).
 */
class VersionSwitchResult(val requestCode: Int, val resultCode: Int, val data: Intent) {
    val code: Int get() = resultCode
    val intent: Intent get() = data

    override fun toString(): String = "VersionSwitchResult(requestCode=$requestCode, resultCode=$resultCode, data=$data)"
}
