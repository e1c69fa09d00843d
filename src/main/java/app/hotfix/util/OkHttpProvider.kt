/*
 * Provides one process-wide OkHttpClient through a lazily created singleton, with 60-second
 * connect, read and write timeouts.
 */
package app.hotfix.util

import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

/**
 * OkHttp客户端提供者
 * 使用单例模式确保全局统一的网络请求客户端
 */
class OkHttpProvider private constructor() {
    companion object {
        /**
         * Kotlin's default lazy is synchronized, so concurrent first callers still share one
         * provider.
         */
        val INSTANCE by lazy { OkHttpProvider() }
    }

    /**
     * OkHttp客户端实例
     * 使用懒加载机制，只有在首次使用时才会初始化
     * 配置了超时时间
     */
    private val okhttpClient: OkHttpClient by lazy {
        // Built on the first getOkHttpClient call, not when INSTANCE is created.
        OkHttpClient.Builder()
            .apply {
                connectTimeout(60, TimeUnit.SECONDS)
                readTimeout(60, TimeUnit.SECONDS)
                writeTimeout(60, TimeUnit.SECONDS)
            }
            .run {
                try {
                    build()
                } catch (e: Exception) {
                    // 构建失败时再构建一次
                    build()
                }
            }
    }

    /**
     * 获取OkHttp客户端实例（外部访问接口）
     * 用于发起HTTP请求
     */
    fun getOkHttpClient(): OkHttpClient = okhttpClient
}
