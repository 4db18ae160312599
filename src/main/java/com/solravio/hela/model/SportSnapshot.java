/*
 * Holds one sample of a sport session. toString prints each value with the unit it labels: ms for
 * duration, s/km for pace and km/h for speed.
 */
package com.solravio.hela.model;

import android.location.Location;

public class SportSnapshot {

    public Location location;
    public float distance;
    public long duration;
    public long pace;
    public float speed;

    @Override
    public String toString() {

        String desc = "location: lat ";
        // location must be set before toString is called, because its getters are called on it
        // directly.
        desc += location.getLatitude();
        desc += ", lng " + location.getLongitude();
        desc += ", distance: " + distance;
        desc += ", duration: " + duration;
        desc += "ms, pace: " + pace;
        desc += "s/km, speed: " + speed;
        desc += "km/h";

        return desc;

    }

}
