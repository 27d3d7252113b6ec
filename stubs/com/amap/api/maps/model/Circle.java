/*
 * Stand-in for the AMap SDK (map renderer and positioning), which cannot run here: only the
 * members this app calls, with real geometry and no rendering.
 */
package com.amap.api.maps.model;

public final class Circle {
    private LatLng center;
    private double radius;

    public Circle(CircleOptions options) {
        center = options.center;
        radius = options.radius;
    }

    public LatLng getCenter() {
        return center;
    }

    public void setCenter(LatLng center) {
        this.center = center;
    }

    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }
}
