/*
 * Looks up an attached USB device by name through the system UsbManager, and gives null when the
 * service is missing or nothing matches.
 */
package com.ixmeto.xs_gprinter_tsc.core;

import android.app.Activity;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

public class UsbDeviceUtil {

    /** The attached USB device of that name, or null. */
    public static UsbDevice getUsbDevice(Activity activity, String usbName) {
        UsbManager manager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        // getDeviceList is keyed by each device's UsbDevice.getDeviceName value, so usbName must
        // be given in that form, and a null or unknown name yields null.
        return manager == null ? null : manager.getDeviceList().get(usbName);
    }
}
