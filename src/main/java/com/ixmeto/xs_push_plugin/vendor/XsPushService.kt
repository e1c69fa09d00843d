/*
 * This service extends the push SDK's PushService and initializes HeytapPushManager on every start
 * command. When Heytap push is supported, a checker runs after 1 second and polls for the register
 * ID every 2 seconds until it is non-empty. Then it requests notification permission. All
 * scheduling goes through one shared handler, and onDestroy clears that handler, which stops the
 * polling.
 */
package com.ixmeto.xs_push_plugin.vendor

import android.content.Intent
import android.os.Handler
import android.text.TextUtils

import com.heytap.msp.push.HeytapPushManager
import com.igexin.sdk.PushService

import app.push.net.PushLogger

/**
 * 说明：初始化 Heytap 推送，支持时轮询注册 ID，拿到后再请求通知权限
 */
open class XsPushService : PushService() {

    private val checkTask: Runnable = RegisterIdChecker()

    companion object {
        // Handler() with no arguments binds to the Looper of the thread that first loads this
        // class. The handler is shared by every instance.
        private val handler: Handler = Handler()

        @JvmStatic
        fun getHandler(): Handler {
            return handler
        }
    }


    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        HeytapPushManager.init(this@XsPushService.applicationContext, false)
        PushLogger.debug("HeytapPushManager.isSupportPush(): ${HeytapPushManager.isSupportPush()}")
        if (HeytapPushManager.isSupportPush()) {
            // Each start command posts another checker, so repeated starts can leave several polls
            // running at the same time.
            handler.postDelayed(
                checkTask, 1000
            )
        }
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Passing null removes every pending callback and message on the shared handler, including
        // the checker's reposts.
        handler.removeCallbacksAndMessages(null)
    }

    protected class RegisterIdChecker : Runnable {
        override fun run() {
            var regId: String? = HeytapPushManager.getRegisterID()
            PushLogger.debug("XsPushService regId: ${regId}")
            if (TextUtils.isEmpty(regId)) {
                // The checker reposts itself through the shared handler until a register ID
                // appears.
                getHandler().postDelayed(
                    this, 2000
                )
            } else {
                HeytapPushManager.requestNotificationPermission()
            }
        }
    }
}
