/*
 * Stand-in for the AMap SDK (map renderer and positioning), which cannot run here: only the
 * members this app calls, with real geometry and no rendering.
 */
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;

public final class CameraUpdate {
    private final LatLng target;
    private final Float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLng target, Float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    /** The camera after this update, for a map view of the given size in pixels. */
    CameraPosition apply(CameraPosition current, int width, int height) {
        if (bounds != null) {
            LatLng center = new LatLng((bounds.southwest.latitude + bounds.northeast.latitude) / 2,
                    (bounds.southwest.longitude + bounds.northeast.longitude) / 2);
            float fit = current.zoom;
            if (width > 2 * padding && height > 2 * padding) {
                double spanX = Projection.worldX(bounds.northeast.longitude, 0) - Projection.worldX(bounds.southwest.longitude, 0);
                double spanY = Projection.worldY(bounds.southwest.latitude, 0) - Projection.worldY(bounds.northeast.latitude, 0);
                double scale = Math.max(spanX / (width - 2 * padding), spanY / (height - 2 * padding));
                fit = scale > 0 ? (float) Math.min(AMap.MAX_ZOOM, -Math.log(scale) / Math.log(2)) : AMap.MAX_ZOOM;
            }
            return new CameraPosition(center, fit);
        }
        LatLng newTarget = target != null ? target : current.target;
        float newZoom = zoom != null ? zoom : current.zoom;
        return new CameraPosition(newTarget, Math.max(AMap.MIN_ZOOM, Math.min(AMap.MAX_ZOOM, newZoom)));
    }
}
