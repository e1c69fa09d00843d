/*
 * Coroutine context element registered under the CoroutineExceptionHandler key: it receives
 * uncaught coroutine exceptions, prints each stack trace, then passes the exception to the
 * optional callback if one is given.
 */
package com.ixmeto.offlinemodule.internal.utilities

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * Coroutines Error handle
 */
class UncaughtCoroutineExceptionHandler(
    private val errorHandler: ((Throwable) -> Unit)? = null
) : AbstractCoroutineContextElement(CoroutineExceptionHandler.Key),
            CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        exception.printStackTrace()
        errorHandler?.invoke(exception)
    }
}
