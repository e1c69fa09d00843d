// Bridge for OkHttp 3's Headers under its obfuscated name m.s: hands on to the served okhttp3 3.14.9.
package m;

import java.util.Map;

import okhttp3.Headers;

public final class s {
    final Headers headers;

    s(Headers headers) {
        this.headers = headers;
    }

    /** Headers.of(namesAndValues) */
    public static s a(Map<String, String> namesAndValues) {
        return new s(Headers.of(namesAndValues));
    }
}
