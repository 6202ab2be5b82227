/*
 * Stand-in for Google Play services (not the real library): only the members this module calls,
 * doing their work through the platform. See README.md.
 */
package com.google.android.gms.maps.model;

/**
 * A marker's colour, as a hue.
 */
public class BitmapDescriptor {
    private final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }

    public float getHue() {
        return hue;
    }
}
