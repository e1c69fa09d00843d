// Bridge for OkHttp 3's Response under its obfuscated name m.c0 (Java and Kotlin callers): hands on to the served okhttp3 3.14.9.
package m;

import okhttp3.Response;

public final class c0 {
    final Response response;

    c0(Response response) {
        this.response = response;
    }

    /** code() */
    public int c() {
        return response.code();
    }

    /** body() */
    public d0 a() {
        return response.body() == null ? null : new d0(response.body());
    }
}
