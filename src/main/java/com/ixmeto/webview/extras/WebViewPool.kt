/*
 * Reuses XSWebView instances across Activities. Every view built here sits on a
 * MutableContextWrapper around the application context. obtainWebView points that wrapper at the
 * requesting Activity and marks the view's holder as in use. recycleWebView points the wrapper
 * back at the application context and marks the holder idle. pool tracks views and their in-use
 * flags, and prePool is searched first for a view matching the requested URL. Idle-time
 * pre-building, clearPool and clearPrePool together aim to keep one idle spare. All of these lists
 * are plain ArrayLists shared by every method without locking.
 */
package com.ixmeto.webview.extras

import android.app.Activity
import android.content.Context
import android.content.MutableContextWrapper
import android.os.Looper
import android.os.MessageQueue.IdleHandler
import app.info.XsLogger
import com.ixmeto.webview.XSWebView

/**
 * WebView池管理类
 *
 */
object WebViewPool {

    private val tag = javaClass.simpleName

    /**
     * WebView池
     */
    private var pool = ArrayList<WebViewHolder>()


    /**
     * WebView预创建池
     */
    private var prePool = ArrayList<WebViewHolder>()

    /**
     * 是否使用WebViewPool，默认开启
     */
    private var poolEnabled: Boolean = true

    /**
     * WebViewPool是否初始化
     */
    private var initialized = false


    /**
     * 初始化WebViewPool
     */
    fun initPool(context: Context, prewarm: Boolean) {
        // Only the first call takes effect; a spare WebView is pre-built only when prewarm is set.
        if (initialized) return
        initialized = true
        if (prewarm) schedulePreBuild(context)
    }

    /**
     * 移除WebView
     */
    fun removeWebView(webView: XSWebView) {
        // Removes every holder of this view from both lists without destroying the view, so the
        // caller still owns it.
        if (poolEnabled) {
            val poolIterator = pool.iterator()
            while (poolIterator.hasNext()) {
                val item = poolIterator.next()
                if (item.webView == webView) {
                    poolIterator.remove()
                }
            }
            val prepoolIterator = prePool.iterator()
            while (prepoolIterator.hasNext()) {
                val item = prepoolIterator.next()
                if (item.webView == webView) {
                    prepoolIterator.remove()
                }
            }
            XsLogger.logDebug("$tag removeWebView $webView")
            System.gc()
        }
    }

    /**
     * 获取WebView对象
     */
    fun obtainWebView(activity: Activity, url: String = ""): XSWebView {
        val timeStamp = System.currentTimeMillis()
        val result = if (poolEnabled) {
            val holder = findWebView(activity, url)
            // A blank init URL makes initWebView run. Otherwise the holder is put in pool and
            // taken out of prePool.
            if (holder.webView.getInitUrl().isBlank()) {
                holder.webView.initWebView()
            } else {
                pool.add(holder)
                if (prePool.contains(holder)) {
                    prePool.remove(holder)
                }
            }
            holder.isInUse = true
            // The cast holds for every view this pool builds, because each one is created on a
            // MutableContextWrapper. While the view is hosted, the wrapper lets it use the
            // Activity context.
            val wrapper = holder.webView.context as MutableContextWrapper
            wrapper.baseContext = activity
            // This runs after isInUse is set, so schedulePreBuild sees the holder as taken and
            // queues a new spare only if no idle one remains.
            schedulePreBuild(activity)
            clearPrePool()
            holder.webView
        } else {
            // Without pooling, each call builds and initialises a fresh view, and recycleWebView
            // later destroys it.
            val webView = createWebView(activity).webView
            webView.initWebView()
            webView
        }
        val finishTime = System.currentTimeMillis()
        XsLogger.logDebug("$tag get WebView Cast:${finishTime - timeStamp}ms $result")
        return result
    }

    /**
     * 清理PrePool，保留1个当做预留
     */
    private fun clearPrePool() {
        if (poolEnabled) {
            // Keeps the first idle holder in list order and destroys the rest. With three idle
            // holders, the second and third are destroyed and removed.
            val waitDestroy = prePool.filter { !it.isInUse }
            if (waitDestroy.size > 1) {
                val realDestroyList = waitDestroy.subList(1, waitDestroy.size)
                realDestroyList.forEach {
                    it.webView.removeAllViews()
                    it.webView.destroy()
                }
                prePool.removeAll(realDestroyList.toList())
                System.gc()
                XsLogger.logDebug("$tag clearPrePool $prePool")
            }
        }
    }

