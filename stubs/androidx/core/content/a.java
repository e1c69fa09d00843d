// Bridge to the served androidx.core (ContextCompat) under the short name that the code calls.
package androidx.core.content;

import android.content.Context;

public class a {
    public static int a(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
