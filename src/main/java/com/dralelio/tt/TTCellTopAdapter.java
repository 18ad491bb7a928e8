/*
 * Adapts a flat list of items to rows built by TTCellTopHolder. It reuses the holder tagged on
 * each recycled view and passes the shared flags to every update.
 */
package com.dralelio.tt;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.syvito.common.AbstractItem;

import java.util.Collections;
import java.util.List;

public class TTCellTopAdapter extends BaseAdapter {

	List<? extends AbstractItem> items;
	int flags;
	
	Context context;
	LayoutInflater inflater;
	
	public TTCellTopAdapter (final Context _context, List<? extends AbstractItem> _items) {
		items = _items;
		if (items == null) items = Collections.EMPTY_LIST;
		context = _context;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public void setFlags (int _flags) {
		flags = _flags;
	}
	
	/**
	 * A null list is replaced by an empty one, as in the constructor, so getCount never calls size
	 * on null. The list view is then told to refresh.
	 */
	public void setTops (List<? extends AbstractItem> _items) {
		items = _items;
		if (items == null) items = Collections.EMPTY_LIST;
		notifyDataSetChanged();
	}
	
	public int getCount () {
		return items.size();
	}

	public long getItemId(int _position) {
		return _position;
	}

	public Object getItem(int _position) {
		return items.get(_position);
	}

	public View getView(int _position, View _view, ViewGroup _viewGroup) {
		TTCellTopHolder holder;
		if (_view == null) {
			_view = inflater.inflate(R.layout.tt_cell_top, null);
			holder = new TTCellTopHolder();
			holder.configure(context, _view);
			_view.setTag(holder);
		} else {
			holder = (TTCellTopHolder)_view.getTag();
		}
		// A position beyond the current list returns the view without updating it, so it keeps its
		// old contents.
		if (_position < items.size()) {
			holder.update(context, items.get(_position), flags, null);
		}
		return _view;
	}

}
