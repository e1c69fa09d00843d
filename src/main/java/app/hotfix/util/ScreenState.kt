/*
 * Registers one ScreenStateReceiver as both activity lifecycle callbacks and a screen on/off
 * broadcast receiver, so the listener gets combined visibility changes.
 */
package app.hotfix.util

import android.annotation.SuppressLint
import android.app.Application
import android.content.Intent
import android.content.IntentFilter

@SuppressLint("UnspecifiedRegisterReceiverFlag")
fun Application.registerScreenListener(listener: (Boolean) -> Unit) {
    val receiver = ScreenStateReceiver(listener)
    registerActivityLifecycleCallbacks(receiver)
    IntentFilter().apply {
        addAction(Intent.ACTION_SCREEN_ON)
        addAction(Intent.ACTION_SCREEN_OFF)
    }.also {
        registerReceiver(receiver, it)
    }
}
