/*
 * Sealed set of reasons a module load can fail; each instance carries a mutable message, and
 * toString reports the concrete subclass name with it, so logs show which case occurred.
 */
package com.ixmeto.offlinemodule.internal.data.loader

/**
 * 模块加载失败的原因， 对应几种具体情况
 */
sealed class FailedReason{
    var message : String = ""
    /**
     * 1. 模块未注册， 远程列表未找到有效的模块
     */
    class NotRegistered : FailedReason()

    /**
     * 2. 模块加载失败，对应本地文件损坏
     */
    class LoadFailed : FailedReason()

    /**
     * 3. 没有网络, 模块资源不存在
     */
    class Unavailable : FailedReason()

    /**
     * 4. 无失败原因，为空操作
     */
    class Nop: FailedReason()

    override fun toString(): String {
        return "${javaClass.simpleName}(message=${message})"
    }

}
