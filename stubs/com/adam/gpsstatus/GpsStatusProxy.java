/*
 * Stand-in for com.adam.gpsstatus (not served): keeps the GPS state that the app's location
 * updates report, while registered.
 */
package com.adam.gpsstatus;

import android.content.Context;
import android.location.Location;

public class GpsStatusProxy {
    private static GpsStatusProxy instance;

    private final Context context;
    private boolean registered;
    private Location lastLocation;

    private GpsStatusProxy(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized GpsStatusProxy getInstance(Context context) {
        if (instance == null) instance = new GpsStatusProxy(context);
        return instance;
    }

    public void register() {
        registered = true;
    }

    public void unRegister() {
        registered = false;
        lastLocation = null;
    }

    public void notifyLocation(Location location) {
        if (registered) lastLocation = location;
    }

}
