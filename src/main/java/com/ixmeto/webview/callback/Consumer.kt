/*
 * Generic single-method callback that receives one value of type T.
 */
package com.ixmeto.webview.callback

interface Consumer<T> {
    fun accept(t: T)
}
