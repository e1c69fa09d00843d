@file:JvmName("OfflineLibraryVersionKt")

package com.ixmeto.offlinemodule.internal.utilities

import android.content.Context

fun offlineLibraryVersion(context: Context): String = context.offlineLibraryVersion()
