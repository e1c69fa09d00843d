package com.ixmeto.xs_webview_plugin.core

/**
 * 标记可被Flutter端通过`xs_webview_plugin`通道调用的方法，Communicator.FlutterCall按方法名反射查找后检查此注解
 */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class FlutterMethod
