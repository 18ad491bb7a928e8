// A plain stand-in for the map add-on's MapView: no tiles, a plain background with the overlays drawn
// over it in a Web Mercator projection around the centre, and taps offered to the overlays.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
    static final int TILE_SIZE = 256;
    static final int MIN_ZOOM = 1;
    static final int MAX_ZOOM = 21;
    static final int BACKGROUND = 0xFFE9E5DC;

    GeoPoint center = new GeoPoint(0, 0);
    int zoom = MIN_ZOOM;

    private final MapController controller = new MapController(this);
    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private float downX;
    private float downY;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapController getController() {
        return controller;
    }

    /** Drawn in list order, so later overlays sit on top. */
    public List<Overlay> getOverlays() {
        return overlays;
    }

    /** A projection for the current centre, zoom and size. */
    public Projection getProjection() {
        final double size = worldSize(zoom);
        final double cx = (center.getLongitudeE6() / 1E6 + 180.0) / 360.0 * size;
        final double cy = mercatorY(center.getLatitudeE6() / 1E6) * size;
        final int halfWidth = getWidth() / 2;
        final int halfHeight = getHeight() / 2;
        return new Projection() {
            public Point toPixels(GeoPoint in, Point out) {
                Point p = out != null ? out : new Point();
                double x = (in.getLongitudeE6() / 1E6 + 180.0) / 360.0 * size;
                double y = mercatorY(in.getLatitudeE6() / 1E6) * size;
                p.set((int) Math.round(x - cx) + halfWidth, (int) Math.round(y - cy) + halfHeight);
                return p;
            }

            public GeoPoint fromPixels(int x, int y) {
                double lon = (cx + x - halfWidth) / size * 360.0 - 180.0;
                double n = Math.PI * (1 - 2 * (cy + y - halfHeight) / size);
                double lat = Math.toDegrees(Math.atan(Math.sinh(n)));
                return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lon * 1E6));
            }
        };
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(BACKGROUND);
        boolean again = false;
        for (Overlay overlay : overlays) {
            again |= overlay.draw(canvas, this, false, getDrawingTime());
        }
        if (again) {
            invalidate();
        }
    }

    /** A touch that ends near where it started is a tap, offered to the overlays from the top down. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (Math.abs(event.getX() - downX) <= slop && Math.abs(event.getY() - downY) <= slop) {
                    GeoPoint p = getProjection().fromPixels((int) event.getX(), (int) event.getY());
                    // A copy, since a tap handler may replace the overlays.
                    List<Overlay> snapshot = new ArrayList<Overlay>(overlays);
                    for (int i = snapshot.size() - 1; i >= 0; i--) {
                        if (snapshot.get(i).onTap(p, this)) {
                            break;
                        }
                    }
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    static double worldSize(int zoom) {
        return TILE_SIZE * Math.pow(2, zoom);
    }

    /** 0 at the top of the world, 1 at the bottom. */
    static double mercatorY(double latitude) {
        double lat = Math.toRadians(Math.max(-85.05, Math.min(85.05, latitude)));
        return (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2;
    }
}
