// A plain stand-in for the map add-on's Projection: converts between geo points and map view pixels.
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {
    /** Fills and returns out (a new Point when out is null). */
    Point toPixels(GeoPoint in, Point out);

    GeoPoint fromPixels(int x, int y);
}