    /**
     * 回收WebView
     */
    fun recycleWebView(webView: XSWebView) {
        if (poolEnabled) {
            pool.forEach {
                if (it.webView == webView) {
                    // Re-basing on the application context stops the idle view from holding the
                    // Activity it was shown in.
                    val wrapper = webView.context as MutableContextWrapper
                    wrapper.baseContext = webView.context.applicationContext
                    it.isInUse = false
                    XsLogger.logDebug("$tag recycleWebView $it")
                }
            }
            webView.releaseResources()
            //清理多余的空闲WebView
            clearPool()
        } else {
            webView.destroy()
        }
    }

    /**
     * 查找可用WebView
     */
    private fun findWebView(context: Context, url: String): WebViewHolder {
        XsLogger.logDebug("$tag checkWebView url:$url")
        if (poolEnabled) {
            // The search order is a prePool view whose init URL equals url exactly, then the first
            // idle view in pool, then a new one. With the default empty url, only a prePool view
            // with an empty init URL matches.
            prePool.forEach {
                XsLogger.logDebug("$tag PrePool item:${it.webView.getInitUrl()}")
                if (it.webView.getInitUrl() == url) {
                    XsLogger.logDebug("$tag find WebView In PrePool $it")
                    return it
                }
            }
            pool.forEach {
                if (!it.isInUse) {
                    XsLogger.logDebug("$tag find WebView In Pool $it")
                    return it
                }
            }
        }
        XsLogger.logDebug("$tag Not Find WebView In Pool")
        // When pooling is on, the new holder is already in pool with isInUse false, and
        // obtainWebView later sets it to true.
        return createWebView(context)
    }

    /**
     * 构建WebViewHolder
     */
    private fun createWebView(context: Context): WebViewHolder {
        //应用级别Context
        val webView = XSWebView(MutableContextWrapper(context.applicationContext))
        val webViewHolder = WebViewHolder(webView, false)
        if (poolEnabled) {
            pool.add(webViewHolder)
        }
        XsLogger.logDebug("$tag buildWebView $webViewHolder")
        return webViewHolder
    }

    /**
     * 清理WebViewPool 保证正常情况下Pool中只有一个WebView可用
     */
    private fun clearPool() {
        if (poolEnabled) {
            // Applies the same trimming to pool. For example, [busy, idle A, idle B] destroys B
            // and keeps A as the single spare.
            val waitDestroy = pool.filter { !it.isInUse }
            if (waitDestroy.size > 1) {
                val realDestroyList = waitDestroy.subList(1, waitDestroy.size)
                realDestroyList.forEach {
                    it.webView.removeAllViews()
                    it.webView.destroy()
                }
                pool.removeAll(realDestroyList.toList())
                System.gc()
                XsLogger.logDebug("$tag clearPool $pool")
            }
        }
    }

    /**
     * 构建预加载WebView
     */
    private fun buildPreWebView(context: Context): Boolean {
        val startTime = System.currentTimeMillis()
        //应用级别Context
        val webView = XSWebView(MutableContextWrapper(context.applicationContext))
        // The spare goes into pool, not prePool, as an idle holder, so findWebView reaches it
        // through the idle scan.
        webView.clearContent()
        if (poolEnabled) {
            val webViewHolder = WebViewHolder(webView, false)
            pool.add(webViewHolder)
        } else {
            webView.destroy()
        }
        val endTime = System.currentTimeMillis()
        XsLogger.logDebug("$tag buildPreWebView end cast:${endTime - startTime} $webView")
        XsLogger.logDebug("$tag webViewPool:$pool")
        // Returning false removes this IdleHandler after one run, so each schedule builds at most
        // one view.
        return false
    }

    /**
     * 构建预加载WebView任务
     */
    private fun schedulePreBuild(context: Context) {
        val idleWebViews = pool.filter { !it.isInUse }
        // Any existing idle holder already counts as a spare. Otherwise the build waits until the
        // calling thread's Looper queue is idle, so that thread must have a Looper.
        if (idleWebViews.size >= 1)
            return

        //预创建时尽量保证WebView处于主线程空闲状态
        Looper.myQueue().addIdleHandler(IdleHandler { buildPreWebView(context) })
    }
}
