/*
 * Loads theme definitions from a JSON file into two in-memory indexes and answers lookups against
 * them. loadThemes first makes sure the file exists by copying a bundled asset on first use. It
 * then reads each top-level key's array of theme objects and keeps those that have a title and
 * match at least one location. Each kept theme is stored by title and by GUID in td, and grouped
 * by location type and depth in tssd. Every lookup reads those two tables and returns null or an
 * empty list until loadThemes has filled them; scrubMemory discards both until loadThemes runs
 * again.
 */
package com.bravavik.db;

import android.content.res.AssetManager;

import com.syvito.common.AbstractDAB;
import com.syvito.common.DABIO;
import com.syvito.common.ItemJSON;
import com.syvito.common.Location;
import com.syvito.common.LocationManager;
import com.syvito.common.Theme;
import com.syvito.common.ThemeManager;
import com.syvito.helper.LogHelper;
import com.syvito.helper.StringHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A subclass of the ThemeManager for databases.
 */
public class DBThemeManager extends ThemeManager {
  /**
   * Shared instance created on the first call to instance(); scrubMemory clears its tables but
   * keeps the object itself.
   */
  public static DBThemeManager singleton;

  public static DBThemeManager instance() {
    if (singleton == null)
      singleton = new DBThemeManager();
    return singleton;
  }

  /**
   * Private so that instances come only from instance().
   */
  private DBThemeManager() {
  }

  /**
   * A theme sits in td under both its title and its GUID, so this loop can reach the same theme
   * twice. Afterwards, lookups log a state error and return null or empty until loadThemes runs.
   */
  @Override
  public void scrubMemory() {
    if (this.td != null) {
      for (Theme t : this.td.values())
        t.scrubMemory();
      this.td.clear();
      this.td = null;
    }
    if (this.tssd != null) {
      this.tssd.clear();
      this.tssd = null;
    }
    System.gc();
  }

  /**
   * The outer list index is the theme depth, and each inner list holds the kept themes of one JSON
   * array. Depths skipped while loading are padded with empty lists, so readers must step over
   * empty inner lists.
   */
  private Hashtable<String, List<List<Theme>>> tssd; // for each LType, theme
                                                     // lists indexed by depth

  private Hashtable<String, Theme> td;

  /**
   * The bundled asset is copied into the original directory only when no file exists there yet, so
   * an existing copy is never overwritten. Returns null if dab or its directory is missing or the
   * copy fails.
   */
  private File _copyInDatabase() {
    AbstractDAB dab = AbstractDAB.instance;
    if (dab == null) {
      LogHelper.error(true, this, "_copyInDatabase",
          "dab == null: SERIOUS PROBLEM");
      return null;
    }
    File root = dab.getOriginalDir();
    if (root == null) {
      LogHelper.error(true, this, "_copyInDatabase",
          "root == null: SERIOUS PROBLEM");
      return null;
    }
    // Whether this file exists is the only thing that decides whether the asset is copied.
    File dbfile = new File(root, "themes.json");
    if (!dbfile.exists()) {
      LogHelper.debug(true, this, "_copyInDatabase", "MUST CREATE", "dbfile=",
          dbfile);
      AssetManager assets = dab.getGlobalContext().getAssets();
      try {
        // An IOException from opening or copying ends with null, and loadThemes then logs that
        // there are no themes.
        InputStream dbsrc = assets.open("D/tourismtoronto/themes.json");
        LogHelper.debug(true, this, "_copyInDatabase", "COPYING FILE");
        DABIO.copyFile(dbsrc, dbfile);
        LogHelper.debug(true, this, "_copyInDatabase", "COPIED FILE");
      } catch (IOException e) {
        e.printStackTrace();
        return null;
      }
    }
    return dbfile;
  }

