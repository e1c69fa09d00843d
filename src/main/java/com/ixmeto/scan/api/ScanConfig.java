/*
 * Parcelable switches that a caller hands to the scan screen: whether the flash and album buttons
 * are shown, whether album images are decoded for every barcode format or only QR codes, and a
 * beep flag. The fields are package-private so XsScanActivity reads them directly.
 */
package com.ixmeto.scan.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 扫描配置类
 */
public class ScanConfig implements Parcelable {
  boolean flashEnabled;
  boolean albumEnabled;
  boolean allFormats; //所有格式
  boolean beepEnabled;

  public ScanConfig(boolean flashEnabled, boolean albumEnabled, boolean allFormats, boolean beepEnabled) {
    this.flashEnabled = flashEnabled;
    this.albumEnabled = albumEnabled;
    this.allFormats = allFormats;
    this.beepEnabled = beepEnabled;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Each flag is written as one byte, 1 or 0; the Parcel constructor must read them back in
    // exactly this order.
    dest.writeByte( flashEnabled ? (byte) 1 : (byte) 0);
    dest.writeByte( albumEnabled ? (byte) 1 : (byte) 0);
    dest.writeByte( allFormats ? (byte) 1 : (byte) 0);
    dest.writeByte( beepEnabled ? (byte) 1 : (byte) 0);
  }

  protected ScanConfig(Parcel in) {
    this.flashEnabled = in.readByte() != 0;
    this.albumEnabled = in.readByte() != 0;
    this.allFormats = in.readByte() != 0;
    this.beepEnabled = in.readByte() != 0;
  }

  public static final Creator<ScanConfig> CREATOR = new Creator<ScanConfig>() {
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
