/*
 * Declares the Retrofit endpoints for module info, the app manifest and file downloads. The
 * service is built against a base URL taken from settings or the built-in production address, and
 * uses the shared httpClient with Gson conversion.
 */
package com.ixmeto.offlinemodule.internal.api

import com.ixmeto.offlinemodule.internal.data.model.AppManifest
import com.ixmeto.offlinemodule.internal.data.model.MppManifest
import com.ixmeto.offlinemodule.internal.utilities.SpUtil
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.Query
import retrofit2.http.Streaming
import retrofit2.http.Url

interface ApiService {
    /**
     * Retrofit leaves moduleVersion and grayPayload out of the query string when they are null.
     */
    @GET("module/getModuleInfo")
    suspend fun getModuleInfo(
        @Query("platform") platform: String,
        @Query("appId") appId: String,
        @Query("appVersion") appVersion: String,
        @Query("env") env: String,
        @Query("moduleId") moduleId:String,
        @Query("moduleVersion") moduleVersion:String?,
        @Query("grayPayload") grayPayload:String?
    ): ApiResponse<MppManifest?>

    @GET("module/getAppManifest")
    suspend fun getAppManifest(
        @Query("platform") platform: String,
        @Query("appId") appId: String,
        @Query("appVersion") appVersion: String,
    ): ApiResponse<AppManifest?>

    @Streaming
    @GET
    suspend fun download(@Url url: String, @HeaderMap headers: Map<String, String>): Response<ResponseBody>

    companion object {
        private const val PROD_URL = "https://offline-modules.example/"
        // Read once on first use, so changing qt_server_url later in the same process has no
        // effect.
        private val BASE_URL by lazy {
            SpUtil.getGrapeStringSetting("qt_server_url") ?: PROD_URL
        }

        fun create(): ApiService {
            return Retrofit.Builder()
                .baseUrl(BASE_URL)
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ApiService::class.java)
        }
    }
}
