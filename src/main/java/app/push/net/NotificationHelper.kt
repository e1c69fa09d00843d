/*
 * Posts system notifications whose tap opens RouteActivity with a payload, and shows an in-app
 * banner as an overlay window. showNotification sets the manager and builder that
 * updateNotification reuses, so updateNotification must run only after a showNotification call, or
 * the lateinit fields throw. The banner view is inflated once and reused: showFloatNotify attaches
 * or relays it out and plays an entrance animation, and dismissFloatNotify animates it out and
 * detaches it. Tapping the banner body reports the payload to PushBridge and dismisses it; the
 * close button only dismisses.
 */
package app.push.net

import android.app.AppOpsManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.PixelFormat
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.TextView

import androidx.core.app.NotificationCompat
import androidx.core.graphics.drawable.IconCompat

import com.ixmeto.xs_push_plugin.route.RouteActivity

import app.push.plugin.LayoutRes
import app.push.plugin.NotifyAnimRes
import app.push.plugin.PushBridge
import app.push.plugin.PushIdRes

class NotificationHelper(context: Context) {
    private lateinit var notificationManager: NotificationManager
    /**
     * Holds the builder from the most recent showNotification, whatever its id, so
     * updateNotification keeps that call's icons, timestamp and auto-cancel setting.
     */
    private lateinit var builder: NotificationCompat.Builder

    /**
     * Built on first access, in the first showFloatNotify, using the constructor's context; the
     * same params then serve every add and relayout.
     */
    private val layoutParams: WindowManager.LayoutParams by lazy {
        WindowManager.LayoutParams().apply {
            width = WindowManager.LayoutParams.MATCH_PARENT
            height = WindowManager.LayoutParams.WRAP_CONTENT
            x = 0
            y = -9999
            // The banner never takes key focus, and touches outside its bounds pass to the windows
            // behind it.
            flags = (WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)

            format = PixelFormat.RGBA_8888
            // Overlay window type depends on the API level and the overlay permission
            if (Build.VERSION.SDK_INT >= 26) {
                type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            } else if (context.packageManager.checkPermission(
                    "android.permission.SYSTEM_ALERT_WINDOW",
                    context.packageName
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                // Example: on API 25 with the permission granted this branch wins; without it API
                // 25 takes TYPE_PHONE and API 23 takes TYPE_TOAST.
                type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT
            } else if (Build.VERSION.SDK_INT >= 24) {
                type = WindowManager.LayoutParams.TYPE_PHONE
            } else {
                type = WindowManager.LayoutParams.TYPE_TOAST
            }
        }
    }

    /**
     * Inflated with no parent, so parent stays null until the window manager attaches it; both
     * show and dismiss test that.
     */
    private val floatView: View

    companion object {
        private fun buildPendingIntent(
            context: Context,
            requestCode: Int,
            payload: String
        ): PendingIntent {
            // Every notification tap lands in RouteActivity, which gets the push payload as the
            // payload extra.
            val activityIntent = Intent(context, RouteActivity::class.java)

            val bundle = Bundle()
            bundle.putString("payload", payload)

            // The notification's id is the request code, so each notification keeps its own
            // PendingIntent; FLAG_UPDATE_CURRENT replaces the payload only when that id is shown again.
            return PendingIntent.getActivity(
                context, requestCode,
                activityIntent.putExtras(bundle),
                PendingIntent.FLAG_UPDATE_CURRENT
            )
        }

        /**
         * Returns false for a null context, and true only when the reflected app-op check reports
         * MODE_ALLOWED or when any reflective step throws.
         */
        fun isPostNotificationAllowed(context: Context?): Boolean {
            if (context == null) {
                return false
            }
            //AppOpsManager.checkOpNoThrow(int op, int uid, String packageName)
            val manager =
                context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
            val appInfo = context.getApplicationInfo()
            val pkg = context.getApplicationContext().getPackageName()
            val uid = appInfo.uid
            try {
                val appOpsClass = Class.forName(
                    AppOpsManager::class.java.name
                )
                // checkOpNoThrow and OP_POST_NOTIFICATION are looked up by name; if either is
                // absent, the exception is caught below.
                val checkOpNoThrowMethod = appOpsClass.getMethod(
                    "checkOpNoThrow", *arrayOf<Class<*>?>(
                        Integer.TYPE,
                        Integer.TYPE,
                        String::class.java
                    )
                )
                val opPostNotificationValue = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION")
                val value = opPostNotificationValue[Int::class.java] as Int
                // Any mode other than MODE_ALLOWED for this uid and package, such as ignored or
                // default, yields false.
                return checkOpNoThrowMethod.invoke(
                    manager,
                    value,
                    uid,
                    pkg
                ) as Int == AppOpsManager.MODE_ALLOWED
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return true
        }
    }

    init {
        floatView = LayoutInflater.from(context).inflate(LayoutRes.layout_float_notify, null)
    }

    private fun handleContentClick(
        payload: String?,
        helper: NotificationHelper,
        context: Context,
        view: View
    ) {
        // A banner tap forwards only its payload; the other three arguments are fixed at null, 0L
        // and 0.
        PushBridge.instance.onNotificationClicked(null, 0L, 0, payload)
        helper.dismissFloatNotify(context)
    }

    private fun handleCloseClick(helper: NotificationHelper, context: Context, view: View) {
        helper.dismissFloatNotify(context)
    }

    fun showFloatNotify(context: Context, title: String?, content: String?, payload: String?) {
        // Listeners are set again on every call so they capture this call's payload and context,
        // not an earlier banner's.
        floatView.setOnClickListener { view -> handleContentClick(payload, this, context, view) }
        floatView.findViewById<TextView>(PushIdRes.tv_notify_title).text = title
        // Content is parsed as HTML, so markup in the push text renders as styling.
        floatView.findViewById<TextView>(PushIdRes.tv_notify_content).text =
            Html.fromHtml(content)

        floatView.findViewById<View>(PushIdRes.iv_notify_close).setOnClickListener { view ->
            handleCloseClick(
                this,
                context,
                view
            )
        }
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // Adding an already attached view would fail, so a banner still on screen is relaid out in
        // place with its new text.
        if (null == floatView.parent) {
            windowManager.addView(floatView, layoutParams)
        } else {
            windowManager.updateViewLayout(floatView, layoutParams)
        }
        val showAnimation =
            AnimationUtils.loadAnimation(context, NotifyAnimRes.notify_anim_in)
        floatView.findViewById<View>(PushIdRes.rl_notify_container).startAnimation(showAnimation)
    }

    fun dismissFloatNotify(context: Context) {
        // Does nothing when the banner is not attached, so dismissing before any show or after
        // removal is harmless.
        if (null == floatView.parent) return
        val hideAnimation =
            AnimationUtils.loadAnimation(context, NotifyAnimRes.notify_anim_out)
        floatView.findViewById<View>(PushIdRes.rl_notify_container).startAnimation(hideAnimation)
        hideAnimation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}

            override fun onAnimationEnd(animation: Animation) {
                val windowManager =
                    context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                // Removal waits for the exit animation to end; until then the view stays attached
                // and parent stays non-null.
                windowManager.removeView(floatView)
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })
    }

