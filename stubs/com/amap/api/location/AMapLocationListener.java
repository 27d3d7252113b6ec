/*
 * Stand-in for the AMap location SDK, which cannot position here: fixes come from Android's
 * LocationManager (GPS provider) at the option's interval.
 */
package com.amap.api.location;

public interface AMapLocationListener {
    void onLocationChanged(AMapLocation location);
}
