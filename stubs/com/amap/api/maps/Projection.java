/*
 * Stand-in for the AMap SDK (map renderer and positioning), which cannot run here: only the
 * members this app calls, with real geometry and no rendering.
 */
package com.amap.api.maps;

import android.graphics.Point;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;

/** Web Mercator projection around the camera target, centred in the map view. */
public final class Projection {
    private final CameraPosition camera;
    private final int width, height;

    Projection(CameraPosition camera, int width, int height) {
        this.camera = camera;
        this.width = width;
        this.height = height;
    }

    static double worldX(double longitude, float zoom) {
        return (longitude + 180) / 360 * 256 * Math.pow(2, zoom);
    }

    static double worldY(double latitude, float zoom) {
        double sin = Math.sin(Math.toRadians(latitude));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * 256 * Math.pow(2, zoom);
    }

    public Point toScreenLocation(LatLng latLng) {
        double x = worldX(latLng.longitude, camera.zoom) - worldX(camera.target.longitude, camera.zoom) + width / 2.0;
        double y = worldY(latLng.latitude, camera.zoom) - worldY(camera.target.latitude, camera.zoom) + height / 2.0;
        return new Point((int) Math.round(x), (int) Math.round(y));
    }

    public LatLng fromScreenLocation(Point point) {
        double size = 256 * Math.pow(2, camera.zoom);
        double x = worldX(camera.target.longitude, camera.zoom) + point.x - width / 2.0;
        double y = worldY(camera.target.latitude, camera.zoom) + point.y - height / 2.0;
        double longitude = x / size * 360 - 180;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / size))));
        return new LatLng(latitude, longitude);
    }
}
