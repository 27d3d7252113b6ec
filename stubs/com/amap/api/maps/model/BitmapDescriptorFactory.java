/*
 * Stand-in for the AMap SDK (map renderer and positioning), which cannot run here: only the
 * members this app calls, with real geometry and no rendering.
 */
package com.amap.api.maps.model;

import android.view.View;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId, null);
    }

    public static BitmapDescriptor fromView(View view) {
        return new BitmapDescriptor(0, view);
    }
}
