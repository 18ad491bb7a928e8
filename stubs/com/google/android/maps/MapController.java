// A plain stand-in for the map add-on's MapController: moves and zooms its MapView.
package com.google.android.maps;

public class MapController {
    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    public void setCenter(GeoPoint point) {
        mapView.center = point;
        mapView.invalidate();
    }

    /** Returns the zoom level set, clamped to the supported range. */
    public int setZoom(int zoomLevel) {
        mapView.zoom = Math.max(MapView.MIN_ZOOM, Math.min(MapView.MAX_ZOOM, zoomLevel));
        mapView.invalidate();
        return mapView.zoom;
    }

    /** Picks the highest zoom at which the span around the current centre fits in the view. */
    public void zoomToSpan(int latSpanE6, int lonSpanE6) {
        int width = mapView.getWidth() > 0 ? mapView.getWidth() : MapView.TILE_SIZE;
        int height = mapView.getHeight() > 0 ? mapView.getHeight() : MapView.TILE_SIZE;
        double lat = mapView.center.getLatitudeE6() / 1E6;
        double halfLat = Math.abs(latSpanE6) / 2E6;
        double spanX = Math.abs(lonSpanE6) / 1E6 / 360.0;
        double spanY = Math.abs(MapView.mercatorY(lat + halfLat) - MapView.mercatorY(lat - halfLat));
        int zoom = MapView.MAX_ZOOM;
        while (zoom > MapView.MIN_ZOOM && (spanX * MapView.worldSize(zoom) > width || spanY * MapView.worldSize(zoom) > height)) {
            zoom--;
        }
        setZoom(zoom);
    }
}
