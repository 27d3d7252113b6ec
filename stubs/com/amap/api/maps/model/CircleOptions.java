/*
 * Stand-in for the AMap SDK (map renderer and positioning), which cannot run here: only the
 * members this app calls, with real geometry and no rendering.
 */
package com.amap.api.maps.model;

public final class CircleOptions {
    LatLng center;
    double radius;
    int strokeColor, fillColor, dottedLineType = -1;
    float strokeWidth;

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    public CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }

    public CircleOptions strokeColor(int color) {
        strokeColor = color;
        return this;
    }

    public CircleOptions fillColor(int color) {
        fillColor = color;
        return this;
    }

    public CircleOptions setStrokeDottedLineType(int type) {
        dottedLineType = type;
        return this;
    }

    public CircleOptions strokeWidth(float width) {
        strokeWidth = width;
        return this;
    }
}
