/*
 * Bridges a Flutter method channel to Android for an in-app upgrade flow. It reports package and
 * ABI info, returns a download directory, shows download progress in a notification and launches
 * the system installer for an APK file. The engine attach registers the channel, but the activity
 * attach must also run before any call is handled, because the activity, notification builder and
 * manager are lateinit and only set there. Progress calls update the shared progress and
 * lastNotifyTime fields and are throttled before the single notification is rebuilt and re-posted
 * under a fixed id.
 */
package app.push.icon

import android.annotation.TargetApi
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.FileProvider
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.io.File

/** XsUpgradePlugin */
class XsUpgradePlugin : FlutterPlugin, MethodCallHandler, ActivityAware {
  private lateinit var channel: MethodChannel
  private lateinit var activity: Activity
  /**
   * Download percentage as sent from Dart; only the value 100 is treated as completion.
   */
  private var progress: Int = 0
  private lateinit var notification: NotificationCompat.Builder
  private lateinit var notificationManager: NotificationManager
  /**
   * Epoch milliseconds of the last posted notification; zero lets the next progress update pass
   * the throttle check.
   */
  private var lastNotifyTime = 0L

  companion object {
    private const val TAG = "XsUpgradePlugin"
    private const val NOTIFY_INTERVAL_MS = 500L
  }

  /**
   * Reusing one id makes every notify replace the previous download notification instead of adding
   * another.
   */
  private val notificationId = 9908789

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "xs_upgrade_plugin")
    channel.setMethodCallHandler(this)
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    activity = binding.activity
    initNotification()
  }

  /**
   * The manager must be assigned before createNotificationChannel runs, since that method uses it;
   * the content intent reopens this same activity class.
   */
  private fun initNotification() {
    val intent = PendingIntent.getActivity(
      activity,
      1,
      Intent(activity, activity.javaClass),
      PendingIntent.FLAG_UPDATE_CURRENT
    )

    notificationManager =
      activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    notification = NotificationCompat.Builder(activity, "XsUpgrade")
    notification.setSmallIcon(IconRes.ic_notify_download)
    notification.setContentIntent(intent)
    notification.setChannelId("XsUpgrade")
    notification.setOngoing(true)
    notification.setOnlyAlertOnce(true)
    createNotificationChannel()
  }

  private fun updateNotification() {
    Log.e(TAG, "notifyMsg")
    val appName =
      activity.packageManager.getApplicationInfo(activity.packageName, 0).loadLabel(activity.packageManager)
    val text = if (progress == 100) {
      "$appName 下载完成"
    } else {
      "正在下载 $appName\n当前进度: $progress%"
    }
    // Passing zero max and zero progress removes the bar once the download is complete, and the
    // finished notification can be swiped away.
    if (progress == 100) {
      notification.setProgress(0, 0, false)
    } else {
      notification.setProgress(100, progress, false)
    }
    // Ongoing while downloading so the user cannot dismiss it mid-progress; at 100 it becomes
    // dismissible.
    notification.setOngoing(progress != 100)
    notification.setContentText(text)

    notificationManager.notify(notificationId, notification.build())
  }

  override fun onDetachedFromActivityForConfigChanges() {

  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {

  }

  override fun onDetachedFromActivity() {

  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
  }

  override fun onMethodCall(call: MethodCall, result: Result) {

    when (call.method) {
      "getAppInfo" -> {
        sendAppInfo(result)
      }

      "notifyProgress" -> {
        // An absent progress argument reports invalid_argument and returns early, so success is
        // never also sent for that call.
        updateProgress(call.argument<Int>("progress") ?: return result.error("invalid_argument", "progress is null", null))
        result.success(null)
      }

      "install" -> {
        installApk(call.argument<String>("path") ?: return result.error("invalid_argument", "path is null", null), result)
      }

      "getApkDownloadPath" -> {
        // Falls back to an empty string when the app's external files directory is unavailable.
        result.success(activity.getExternalFilesDir("")?.absolutePath ?: "")
      }

      else -> result.notImplemented()
    }
  }

  private fun sendAppInfo(result: Result) {
    val pm = activity.packageManager
    val pkg = pm.getPackageInfo(activity.packageName, 0)
    val map = HashMap<String, String>()
    map["packageName"] = pkg.packageName
    map["versionName"] = pkg.versionName
    map["versionCode"] = pkg.versionCode.toString()
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // The first supported ABI is the device's most preferred one; an empty list yields
      // "unknown".
      map["abi"] = if (Build.SUPPORTED_ABIS.isNullOrEmpty())
        "unknown"
      else
        Build.SUPPORTED_ABIS[0]
    } else {
      map["abi"] = Build.CPU_ABI
    }

    result.success(map)
  }

  /**
   * Success only means the installer activity was started, not that installation finished.
   */
  private fun installApk(path: String, result: Result) {
    val apkFile = File(path)
    if (!apkFile.exists()) {
      result.error("file_not_found", path, null)
      return
    }

    val intent = Intent(Intent.ACTION_VIEW)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      val apkUri: Uri =
        FileProvider.getUriForFile(
          activity,
          activity.packageName + ".fileprovider",
          apkFile
        )
      intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
      intent.setDataAndType(apkUri, "application/vnd.android.package-archive")
      activity.startActivity(intent)
    } else {
      intent.setDataAndType(
        Uri.fromFile(apkFile),
        "application/vnd.android.package-archive"
      )
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      activity.startActivity(intent)
    }
    result.success(null)
  }

  @TargetApi(Build.VERSION_CODES.O)
  private fun createNotificationChannel() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Low importance keeps the progress updates silent.
      val importance = NotificationManager.IMPORTANCE_LOW
      val channel =
        NotificationChannel("XsUpgrade", "示例应用升级通知", importance)
      channel.setShowBadge(false)
      notificationManager.createNotificationChannel(channel)
    }
  }

  private fun updateProgress(newProgress: Int) {
    Log.e(TAG, "refreshProgress:$newProgress")
    progress = newProgress
    val currentTime = System.currentTimeMillis()
    // Example: last post at 1000 ms, update at 1300 ms gives 300 < 500, so it is skipped unless
    // progress is 100; at 1500 ms, 500 >= 500 posts it. A forced 100% post clears lastNotifyTime,
    // so the following update is never throttled.
    if (currentTime - lastNotifyTime >= NOTIFY_INTERVAL_MS) {
      lastNotifyTime = currentTime
      updateNotification()
    } else if (progress == 100) {
      // 100%时强制通知
      lastNotifyTime = 0L
      updateNotification()
    }
  }
}
