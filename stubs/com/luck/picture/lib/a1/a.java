// Stand-in for PictureSelector (obfuscated com.luck.picture.lib.a1.a): the media types a picker
// opens with, and the mime test.
package com.luck.picture.lib.a1;

public final class a {
    public static final int ALL = 0;
    public static final int IMAGE = 1;
    public static final int VIDEO = 2;

    private a() {
    }

    public static int a() {
        return ALL;
    }

    public static int e() {
        return IMAGE;
    }

    public static int g() {
        return VIDEO;
    }

    /** Whether the mime type is a video's. */
    public static boolean k(String mimeType) {
        return mimeType != null && mimeType.startsWith("video");
    }
}
