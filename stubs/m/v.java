// Bridge for OkHttp 3's MediaType under its obfuscated name m.v: hands on to the served okhttp3 3.14.9.
package m;

import okhttp3.MediaType;

public final class v {
    final MediaType mediaType;

    v(MediaType mediaType) {
        this.mediaType = mediaType;
    }

    /** MediaType.parse(string) */
    public static v b(String string) {
        MediaType type = MediaType.parse(string);
        return type == null ? null : new v(type);
    }
}
