/*
 * Hook that may supply a ResourceResult for a URL, or return null.
 */
package com.ixmeto.webview.callback

import com.ixmeto.offlinemodule.ResourceResult

interface ResourceInterceptor {

    fun loadResource(url: String): ResourceResult?
}