  /**
   * The new tables are built in locals and assigned to the fields only at the end, so a
   * JSONException or a missing file leaves the previous tables (or null) in place rather than
   * half-built ones.
   */
  @Override
  public void loadThemes() {
    LogHelper.debug(true, this, "loadThemes", "started");
    try {
      long t_start = System.currentTimeMillis();
      
      File themeFile = _copyInDatabase();
      
      Hashtable<String, List<List<Theme>>> l_tssd = new Hashtable<String, List<List<Theme>>>();
      Hashtable<String, Theme> l_td = new Hashtable<String, Theme>();

      JSONObject rawd = themeFile == null ? null : DABIO.loadJSONObjectFromFile(themeFile
          .getAbsolutePath());
      if (rawd == null)
        LogHelper.error(this,
            "loadThemes: _themedsd is null -- THIS IS WRONG. No themes in Database.");
      else {
        long t_loaded = System.currentTimeMillis();
        // Each top-level key only groups one array; where the group is filed comes from its first
        // kept theme's ltype and depth, not from the key.
        Iterator keyi = rawd.keys();
        while (keyi.hasNext()) {
          String key = (String) keyi.next();

          JSONArray tds = rawd.getJSONArray(key);

          List<Theme> themes = new ArrayList<Theme>();

          for (int ti = 0; ti < tds.length(); ti++) {
            JSONObject d = tds.getJSONObject(ti);

            String titleID = ItemJSON.getString(d, "title", null);
            // Themes without a title are skipped, since the title is one of the two lookup keys.
            if (StringHelper.isEmpty(titleID))
              continue;

            // Localization runs on the raw object before the Theme is built, so the theme takes
            // the English values; titleID keeps the value read before this call.
            ItemJSON.localizeJSONObject(d, "en"); // choose English
            Theme theme = new Theme(d);

            theme.titleID = titleID;

            // A theme matching no location is dropped entirely: it gets no map entries and does
            // not join its group.
            List<Location> locations = LocationManager.instance.findLocationsWithTheme(theme);
            if (locations.size() == 0) {
              LogHelper.debug(true, this, "no location with theme=", theme);
              continue;
            }
            
            theme.addLocations(locations);

            // Both keys point at the same Theme; a later theme with the same title or GUID
            // replaces the earlier entry.
            l_td.put(titleID, theme);
            l_td.put(theme.getGUID(), theme);

            themes.add(theme);
          }

          if (themes.size() == 0)
            continue;

          // Only the first kept theme's ltype and depth place the whole group, so the other themes
          // in the array are filed with it even if their own values differ.
          Theme theme = themes.get(0);
          List<List<Theme>> tss = l_tssd.get(theme.ltype());
          if (tss == null) {
            tss = new ArrayList<List<Theme>>();
            l_tssd.put(theme.ltype(), tss);
          }
          // Depth equal to the list size appends, a smaller depth replaces the group already
          // there, and a larger one pads first. For example, with size 1 and depth 3, empty lists
          // are added at indexes 1 and 2, and the group lands at index 3.
          if (theme.depth() == tss.size())
            tss.add(themes);
          else if (theme.depth() < tss.size())
            tss.set(theme.depth(), themes);
          else {
            while (tss.size() < theme.depth())
              tss.add(new ArrayList<Theme>());
            tss.add(themes);
          }
        }

        this.tssd = l_tssd;
        this.td = l_td;
        long t_finished = System.currentTimeMillis();
        
        LogHelper.marker(true);
        LogHelper.debug(true, this, "Theme Loading Stats",
            "loading=", t_loaded - t_start, 
            "processing=", t_finished - t_loaded);
        LogHelper.debug(true, this, "loadThemes", "finished");

      }
    } catch (JSONException x) {
      LogHelper.debug(true, this, "loadThemes", "failed with exception", x);
    }
  }

  @Override
  public int nthemes() {
    // Each theme occupies up to two map entries (title and GUID), so distinct themes are counted.
    return (this.td == null) ? 0 : new HashSet<Theme>(this.td.values()).size();
  }

  /**
   * Titles and GUIDs share one map, so a title passed here also finds its theme. The key goes
   * through StringHelper.unnulled first because Hashtable.get throws NullPointerException on a
   * null key.
   */
  @Override
  public Theme getThemeByGUID(String guid) {
    if (this.td == null) {
      LogHelper.error(true, this,
          "getThemeByGUID - STATE ERROR? - no this.td?");
      return null;
    }

    return this.td
        .get(StringHelper.unnulled(guid));
  }

  /**
   * Shares the map with getThemeByGUID, so a GUID also matches here; a miss is logged and returns
   * null.
   */
  @Override
  public Theme getThemeByTitle(String _title) {
    if (this.td == null) {
      LogHelper.error(true, this,
          "getThemeByTitle - STATE ERROR? - no this.td?");
      return null;
    }

    Theme t = this.td.get(StringHelper.unnulled(_title));
    if (t == null) {
      LogHelper.debug(true, this, "getThemeByTitle - theme not found",
          "title=", _title);
    }
    return t;
  }

  /**
   * Returns the stored depth-indexed list itself, not a copy, so changes made by a caller alter
   * tssd. A null ltype, unloaded tables or an unknown ltype give an immutable empty list.
   */
  @Override
  public List<List<Theme>> themess_for_ltype(String ltype) {
    if (ltype == null) {
      LogHelper.error(true, this,
          "themess_for_ltype - ltype is NULL");
      return Collections.emptyList();
    }

    if (this.tssd == null) {
      LogHelper.error(true, this,
          "themess_for_ltype - tssd is NULL");
      return Collections.emptyList();
    }

    List<List<Theme>> themess = this.tssd.get(ltype);
    if (themess == null)
      themess = Collections.emptyList();
    return themess;
  }

  /**
   * Flattens the depth lists, in depth order, into a new list. When _with_supertheme is false,
   * themes that report a supertheme are left out; padding lists add nothing.
   */
  @Override
  public List<Theme> themes_for_ltype(String ltype, boolean _with_supertheme) {
    if (ltype == null) {
      LogHelper.error(true, this,
          "themess_for_ltype - ltype is NULL");
      return Collections.emptyList();
    }

    if (this.tssd == null) {
      LogHelper.error(true, this,
          "themess_for_ltype - tssd is NULL");
      return Collections.emptyList();
    }

    List<Theme> results = new ArrayList<Theme>();

    List<List<Theme>> themess = this.tssd.get(ltype);
    if (themess != null) {
      for (List<Theme> themes : themess)
        for (Theme theme : themes) {
          if (!_with_supertheme && theme.hasSupertheme())
            continue;
          results.add(theme);
        }
    }
    return results;
  }

  @Override
  public Theme theme_for_ltype(String ltype) {
    if (ltype == null) {
      LogHelper.error(true, this,
          "themess_for_ltype - ltype is NULL");
      return null;
    }

    if (this.tssd == null) {
      LogHelper.error(true, this,
          "themess_for_ltype - tssd is NULL");
      return null;
    }

    List<List<Theme>> themess = this.tssd.get(ltype);
    if (themess == null)
      return null;

    // Returns the first theme of the shallowest non-empty depth, skipping padding lists; null when
    // no group holds a theme.
    for (List<Theme> themes : themess) {
      if (themes.isEmpty())
        continue;
      return themes.get(0);
    }
    return null;
  }
}
