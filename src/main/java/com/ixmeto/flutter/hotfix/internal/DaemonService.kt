/*
 * Runs as a started Android service that turns connectivity changes and START_CHECK intents into
 * HotFixEngine update checks. onCreate registers a network listener: a NetworkChangeCallback on
 * API 24 and up, or a ConnectivityReceiver below that. onDestroy removes whichever listener the
 * same version test selected. Both listeners share checkRunnable: a usable network cancels any
 * pending run and posts it again after 5000 ms, and a lost network only cancels it. The companion
 * starts the service and hands SystemUtil a START_CHECK intent, which onStartCommand answers with
 * a non-monitor check.
 */
package com.ixmeto.flutter.hotfix.internal

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.os.IBinder
import app.hotfix.util.Logger
import app.hotfix.util.SystemUtil

/**
 * 守护服务，监听网络变化并触发更新检查
 */
internal class DaemonService : Service() {
    /**
     * Set in registerNetworkListener and reused by unregisterNetworkListener; stays null if the
     * lookup returns null or throws.
     */
    private var connectivityManager: ConnectivityManager? = null
    /**
     * Only one of these two listeners is created, chosen by the API level test; the other stays
     * null.
     */
    private var networkCallback: NetworkChangeCallback? = null
    private var connectivityReceiver: ConnectivityReceiver? = null

    /**
     * Returning null means the service can only be started, not bound.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    /**
     * Passes true, marking checks raised by network changes as monitor checks, unlike the false
     * used for START_CHECK intents.
     */
    private val checkRunnable = Runnable {
        // 触发更新
        HotFixEngine.checkUpdate(true)
    }

    override fun onCreate() {
        super.onCreate()
        Logger.logDebug("DaemonService", "onCreate()")

        registerNetworkListener()
    }

    override fun onDestroy() {
        super.onDestroy()

        unregisterNetworkListener()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Logger.logDebug("DaemonService", "onStartCommand() -> action=${intent?.action}")

        // Only the START_CHECK action triggers a check; a plain start from startDaemon, or a null
        // intent after a sticky restart, just logs.
        if ("hotfix.intent.action.START_CHECK" == intent?.action) {
            HotFixEngine.checkUpdate(false)
        }

        // START_STICKY asks the system to recreate the service after it is killed, so onCreate
        // registers the network listener again.
        return START_STICKY
    }

    private fun registerNetworkListener() {
        try {
            // Both branches fetch the same ConnectivityManager; the class-based lookup needs API
            // 23.
            connectivityManager = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                application.getSystemService(ConnectivityManager::class.java)
            } else {
                application.getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager?
            }

            // 7.0及以上的系统使用NetworkCallback监听器，否则使用BroadcastReceiver广播
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                networkCallback = NetworkChangeCallback()
                // If connectivityManager is null, the callback is created but never registered, so
                // network changes trigger no checks on this path.
                connectivityManager?.registerDefaultNetworkCallback(networkCallback!!)
            } else {
                connectivityReceiver = ConnectivityReceiver()
                application.registerReceiver(
                    connectivityReceiver,
                    IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun unregisterNetworkListener() {
        try {
            // Repeats the API level test from registration so that the listener actually created
            // is the one removed; exceptions from unregistering are printed and ignored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (networkCallback != null) {
                    connectivityManager?.unregisterNetworkCallback(networkCallback!!)
                }
            } else {
                if (connectivityReceiver != null) {
                    application.unregisterReceiver(connectivityReceiver)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    //网络改变的回调
    inner class NetworkChangeCallback : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            // 网络可用
            Logger.logDebug("DaemonService", "network change -> onAvailable")
            // Removing before posting keeps at most one pending run, so onAvailable at 0 s and
            // again at 2 s yields a single check at 7 s.
            SystemUtil.mainHandler.removeCallbacks(checkRunnable)
            SystemUtil.mainHandler.postDelayed(
                checkRunnable,
                5000L
            )
        }

        /**
         * Losing the network cancels a check still waiting out its delay; a check already handed
         * to HotFixEngine is not affected.
         */
        override fun onLost(network: Network) {
            // 网络断开
            Logger.logDebug("DaemonService", "network change -> onLost")
            SystemUtil.mainHandler.removeCallbacks(checkRunnable)
        }

        override fun onUnavailable() {
            Logger.logDebug("DaemonService", "network change -> onUnavailable")
            SystemUtil.mainHandler.removeCallbacks(checkRunnable)
        }
    }

    /**
     * 网络改变的监听器
     */
    inner class ConnectivityReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // 如何检测网络是否可用
            context?.run {
                // Reads activeNetworkInfo on each broadcast; when there is no active network it is
                // null, neither branch runs, and any pending check is left in place.
                val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
                val networkInfo = cm?.activeNetworkInfo
                networkInfo?.let {
                    // A network must be both available and connected to count; any other state
                    // cancels the pending check, as onLost does.
                    if (it.isAvailable && it.isConnected) {
                        // 网络已连接
                        Logger.logDebug("DaemonService", "network change -> connected")
                        SystemUtil.mainHandler.removeCallbacks(checkRunnable)
                        SystemUtil.mainHandler.postDelayed(
                            checkRunnable,
                            5000L
                        )
                    } else {
                        // 网络未连接
                        Logger.logDebug("DaemonService", "network change -> disconnect")
                        SystemUtil.mainHandler.removeCallbacks(checkRunnable)
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Any exception from startService is logged as a warning and not rethrown, so callers see
         * no failure.
         */
        fun startDaemon() {
            try {
                HotFixStarter.flutterApp.startService(
                    Intent(
                        HotFixStarter.flutterApp,
                        DaemonService::class.java
                    )
                )
            } catch (e: Exception) {
                Logger.logWarn("DaemonService", "start() -> exception=${e.message}")
            }
        }

        fun scheduleCheck() {
            val checkIntent = Intent(HotFixStarter.flutterApp, DaemonService::class.java)
            checkIntent.action = "hotfix.intent.action.START_CHECK"
            // The intent given to both SystemUtil calls carries the START_CHECK action, which
            // onStartCommand turns into checkUpdate(false); cancelIntent runs before 300000L is
            // passed to scheduleIntent.
            SystemUtil.cancelIntent(HotFixStarter.flutterApp, checkIntent)
            SystemUtil.scheduleIntent(
                HotFixStarter.flutterApp,
                300000L,
                checkIntent
            )
        }
    }
}
