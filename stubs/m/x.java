// Bridge for OkHttp 3's OkHttpClient under its obfuscated name m.x: hands on to the served okhttp3 3.14.9.
package m;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/** An OkHttpClient whose calls go to the client that it was built as. */
public class x extends OkHttpClient {
    final OkHttpClient client;

    public x() {
        this(new OkHttpClient());
    }

    x(OkHttpClient client) {
        this.client = client;
    }

    /** newCall(request) */
    public Call a(a0 request) {
        return new Call(client.newCall(request.request));
    }

    @Override
    public okhttp3.Call newCall(Request request) {
        return client.newCall(request);
    }

    /** OkHttpClient.Builder */
    public static final class b {
        private final OkHttpClient.Builder builder = new OkHttpClient.Builder();

        /** connectTimeout */
        public b a(long timeout, TimeUnit unit) {
            builder.connectTimeout(timeout, unit);
            return this;
        }

        /** readTimeout */
        public b c(long timeout, TimeUnit unit) {
            builder.readTimeout(timeout, unit);
            return this;
        }

        /** writeTimeout */
        public b d(long timeout, TimeUnit unit) {
            builder.writeTimeout(timeout, unit);
            return this;
        }

        /** build() */
        public x a() {
            return new x(builder.build());
        }
    }

    /** A prepared request (okhttp3.Call). */
    public static final class Call {
        private final okhttp3.Call call;

        Call(okhttp3.Call call) {
            this.call = call;
        }

        public c0 execute() throws IOException {
            return new c0(call.execute());
        }
    }
}
