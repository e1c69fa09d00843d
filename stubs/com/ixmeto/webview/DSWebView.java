// Stand-in for DSBridge's DSWebView (served by no registry): an X5 WebView whose page calls named plugin methods and gets handlers called.
package com.ixmeto.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.tencent.smtt.sdk.WebView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

/**
 * The page calls {@code _dsbridge.call("namespace.method", '{"data":…,"_dscbstub":"cb"}')}. The
 * plugin registered under the namespace runs its {@code @JavascriptInterface} method, taking
 * {@code (callback)} or {@code (params, callback)}; the value handed to the callback is serialized
 * and given to the page's {@code window.cb}. Native calls a page handler with {@link #callHandler}.
 */
public class DSWebView extends WebView {
    private static final String TAG = "DSWebView";
    private final Map<String, Object> plugins = new HashMap<>();
    private int callbackId = 0;

    public DSWebView(Context context) {
        super(context);
        init();
    }

    public DSWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        getSettings().setJavaScriptEnabled(true);
        super.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public String call(String method, String args) {
                return dispatch(method, args);
            }
        }, "_dsbridge");
    }

    /** Exposes the plugin's {@code @JavascriptInterface} methods to the page as "namespace.method". */
    public void registerPlugin(Object plugin, String namespace) {
        plugins.put(namespace == null ? "" : namespace, plugin);
    }

    /** Calls the handler the page registered under {@code method} with the arguments, as JSON. */
    public void callHandler(String method, Object[] args) {
        try {
            JSONObject message = new JSONObject();
            message.put("method", method);
            message.put("callbackId", ++callbackId);
            message.put("data", new JSONArray(args == null ? new Object[0] : args).toString());
            String script = "window._handleMessageFromNative(" + message + ")";
            post(() -> evaluateJavascript(script, null));
        } catch (Exception e) {
            Log.e(TAG, "callHandler " + method, e);
        }
    }

    String dispatch(String method, String args) {
        int dot = method.lastIndexOf('.');
        String namespace = dot < 0 ? "" : method.substring(0, dot);
        String name = method.substring(dot + 1);
        Object plugin = plugins.get(namespace);
        JSONObject arg;
        try {
            arg = new JSONObject(args == null || args.isEmpty() ? "{}" : args);
        } catch (Exception e) {
            arg = new JSONObject();
        }
        String stub = arg.optString("_dscbstub", "");
        Method target = plugin == null ? null : find(plugin.getClass(), name);
        if (target == null) {
            Log.w(TAG, "no JavascriptInterface method for " + method);
            return error("no such method: " + method);
        }
        Class<?>[] types = target.getParameterTypes();
        Object[] values = new Object[types.length];
        String[] sync = new String[1];
        for (int i = 0; i < types.length; i++) {
            if (i == types.length - 1 && types[i].isInterface()) {
                values[i] = Proxy.newProxyInstance(types[i].getClassLoader(), new Class<?>[]{types[i]}, (p, m, a) -> {
                    if (m.getDeclaringClass() == Object.class) return m.invoke(this, a);
                    String json = toJson(a == null || a.length == 0 ? null : a[0]);
                    if (stub.isEmpty()) {
                        sync[0] = json;
                    } else {
                        // Every call on the callback deletes the page's function after delivering
                        // the value, unlike DSBridge, whose setProgressData keeps the function for
                        // later calls and only complete removes it.
                        String script = "window." + stub + "&&window." + stub + "(" + json + ");delete window." + stub + ";";
                        post(() -> evaluateJavascript(script, null));
                    }
                    return null;
                });
            } else {
                values[i] = param(types[i], arg.opt("data"));
            }
        }
        try {
            target.setAccessible(true);
            Object ret = target.invoke(plugin, values);
            // A synchronous result returns as the bare value's JSON, unlike DSBridge, which wraps
            // it as {"code":0,"data":…}; in this stub only failures carry the code -1 wrapper.
            return sync[0] != null ? sync[0] : ret == null ? null : toJson(ret);
        } catch (Exception e) {
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            Log.e(TAG, "call " + method, cause);
            return error(String.valueOf(cause));
        }
    }

    private static Method find(Class<?> type, String name) {
        for (Method m : type.getMethods()) {
            if (m.getName().equals(name) && m.isAnnotationPresent(JavascriptInterface.class)) return m;
        }
        return null;
    }

    /** The page's data as the plugin method takes it: text, org.json or Gson's JsonObject. */
    private static Object param(Class<?> type, Object data) {
        String text = data == null || data == JSONObject.NULL ? "{}" : data.toString();
        try {
            if (type == String.class) return text;
            if (type == JSONObject.class) return new JSONObject(text);
            if (type.getName().startsWith("com.google.gson.")) {
                Object tree = Class.forName("com.google.gson.JsonParser").getMethod("parseString", String.class).invoke(null, text);
                return type.isInstance(tree) ? tree : type.getDeclaredConstructor().newInstance();
            }
        } catch (Exception e) {
            Log.w(TAG, "param " + type.getName(), e);
        }
        return null;
    }

    private static String toJson(Object value) {
        if (value == null) return "null";
        try {
            Class<?> gson = Class.forName("com.google.gson.Gson");
            return (String) gson.getMethod("toJson", Object.class).invoke(gson.getDeclaredConstructor().newInstance(), value);
        } catch (Exception e) {
            return JSONObject.quote(String.valueOf(value));
        }
    }

    private static String error(String message) {
        return "{\"code\":-1,\"data\":" + JSONObject.quote(message) + "}";
    }
}
