/*
 * Holds locations in memory, keyed by GUID, and loads a JSON file the first time instance() is
 * called; persist saves the current favorites back to that file. Only favorites that are
 * LocationJSON get written, each as a copy of its data object with latitude and longitude added
 * when the LL is valid. restore rebuilds LocationJSON objects, marks every one as a favorite, and
 * puts them back. The file path is resolved once from TTDAB's original directory and cached in the
 * static dbPath.
 */
package com.dralelio.tt;

import com.syvito.common.DABIO;
import com.syvito.common.LL;
import com.syvito.common.Location;
import com.syvito.common.LocationJSON;
import com.syvito.helper.LogHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TTTransientDB {

	/**
	 * Keys under which the coordinates are stored alongside the data object's own fields.
	 */
	static final String LKEY_LATITUDE = "latitude";
	static final String LKEY_LONGITUDE = "longitude";
	
	private HashMap<String, Location> ld;
	static String dbPath = null;

	private static TTTransientDB singleton;

	static public TTTransientDB instance() {
		if (singleton == null) {
			singleton = new TTTransientDB();
			singleton.restore();
		}
		return singleton;
	}

	private TTTransientDB() {
		ld = new HashMap<String, Location>();
	}

	public void put(Location _l) {
		if (_l == null) {
			TT.errorNullValue("TTTransientDB.put", "_l is null");
		} else {
			// A location with the same GUID replaces the earlier entry.
			ld.put(_l.getGUID(), _l);
		}
	}

	public Location get(String _guid) {
		Location result = null;
		if (_guid == null) {
			TT.errorNullValue("TTTransientDB.get", "_guid is null");
		} else {
			result = ld.get(_guid);
		}
		return result;
	}

	/**
	 * A new list is built on each call, in the map's iteration order, which carries no meaning.
	 */
	public List<Location> favorites() {
		List<Location> result = new ArrayList<Location>();
		for (Location l : ld.values()) {
			if (l.isFavorite()) {
				result.add(l);
			}
		}
		return result;
	}

	// ---------- Persistence

	private String dbPath() {
		String result = null;
		// The path is cached only on success; after a failure this returns null and tries again on
		// the next call.
		if (dbPath == null) {
			TTDAB dab = TTDAB.instance();
			if (dab == null) {
				LogHelper.error(true, this, "TTTransientDB.dbPath", "dab == null: SERIOUS PROBLEM");
			} else {
				File root = dab.getOriginalDir();
				if (root == null) {
					LogHelper.error(true, this, "TTTransientDB.dbPath", "root == null: SERIOUS PROBLEM");
				} else {
					dbPath = new File(root, "transient-favorites.json").getAbsolutePath();
				}
			}
		}
		result = dbPath;
		return result;
	}

	public void persist() {
		try {
			JSONArray lds = new JSONArray();
			for (Location l : favorites()) {
				if (l instanceof LocationJSON) {
					// Parsing the string form makes a separate object, so adding the coordinates
					// leaves the location's own data untouched.
					JSONObject ld = new JSONObject(l.getD().toString());
					final LL ll = l.getLL();
					if (ll.isValid()) {
						ld.put(LKEY_LATITUDE, ll.latitude);
						ld.put(LKEY_LONGITUDE, ll.longitude);
					}
					lds.put(ld);
				}
			}
			// The file is written with only the current favorites, so locations that are not
			// favorites are not saved.
			DABIO.writeToFile(dbPath(), lds);
			LogHelper.debug(true, this, "TTTransientDB.persist", "saved annotations", "ls=", lds);
		} catch (Exception x) {
			LogHelper.error(true, this, "TTTransientDB.persist", "unexpected exception", x);
		}
	}

	public void restore() {
		try {
			JSONArray lds = DABIO.loadJSONArrayFromFile(dbPath());
			if (lds == null) {
				TT.errorNullValue("TTTransientDB.restore", "DABIO.loadJSONArrayFromFile(dbPath())");
			} else if (lds.length() == 0) {
				// Don't process empty sets
			} else {
				// Each entry has its own try, so one bad entry is logged and skipped without
				// losing the rest.
				for (int ldi=0; ldi<lds.length(); ldi++) {
					try {
						JSONObject ld = lds.getJSONObject(ldi);
						LocationJSON l = new LocationJSON("");
						l.setD(ld);
						if (ld.has(LKEY_LATITUDE) && ld.has(LKEY_LONGITUDE)) {
							// Coordinates are set only when both keys are present.
							l.setLL(new LL(ld.getDouble(LKEY_LATITUDE), ld.getDouble(LKEY_LONGITUDE)));
						}
						// Only favorites are ever persisted, so the flag is restored on every
						// entry.
						l.setFavorite(true);
						put(l);
					} catch (JSONException x) {
						LogHelper.error(true, this, "TTTransientDB.restore", "ldi=", ldi, "unexpected exception", x);
					}
				}
			}
		} catch (Exception x) {
			LogHelper.error(true, this, "TTTransientDB.persist", "unexpected exception", x);
		}
	}

}
