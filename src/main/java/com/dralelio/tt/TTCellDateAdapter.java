/*
 * Adapts a list of dates to list cells and marks the dates the given TTFilter reports as selected.
 * getView inflates a cell once, keeps a TTCellDateHolder in its tag and reuses it for recycled
 * views, then updates the text and selection for each position.
 */
package com.dralelio.tt;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.Collections;
import java.util.Date;
import java.util.List;

////////////////////////////////////////////////
// class TTCellDateAdapter
////////////////////////////////////////////////

public class TTCellDateAdapter
extends BaseAdapter
{

	//////////////////////////////////////////////////
	// instance variables
	//////////////////////////////////////////////////
	
	Context context;
	List<Date> items;
	LayoutInflater inflater;
	TTFilter filter;
	
	
	//////////////////////////////////////////////////
	// constructor
	//////////////////////////////////////////////////
	
	public TTCellDateAdapter(Context _context, List<Date> _items, TTFilter _filter) {
		items = _items;
		// A null list becomes an empty one, so getCount returns 0 instead of failing.
		if (items == null) {
			items = Collections.emptyList();
		}
		context = _context;
		inflater = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		filter = _filter;
	}
	
	
	//////////////////////////////////////////////////
	// BaseAdapter overrides
	//////////////////////////////////////////////////
	
	@Override public int getCount() {
		return items.size();
	}
   
	
	@Override public long getItemId(int _position) {
		// The position is the id, so an item's id changes if the list is reordered.
		return _position;
	}
   	
	
	@Override public Object getItem(int _position) {
		return items.get(_position);
	}
   
	
	@Override public View getView(int _position, View _view, ViewGroup _viewGroup) {
		View view = _view;
		TTCellDateHolder holder;
		if (view == null) {
			view = inflater.inflate(R.layout.tt_cell_date, null);
			holder = new TTCellDateHolder();
			holder.configure(context, view);
			view.setTag(holder);
		} else {
			holder = (TTCellDateHolder)view.getTag();
		}
		// Guards against a position past the end of the list. filter is called without a null
		// check, so a non-null filter is required whenever there are items.
		if (_position < items.size()) {
			Date date = items.get(_position);
			holder.update(context, date, filter.isSelectedDate(date));
		}
		return view;
	}

	
}
