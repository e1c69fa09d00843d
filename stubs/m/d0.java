// Bridge for OkHttp 3's ResponseBody under its obfuscated name m.d0: hands on to the served okhttp3 3.14.9.
package m;

import java.io.IOException;

import okhttp3.ResponseBody;

public final class d0 {
    final ResponseBody body;

    d0(ResponseBody body) {
        this.body = body;
    }

    /** string() */
    public String f() throws IOException {
        return body.string();
    }
}
