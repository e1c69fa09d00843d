// Stand-in for the AMap location SDK (com.amap.api.location.*), which no registry serves in this form: only the members the project calls.
package com.amap.api.location;

/** Receives the location client's fixes. */
public interface AMapLocationListener {
    void onLocationChanged(AMapLocation location);
}
