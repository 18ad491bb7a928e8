package com.bravavik.misc;

import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.util.Iterator;

/**
 * Map view helpers.
 */
public class UIMapHelper {
  /**
   * Removes every overlay of _kind, then adds _replacement unless it is null. _redraw invalidates
   * the map view.
   */
  public static void replaceOverlays(MapView _mapView, Overlay _replacement,
      Class<? extends Overlay> _kind, boolean _redraw) {
    for (Iterator<Overlay> i = _mapView.getOverlays().iterator(); i.hasNext();)
      if (_kind.isInstance(i.next()))
        i.remove();
    if (_replacement != null)
      _mapView.getOverlays().add(_replacement);
    if (_redraw)
      _mapView.invalidate();
  }
}
