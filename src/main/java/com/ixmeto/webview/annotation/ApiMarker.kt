package com.ixmeto.webview.annotation

/**
 * 就打个标识
 *
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ApiMarker
