/*
 * Stand-in for the AMap SDK (map renderer and positioning), which cannot run here: only the
 * members this app calls, with real geometry and no rendering.
 */
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** A plain view holding an AMap; the map counts as loaded once the view is laid out. */
public class MapView extends FrameLayout {
    private final AMap map = new AMap(this);

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.parseColor("#E8ECE4"));
    }

    public AMap getMap() {
        return map;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        post(map::notifyLoaded);
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onDestroy() {
    }
}
