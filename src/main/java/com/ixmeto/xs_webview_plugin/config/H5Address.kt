/*
 * Holds process-wide, mutable address strings, each empty until code assigns it.
 */
package com.ixmeto.xs_webview_plugin.config

object H5Address {
    var supply = ""
    var materialHandover = ""
    var deliveryTask = ""
    var mine = ""
    var modifyPassword = ""
    var invoiceManual = ""
}
