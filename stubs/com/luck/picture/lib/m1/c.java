// Stand-in for PictureSelector (obfuscated com.luck.picture.lib.m1.c): the default option object
// that callers hand to the selection model; it carries no settings of its own here.
package com.luck.picture.lib.m1;

public final class c {
    private static final c DEFAULT = new c();

    private c() {
    }

    public static c a() {
        return DEFAULT;
    }
}
