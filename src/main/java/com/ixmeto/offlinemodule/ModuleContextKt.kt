/*
 * Each call builds a new ModuleContextImpl with its own resource caches and loader.
 */
@file:JvmName("ModuleContextKt")

package com.ixmeto.offlinemodule

import kotlinx.coroutines.CoroutineScope

/**
 * OfflineModule 扩展方法
 * 获取模块上下文
 */
fun OfflineModule.of(coroutineScope: CoroutineScope): ModuleContext{
    return ModuleContextImpl(this, coroutineScope)
}
