/*
 * Draws a route as one connected line on a map. The constructor flattens every step's decoded
 * polyline into a single ordered list of GeoPoints. Each draw projects those points to screen
 * pixels and strokes the resulting path once per paint from TTUI. Paints are applied in list
 * order, so later ones are stacked over earlier ones.
 */
package com.dralelio.tt;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import com.syvito.common.LL;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.dralelio.tt.TTMapRouteProvider.StepItem;

import java.util.ArrayList;
import java.util.List;

public class TTMapRouteOverlay extends Overlay
{
	ArrayList<GeoPoint>	geopoints;
	List<Paint>			paints;

	public TTMapRouteOverlay( MapView _mv, List<StepItem> _steps )
	{
		geopoints = new ArrayList<GeoPoint>();

		for (StepItem step : _steps)
		{
			for (LL ll : step.polyline)
			{
				geopoints.add(new GeoPoint(ll.getLatitudeE6(), ll.getLongitudeE6()));
			}
		}

		paints = TTUI.makeMapRoutePaints();
	}

	@Override
	public boolean draw( Canvas _canvas, MapView _mv, boolean _has_shadow, long _when )
	{
		super.draw(_canvas, _mv, _has_shadow);
		renderGeopoints(_mv, _canvas);

		return true;
	}

	private void renderGeopoints( MapView _mv, Canvas _canvas )
	{
		for (Paint paint : paints)
		{
			Path path = new Path();
			Point lpoint = null;
			for (GeoPoint geopoint : geopoints)
			{
				Point point = new Point();
				_mv.getProjection().toPixels(geopoint, point);
				// The first point starts the path and each later one adds a segment, so an empty
				// route yields an empty path.
				if (lpoint == null)
				{
					path.moveTo(point.x, point.y);
				}
				else
				{
					path.lineTo(point.x, point.y);
				}
				lpoint = point;
			}

			_canvas.drawPath(path, paint);
		}
	}
}
