/*
 * Abstract registry of themes that a concrete subclass fills through loadThemes and empties
 * through scrubMemory. The first object built becomes the shared instance that Theme reaches
 * through ThemeManager.instance. The concrete methods are shortcuts that pass a fixed ltype string
 * to the abstract lookups.
 */
package com.syvito.common;

import java.util.List;

public abstract class ThemeManager
{
	public static ThemeManager	instance;

	public ThemeManager()
	{
		// Only the first manager built is kept as instance; any later one is reported on standard
		// error and not registered.
		if (instance != null)
			System.err.println("ThemeManager: serious error - bundle has already been created");
		else
			instance = this;
	}

	// -----------------------------------
	// entry access
	// -----------------------------------
	public abstract int nthemes();

	public abstract Theme getThemeByGUID(String _guid);

	public abstract Theme getThemeByTitle(String _title);

	public abstract List<List<Theme>> themess_for_ltype(String _sltype);

	public abstract List<Theme> themes_for_ltype(String _sltype, boolean _with_supertheme);

	public abstract Theme theme_for_ltype(String _sltype);

	public List<List<Theme>> themess_for_listings()
	{
		return themess_for_ltype("listing");
	}

	public List<Theme> themes_for_listings(boolean _with_supertheme)
	{
		return themes_for_ltype("listing", _with_supertheme);
	}

	public List<List<Theme>> themess_for_events()
	{
		return themess_for_ltype("event");
	}

	public Theme theme_for_events()
	{
		return theme_for_ltype("event");
	}

	public List<Theme> themes_for_tours()
	{
		return themes_for_ltype("tour");
	}

	public List<List<Theme>> themess_for_tours()
	{
		return themess_for_ltype("tour");
	}

	public Theme theme_for_coupons()
	{
		return theme_for_ltype("coupon");
	}

	public List<Theme> themes_for_coupons()
	{
		return themes_for_ltype("coupon");
	}

	public List<List<Theme>> themess_for_coupons()
	{
		return themess_for_ltype("coupon");
	}

	public List<List<Theme>> themess_for_regions()
	{
		return themess_for_ltype("region");
	}

	public List<Theme> themes_for_regions()
	{
		return themes_for_ltype("region");
	}

	public List<List<Theme>> themess_for_pages()
	{
		return themess_for_ltype("page");
	}

	// NOTE: should arguably be themes_for_ltypes since we pick up more than one.
	public List<Theme> themes_for_ltype(String _sltype)
	{
		return themes_for_ltype(_sltype, true);
	}

	// -----------------------------------
	// life cycle
	// -----------------------------------
	public abstract void scrubMemory();

	public abstract void loadThemes();
}
// ---------------------------------------------------------------------
// end of file - ThemeManager.java
// ---------------------------------------------------------------------
