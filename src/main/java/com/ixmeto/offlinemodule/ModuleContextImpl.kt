package com.ixmeto.offlinemodule

import kotlinx.coroutines.CoroutineScope

/**
 * 模块上下文实现类
 */
internal class ModuleContextImpl(offlineModule: OfflineModule, coroutineScope: CoroutineScope) : ModuleContext(offlineModule, coroutineScope)
