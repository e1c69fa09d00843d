// Bridge for OkHttp 3's obfuscated names: m.f_2 = okhttp3.Callback, whose obfuscated a(call, e) and
// a(call, response) the served OkHttp 3.14.9 reaches through onFailure and onResponse.
package m;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public interface f_2 extends Callback {
    /** onFailure */
    void a(Call call, IOException e);

    /** onResponse */
    void a(Call call, Response response) throws IOException;

    @Override
    default void onFailure(Call call, IOException e) {
        a(call, e);
    }

    @Override
    default void onResponse(Call call, Response response) throws IOException {
        a(call, response);
    }
}
