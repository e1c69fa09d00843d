// Stand-in for the AMap location SDK (com.amap.api.location.*), which no registry serves in this form: only the members the project calls.
package com.amap.api.location;

import android.location.Address;
import android.location.Location;

/** A fix with its address and an error code (0 = located) and text. */
public class AMapLocation extends Location {
    private final Address address;
    private final int errorCode;
    private final String errorInfo;

    /**
     * Package-private here, while the SDK's AMapLocation has public constructors; only
     * AMapLocationClient in this package makes one.
     */
    AMapLocation(Location location, Address address, int errorCode, String errorInfo) {
        super(location);
        this.address = address;
        this.errorCode = errorCode;
        this.errorInfo = errorInfo;
    }

    private String part(String s) {
        return s == null ? "" : s;
    }

    /** The whole address. */
    public String getAddress() {
        if (address == null) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) sb.append(address.getAddressLine(i));
        return sb.toString();
    }

    public String getCity() { return address == null ? "" : part(address.getLocality()); }

    public String getProvince() { return address == null ? "" : part(address.getAdminArea()); }

    public String getStreet() { return address == null ? "" : part(address.getThoroughfare()); }

    public String getStreetNum() { return address == null ? "" : part(address.getSubThoroughfare()); }

    public String getDistrict() { return address == null ? "" : part(address.getSubLocality()); }

    /** City code: not known from an address here. */
    public String getCityCode() { return ""; }

    /** Area code: the postal code here. */
    public String getAdCode() { return address == null ? "" : part(address.getPostalCode()); }

    public int getErrorCode() { return errorCode; }

    public String getErrorInfo() { return errorInfo; }

    /** One line for the log. */
    public String toStr() {
        return "latitude=" + getLatitude() + "#longitude=" + getLongitude() + "#errorCode=" + errorCode
                + "#errorInfo=" + errorInfo + "#address=" + getAddress();
    }
}