    fun showNotification(
        context: Context,
        notifyId: Int,
        title: String?,
        content: String?,
        smallIconBitmap: Bitmap?,
        largeIconBitmap: Bitmap?,
        importance: Int,
        payload: String
    ) {
        val intent = buildPendingIntent(context, notifyId, payload)
        notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        var channelImportance = NotificationManager.IMPORTANCE_DEFAULT
        // Values outside 0 to 5 fall back to IMPORTANCE_DEFAULT: importance 7 gives the default,
        // importance 4 is used as is.
        if (importance > 5 || importance < 0) {
        } else {
            channelImportance = importance
        }


        // On API 26 and later notifications need a channel; the fixed id xsyx is shared by every
        // notification this helper posts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                "xsyx",
                "示例商城通知",
                channelImportance
            )
            notificationManager.createNotificationChannel(channel)
        }

        val builder =
            NotificationCompat.Builder(context, "xsyx")
        builder.setContentTitle(title)
        builder.setContentText(content)
        builder.setWhen(System.currentTimeMillis())
        builder.setContentIntent(intent)
        builder.setAutoCancel(true)

        // The local builder shadows the field; storing it here is what lets updateNotification
        // reuse it.
        this.builder = builder

        // A supplied bitmap becomes the small icon only on API 23 and later; otherwise, or with no
        // bitmap, the application icon resource is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            smallIconBitmap?.let {
                val smallIcon = IconCompat.createWithBitmap(smallIconBitmap)
                builder.setSmallIcon(smallIcon)
            } ?: builder.setSmallIcon(getAppIconResId(context))
        } else {
            builder.setSmallIcon(getAppIconResId(context))
        }
        // Without a large bitmap, the application icon is decoded from resources instead.
        largeIconBitmap?.let {
            builder.setLargeIcon(largeIconBitmap)
        } ?: builder.setLargeIcon(BitmapFactory.decodeResource(context.resources, getAppIconResId(context)))
        notificationManager.notify(notifyId, builder.build())
    }

    fun updateNotification(
        context: Context,
        notifyId: Int,
        title: String?,
        content: String?,
        payload: String
    ) {
        builder.setContentTitle(title)
        builder.setContentText(content)

        // An empty payload keeps the content intent already on the shared builder, so the tap
        // opens with the last payload set.
        if (!TextUtils.isEmpty(payload)) {
            val intent = buildPendingIntent(context, notifyId, payload)
            builder.setContentIntent(intent)
        }
        // Posting under an id that is already shown replaces that notification in place.
        notificationManager.notify(notifyId, builder.build())
    }

    /**
     * Returns the application's icon resource id, or 0 when the package lookup throws
     * NameNotFoundException.
     */
    fun getAppIconResId(context: Context): Int {
        var appIconResId = 0
        try {
            val appInfo = context.packageManager.getPackageInfo(context.packageName, 0).applicationInfo
            appIconResId = appInfo.icon
        } catch (nameNotFoundException: PackageManager.NameNotFoundException) {
            nameNotFoundException.printStackTrace()
        }

        return appIconResId
    }
}
