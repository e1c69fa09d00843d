// Bridge for OkHttp 3's Request (and Request.Builder as m.a0.a) under its obfuscated name: hands on to the served okhttp3 3.14.9.
package m;

import okhttp3.Request;

public final class a0 {
    final Request request;

    a0(Request request) {
        this.request = request;
    }

    /** Request.Builder */
    public static class a {
        private final Request.Builder builder = new Request.Builder();

        /** headers(headers) */
        public a a(s headers) {
            builder.headers(headers.headers);
            return this;
        }

        /** post(body) */
        public a a(b0 body) {
            builder.post(body.body);
            return this;
        }

        /** url(url) */
        public a b(String url) {
            builder.url(url);
            return this;
        }

        /** build() */
        public a0 a() {
            return new a0(builder.build());
        }
    }
}
