/*
 * Flattens a list of sections, each an optional header string plus its items, into one run of list
 * positions. getCount and getItem walk the sections in the same order, and count a header only
 * when its string is non-empty. getView builds a header row through TTCellHeaderHolder, or an item
 * row through a holder created from holderClass. It reuses a recycled view only when that view
 * carries a holder tag.
 */
package com.dralelio.tt;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.syvito.common.AbstractItem;
import com.syvito.helper.LogHelper;
import com.syvito.helper.StringHelper;

import java.util.Collections;
import java.util.List;

public class TTCellItemAdapter extends BaseAdapter {

	/**
	 * Paired by index with headers: entry i is the item list of section i, and a null list counts
	 * as empty.
	 */
	List<List<? extends AbstractItem>> itemss;
	List<String> headers;
	int flags;
	
	Context context;
	LayoutInflater inflater;
	/**
	 * getView instantiates this reflectively and casts it to TTAbstractHolder, so it needs an
	 * accessible no-argument constructor.
	 */
	Class holderClass;
	
	public TTCellItemAdapter (final Context _context, List<List<? extends AbstractItem>> _itemss, List<String> _headers, Class _holderClass) {
		itemss = _itemss;
		if (itemss == null) itemss = Collections.EMPTY_LIST;
		headers = _headers;
		if (headers == null) headers = Collections.EMPTY_LIST;
		// A length mismatch would break the index pairing in getCount and getItem, so both lists
		// are dropped and the adapter shows nothing.
		if (itemss.size() != headers.size()) {
			LogHelper.error(true, this, "SIZE MISMATCH - VERY SERIOUS: NOT USING THE DATA", "itemss.size=", itemss.size(), "headers.size=", headers.size());
			itemss = Collections.EMPTY_LIST;
			headers = Collections.EMPTY_LIST;
		}
		context = _context;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		holderClass = _holderClass;
	}
	
	public void setFlags (int _flags) {
		flags = _flags;
	}
	
	public int getCount () {
		int count = 0;
		int index = 0;
		for (List<? extends AbstractItem> items : itemss) {
			// Example: headers "A" and "" with item lists of sizes 2 and 3 give 1 + 2 + 0 + 3 = 6
			// positions.
			if (!StringHelper.isEmpty(headers.get(index))) {
				count += 1;
			}
			if (items != null) {
				count += items.size();
			}
			index += 1;
		}
		return count;
	}

	public long getItemId(int _position) {
		return _position;
	}

	public Object getItem(int _position) {
		Object _item = null;
		boolean is_header = true;
		int hx = 0;
		int ix = 0;
		// The loop alternates between a section's header and its items, subtracting the positions
		// it passes. With the example above, position 3 skips header A (3 to 2), passes two items
		// (2 to 0), ignores the empty second header, and returns the first item of section two.
		while ((_position >= 0) && (_item == null)) {
			if (is_header) {
				if (hx < headers.size()) {
					String s = headers.get(hx);
					if (_position == 0) {
						if (!StringHelper.isEmpty(s)) {
							_item = s;
							break;
						}
					} else {
						if (!StringHelper.isEmpty(s)) {
							_position -= 1;
						}
					}
					hx += 1;
					is_header = false;
				} else {
					// Positions past the end return null, which getView treats as a header.
					_item = null;
					break;
				}
			} else {
				if (ix < itemss.size()) {
					List<? extends AbstractItem> items = itemss.get(ix);
					if (items == null) items = Collections.EMPTY_LIST;
					if (_position < items.size()) {
						_item = items.get(_position);
						break;
					} else {
						_position -= items.size();
						ix += 1;
						is_header = true;
					}
				} else {
					_item = null;
					break;
				}
			}
		}
		return _item;
	}

	public View getView(int _position, View _view, ViewGroup _viewGroup) {
		Object _item = getItem(_position);
		if (_item instanceof AbstractItem) {
			TTAbstractHolder holder = null;
			if (_view != null) {
				// Header rows are never tagged, so a recycled header view cannot hold an item and
				// is discarded.
				if (_view.getTag() == null) {
					_view = null;
				}
			}
			if (_view == null) {
				try {
					holder = (TTAbstractHolder)holderClass.newInstance();
				} catch (InstantiationException x) {
					LogHelper.error(true, this, "GOING TO DIE [1]", x);
				} catch (IllegalAccessException x) {
					LogHelper.error(true, this, "GOING TO DIE [2]", x);
				}
				_view = inflater.inflate(holder.layoutID(), null);
				holder.configure(context, _view);
				_view.setTag(holder);
			} else {
				holder = (TTAbstractHolder)_view.getTag();
			}
			holder.update(context, (AbstractItem)_item, flags, null);
		} else {
			// Header rows are inflated fresh on every call and never reuse _view.
			_view = inflater.inflate(R.layout.tt_cell_header, null);
			TTCellHeaderHolder holder = new TTCellHeaderHolder();
			holder.configure(context, _view);
			holder.update(context, StringHelper.unnulled((String)_item), false);
		}
		return _view;
	}
	
}
