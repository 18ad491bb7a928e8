/*
 * A single shared filter that takes its primary theme from the secondary GUID set by setPTheme,
 * since its theme GUID is null. Locations are the primary theme's members, narrowed by the what
 * theme when one is chosen, and they go through the inherited pipeline. Its subthemes are copies
 * of up to four fixed TTDB themes, each holding the primary members that also carry that theme.
 * Title and report strings come from the primary theme and the shared query.
 */
package com.dralelio.tt;

import com.syvito.common.Location;
import com.syvito.common.Theme;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;

//////////////////////////////////////////////////////////////////////////////////////////////////
//Explore Toronto extension.

public class TTFilterExplore extends TTFilter {

	///////////////////////////////////////////////////////////////////////
	// Singleton.

	static private TTFilterExplore singleton;
	/**
	 * Created on first call and kept outside the filterForTheme cache, so it never collides with
	 * per-theme filters.
	 */
	static public TTFilterExplore instance() {
		if (singleton == null)
			singleton = new TTFilterExplore();
		return singleton;
	}


	///////////////////////////////////////////////////////////////////////
	// Ivar.

	protected TTFilterExplore() {super(null);}

	public String getTitle() {
		Theme ptheme = getPTheme();
		return ptheme == null ? "Unknown" : ptheme.getTitle();
	}

	public boolean isExplore()		{return true;}

	public String pcategoryText() {
		Theme ptheme= getPTheme();
		
		return ptheme == null ? "Select Category" : ptheme.getTitle();
	}

	///////////////////////////////////////////////////////////////////////
	// Locations override.

	public List<Location> getLocations() {
		List<Location> ls;
		// With no primary theme the list is empty. Unlike the base class, a what theme narrows the
		// primary as a secondary theme instead of replacing it.
		Theme ptheme = getPTheme();
		if (ptheme == null)
			ls = Collections.<Location>emptyList();
		else {
			Theme theme2 = null;
			if (what == TTFilter.What.Theme)
				theme2 = getWhatTheme();
						  
			ls = _rawLocationsForTheme(ptheme, theme2, true);
		}
		return ls;
	}

	public List<Theme> getSubthemesRestrictedByFilter() {
		List<Theme> ts;
		Theme ptheme = getPTheme();
		if (ptheme == null)
			ts = Collections.<Theme>emptyList();

		else {
			// Fixed order: attractions, dining, shopping, neighbourhoods. A missing theme or one
			// with no matching members is skipped, and a JSONException skips it silently.
			TTDB ttdb = TTDB.instance();
			ts = new ArrayList<Theme>();
			List<Location> ls;
			Theme t, nt;

			// basic themes
			t = ttdb.themeAttractions();
			if (t != null) {
				ls = _rawLocationsForTheme(ptheme, t, false);
				if (ls != null && ls.size() > 0) {
					try {
					nt = new Theme(t);					
					// The matching locations are added to the copy without clearing it first,
					// unlike the base class.
					nt.addLocations(ls);
					ts.add(nt);
					} catch (JSONException e) {}
				}
			}

			t = ttdb.themeDining();
			if (t != null) {
				ls = _rawLocationsForTheme(ptheme, t, false);
				if (ls != null && ls.size() > 0) {
					try {
					nt = new Theme(t);					
					nt.addLocations(ls);
					ts.add(nt);
					} catch (JSONException e) {}
				}
			}

			t = ttdb.themeShopping();
			if (t != null) {
				ls = _rawLocationsForTheme(ptheme, t, false);
				if (ls != null && ls.size() > 0) {
					try {
					nt = new Theme(t);					
					nt.addLocations(ls);
					ts.add(nt);
					} catch (JSONException e) {}
				}
			}

			t = ttdb.themeNeighbourhoods();
			if (t != null) {
				ls = _rawLocationsForTheme(ptheme, t, false);
				if (ls != null && ls.size() > 0) {
					try {
					nt = new Theme(t);					
					nt.addLocations(ls);
					ts.add(nt);
					} catch (JSONException e) {}
				}
			}

		}

		return ts;
	}


	
	///////////////////////////////////////////////////////////////////////
	// Omniture support.
	
	public String omnitureSection()	{return "ExploreToronto";}
	/**
	 * The report theme is the shared static query's title, so it follows whichever filter last set
	 * the query.
	 */
	public String omnitureTheme()	{return query == null ? null : query.getTitle();}
	public String omnitureFilter()	{return null;}
}
