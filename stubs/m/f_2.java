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

    /** onResponse, with the response as m.c0 */
    void a(Call call, c0 response) throws IOException;

    @Override
    default void onFailure(Call call, IOException e) {
        a(call, e);
    }

    @Override
    default void onResponse(Call call, Response response) throws IOException {
        a(call, new c0(response));
    }
}
