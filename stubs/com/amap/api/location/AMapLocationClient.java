// Stand-in for the AMap location SDK (com.amap.api.location.*), which no registry serves in this form: only the members the project calls.
package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

/**
 * The location client: takes the device's latest fix from Android's LocationManager (which a run
 * sets) and its address from the Geocoder, and hands it to the listener on the main thread. Like
 * the real client, it can't be made before the privacy terms are shown and agreed.
 */
public class AMapLocationClient {
    private static boolean privacyContains, privacyShown, privacyAgreed;

    private final Context context;
    private AMapLocationListener listener;

    public AMapLocationClient(Context context) throws Exception {
        if (!(privacyContains && privacyShown && privacyAgreed)) {
            throw new Exception("privacy terms not shown or agreed");
        }
        this.context = context.getApplicationContext();
    }

    /** The privacy terms are in the app and were shown. */
    public static void updatePrivacyShow(Context context, boolean contains, boolean shown) {
        privacyContains = contains;
        privacyShown = shown;
    }

    /** The user agreed to the privacy terms. */
    public static void updatePrivacyAgree(Context context, boolean agreed) {
        privacyAgreed = agreed;
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    /** Locates once. */
    public void startLocation() {
        // By default the SDK's client keeps delivering fixes until stopLocation. This one reads
        // the last known fix once, on the calling thread, and posts a single result.
        final AMapLocation fix = locate();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onLocationChanged(fix);
            }
        });
    }

    /** Stops: no more fixes go to the listener. */
    public void stopLocation() {
        // Unlike the SDK, where stopLocation keeps the listener, a later startLocation here
        // delivers nothing until setLocationListener is called again.
        listener = null;
    }

    private AMapLocation locate() {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        for (String provider : lm.getAllProviders()) {
            Location l;
            try {
                l = lm.getLastKnownLocation(provider);
            } catch (SecurityException e) {
                return new AMapLocation(new Location("lbs"), null, 12, "缺少定位权限");
            }
            if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
        }
        if (best == null) {
            return new AMapLocation(new Location("lbs"), null, 13, "定位失败，没有可用的定位信息");
        }
        Address address = null;
        if (Geocoder.isPresent()) {
            try {
                List<Address> list = new Geocoder(context).getFromLocation(best.getLatitude(), best.getLongitude(), 1);
                if (list != null && !list.isEmpty()) address = list.get(0);
            } catch (Exception ignored) {
            }
        }
        return new AMapLocation(best, address, 0, "success");
    }
}
