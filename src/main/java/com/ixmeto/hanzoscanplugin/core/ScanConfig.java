/*
 * Carries four on/off switches for the scan screen (flash button, album button, linear barcodes,
 * QR codes) between activities as a Parcelable, one byte per switch.
 */
package com.ixmeto.hanzoscanplugin.core;

import android.os.Parcel;
import android.os.Parcelable;

public class ScanConfig implements Parcelable {
    boolean flashEnabled;
    boolean albumEnabled;
    /** 是否可扫条形码 */
    boolean linearEnabled;
    /** 是否可扫二维码 */
    boolean qrEnabled;

    public ScanConfig(boolean flashEnabled, boolean albumEnabled, boolean linearEnabled, boolean qrEnabled) {
        this.flashEnabled = flashEnabled;
        this.albumEnabled = albumEnabled;
        this.linearEnabled = linearEnabled;
        this.qrEnabled = qrEnabled;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The bytes are written in field order, and the Parcel constructor must read them back in
        // the same order or the switches swap values.
        dest.writeByte(this.flashEnabled ? (byte) 1 : (byte) 0);
        dest.writeByte(this.albumEnabled ? (byte) 1 : (byte) 0);
        dest.writeByte(this.linearEnabled ? (byte) 1 : (byte) 0);
        dest.writeByte(this.qrEnabled ? (byte) 1 : (byte) 0);
    }

    protected ScanConfig(Parcel in) {
        // Any nonzero byte reads as true, so only 0 means off.
        this.flashEnabled = in.readByte() != 0;
        this.albumEnabled = in.readByte() != 0;
        this.linearEnabled = in.readByte() != 0;
        this.qrEnabled = in.readByte() != 0;
    }

    public static final Parcelable.Creator<ScanConfig> CREATOR = new Parcelable.Creator<ScanConfig>() {
        @Override
        public ScanConfig createFromParcel(Parcel source) {
            return new ScanConfig(source);
        }

        @Override
        public ScanConfig[] newArray(int size) {
            return new ScanConfig[size];
        }
    };
}
