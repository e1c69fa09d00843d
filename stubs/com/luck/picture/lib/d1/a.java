// Stand-in for PictureSelector (obfuscated com.luck.picture.lib.d1.a): one picked or captured medium.
package com.luck.picture.lib.d1;

public class a {
    long id;
    String path;
    String realPath;
    String compressPath;
    boolean compressed;
    String mimeType;
    String fileName;
    int width;
    int height;

    public a() {
    }

    public a(long id, String path, String mimeType, int width, int height) {
        this.id = id;
        this.path = path;
        this.realPath = path;
        this.mimeType = mimeType;
        this.fileName = new java.io.File(path).getName();
        this.width = width;
        this.height = height;
    }

    /** setPath */
    public void h(String path) {
        this.path = path;
    }

    /** getPath */
    public String u() {
        return path;
    }

    /** getRealPath */
    public String w() {
        return realPath;
    }

    /** getAndroidQToPath: the path an app may read on Android Q and later (a file path here). */
    public String a() {
        return realPath != null ? realPath : path;
    }

    /** getCompressPath */
    public String c() {
        return compressPath;
    }

    /** isCompressed */
    public boolean A() {
        return compressed;
    }

    public void setCompressPath(String compressPath) {
        this.compressPath = compressPath;
        this.compressed = compressPath != null;
    }

    /** getFileName */
    public String l() {
        return fileName;
    }

    /** getMimeType */
    public String p() {
        return mimeType;
    }

    /** getId */
    public long n() {
        return id;
    }

    /** getWidth */
    public int y() {
        return width;
    }

    /** getHeight */
    public int m() {
        return height;
    }
}
