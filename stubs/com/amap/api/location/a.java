// Stand-in for the AMap location SDK (com.amap.api.location.*), which no registry serves in this form: only the members the project calls.
package com.amap.api.location;

import android.location.Address;
import android.location.Location;

/** A fix with its address and an error code (0 = located) and text. */
public class a extends Location {
    private final Address address;
    private final int errorCode;
    private final String errorInfo;

    a(Location location, Address address, int errorCode, String errorInfo) {
        super(location);
        this.address = address;
        this.errorCode = errorCode;
        this.errorInfo = errorInfo;
    }

    private String part(String s) {
        return s == null ? "" : s;
    }

    /** The whole address. */
    public String b() {
        if (address == null) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) sb.append(address.getAddressLine(i));
        return sb.toString();
    }

    public String e() { return address == null ? "" : part(address.getLocality()); }

    public String u() { return address == null ? "" : part(address.getAdminArea()); }

    public String w() { return address == null ? "" : part(address.getThoroughfare()); }

    public String x() { return address == null ? "" : part(address.getSubThoroughfare()); }

    public String k() { return address == null ? "" : part(address.getSubLocality()); }

    /** City code: not known from an address here. */
    public String f() { return ""; }

    public String a() { return address == null ? "" : part(address.getPostalCode()); }

    public int l() { return errorCode; }

    public String m() { return errorInfo; }

    /** One line for the log. */
    public String B() {
        return "latitude=" + getLatitude() + "#longitude=" + getLongitude() + "#errorCode=" + errorCode
                + "#errorInfo=" + errorInfo + "#address=" + b();
    }
}
