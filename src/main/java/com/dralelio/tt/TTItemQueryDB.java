/*
 * A service query backed by the local database. It looks up a theme by title and returns that
 * theme's locations, each stamped with this query's action. JSON locations also get the icon name.
 */
package com.dralelio.tt;

import com.syvito.common.LL;
import com.syvito.common.Location;
import com.syvito.common.LocationJSON;
import com.syvito.common.Theme;
import com.bravavik.db.DBLocation;

import java.util.List;

public class TTItemQueryDB extends TTItemQuery {
	String themeTitle;
	
	public TTItemQueryDB(String _title, String _action, String _themeTitle) {
		super(_title, _action);
		themeTitle = _themeTitle;
	}

	@Override
	public boolean isQuerying() {
		// The theme lookup runs synchronously inside locations(), so there is never a loading
		// state to report.
		return false;
	}
	
	@Override
	public List<Location> locations(LL _ll) {
		Theme t = TTDB.instance().themeByTitle(themeTitle);
		// An unknown theme title yields null rather than an empty list. The centre point is
		// ignored altogether.
		if (t == null) return null;
		List<Location> ls =  TTDB.instance().locationsInTheme(t);
		if (ls != null) {
			for (Location l : ls) {
				if (l instanceof DBLocation) {
					((DBLocation)l).setAction(action);
				} else if (l instanceof LocationJSON) {
					((LocationJSON)l).setString(TTDB.XKEY_ACTION, action);
					((LocationJSON)l).setString(TTDB.XKEY_ICON_NAME, iconName);
				}
			}
		}
		return ls;
	}
	
}
