/*
 * Closeable coroutine scope whose failing children don't cancel their siblings; uncaught errors go
 * to an optional handler, and close cancels everything launched in it.
 */
package com.ixmeto.offlinemodule.internal.utilities

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import java.io.Closeable
import kotlin.coroutines.CoroutineContext

/**
 * CoroutineScope with error handling.
 */
class SafeCoroutineScope(context: CoroutineContext, errorHandler: ((Throwable) -> Unit)? = null) :
    CoroutineScope,
    Closeable {
    /**
     * In a context sum the right side wins on key clashes, so a Job inside context replaces the
     * SupervisorJob, and the handler added last is always used.
     */
    override val coroutineContext: CoroutineContext =
        SupervisorJob() + context + UncaughtCoroutineExceptionHandler(
            errorHandler
        )

    override fun close() {
        coroutineContext.cancel()
    }
}
