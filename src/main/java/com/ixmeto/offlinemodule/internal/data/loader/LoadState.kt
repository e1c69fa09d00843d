/*
 * Sealed load status emitted by Loader's state flow (IDLE, LOADING, Failed or Succeed), each
 * carrying progress, a progress description and a failure reason that defaults to Nop.
 */
package com.ixmeto.offlinemodule.internal.data.loader

sealed class LoadState{

    var progress: Int = 0
        internal set

    var progressDesc : String = ""
        internal set

    var failedReason: FailedReason = FailedReason.Nop()
    class IDLE: LoadState()

    class LOADING: LoadState()

    class Failed: LoadState()

    class Succeed: LoadState()

    override fun toString(): String {
        return "${javaClass.simpleName}(progress=$progress, progressDesc='$progressDesc', failedReason=${failedReason})"
    }
}
