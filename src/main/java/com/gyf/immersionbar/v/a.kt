@file:JvmName("a")

package com.gyf.immersionbar.v

import android.app.Activity
import android.content.Context
import com.gyf.immersionbar.i_2

/**
 * Each extension forwards its receiver unchanged to the matching i_2 call.
 */
fun Activity.a(): Int = i_2.a(this)

fun Activity.b(): Int = i_2.b(this)

fun Context.a(): Int = i_2.a(this)

fun Context.b(): Int = i_2.b(this)
