/*
 * Top-level shortcuts that forward debug, log and report to Logger's d, w and e.
 */
package com.ixmeto.offlinemodule.internal.utilities

internal fun debug(tag: String, errorMessage: String?) {

    Logger.d(tag, errorMessage)
}

internal fun log(tag: String, errorMessage: String?) {

    Logger.w(tag, errorMessage)
}

internal fun report(tag: String, errorMessage: String?) {

    Logger.e(tag, errorMessage)
}
