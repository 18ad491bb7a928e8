/*
 * Binds a map activity's map, address label and resize button, then redraws location markers on
 * the map and can refit the view to them. configure must run first: it caches the views in fields
 * that update and onTTAddressChanged read later, and any of those views may be absent, so each use
 * checks for null. update rebuilds the overlay list on every call. It sorts the locations with a
 * valid LL into neighbourhood or other, and highlighted or normal, while widening a bounding box
 * that drives the zoom. A change of LL starts an address lookup, and a change of address rewrites
 * the label.
 */
package com.dralelio.tt;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvito.common.ItemUser;
import com.syvito.common.LL;
import com.syvito.common.Location;
import com.syvito.helper.LogHelper;
import com.syvito.helper.StringHelper;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;

import java.util.ArrayList;
import java.util.List;

public class TTProviderMap {

	public void configure(MapActivity _owner) {
		uiMap = _owner.findViewById(R.id.uiMap);
		uiMapViewLayout = (RelativeLayout) _owner.findViewById(R.id.uiMapViewLayout);
		uiMapView = (MapView) _owner.findViewById(R.id.uiMapView);
		uiAddressLayout = _owner.findViewById(R.id.uiAddressLayout);
		uiAddressTextView = (TextView) _owner.findViewById(R.id.uiAddressTextView);
		uiMapResizeImageButton = (ImageButton) _owner.findViewById(R.id.uiMapResizeImageButton);
		if (uiAddressTextView != null) {
			// keep the layout's text colours after applying the small text style
			ColorStateList colors = uiAddressTextView.getTextColors();
			TTUI.configureSmallText(_owner, uiAddressTextView);
			uiAddressTextView.setTextColor(colors);
		}
		if (uiMapView != null) {
			// The map is centred on the user only when a location is known; otherwise it keeps its
			// default view. Zoom 14 matches the single-location case in update.
			LL ll = LL.getUserLocation();
			if (ll != null) {
				MapController controller = uiMapView.getController();
				controller.setCenter(new GeoPoint(ll.getLatitudeE6(), ll.getLongitudeE6()));
				controller.setZoom(14);
			}
		}
		if (uiMapResizeImageButton != null && uiMapViewLayout != null) {
			uiMapResizeImageButton.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) { 
					// The button's selected state doubles as the expanded flag: when selected the
					// layout height becomes 200, otherwise 100. The params must be set back so the
					// layout picks up the new height.
					uiMapResizeImageButton.setSelected(! uiMapResizeImageButton.isSelected());
					ViewGroup.LayoutParams params = uiMapViewLayout.getLayoutParams();
					params.height = uiMapResizeImageButton.isSelected() ? 200 : 100;
					uiMapViewLayout.setLayoutParams(params);
				}
			});
		}
		TTProviderAddress.instance().findCurrentAddress();
	}

	View uiMap;
	RelativeLayout uiMapViewLayout;
	MapView uiMapView;
	View uiAddressLayout;
	ImageButton uiMapResizeImageButton;
	TextView uiAddressTextView;
	
	public void update(MapActivity _owner, List<Location> _ls, String _highlightedGUID, boolean _zoomToCover) {
		if (uiMapView != null) {
			// Clearing first keeps repeated updates from stacking duplicate overlays. The user
			// overlay goes in first, so the location dots draw above it.
			uiMapView.getOverlays().clear();
			uiMapView.getOverlays().add(new TTMapOverlay.User(_owner, ItemUser.asList(), null));
			if (_ls != null) {
				TTDB ttdb = TTDB.instance();
				// The corners start null and are widened by each location with a valid LL. count
				// counts only those locations, so invalid ones are neither drawn nor used for the
				// zoom.
				LL ll, ll_min = null, ll_max = null;
				int count = 0;
				List<Location> selectedPOI = new ArrayList<Location>(),
				               normalPOI = new ArrayList<Location>(),
				               selectedNeighbourhood = new ArrayList<Location>(),
				               normalNeighbourhood = new ArrayList<Location>();
				for (Location l : _ls) {
					ll = l.getLL();
					if ((ll != null) && ll.isValid()) {
						if (ttdb.isNeighbourhood(l)) {
							// Every location whose GUID matches the highlighted one goes to a
							// selected list, so several can be highlighted at once.
							if (StringHelper.isSame(l.getGUID(), _highlightedGUID)) {
								selectedNeighbourhood.add(l);
							} else {
								normalNeighbourhood.add(l);
							}
						} else {
							if (StringHelper.isSame(l.getGUID(), _highlightedGUID)) {
								selectedPOI.add(l);
							} else {
								normalPOI.add(l);
							}
						}
						ll_min = LL.min(ll_min, ll);
						ll_max = LL.max(ll_max, ll);
						count++;
					}
				}
				// Normal dots are added before selected ones, so highlighted locations draw on
				// top. All four overlays share the same tap handler.
				uiMapView.getOverlays().add(new TTMapOverlay.POIDot(_owner, normalPOI, TTMapOverlay.PostTapHandler.instance()));
				uiMapView.getOverlays().add(new TTMapOverlay.NeighbourhoodDot(_owner, normalNeighbourhood, TTMapOverlay.PostTapHandler.instance()));
				uiMapView.getOverlays().add(new TTMapOverlay.POIDotSelected(_owner, selectedPOI, TTMapOverlay.PostTapHandler.instance()));
				uiMapView.getOverlays().add(new TTMapOverlay.NeighbourhoodDotSelected(_owner, selectedNeighbourhood, TTMapOverlay.PostTapHandler.instance()));
				LogHelper.debug(true, this, "A", "count=", count, "_zoomToCover=", _zoomToCover);
				if (_zoomToCover) {
					// A single point has no span to fit, so the view centres on ll_min at the same
					// fixed zoom 14 used in configure. With count 0 the view is left unchanged.
					if (count == 1) {
						LogHelper.debug(true, this, "B");
						MapController controller = uiMapView.getController();
						controller.setCenter(new GeoPoint(ll_min.getLatitudeE6(), ll_min.getLongitudeE6()));
						controller.setZoom(14);
					} else if (count > 1) {
						final LL ll_center = LL.center(ll_min, ll_max);
						final LL ll_span = LL.span(ll_min, ll_max);
						LogHelper.debug(true, this, "C", "ll_min=", ll_min, "ll_max=", ll_max, "ll_center=", ll_center, "ll_span=", ll_span);
						MapController controller = uiMapView.getController();
						controller.setCenter(new GeoPoint(ll_center.getLatitudeE6(), ll_center.getLongitudeE6()));
						// zoomToSpan takes the latitude and longitude spans in microdegrees (E6)
						// and picks a zoom level that fits them around the centre set just above.
						controller.zoomToSpan(ll_span.getLatitudeE6(), ll_span.getLongitudeE6());
					}
				}
			}
		}
	}
	
	// -------------------------------------------------------------------------------------------------------------
	// MARK: LL Management
	// -------------------------------------------------------------------------------------------------------------

	public void onTTLLChanged(MapActivity _owner, Intent _intent) {
		// Only an address lookup is started here; the map itself is not re-centred.
		TTProviderAddress.instance().findCurrentAddress();
	}
	
	// ---------- Address Management 

	public void onTTAddressChanged(MapActivity _owner, Intent _intent) {
		if (uiAddressTextView != null) {
			String address = TTProviderAddress.instance().getShortAddress();
			// An empty address clears the label rather than showing a bare "You're near " prefix.
			if (StringHelper.isEmpty(address)) {
				uiAddressTextView.setText("");
			} else {
				uiAddressTextView.setText(String.format("You're near %s", address));
			}
		}
	}
	
}
