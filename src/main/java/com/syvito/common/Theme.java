/*
 * Wraps a theme's JSON record and keeps the list of locations shown under it, with helpers that
 * order, trim and summarise that list. Child themes are looked up by GUID through
 * ThemeManager.instance and cached; the parent theme comes from the record's supertheme field. The
 * two grouping methods build copies through the copy constructor, clear them, fill them with a
 * filtered location set and return them sorted by ThemeOrderComparator, so the themes held by the
 * manager keep their own lists.
 */
package com.syvito.common;

import com.syvito.helper.LogHelper;
import com.syvito.helper.StringHelper;
import com.syvito.helper.VectorHelper;
import com.bravavik.db.DBThemeManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Theme extends ItemJSON
{
	// --------------------------------------------------------------------------
	// data members
	// --------------------------------------------------------------------------
	protected static final boolean	IS_DEBUG	= false;
	/**
	 * Filled lazily on the first getSubthemes call and kept afterwards; null means not yet built.
	 */
	private Vector<Theme>			subthemes;
	/**
	 * Set by addLocation and addLocations; clearLocations and truncateLocations leave it as it is.
	 */
	private boolean					used		= false;
	protected Vector<Location>		locationds	= new Vector<Location>();
	public String					titleID;

	public Theme()
	{
	}

	public Theme(Theme _other) throws JSONException
	{
		// Round-trips the other record through its text form so the copy has its own JSONObject;
		// titleID is copied but the location list is not, so the copy starts with an empty list.
		super(new JSONObject(_other.d.toString()));
		titleID = _other.titleID;
		LogHelper.debug(IS_DEBUG, this, "Theme", "d=", d, "other.d=", _other.d);
	}

	public Theme(String _fakeTheme)
	{
		try
		{
			// Uses the one string as guid, title and titleID.
			d.put("guid", _fakeTheme);
			d.put("title", _fakeTheme);
			titleID = _fakeTheme;
		}
		catch (JSONException x)
		{}
	}

	public Theme(JSONObject _d) throws JSONException
	{
		super(_d);
	}

	public void scrubMemory()
	{
		if (locationds != null)
		{
			LogHelper.debug(IS_DEBUG, this, "scrubMemory", "this=", this);
			locationds.clear();
		}
	}

	public int getSort()
	{
		return getInt("sort", 0);
	}

	public int getDepth()
	{
		return getInt("depth", 0);
	}

	public void clearLocations()
	{
		locationds = new Vector<Location>();
	}

	public void addLocation(Location _location)
	{
		locationds.addElement(_location);
		used = true;
	}

	public void addLocations(List<Location> _locations)
	{
		for (Location l : _locations)
		{
			locationds.addElement(l);
			used = true;
		}
	}

	/**
	 * Drops the tail past n: with n=25 and 40 locations, entries 25 to 39 go, and with n at or
	 * above the size nothing changes.
	 */
	public void truncateLocations(int n)
	{
		if (locationds.size() > n)
			locationds.setSize(n);
	}

	public void sortLocations(VectorHelper.Compare _comparitor)
	{
		VectorHelper.sort(locationds, _comparitor);
	}

	// -----------------------------------
	// location accessors
	// -----------------------------------
	/** Returns true if any location has been added to the Theme */
	public boolean isUsed()
	{
		return used;
	}

	// TODO: create a local collection class and enumeration, and return isntanse of local class
	public List<Location> getLocations()
	{
		return locationds;
	}

	public Enumeration getLocationEnumeration()
	{
		return locationds.elements();
	}

	/**
	 * With a user position known, each location's user distance is refreshed before the sort;
	 * event themes then go by start, others by distance. Without a position the list falls back to
	 * title order.
	 */
	public void orderLocations()
	{
		if (LL.hasUserLL())
		{
			for (Enumeration<Location> le = locationds.elements(); le.hasMoreElements();)
			{
				Location location = le.nextElement();
				location.updateDistanceUser();
			}

			if (isEvent())
				orderLocationsByEventStart();
			else
				orderLocationsByDistance();
		}
		else
			orderLocationsByTitle();
	}

	public void orderLocationsByDistance()
	{
		Collections.sort(locationds, new LocationHelper.DistanceComparator());
	}

	public void orderLocationsByDistanceToLocation()
	{
		Collections.sort(locationds, new LocationHelper.DistanceToLocationComparator());
	}

	public void orderLocationsByTitle()
	{
		Collections.sort(locationds, new LocationHelper.TitleComparator());
	}

	public void orderLocationsByEventStart()
	{
		Collections.sort(locationds, new LocationHelper.StartComparator());
	}

	// -----------------------------------
	// theme accessors
	// -----------------------------------
	/** Returns a Vector of child <code>Theme</code> objects. */
	public List<Theme> getSubthemes()
	{
		// Built once from the GUID array in the record; empty entries and GUIDs the manager does
		// not know are skipped, so the list can be shorter than the array.
		if (subthemes == null)
		{
			subthemes = new Vector<Theme>();
			JSONArray guids = getJSONArray("subthemes");
			if (guids != null)
			{
				for (int gi = 0; gi < guids.length(); gi++)
				{
					String guid = ItemJSON.getString(guids, gi, null);
					if (StringHelper.isEmpty(guid))
						continue;
					Theme subtheme = ThemeManager.instance.getThemeByGUID(guid);
					if (subtheme != null)
						subthemes.add(subtheme);
				}
			}
		}
		// Sorts on every call, also when the cached list is returned.
		Collections.sort(subthemes, new ThemeOrderComparator());
		return subthemes;
	}

	public boolean hasSubthemes()
	{
		return !getSubthemes().isEmpty();
	}

	public boolean hasSupertheme()
	{
		return !StringHelper.isEmpty(getString("supertheme", ""));
	}

	public Theme getSupertheme()
	{
		String superthemeGUID = getString("supertheme", "");
		return StringHelper.isEmpty(superthemeGUID) ? null : DBThemeManager.instance().getThemeByGUID(superthemeGUID);
	}

	public List<Theme> getSubthemesUsingSuperthemes(List<Theme> _superthemes)
	{
		// With no supertheme filter the shared cached subthemes are returned, not copies.
		if (_superthemes == null || _superthemes.isEmpty())
		{
			LogHelper.debug(true, this, "getSubthemesUsingSuperthemes", "this=", this, "subthemes=", getSubthemes());
			return getSubthemes();
		}

		List<Theme> themes = new Vector<Theme>();

		for (Theme subtheme_candidate : getSubthemes())
		{
			List<Location> ls = LocationManager.instance.findLocationsWithTheme(subtheme_candidate);

			// A candidate passes only if, for each supertheme, at least one of its locations
			// carries that supertheme; the first supertheme with no match ends the check.
			boolean has_all_superthemes = true;
			for (Theme supert : _superthemes)
			{
				boolean has_supertheme = false;
				for (Location l : ls)
				{
					LogHelper.debug(true, this, "AUG9: getSubthemesUsingSuperthemes", "supert=", supert, "l=", l);
					if (l.hasTheme(supert))
					{
						has_supertheme = true;
						break;
					}
				}

				if (!has_supertheme)
				{
					has_all_superthemes = false;
					break;
				}
			}

			if (has_all_superthemes)
			{
				// The copy gets only locations that carry all the superthemes and the candidate
				// together, and is then reordered.
				List<Theme> themeStack = new ArrayList<Theme>();
				themeStack.addAll(_superthemes);
				themeStack.add(subtheme_candidate);
				List<Location> inls = LocationManager.instance.findLocationsWithThemes(themeStack);
				try
				{
					Theme t = new Theme(subtheme_candidate);
					t.clearLocations();
					t.addLocations(inls);
					t.orderLocations();
					themes.add(t);
				}
				catch (JSONException x)
				{
					LogHelper.error(this, "getThemesInThisRegion - no idea how this exception could be thrown -- ignoring theme & exception", x);
				}
			}
		}

		return themes;
	}

	public List<Theme> getThemesInThisRegion()
	{
		// Keyed by Theme objects, so grouping relies on Theme's equals and hashCode; each listing
		// theme maps to the locations of this theme that carry it.
		Hashtable<Theme, List<Location>> themetable = new Hashtable<Theme, List<Location>>();

		List<Location> ls = LocationManager.instance.findLocationsWithTheme(this);
		for (Location l : ls)
		{

			for (Theme t : l.getThemes())
			{
				if (!t.isListing())
					continue;

				List<Location> ts = themetable.get(t);
				if (ts == null)
				{
					ts = new ArrayList<Location>();
					themetable.put(t, ts);
				}
				ts.add(l);
			}
		}

		// If any grouped theme has children, themes that name a supertheme are left out; otherwise
		// every grouped theme is kept.
		boolean has_subthemes = false;
		for (Theme _t : themetable.keySet())
		{
			if (_t.hasSubthemes())
			{
				has_subthemes = true;
				break;
			}
		}

		Vector<Theme> themes = new Vector<Theme>();
		for (Theme _t : themetable.keySet())
		{

			if (has_subthemes && _t.hasSupertheme())
				continue;

			try
			{
				Theme t = new Theme(_t);
				t.clearLocations();
				t.addLocations(themetable.get(_t));
				themes.add(t);
			}
			catch (JSONException x)
			{
				LogHelper.error(this, "getThemesInThisRegion - no idea how this exception could be thrown -- ignoring theme & exception", x);
			}
		}
		Collections.sort(themes, new ThemeOrderComparator());
		return themes;
	}

	public static class ThemeOrderComparator implements Comparator
	{

		public ThemeOrderComparator()
		{
			// no construction actions
		}

		public int compare(Object _l, Object _r)
		{
			Theme l = (Theme) _l;
			Theme r = (Theme) _r;

			// Orders by depth, then sort, then title ignoring case; depth 0 sort 2 against depth 0
			// sort 5 gives -3, so the first comes first.
			int c = l.getDepth() - r.getDepth();
			if (c == 0)
			{
				c = l.getSort() - r.getSort();
				c = c != 0 ? c : StringHelper.compareToIgnoreCase(l.getTitle(), r.getTitle());
			}
			return c;
		}

		public boolean equals(Object _a)
		{
			// comparators carry no state, so any two are equal
			return (_a instanceof ThemeOrderComparator);
		}
	}

	public String ltype()
	{
		// Records without an ltype count as listings.
		return getString("ltype", "listing");
	}

	public boolean isListing()
	{
		return StringHelper.isSame(ltype(), "listing");
	}

	public boolean isEvent()
	{
		return StringHelper.isSame(ltype(), "event");
	}

	public boolean isRegion()
	{
		return StringHelper.isSame(ltype(), "region");
	}

	public int depth()
	{
		return getInt("depth", 0);
	}

	// --------------------------------------------------------------------------
	// overriden ItemJSON abstract method implementations
	// --------------------------------------------------------------------------
	public LL getLL()
	{
		return null;
	} // Themes don't have LL's

	/**
	 * Pluralises the count: 0 gives No listings, 1 gives 1 listing, 3 gives 3 listings.
	 */
	public String getSummary()
	{
		if (locationds != null)
		{
			if (locationds.size() == 0)
				return "No listings";
			else if (locationds.size() == 1)
				return "1 listing";
			else
				return locationds.size() + " listings";
		}
		else
			return "No listings";
	}

	public Object getIconBitmap()
	{
		// Looks for a jpg icon under the theme's GUID first and tries png only if that load
		// returns null.
		Object b = AbstractDAB.instance.loadImage(getGUID(), "t.jpg");
		if (b == null)
		{
			b = AbstractDAB.instance.loadImage(getGUID(), "t.png");
		}
		return b;
	}

}
// ---------------------------------------------------------------------
// end of file - Theme.java
// ---------------------------------------------------------------------
