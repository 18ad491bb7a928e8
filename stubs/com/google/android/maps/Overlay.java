// A plain stand-in for the map add-on's Overlay: something a MapView draws over the map and offers taps to.
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {
    public Overlay() {
    }

    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }

    /** Returns true to ask the map view for another draw right away. */
    public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
        draw(canvas, mapView, shadow);
        return false;
    }

    /** Returns true when the tap was handled; the map view then stops offering it. */
    public boolean onTap(GeoPoint p, MapView mapView) {
        return false;
    }
}
