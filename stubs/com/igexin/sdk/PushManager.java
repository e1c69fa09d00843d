// Stand-in for the Getui push SDK (com.igexin.sdk), which no registry here serves: the SDK's entry point. It keeps its state (client id, switch, alias, tags, badge) in its own preferences and hands every event to the app's GTIntentService declared in the manifest, by starting it as the SDK does.
package com.igexin.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Process;
import android.util.Log;

import com.igexin.sdk.message.BindAliasCmdMessage;
import com.igexin.sdk.message.FeedbackCmdMessage;
import com.igexin.sdk.message.GTNotificationMessage;
import com.igexin.sdk.message.GTTransmitMessage;
import com.igexin.sdk.message.SetTagCmdMessage;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class PushManager {
    private static final PushManager INSTANCE = new PushManager();
    private static final String PREFS = "getui_sdk";
    private IUserLoggerInterface logger;
    private boolean initialized;

    public static PushManager getInstance() {
        return INSTANCE;
    }

    /** Starts the SDK: its core service, then the client id and the online state go to the app. */
    public void initialize(Context context) {
        Context app = context.getApplicationContext();
        SharedPreferences prefs = prefs(app);
        String cid = prefs.getString("cid", null);
        // This stub makes up a missing client id as a random UUID and keeps it, whereas the Getui
        // SDK gets the client id by registering with its server.
        if (cid == null) {
            cid = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("cid", cid).commit();
        }
        initialized = true;
        log("initialize, cid = " + cid);
        Class<?> core = declared(app, PushService.class);
        if (core != null) app.startService(new Intent(app, core));
        send(app, "pid", Process.myPid());
        send(app, "clientId", cid);
        send(app, "online", isPushTurnedOn(app));
    }

    public void setDebugLogger(Context context, IUserLoggerInterface logger) {
        this.logger = logger;
        log("debug logger set");
    }

    /** Logs whether the manifest declares the callback service and the core service. */
    public void checkManifest(Context context) {
        log("checkManifest: GTIntentService " + declared(context, GTIntentService.class)
                + ", PushService " + declared(context, PushService.class));
    }

    /** Returns 0 when the request is taken; its result then comes as command 10009. */
    public int setTag(Context context, Tag[] tags, String sn) {
        if (!initialized) return 20004;
        if (tags == null || tags.length == 0) return 20006;
        if (tags.length > 200) return 20001;
        StringBuilder names = new StringBuilder();
        for (Tag tag : tags) {
            if (tag == null || tag.getName() == null || tag.getName().isEmpty()) {
                send(context, "command", new SetTagCmdMessage(sn, "20011"));
                return 0;
            }
            names.append(names.length() == 0 ? "" : ",").append(tag.getName());
        }
        prefs(context).edit().putString("tags", names.toString()).commit();
        send(context, "command", new SetTagCmdMessage(sn, "0"));
        return 0;
    }

    /** Returns true when the request is taken; its result then comes as command 10010. */
    public boolean bindAlias(Context context, String alias, String sn) {
        if (!initialized) return false;
        String code = alias == null || alias.trim().isEmpty() ? "30007" : "0";
        if ("0".equals(code)) prefs(context).edit().putString("alias", alias).commit();
        send(context, "command", new BindAliasCmdMessage(sn, code));
        return true;
    }

    /**
     * This stub only stores the number and logs it, whereas Getui's call sets the badge on the app
     * icon on Huawei launchers.
     */
    public void setHwBadgeNum(Context context, int num) {
        prefs(context).edit().putInt("badge", num).commit();
        log("badge = " + num);
    }

    public boolean isPushTurnedOn(Context context) {
        return prefs(context).getBoolean("on", true);
    }

    public void turnOffPush(Context context) {
        prefs(context).edit().putBoolean("on", false).commit();
        if (initialized) send(context, "online", false);
    }

    public void turnOnPush(Context context) {
        prefs(context).edit().putBoolean("on", true).commit();
        if (initialized) send(context, "online", true);
    }

    /**
     * Stand-in only: what Getui's server would push to this device, given as JSON with "event":
     * "message" {payload, taskId, messageId}, "arrived" or "clicked" {title, content, taskId,
     * messageId}, "command" {action, taskId, actionId, result} (feedback, 10006) or "clientId"
     * {value} (a new client id).
     */
    public static void deliver(Context context, String json) throws JSONException {
        Context app = context.getApplicationContext();
        JSONObject o = new JSONObject(json);
        String cid = prefs(app).getString("cid", "");
        String taskId = o.optString("taskId", "task-" + System.currentTimeMillis());
        String messageId = o.optString("messageId", "msg-" + System.currentTimeMillis());
        switch (o.getString("event")) {
            case "message":
                byte[] payload = o.optString("payload").getBytes(StandardCharsets.UTF_8);
                INSTANCE.send(app, "message", new GTTransmitMessage(payload, taskId, messageId,
                        o.optString("payloadId", messageId), o.optString("appid"), cid, app.getPackageName()));
                break;
            case "arrived":
            case "clicked":
                INSTANCE.send(app, o.getString("event"), new GTNotificationMessage(o.optString("title"),
                        o.optString("content"), messageId, taskId));
                break;
            case "command":
                INSTANCE.send(app, "command", new FeedbackCmdMessage(o.optString("appid"), taskId,
                        o.optString("actionId", "60001"), o.optString("result", "ok"), System.currentTimeMillis(), cid));
                break;
            case "clientId":
                prefs(app).edit().putString("cid", o.getString("value")).commit();
                INSTANCE.send(app, "clientId", o.getString("value"));
                break;
            default:
                throw new JSONException("unknown event " + o.getString("event"));
        }
    }

    private void send(Context context, String event, Serializable value) {
        Class<?> service = declared(context, GTIntentService.class);
        if (service == null) {
            log("no GTIntentService in the manifest, " + event + " dropped");
            return;
        }
        Intent intent = new Intent().setComponent(new ComponentName(context, service))
                .putExtra(GTIntentService.EXTRA_EVENT, event).putExtra(GTIntentService.EXTRA_VALUE, value);
        context.startService(intent);
    }

    /** The app's service declared in the manifest that extends the given SDK class. */
    private static Class<?> declared(Context context, Class<?> base) {
        try {
            ServiceInfo[] services = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES).services;
            if (services == null) return null;
            for (ServiceInfo info : services) {
                try {
                    Class<?> cls = Class.forName(info.name);
                    if (base.isAssignableFrom(cls)) return cls;
                } catch (ClassNotFoundException ignored) {
                }
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return null;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private void log(String message) {
        Log.d("GetuiSdk", message);
        if (logger != null) logger.log(message);
    }
}
