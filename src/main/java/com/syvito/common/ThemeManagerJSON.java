/*
 * Loads themes from a JSON file and serves them by title, GUID and ltype. loadThemes fills two
 * tables: one mapping each theme's title and GUID to the theme, and one mapping each ltype to
 * theme lists indexed by depth. Lookups by GUID or title need loadThemes to have run, as the
 * tables are null before it and after scrubMemory.
 */
package com.syvito.common;

import com.syvito.helper.LogHelper;
import com.syvito.helper.StringHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThemeManagerJSON extends ThemeManager
{
	// --------------------------------------------------------------------------
	// data members
	// --------------------------------------------------------------------------
	private Hashtable<String, Theme>				td;
	private Hashtable<String, List<List<Theme>>>	tssd;		// ltype, hierarchical vector (depth) of vectors (sort#) of themes

	public ThemeManagerJSON()
	{
		super();
	}

	public void scrubMemory()
	{
		if (td != null)
		{
			for (Theme theme : td.values())
				theme.scrubMemory();
			td.clear();
			td = null;
		}
		if (tssd != null)
		{
			tssd.clear();
			tssd = null;
		}

		System.gc();
	}

	public void loadThemes()
	{
		LogHelper.debug(true, this, "loadThemes", "started");
		try
		{
			tssd = new Hashtable<String, List<List<Theme>>>();
			td = new Hashtable<String, Theme>();

			// The updated file is preferred; the original file is read only if the updated one
			// gives null.
			JSONObject rawd = DABIO.loadJSONObjectFromFile(AbstractDAB.THEMES_JSON_UPDATED);
			if (rawd == null)
				rawd = DABIO.loadJSONObjectFromFile(AbstractDAB.THEMES_JSON_ORIGINAL);

			if (rawd == null)
				LogHelper.error(this, "loadThemes: _themedsd is null -- THIS IS WRONG. No themes in Database.");
			else
			{
				// Each top-level key holds one array of theme records; the themes kept from it
				// form one depth level.
				for (Iterator keyi = rawd.keys(); keyi.hasNext();)
				{
					String key = (String) keyi.next();
					JSONArray tds = rawd.getJSONArray(key);

					List<Theme> themes = new ArrayList<Theme>();
					for (int ti = 0; ti < tds.length(); ti++)
					{
						JSONObject d = tds.getJSONObject(ti);

						String titleID = ItemJSON.getString(d, "title", null);
						// Records with no title are skipped, as the title is one of the keys the
						// theme is stored under.
						if (StringHelper.isEmpty(titleID))
						{
							continue;
						}

						ItemJSON.localizeJSONObject(d, "en");

						Theme theme = new Theme(d);
						theme.titleID = titleID;

						List<Location> locations = LocationManager.instance.findLocationsWithTheme(theme);
						// Themes with no matching locations are dropped, so they cannot be found
						// by title or GUID either.
						if (locations.size() == 0)
						{
							continue;
						}

						theme.addLocations(locations);

						td.put(titleID, theme);
						td.put(theme.getGUID(), theme);

						themes.add(theme);
					}

					if (themes.size() == 0)
						continue;

					// The first theme's ltype and depth decide where the whole group goes.
					Theme theme = themes.get(0);

					List<List<Theme>> tss = tssd.get(theme.ltype());
					if (tss == null)
					{
						tss = new ArrayList<List<Theme>>();
						tssd.put(theme.ltype(), tss);
					}
					// A depth equal to the size appends, a smaller one replaces that level, and a
					// larger one pads with empty lists first; depth 2 into an empty list adds two
					// empty levels, then the group at index 2.
					if (theme.depth() == tss.size()) // the very next depth
						tss.add(themes);
					else if (theme.depth() < tss.size())
						tss.set(theme.depth(), themes);
					else
					{
						while (tss.size() < theme.depth()) // doesn't happen if "depth" attributes are sequential and ascending
							tss.add(new ArrayList<Theme>());
						tss.add(themes);
					}
				}
				LogHelper.debug(true, this, "loadThemes", "finished");
			}
		}
		catch (JSONException x)
		{
			LogHelper.debug(true, this, "loadThemes", "failed with exception", x);
		}
	}

	public int nthemes()
	{
		// td holds each theme under its title and its GUID, so distinct themes are counted.
		return td == null ? 0 : new HashSet<Theme>(td.values()).size();
	}

	public Theme getThemeByGUID(String guid)
	{
		return td.get(StringHelper.unnulled(guid));
	}

	public Theme getThemeByTitle(String _title)
	{
		return td.get(StringHelper.unnulled(_title));
	}	

	public List<List<Theme>> themess_for_ltype(String _sltype)
	{
		// Returns an empty list, not null, when nothing is loaded or the ltype is unknown.
		List<List<Theme>> themess = tssd == null ? Collections.<List<Theme>> emptyList() : tssd.get(_sltype);
		return themess != null ? themess : Collections.<List<Theme>> emptyList();
	}

	public List<Theme> themes_for_ltype(String _sltype, boolean _with_supertheme)
	{
		List<Theme> results = new ArrayList<Theme>();

		if (tssd != null)
		{
			List<List<Theme>> themess = tssd.get(_sltype);
			if (themess != null)
			{
				for (List<Theme> themes : themess)
				{
					for (Theme theme : themes)
					{
						// With the flag false, themes naming a supertheme are left out.
						if (!_with_supertheme && theme.hasSupertheme())
							continue;
						results.add(theme);
					}
				}
			}
		}

		return results;
	}
	
	public Theme theme_for_ltype(String _sltype)
	{
		// Returns the first theme of the shallowest non-empty depth level, or null.
		if (tssd == null)
			return null;
		
		List<List<Theme>> themess = tssd.get(_sltype);
		if (themess != null)
			for (List<Theme> themes : themess)
				if (!themes.isEmpty())
					return themes.get(0);
		
		return null;
	}
}
// ---------------------------------------------------------------------
// end of file - ThemeManagerJSON.java
// ---------------------------------------------------------------------
