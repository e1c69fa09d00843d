/*
 * Generic callback that receives one result value of type T.
 */
package com.ixmeto.webview.callback

interface ResultCallback<T> {
    fun accept(t: T)
}
