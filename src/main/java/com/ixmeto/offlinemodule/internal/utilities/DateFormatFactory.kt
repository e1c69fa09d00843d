/*
 * Supplies a new millisecond-precision SimpleDateFormat on each call; Logger uses the shared
 * instance as its lazy initializer.
 */
package com.ixmeto.offlinemodule.internal.utilities

import java.text.SimpleDateFormat
import java.util.Locale

internal class DateFormatFactory : () -> SimpleDateFormat {
    override fun invoke() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA)

    companion object {
        val instance = DateFormatFactory()
    }
}
