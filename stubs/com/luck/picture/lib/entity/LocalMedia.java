// Stand-in for PictureSelector's com.luck.picture.lib.entity.LocalMedia: one picked or captured medium.
package com.luck.picture.lib.entity;

public class LocalMedia {
    long id;
    String path;
    String realPath;
    String compressPath;
    boolean compressed;
    String mimeType;
    String fileName;
    int width;
    int height;

    public LocalMedia() {
    }

    public LocalMedia(long id, String path, String mimeType, int width, int height) {
        this.id = id;
        this.path = path;
        this.realPath = path;
        this.mimeType = mimeType;
        this.fileName = new java.io.File(path).getName();
        this.width = width;
        this.height = height;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public String getRealPath() {
        return realPath;
    }

    /** The path an app may read on Android Q and later (a file path here). */
    public String getAndroidQToPath() {
        return realPath != null ? realPath : path;
    }

    public String getCompressPath() {
        return compressPath;
    }

    public boolean isCompressed() {
        return compressed;
    }

    public void setCompressPath(String compressPath) {
        this.compressPath = compressPath;
        // Setting the path also sets the compressed flag; PictureSelector keeps a separate setter
        // for that flag.
        this.compressed = compressPath != null;
    }

    public String getFileName() {
        return fileName;
    }

    public String getMimeType() {
        return mimeType;
    }

    public long getId() {
        return id;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
