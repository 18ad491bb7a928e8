/*
 * Keeps the app's location listings in a SQLite database copied out of the app's assets, and
 * answers lookups and searches over them. One instance, reached through instance(), extends
 * LocationManager. A nested helper copies the bundled file into the DAB's original directory and
 * opens a new read-write handle for each operation, which that operation closes. loadLocations
 * fills an in-memory list and a theme-guid index, then restores favorites from an annotations JSON
 * file; getD and the text search do nothing while loaded is false. Full JSON records are read on
 * demand by guid into a bounded LRU cache, and writes go to three per-locale tables keyed by guid.
 */
package com.bravavik.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.syvito.common.AbstractDAB;
import com.syvito.common.DABIO;
import com.syvito.common.ItemJSON;
import com.syvito.common.Location;
import com.syvito.common.LocationManager;
import com.syvito.common.Theme;
import com.syvito.helper.LRUCache;
import com.syvito.helper.LogHelper;
import com.syvito.helper.StringHelper;
import com.dralelio.tt.TT;
import com.dralelio.tt.TTDAB;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DBLocationManager extends LocationManager
{
	/**
	 * Creates the instance lazily on first call. AbstractDAB.instance and its original directory
	 * must exist by then, or the constructor returns before the annotations path is set.
	 */
	public static DBLocationManager instance() {
		if (singleton == null) {
			singleton = new DBLocationManager();
		}
		return singleton;
	}
	public static DBLocationManager singleton;

	/**
	 * Besides registering itself as the singleton, sets the shared annotations path that
	 * loadAnnotations and persistAnnotations read and write.
	 */
	private DBLocationManager() {
		// A second construction logs and returns early, leaving the first instance as the
		// singleton and not touching the annotations path.
		if (DBLocationManager.singleton != null) {
			LogHelper.error(true, this, "DBLocationManager", "serious error - bundle has already been created");
			return;
		}
		DBLocationManager.singleton = this;

		AbstractDAB dab = AbstractDAB.instance;
		if (dab == null) {
			LogHelper.error(true, this, "DBLocationManager", "dab == null: SERIOUS PROBLEM");
			return;
		}
		File root = dab.getOriginalDir();
		if (root == null) {
			LogHelper.error(true, this, "DBLocationManager", "root == null: SERIOUS PROBLEM");
			return;
		}
		AbstractDAB.ANNOTATIONS_PATH = (new File(root, "annotations.json")).getAbsolutePath();
		
		LogHelper.marker(true);
		LogHelper.debug(true, this, "DBLocationManager.DATABASE_VERSION=", DBLocationManager.DATABASE_VERSION);
	}

	/**
	 * Holds no state of its own; it only creates database handles and runs the per-locale write
	 * statements on a handle the caller supplies.
	 */
	static private class DatabaseHelper
	{
		public static DatabaseHelper instance() {
			if (DatabaseHelper.singleton == null) {
				DatabaseHelper.singleton = new DatabaseHelper();
			}
			return DatabaseHelper.singleton;
		}
		private static DatabaseHelper singleton = null;
		
		/**
		 * Opens a new handle on every call, and each caller closes its own. Returns null when the
		 * DAB, the context or the root directory is missing, or when copying the bundled database
		 * fails (the version is then not recorded, so the next call copies again).
		 */
		public synchronized SQLiteDatabase getWritableDatabase()
		{
			AbstractDAB dab = AbstractDAB.instance;
			if (dab == null) {
				TT.errorNullValue("DBLocationManager.getWritableDatabase", "AbstractDAB.instance (SERIOUS)");
				return null;
			}
			
			Context context = TTDAB.instance().getGlobalContext();
			if (context == null) {
				TT.errorNullValue("DBLocationManager.getWritableDatabase", "getGlobalContext()");
				return null;
			}
			// The stored version defaults to 0, so a first run always copies. Example: stored 3
			// and package 4 copies over the existing file and stores 4; stored 4 and package 4
			// reuses the file.
			int newVersionCode = TT.getPackageVersionCode();
		    SharedPreferences settings = context.getSharedPreferences(PERSIST_DB, 0);
		    int currentVersionCode = settings.getInt(PERSIST_VERSION, 0);
			
			File root = dab.getOriginalDir();
			if (root == null) {
				LogHelper.error(true, this, "getWritableDatabase", "root == null: SERIOUS PROBLEM");
				return null;
			}
			File dbfile = new File(root, DATABASE_NAME);
			 
			// Copy the bundled database out of the assets when it is missing or the app version has changed
			if (!dbfile.exists() || newVersionCode > currentVersionCode) {
        		LogHelper.debug(true, this, "getWritableDatabase", "MUST CREATE", "dbfile=", dbfile, "newVersionCode=", newVersionCode, "currentVersionCode=", currentVersionCode);
    			AssetManager assets = context.getAssets();
    			try {
        			InputStream dbsrc = assets.open("D/tourismtoronto/database.db.wmv");    			
        			LogHelper.debug(true, this, "getWritableDatabase", "COPYING FILE");
    				DABIO.copyFile(dbsrc, dbfile);
        			LogHelper.debug(true, this, "getWritableDatabase", "COPIED FILE");
        			
        		    // The version is stored only after the copy succeeds, so a failed copy is
        		    // retried on the next call.
        		    SharedPreferences.Editor editor = settings.edit();
        		    editor.putInt(PERSIST_VERSION, newVersionCode);
        		    editor.commit();
        		    
    			} catch (IOException e) {
					e.printStackTrace();
					return null;
				}
        	}
	        // Read-write even when reached through getReadableDatabase.
	        return SQLiteDatabase.openDatabase(dbfile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
		}
		
		/**
		 * Has no separate read-only path: it returns the same kind of handle and may trigger the
		 * same asset copy.
		 */
		public synchronized SQLiteDatabase getReadableDatabase() {
			return this.getWritableDatabase();
		}

		/**
		 * The locale is joined into the table names and only the guid is bound. The three deletes
		 * run one after another on the caller's handle, and a guid missing from one table only
		 * makes that delete affect no rows.
		 */
		public void removeLocationByGUID(SQLiteDatabase db, String _guid, String _locale)
		{
			String statement;
			Object[] binds;

			statement = "DELETE FROM lcore_" + _locale + " WHERE guid = ?";
			binds = new Object[] {_guid};	
			db.execSQL(statement, binds);
			
			statement = "DELETE FROM ld_" + _locale + " WHERE guid = ?";
			binds = new Object[] {_guid};	
			db.execSQL(statement, binds);

			statement = "DELETE FROM ltext_" + _locale + " WHERE guid = ?";
			binds = new Object[] {_guid};	
			db.execSQL(statement, binds);
		}
		public void addOrUpdateLocation(SQLiteDatabase db, JSONObject d, String _locale)
		{
			String statement;
			Object[] binds;
			
			// INSERT OR REPLACE swaps out an existing row only where the new row conflicts with
			// one of the table's constraints.
			statement = "INSERT OR REPLACE INTO lcore_" + _locale + "( guid, ltype, title, lat, lon, event_start, event_end, themes, neighbourhood, flags )VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )";
			// Themes are stored as one comma-joined string that loadLocations splits again.
			// Example: ["t1","t2"] becomes "t1,t2"; a missing themes array stores "".
			StringBuffer tout = new StringBuffer();
			JSONArray themes = ItemJSON.getJSONArray(d, "themes");
			if (themes != null) {
				for (int ti = 0; ti < themes.length(); ti++) {
					try {
						String theme_guid = themes.getString(ti);
						if (ti > 0) {
							tout.append(",");
						}
						tout.append(theme_guid);
					} catch (JSONException e) {
						continue;
					}
				}
			}

			// Bit flags: inaccurate, featured, ignore_in_nearby
			int flags = 0x00;
			// Example: featured true with the other two false or absent gives flags equal to
			// FLAG_FEATURED alone.
			flags |= ItemJSON.getBoolean(d, "inaccurate", false) ? DBLocation.FLAG_INACCURATE : 0x00;
			flags |= ItemJSON.getBoolean(d, "featured", false) ? DBLocation.FLAG_FEATURED : 0x00;
			flags |= ItemJSON.getBoolean(d, "ignore_in_nearby", false) ? DBLocation.FLAG_IGNORE_IN_NEARBY : 0x00;
			
			// Missing fields fall back to defaults: guid and title "", ltype "listing", lat and
			// lon 0, and null for the event dates and neighbourhood.
			binds = new Object[] {
				ItemJSON.getString(d, "guid", ""),
				ItemJSON.getString(d, "ltype", "listing"),
				ItemJSON.getString(d, "title", ""),
				new Double(ItemJSON.getDouble(d, "lat", 0)),
				new Double(ItemJSON.getDouble(d, "lon", 0)),
				ItemJSON.getString(d, "event_start", null),
				ItemJSON.getString(d, "event_end", null),
				tout.toString(),
				ItemJSON.getString(d, "neighbourhood", null),
				new Integer(flags)
			};	
			db.execSQL(statement, binds);

			// The whole JSON object is stored as text; getD parses it back.
			statement = "INSERT OR REPLACE INTO ld_" + _locale + "( guid, d )VALUES ( ?, ? )";
			binds = new Object[] {
				ItemJSON.getString(d, "guid", ""),
				d.toString()
			};	
			db.execSQL(statement, binds);
			
			// ltext is the table that findLocationsMatching runs its MATCH query on, so these four
			// fields are what text search can find.
			statement = "INSERT OR REPLACE INTO ltext_" + _locale + "( guid, title, summary, locality, keywords )VALUES ( ?, ?, ?, ?, ? )";
			binds = new Object[] {
				ItemJSON.getString(d, "guid", ""),
				ItemJSON.getString(d, "title", ""),
				ItemJSON.getString(d, "summary", ""),
				ItemJSON.getString(d, "locality", ""),
				ItemJSON.getString(d, "keywords", "")
			};	
			db.execSQL(statement, binds);
		}
		
		/**
		 * Name of the preferences file and the key that record which package version the database
		 * copy came from.
		 */
		private static final String PERSIST_DB = "TTDB";
		private static final String PERSIST_VERSION = "Version";

	}

	private static final String DATABASE_NAME = "database.db";
	/**
	 * Used only in the constructor's log line; the copy decision uses the package version code.
	 */
	private static int DATABASE_VERSION = 5;
	/**
	 * Suffix of every table name (lcore_en, ld_en, ltext_en).
	 */
	private static final String LOCALE = "en";
	/**
	 * Capacity of the guid-to-JSON cache used by getD.
	 */
	private static final int MAX_CACHE = 50;
	
	/**
	 * Counts runs in progress: loadLocations raises it, and loadAnnotations raises it again inside
	 * that run. persistAnnotations writes nothing while it is above zero.
	 */
	private int loading = 0;
	private boolean loaded = false;
	private List<Location> locations;
	/**
	 * Maps a theme guid to the locations tagged with it. Built in loadLocations and returned as is
	 * by findLocationsWithTheme.
	 */
	private Hashtable<String, List<Location>> tguid2locations;
	private LRUCache<String, JSONObject> lguid2location;

	/**
	 * Afterwards lookups return null or empty results until loadLocations runs again. loaded stays
	 * true, so getD rebuilds its cache and queries the database again.
	 */
	@Override
	public void scrubMemory()
	{
		if (this.locations != null)
		{
			for (Location l : this.locations) {
				l.scrubMemory();
			}
			this.locations.clear();
			this.locations = null;
			System.gc();
		}		
		this.tguid2locations = null;
		this.lguid2location = null;
	}
	
	@Override
	public void loadLocations()
	{
		SQLiteDatabase db = null; 
		Cursor cursor = null;
	    try {
			// Set under the lock before any work, so getD and the search refuse to run while the
			// load is in progress.
			synchronized (this) {
		    	this.loaded = false;
		    	this.loading += 1;
			}
			LogHelper.marker(true);
			LogHelper.debug(true, this, "loadLocations", "started", this.loading);
		
	        db = DatabaseHelper.instance().getReadableDatabase();
	        // Returning here still runs the finally block, which sets loaded to true although
	        // nothing was read.
	        if (db == null) {
	        	return;
	        }
	        
			this.locations = new ArrayList<Location>();
			
			String cat = LOCALE;
			
			String sql;
			String[] bindargs;
			sql = "SELECT guid, ltype, title, lat, lon, event_start, event_end, themes, neighbourhood, flags FROM lcore_" + cat + "";
			bindargs = new String[] {};
			cursor = db.rawQuery(sql, bindargs);

			this.tguid2locations = new Hashtable<String, List<Location>>();
			
			long l_t1 = System.currentTimeMillis();
			if (cursor.moveToFirst()) {
				do {
					// c walks the columns in SELECT order, so a column added to the query must be
					// read in the same place.
					int c = 0;
					DBLocation l = new DBLocation(cursor.getString(c++));
					l.ltype = StringHelper.unnulled(cursor.getString(c++), "listing");
					l.title = StringHelper.unnulled(cursor.getString(c++), "");
					l.lat = (float) cursor.getDouble(c++);
					l.lon = (float) cursor.getDouble(c++);
					l.event_start = StringHelper.unnulled(cursor.getString(c++), null);
					l.event_end = StringHelper.unnulled(cursor.getString(c++), null);
					// Example: "t1,t2" indexes the location under t1 and t2. An empty value splits
					// to one empty string, so a location with no themes is indexed under the key
					// "".
					String[] theme_guids = StringHelper.unnulled(cursor.getString(c++), "").split(",");
					for (int ti = 0; ti < theme_guids.length; ti++) {
						l.theme_guids.add(theme_guids[ti]);
						List<Location> tls = this.tguid2locations.get(theme_guids[ti]);
						if (tls == null) {
							tls = new ArrayList<Location>();
							this.tguid2locations.put(theme_guids[ti], tls);
						}
						tls.add(l);
					}
					l.neighbourhood = StringHelper.unnulled(cursor.getString(c++), null);
					l.flags = cursor.getInt(c++);
					this.locations.add(l);
				} while (cursor.moveToNext());
			}
			long l_t2 = System.currentTimeMillis();
			// With zero rows the per-row figure divides by 0.0 and gives NaN rather than throwing.
			LogHelper.debug(true, this, "Location Loading Stats", "delta=", l_t2 - l_t1, "n=", this.locations.size(), "per=", (l_t2 - l_t1)/((double)this.locations.size()));

			// Must come after the list is filled, because each annotation is matched through
			// findLocationWithGUID.
			this.loadAnnotations();
			LogHelper.debug(true, this, "loadLocations", "finished");
		} finally {
			if (cursor != null) {
				try { cursor.close(); } catch (Exception x) {}
			}
			synchronized (this) {
		    	this.loading -= 1;
		    	this.loaded = true;
			}
			if (db != null) {
				try { db.close(); } catch (Exception x) {}
			}
		}
	}
	
	/**
	 * Checks the cache first. On a miss it queries ld only after a load has finished, and returns
	 * null while loading, for a guid with no row, or for a stored value that is not valid JSON.
	 */
	public JSONObject getD(String _guid) {
		if (this.lguid2location == null) {
			this.lguid2location = new LRUCache<String, JSONObject>(MAX_CACHE);
		}
		JSONObject d = this.lguid2location.get(_guid);
		if (d == null) {
			SQLiteDatabase db = null; 
			Cursor cursor = null;
			if (!this.loaded) {
				LogHelper.error(true, this, "getD", "DB is loading, just return null");
			} else {
				synchronized (this) {
			        try {
			        	db = DatabaseHelper.instance().getReadableDatabase();
			        	String cat = LOCALE;
			        	
			        	String sql;
			    		String[] bindargs;
			    		sql = "SELECT d FROM ld_" + cat + " WHERE guid = ?";
						bindargs = new String[] {_guid};
			    		cursor = db.rawQuery(sql, bindargs);
			    		// Only the first matching row is used; the break leaves the loop after one
			    		// pass.
			    		if (cursor.moveToFirst()) {
			    			do {
								try {
									// A null column parses as an empty object rather than failing.
									d = new JSONObject(StringHelper.unnulled(cursor.getString(0), "{}"));
									this.lguid2location.put(_guid, d);
								} catch (JSONException e) {
									LogHelper.error(true, this, "getD", "guid=", _guid, "Really Didn't Expect This");
									this.lguid2location.put(_guid, null);
								}
				    			break;
				    		} while (cursor.moveToNext());
			    		} else {
			    			this.lguid2location.put(_guid, null);
			    		}
			        } finally {
			    		if (cursor != null) {
			    			try { cursor.close(); } catch (Exception x) {}
			    		}
			    		if (db != null) {
			    			try { db.close(); } catch (Exception x) {}
			    		}
			    	}
				}
			}
		}
		return d;
	}
	
	@Override
	public List<Location> findLocationsMatching(String _text)
	{
		SQLiteDatabase db = null; 
		Cursor cursor = null;
		
		HashSet<String> guids = new HashSet<String>();
		LogHelper.debug(true, this, "HERE:OCT22:SEARCH:A");
    	if (!this.loaded || this.locations == null) {
    		LogHelper.error(true, this, "DB is loading or not in memory, just return empty list");
    		return Collections.emptyList();
    	}

    	LogHelper.debug(true, this, "HERE:OCT22:SEARCH:B");
		synchronized (this) {
	        try {
	        	db = DatabaseHelper.instance().getReadableDatabase();
	        	String cat = LOCALE;
	        	
	        	String sql;
	    		String[] bindargs;
	    		// Full-text search on the ltext table, the last word as a prefix. Each word is quoted, so
	    		// quotes, brackets or a leading minus in the text are read as text, not query syntax.
	    		sql = "SELECT guid FROM ltext_" + cat + " WHERE ltext_" + cat + " MATCH ? ORDER BY UPPER(TITLE)";
	    		// Example: the text Casa "Loma" tour becomes "Casa" "Loma" "tour*". An empty text
	    		// becomes "*".
	    		bindargs = new String[] {"\"" + _text.replace('"', ' ').trim().replaceAll("\\s+", "\" \"") + "*\""};
	    		cursor = db.rawQuery(sql, bindargs);
	    		if (cursor.moveToFirst()) {
	    			do {
						String guid = StringHelper.unnulled(cursor.getString(0));
						guids.add(guid);
	    			} while (cursor.moveToNext());
	    		}
	        } finally {
	    		if (cursor != null) {
	    			try { cursor.close(); } catch (Exception x) {}
	    		}
	    		if (db != null) {
	    			try { db.close(); } catch (Exception x) {}
	    		}
	    	}
		}
		LogHelper.debug(true, this, "HERE:OCT22:SEARCH:C");
	
		// Results follow the in-memory list order, not the title order of the query, because the
		// matching guids pass through a HashSet.
		ArrayList<Location> results = new ArrayList<Location>();
		for (Location l : this.locations) {
			if (guids.contains(l.getGUID())) {
				results.add(l);
			}
		}
		LogHelper.debug(true, this, "HERE:OCT22:SEARCH:D");
		
		return results;
	}

	@Override
	public List<Location> findLocationsWithTheme(Theme _theme) {
		if (_theme == null || this.tguid2locations == null) {
			return Collections.emptyList();
		}
		List<Location> ls = this.tguid2locations.get(_theme.getGUID());
		if (ls == null) {
			return Collections.emptyList();
		}
		return ls;
	}

	@Override
	public List<Location> findLocationsWithThemes(List<Theme> _themes) {
		if (_themes == null || this.locations == null) {
			return Collections.emptyList();
		}
		List<Location> ret = new ArrayList<Location>();
		for (Location l : this.locations) {
			boolean has = true;
			for (Theme t : _themes) {
				if (!l.hasTheme(t)) {
					has = false;
					break;
				}
			}
			if (has) {
				ret.add(l);
			}
		}
		return ret;
	}
	
	@Override
	public Location findLocationWithGUID(String _guid) {
		// This is a linear scan over all locations; none are in memory before a load or after
		// scrubMemory.
		if (this.locations == null) {
			return null;
		}
		for (Location l : this.locations) {
			if (StringHelper.isSame(l.getGUID(), _guid)) {
				return l;
			}
		}
		return null;
	}

	@Override
	public List<Location> getLocations() {
		return this.locations;
	}

	@Override
	public int nlocations() {
		return this.locations == null ? 0 : this.locations.size();
	}

	public void dump()
	{
	}

	@Override
	public void persistAnnotations()
	{
		LogHelper.debug(false, this, "LocationManager.loadAnnotations", "------------------------", "loading=", this.loading);
		// Skipped while a load runs, so the file is not overwritten before favorites have been
		// restored from it, and while no locations are in memory (before a load, after scrubMemory).
		if (this.loading > 0 || this.locations == null) {
			return;
		}
		try {
			JSONArray lannotations = new JSONArray();
			// Only favorites are written, each as an object with its guid and "favorite": true, so
			// locations that are not favorites leave no entry in the file.
			for (Location l : LocationManager.instance.getLocations()) {
				JSONObject lannotation = null;
				if (l.isFavorite()) {
					if (lannotation == null) {
						lannotation = new JSONObject();
					}
					lannotation.put("guid", l.getGUID());
					lannotation.put("favorite", true);
				}
				if (lannotation != null) {
					lannotations.put(lannotation);				
				}
			}
			
			DABIO.writeToFile(AbstractDAB.ANNOTATIONS_PATH, lannotations);
			LogHelper.debug(true, this, "LocationManager.persistAnnotations", "saved annotations", "lannotations=", lannotations);
		} catch (JSONException x) {
			LogHelper.error(true, this, "LocationManager.persistAnnotations", "unexpected exception", "x=", x);
		}
	}
	
	private void loadAnnotations()
	{
		LogHelper.debug(false, this, "LocationManager.loadAnnotations", "------------------------", "loading=", this.loading);
		try {
			// Raised while favorites are restored, so persistAnnotations skips writing during the
			// restore.
			this.loading += 1;
			JSONArray lannotations = DABIO.loadJSONArrayFromFile(AbstractDAB.ANNOTATIONS_PATH);
			LogHelper.debug(true, this, "LocationManager.loadAnnotations", "loaded annotations", "lannotations=", lannotations);
			if (lannotations == null) {
				return;
			}
			
			for (int lai = 0; lai < lannotations.length(); lai++) {
				JSONObject lannotation = lannotations.getJSONObject(lai);
				String guid = ItemJSON.getString(lannotation, "guid", null);
				if (StringHelper.isEmpty(guid)) {
					LogHelper.debug(true, this, "LocationManager.loadAnnotations", "missing GUID");
					continue;
				}
				Location l = this.findLocationWithGUID(guid);
				if (l == null) {
					LogHelper.debug(true, this, "LocationManager.loadAnnotations", "could not find location with GUID", "guid=", guid);
					continue;
				}
				{
					boolean favorite = ItemJSON.getBoolean(lannotation, "favorite", false);
					// A stored false is applied as well, clearing a favorite that was already set.
					l.setFavorite(favorite);
				}
			}
		} catch (JSONException x) {
			LogHelper.error(true, this, "LocationManager.loadAnnotations", "unexpected exception=", x);
		} finally {
			this.loading -= 1;
		}
	}


	@Override
	public void addOrUpdateLocation(JSONObject _ld)
	{
		LogHelper.debug(true, this, "addOrUpdateLocation", "update location", "ld=", _ld);
		synchronized (this) {
			SQLiteDatabase db = null; 
			try
			{
				db = DatabaseHelper.instance().getReadableDatabase();
		
				DatabaseHelper.instance().addOrUpdateLocation(db, _ld, LOCALE);
			} catch (Exception x) {
				LogHelper.error(true, this, "removeLocationByGUID", "unexpected exception=", x);
			} finally {
				if (db != null) {
					try { db.close(); } catch (Exception x) {}
				}
			}
		}
	}

	@Override
	public void removeLocationByGUID(String _guid)
	{
		LogHelper.debug(true, this, "removeLocationByGUID", "guid=", _guid);
		synchronized (this) {
			SQLiteDatabase db = null; 
			try
			{
				db = DatabaseHelper.instance().getReadableDatabase();
		
				DatabaseHelper.instance().removeLocationByGUID(db, _guid, LOCALE);
			} catch (Exception x) {
				LogHelper.error(true, this, "removeLocationByGUID", "unexpected exception=", x);
			} finally {
				if (db != null) {
					try { db.close(); } catch (Exception x) {}
				}
			}
		}
	}
}
