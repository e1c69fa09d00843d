/*
 * Uploads a log file as a multipart form POST to the upload URL, together with the app's package
 * and version and fields describing the device. The local file is deleted only when the server
 * returns a successful HTTP status and a JSON body whose code is 200. uploadLogFile is the public
 * entry point. It runs the blocking upload on the caller's thread and catches any exception by
 * printing its stack trace, so a failed upload leaves the file in place.
 */
package com.ixmeto.flutter.hotfix.internal.report

import android.os.Build
import app.hotfix.base.core.util.FileUtils
import app.hotfix.util.Logger
import app.hotfix.util.OkHttpProvider
import app.hotfix.util.ServerConfig
import com.google.gson.Gson
import com.ixmeto.flutter.hotfix.internal.HotFixStarter
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import java.io.File

object LogReporter {
    private fun uploadFile(file: File) {
        // Returns before building any request when FileUtils rejects the file, so nothing is sent
        // and nothing is deleted.
        if (!FileUtils.isValidFile(file)) {
            return
        }
        val multipartBuilder: MultipartBody.Builder = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
        multipartBuilder.addFormDataPart(
            "logFile",
            file.name,
            RequestBody.create(
                MediaType.parse("application/octet-stream"), file
            )
        )
        multipartBuilder.addFormDataPart("packageName", HotFixStarter.flutterApp.packageName)
        multipartBuilder.addFormDataPart("versionName", HotFixStarter.packageInfo.versionName)
        // On API 28 and above the full long version code is sent; older devices send the int
        // versionCode; both are sent as decimal strings.
        multipartBuilder.addFormDataPart(
            "versionCode",
            if (Build.VERSION.SDK_INT >= 28) HotFixStarter.packageInfo.longVersionCode.toString() else HotFixStarter.packageInfo.versionCode.toString()
        )
        // Sends the first entry of SUPPORTED_ABIS, the device's preferred ABI, on API 21 and
        // above, and CPU_ABI on older devices.
        multipartBuilder.addFormDataPart(
            "abi",
            if (Build.VERSION.SDK_INT >= 21) Build.SUPPORTED_ABIS[0] else Build.CPU_ABI
        )
        multipartBuilder.addFormDataPart("brand", Build.BRAND)
        multipartBuilder.addFormDataPart(
            "androidVersion",
            Build.VERSION.SDK_INT.toString()
        )
        multipartBuilder.addFormDataPart("model", Build.MODEL)
        val requestBody: RequestBody = multipartBuilder.build()
        val request: Request = Request.Builder()
            .url(ServerConfig.uploadUrl)
            .post(requestBody)
            .build()
        val okHttpClient: OkHttpClient = OkHttpProvider.INSTANCE.getOkHttpClient()
        val call = okHttpClient.newCall(request)
        // Execute the request and get the response
        val response: Response = call.execute()
        Logger.logDebug(
            "LogReporter",
            "uploadFile() -> response.isSuccessful=" + response.isSuccessful
        )
        if (response.isSuccessful) {
            // A missing body gives null here; Gson maps a null string to a null result, so the
            // code check below fails and the file is kept.
            val string: String? = response.body()?.string()
            val logUploadResult: LogUploadResult? =
                Gson().fromJson(string, LogUploadResult::class.java)
            Logger.logDebug("LogReporter", "uploadFile() -> result=$logUploadResult")
            // Any other code, or a reply that does not parse as this shape, leaves the file on
            // disk.
            if (logUploadResult?.code == 200) {
                file.delete()
            }
        }
    }

    fun uploadLogFile(file: File) {
        try {
            // Every exception from validation, the network call or JSON parsing ends here, so
            // callers never see a failure.
            uploadFile(file)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
