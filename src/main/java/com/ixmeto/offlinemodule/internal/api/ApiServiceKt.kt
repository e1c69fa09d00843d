/*
 * Builds one lazily created OkHttpClient with full body logging, a 30-second connect timeout and
 * 60-second read and write timeouts, along with the ApiService built on it.
 */
@file:JvmName("ApiServiceKt")

package com.ixmeto.offlinemodule.internal.api

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

internal val httpClient by lazy {
    OkHttpClient.Builder().apply {
        addInterceptor(HttpLoggingInterceptor().apply {
            level = HttpLoggingInterceptor.Level.BODY
        })
        connectTimeout(30, TimeUnit.SECONDS)
        writeTimeout(60, TimeUnit.SECONDS)
        readTimeout(60, TimeUnit.SECONDS)
    }.build()
}

internal val apiService: ApiService by lazy { ApiService.create() }
