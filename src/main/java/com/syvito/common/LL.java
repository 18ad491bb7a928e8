package com.syvito.common;

import java.util.Locale;

/**
 * A latitude/longitude pair in degrees. Distances are in metres. The class also holds the user's
 * last known position.
 */
public class LL {
    /** Mean earth radius in metres, for the haversine distance. */
    private static final double EARTH_RADIUS = 6371000.0;

    private static LL userLocation;

    public double latitude;
    public double longitude;

    public LL(double _latitude, double _longitude) {
        latitude = _latitude;
        longitude = _longitude;
    }

    /**
     * Strings that do not parse, such as "" for a missing key, give NaN and so an invalid LL.
     */
    public LL(String _latitude, String _longitude) {
        this(parse(_latitude), parse(_longitude));
    }

    private static double parse(String _degrees) {
        try {
            return Double.parseDouble(_degrees.trim());
        } catch (NumberFormatException x) {
            return Double.NaN;
        }
    }

    public int getLatitudeE6() {
        return (int) Math.round(latitude * 1E6);
    }

    public int getLongitudeE6() {
        return (int) Math.round(longitude * 1E6);
    }

    /**
     * Both values in range and a number. (0, 0) is what a location without coordinates gets, so it
     * counts as invalid too.
     */
    public boolean isValid() {
        return Math.abs(latitude) <= 90 && Math.abs(longitude) <= 180 && (latitude != 0 || longitude != 0);
    }

    public double computeDistance(LL _other) {
        return computeDistanceBetween(this, _other);
    }

    /** "lat,lng" in plain decimals, as a directions URL wants it. */
    @Override
    public String toString() {
        return String.format(Locale.US, "%.6f,%.6f", latitude, longitude);
    }

    // user location

    /** Null while the position is unknown. */
    public static LL getUserLocation() {
        return userLocation;
    }

    public static void setUserLocation(LL _ll) {
        userLocation = _ll;
    }

    public static boolean hasUserLL() {
        return userLocation != null;
    }

    // computations

    /** Great-circle (haversine) distance in metres; -1 when either LL is null. */
    public static double computeDistanceBetween(LL _a, LL _b) {
        if (_a == null || _b == null)
            return -1;
        double dlat = Math.toRadians(_b.latitude - _a.latitude);
        double dlon = Math.toRadians(_b.longitude - _a.longitude);
        double h = Math.sin(dlat / 2) * Math.sin(dlat / 2)
                 + Math.cos(Math.toRadians(_a.latitude)) * Math.cos(Math.toRadians(_b.latitude)) * Math.sin(dlon / 2) * Math.sin(dlon / 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    /** Component-wise minimum; a null _a gives _b. */
    public static LL min(LL _a, LL _b) {
        return _a == null ? _b : new LL(Math.min(_a.latitude, _b.latitude), Math.min(_a.longitude, _b.longitude));
    }

    /** Component-wise maximum; a null _a gives _b. */
    public static LL max(LL _a, LL _b) {
        return _a == null ? _b : new LL(Math.max(_a.latitude, _b.latitude), Math.max(_a.longitude, _b.longitude));
    }

    public static LL center(LL _min, LL _max) {
        return new LL((_min.latitude + _max.latitude) / 2, (_min.longitude + _max.longitude) / 2);
    }

    /** The extents from _min to _max, in degrees. */
    public static LL span(LL _min, LL _max) {
        return new LL(_max.latitude - _min.latitude, _max.longitude - _min.longitude);
    }
}
