/*
 * Holds the process-wide context, Application and app version, assigned by
 * OfflineModuleApp.initialize; reading one earlier throws UninitializedPropertyAccessException.
 */
@file:JvmName("OfflineModuleAppKt")

package com.ixmeto.offlinemodule.internal

import android.app.Application
import android.content.Context

lateinit var applicationContext: Context
    internal set

lateinit var application: Application
    internal set

lateinit var appVersion: String
