// Stand-in bridge: obfuscated androidx.core name (ContextCompat) for the served androidx.core:core.
package androidx.core.content;

import android.content.Context;

public class a extends ContextCompat {
    /** ContextCompat.checkSelfPermission. */
    public static int a(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
