/*
 * Posts a JSON-encoded map to a URL with OkHttp and logs the request body with either the response
 * code and body or the exception message. postJson and postJsonAsync run the request on a new
 * thread and return at once, giving the caller no result. postJsonSync blocks the calling thread.
 * All calls share one static OkHttpClient.
 */
package app.push.net;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class JsonHttpClient {

    static OkHttpClient client = new OkHttpClient();

    public static final MediaType JSON_MEDIA_TYPE
            = MediaType.parse("application/json; charset=utf-8");

    public static void postJson(final String url, Map<String, Object> body) {
        // postJson sends no custom headers, because the empty map yields an empty Headers set.
        postJsonAsync(url, new HashMap<String, String>(), body);
    }

    // Sends the request on a new background thread.
    public static void postJsonAsync(final String url, final Map<String, String> headers, final Map<String, Object> body) {
        new Thread() {
            @Override
            public void run() {
                super.run();
                postJsonSync(url, headers, body);
            }
        }.start();
    }

    public static void postJsonSync(String url, Map<String, String> headers, Map<String, Object> body) {

        // The same JSONObject is both logged and serialized as the request body, so the log shows
        // exactly what was sent.
        JSONObject json = new JSONObject(body);
        PushLogger.debug("执行请求，url = " + url + ", 请求body：" + json);
        RequestBody requestBody = RequestBody.create(JSON_MEDIA_TYPE, json.toString());

        Request.Builder builder = new  Request.Builder();

        // Headers, body and request are built outside the try. An exception thrown here is not
        // caught and ends the calling thread, which is the background thread for async calls.
        Headers headerbuild = Headers.of(headers);
        builder.headers(headerbuild);
        builder.post(requestBody);
        builder.url(url);
        Request request = builder.build();

        try {
            Response response = client.newCall(request)
                    .execute();

            PushLogger.error("");
            PushLogger.error("********************************************************************************");
            PushLogger.error("* 请求body：" + json);
            // The response body is read into a string only for this log line and is never returned
            // to the caller.
            PushLogger.error("* 接口地址: " + url + " 请求结果: response.code = " + response.code() + " body = " + ((response.body() != null) ? response.body().string() : null));
            PushLogger.error("********************************************************************************");

        } catch (Exception e) {
            e.printStackTrace();
            PushLogger.error("");
            PushLogger.error("********************************************************************************");
            PushLogger.error("* 请求body：" + json);
            PushLogger.error("* 接口请求异常: e = " + e.getMessage());
            PushLogger.error("********************************************************************************\n");
        }
    }
}
