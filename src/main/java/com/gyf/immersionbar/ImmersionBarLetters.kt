@file:JvmName("ImmersionBarLetters")

package com.gyf.immersionbar

import android.app.Activity
import androidx.annotation.ColorRes

/**
 * Letter-name bridge to the served ImmersionBar (com.geyifeng.immersionbar:immersionbar:3.2.2).
 * Kotlin callers that import com.gyf.immersionbar.ImmersionBar see this value first, so both the
 * letter calls (ImmersionBar.a(activity, false).b("#FFFFFF").m()) and the real ones
 * (ImmersionBar.with(activity, false)) reach the library.
 */
val ImmersionBar: ImmersionBarStatics get() = ImmersionBarStatics

private typealias Bar = com.gyf.immersionbar.ImmersionBar

object ImmersionBarStatics {
    /** with(activity, isOnly) */
    fun a(activity: Activity, isOnly: Boolean): ImmersionBarLetter = ImmersionBarLetter(Bar.with(activity, isOnly))

    fun with(activity: Activity, isOnly: Boolean): Bar = Bar.with(activity, isOnly)

    fun with(activity: Activity): Bar = Bar.with(activity)
}

/** One ImmersionBar under its letter names; each call returns this for chaining. */
class ImmersionBarLetter(val bar: Bar) {
    /** barColor */
    fun a(color: String) = apply { bar.barColor(color) }

    /** statusBarColor */
    fun b(color: String) = apply { bar.statusBarColor(color) }

    /** navigationBarColor */
    fun b(@ColorRes color: Int) = apply { bar.navigationBarColor(color) }

    /** statusBarDarkFont */
    fun a(dark: Boolean) = apply { bar.statusBarDarkFont(dark) }

    /** fitsSystemWindows */
    fun b(fits: Boolean) = apply { bar.fitsSystemWindows(fits) }

    /** navigationBarDarkIcon */
    fun c(dark: Boolean) = apply { bar.navigationBarDarkIcon(dark) }

    /** keyboardEnable */
    fun d(enable: Boolean) = apply { bar.keyboardEnable(enable) }

    /** init */
    fun m() = bar.init()
}
