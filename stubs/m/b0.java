// Bridge for OkHttp 3's RequestBody under its obfuscated name m.b0: hands on to the served okhttp3 3.14.9.
package m;

import okhttp3.RequestBody;

public final class b0 {
    final RequestBody body;

    b0(RequestBody body) {
        this.body = body;
    }

    /** RequestBody.create(contentType, content) */
    public static b0 a(v contentType, String content) {
        return new b0(RequestBody.create(contentType == null ? null : contentType.mediaType, content));
    }
}
