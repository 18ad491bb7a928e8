/*
 * Draws lists of AbstractItem as tappable markers on a map view and forwards taps to a pluggable
 * handler. Each nested subclass only picks a drawable resource and a pixel offset for it. The base
 * constructor hands that marker to ItemizedOverlay and calls populate(), which asks size() for the
 * count and createItem() for each entry. Taps come back as an index and are looked up in the same
 * item list, so that list's contents and order must stay as populate saw them.
 */
package com.dralelio.tt;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.syvito.common.AbstractItem;
import com.syvito.common.LL;
import com.syvito.helper.LogHelper;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.List;

public class TTMapOverlay extends ItemizedOverlay
{
	public static class Snowman extends TTMapOverlay
	{
		public Snowman( Context _context, List<? extends AbstractItem> _items, TapHandler _tapHandler )
		{
			// Bounds start at (-10, -65), so the map point falls 10 px in from the image's left
			// edge and 65 px down from its top.
			super(_context, _items, makeMarkerFromResource(_context, R.drawable.winter_icon_map_marker, -10, -65), _tapHandler);
		}
	}

	public static class User extends TTMapOverlay
	{
		public User( Context _context, List<? extends AbstractItem> _items, TapHandler _tapHandler )
		{
			super(_context, _items, makeMarkerFromResource(_context, R.drawable.icon_map_marker_radar, -25, -20), _tapHandler);
		}
	}

	public static class NeighbourhoodDotSelected extends TTMapOverlay
	{
		public NeighbourhoodDotSelected( Context _context, List<? extends AbstractItem> _items, TapHandler _tapHandler )
		{
			super(_context, _items, makeMarkerFromResource(_context, R.drawable.icon_reference_marker_hood_sel, -15, -15), _tapHandler);
		}
	}

	public static class NeighbourhoodDot extends TTMapOverlay
	{
		public NeighbourhoodDot( Context _context, List<? extends AbstractItem> _items, TapHandler _tapHandler )
		{
			super(_context, _items, makeMarkerFromResource(_context, R.drawable.icon_reference_marker_hood, -15, -15), _tapHandler);
		}
	}

	public static class POIDotSelected extends TTMapOverlay
	{
		public POIDotSelected( Context _context, List<? extends AbstractItem> _items, TapHandler _tapHandler )
		{
			super(_context, _items, makeMarkerFromResource(_context, R.drawable.icon_reference_marker_round_sel, -15, -15), _tapHandler);
		}
	}

	public static class POIDot extends TTMapOverlay
	{
		public POIDot( Context _context, List<? extends AbstractItem> _items, TapHandler _tapHandler )
		{
			super(_context, _items, makeMarkerFromResource(_context, R.drawable.icon_refererence_marker_round, -15, -15), _tapHandler);
		}
	}

	public static class POIMarker extends TTMapOverlay
	{
		public POIMarker( Context _context, List<? extends AbstractItem> _items, TapHandler _tapHandler )
		{
			super(_context, _items, makeMarkerFromResource(_context, R.drawable.icon_map_marker, -13, -35), _tapHandler);
		}
	}

	public static interface TapHandler
	{
		public void onTap( TTMapOverlay _source, AbstractItem _item );
	}

	public static class PostTapHandler implements TapHandler
	{
		private static PostTapHandler singleton;

		/**
		 * Created on the first call and shared after that.
		 */
		public static PostTapHandler instance()
		{
			if (singleton == null)
			{
				singleton = new PostTapHandler();
			}

			return singleton;
		}

		public void onTap( TTMapOverlay _source, AbstractItem _item )
		{
			TTPostHelper.postMapItemTapped(null, _item.getGUID());
		}
	}

	private Drawable				marker;

	private List<? extends AbstractItem>	items;

	private TapHandler				tapHandler;

	private Bitmap					markerBitmap;

	public TTMapOverlay( Context _context, List<? extends AbstractItem> _items, Drawable _marker, TapHandler _tapHandler )
	{
		// The constructor's marker is the default drawable for every item, since createItem gives
		// items none of their own.
		super(_marker);

		marker = _marker;

		items = _items;
		tapHandler = _tapHandler;

		// populate() must run after items is set, since it calls size() and createItem(), which
		// both read that list.
		populate();
	}

	@Override
	protected OverlayItem createItem( int _i )
	{
		// An index past the list, or an item without a valid LL, is logged and replaced by a
		// placeholder at (0.1, 0.1) with empty text, so populate never gets a null item.
		if (_i < items.size())
		{
			AbstractItem item = items.get(_i);
			if (isUsable(item))
			{
				LL ll = item.getLL();
				return new OverlayItem(new GeoPoint(ll.getLatitudeE6(), ll.getLongitudeE6()), item.getTitle(), item.getSummary());
			}
		}

		LogHelper.error(true, this, "createItem", "bad LL or bad Index???");

		LL ll = new LL(0.1, 0.1);
		return new OverlayItem(new GeoPoint(ll.getLatitudeE6(), ll.getLongitudeE6()), "", "");
	}

	@Override
	public void draw( Canvas _canvas, MapView _mapView, boolean _shadow )
	{
		// Passing false on every call means the shadow pass also draws plain markers and no shadow
		// is ever drawn.
		super.draw(_canvas, _mapView, false);
	}

	@Override
	protected boolean onTap( int _index )
	{
		// The tap counts as handled even when there is no handler or the index is past the list.
		if (tapHandler != null && _index < items.size())
		{
			tapHandler.onTap(this, items.get(_index));
		}

		return true;
	}

	@Override
	public int size()
	{
		return items.size();
	}

	static Drawable makeMarkerFromResource( Context _context, int _resource, int _dx, int _dy )
	{
		// Example: a 30 by 30 drawable with offsets (-15, -15) gets bounds (-15, -15, 15, 15),
		// which centres the image on the point.
		Drawable marker = _context.getResources().getDrawable(_resource);
		marker.setBounds(_dx, _dy, _dx + marker.getIntrinsicWidth(), _dy + marker.getIntrinsicHeight());

		return marker;
	}

	public static boolean isUsable( AbstractItem _item )
	{
		// Usable means non-null with a non-null LL whose isValid() is true; createItem relies on
		// it to choose a real point over the placeholder.
		return _item == null ? false : isUsable(_item.getLL());
	}

	public static boolean isUsable( LL _ll )
	{
		return _ll == null ? false : _ll.isValid();
	}
}
