/*
 * Adapts a flat list of items to rows built by TTCellLocationHolder, reusing the holder tagged on
 * each recycled view. Every row gets the shared flags and the optional forced icon. The row at
 * highlightPosition also gets FLAG_HIGHLIGHT.
 */
package com.dralelio.tt;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.syvito.common.AbstractItem;

import java.util.Collections;
import java.util.List;

public class TTCellLocationAdapter extends BaseAdapter {

	List<? extends AbstractItem> locations;
	int flags;
	/**
	 * -1 matches no position, so no row is highlighted until setHighlightPosition is called.
	 */
	private int highlightPosition = -1;
	private Bitmap forceIconBitmap;
	
	Context context;
	LayoutInflater inflater;
	
	public TTCellLocationAdapter (final Context _context, List<? extends AbstractItem> _locations) {
		locations = _locations;
		if (locations == null) locations = Collections.EMPTY_LIST;
		context = _context;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public void setFlags (int _flags) {
		flags = _flags;
	}
	
	/**
	 * Callers must pass a non-null list, because getCount calls size on it directly.
	 */
	public void setLocations (List<? extends AbstractItem> _locations) {
		locations = _locations;
		notifyDataSetChanged();
	}
	
	/**
	 * Only a real change triggers a refresh, so repeating the same position does not redraw the
	 * list.
	 */
	public void setHighlightPosition (int _position) {
		if (highlightPosition != _position) {
			highlightPosition = _position;
			notifyDataSetChanged();
		}
	}
	
	/**
	 * No refresh is requested here, so rows already drawn keep their icon until the list redraws
	 * them.
	 */
	public void setForceIcon (Bitmap _forceIconBitmap) {
		forceIconBitmap = _forceIconBitmap;
	}
	
	public int getCount () {
		return locations.size();
	}

	public long getItemId(int _position) {
		return _position;
	}

	public Object getItem(int _position) {
		return locations.get(_position);
	}

	public View getView(int _position, View _view, ViewGroup _viewGroup) {
		TTCellLocationHolder holder;
		if (_view == null) {
			_view = inflater.inflate(R.layout.tt_cell_location, null);
			holder = new TTCellLocationHolder();
			holder.configure(context, _view);
			_view.setTag(holder);
		} else {
			holder = (TTCellLocationHolder)_view.getTag();
		}
		if (_position < locations.size()) {
			// Works on a copy so the highlight bit applies to this row only and never sticks in
			// the shared field.
			int f = flags;
			// highlight flag
			if (_position == highlightPosition) f |= TTAbstractHolder.FLAG_HIGHLIGHT;
			holder.update(context, locations.get(_position), f, forceIconBitmap);
		}
		return _view;
	}

}
