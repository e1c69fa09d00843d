/*
 * Logs messages at info level only while c.a() returns true; null logs as "null".
 */
package g.e.a.log

import android.util.Log
import g.e.a.a.c

object LogUtil {

    @JvmStatic
    fun log(message: Any?) {
        if (c.a()) {
            Log.i("flutter_image_compress", message?.toString() ?: "null")
        }
    }

}
