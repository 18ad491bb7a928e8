/*
 * Base for a service query shown as a list row. It holds the title, action, icon, icon name and a
 * mapless flag, and leaves the fetching of places to subclasses through isQuerying and locations.
 * As an item it has no position, GUID or text beyond its title. getString always returns the
 * caller's fallback.
 */
package com.dralelio.tt;

import android.graphics.Bitmap;

import com.syvito.common.AbstractItem;
import com.syvito.common.LL;
import com.syvito.common.Location;

import java.util.List;

public abstract class TTItemQuery implements AbstractItem {
	String title;
	String action;
	boolean mapless;
	Bitmap icon;
	String iconName;
	
	public TTItemQuery(String _title, String _action) {
		title = _title;
		action = _action;
	}
	
	@Override public String getTitle() {
		return title;
	}
	
	public String getAction() {
		return action;
	}
	
	public void setMapless(boolean _mapless) {
		mapless = _mapless;
	}
	
	public boolean isMapless() {
		return mapless;
	}
	
	public void setIcon(Bitmap _icon) {
		icon = _icon;
	}
	
	public Bitmap getIcon() {
		return icon;
	}
	
	public void setIconName(String _iconName) {
		iconName = _iconName;
	}
	
	public String getIconName() {
		return iconName;
	}
	
	@Override public Object getIconBitmap() {
		return icon;
	}

	@Override public String getSummary() {
		return null;
	}

	@Override public String getContent() {
		return null;
	}

	@Override public String getDistance() {
		return null;
	}

	@Override public String getGUID() {
		return null;
	}

	@Override public String getString(String key, String otherwise) {
		return otherwise;
	}

	@Override public LL getLL() {
		return null;
	}
	
	public abstract boolean isQuerying();
	/**
	 * Receives the centre to search around. Both subclasses shown here may return null: the
	 * database query when its theme is unknown, the places query while it is loading.
	 */
	public abstract List<Location> locations(LL _ll);
}
