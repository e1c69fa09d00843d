/*
 * Lists three modes, OFFLINE, AUTO and ONLINE, with no behavior of their own.
 */
package com.ixmeto.webview.activity

enum class WebMode {
    OFFLINE, AUTO, ONLINE
}
