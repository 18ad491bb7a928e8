/*
 * Keeps the program's locations in a list read from a JSON array file, preferring the updated copy
 * over the original. Events that have already ended are dropped, and saved favorites from the
 * annotations file are then applied. Queries scan that list in order and return new lists, so
 * loadLocations must have succeeded before any query other than nlocations is called. A loading
 * counter, raised during both loads, stops persistAnnotations from rewriting the annotations file
 * while favorites are being applied.
 */
package com.syvito.common;

import com.syvito.helper.DateHelper;
import com.syvito.helper.LogHelper;
import com.syvito.helper.StringHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationManagerJSON extends LocationManager {
    
	// ============================================================================================
	// instance fields
	// ============================================================================================
	
    private int loading;

	private List<Location> locations;
	
    // ============================================================================================
	// load / persist
	// ============================================================================================
	
	@Override
	public void scrubMemory() {
		// Lets every location drop its caches, then discards the list; until loadLocations runs
		// again, getLocations returns null and nlocations returns 0.
		if(locations != null) {
			for(Location location : locations)
				location.scrubMemory();
			locations.clear();
			locations = null;
			
			System.gc();
		}
	}
	
    @Override
	public void loadLocations() {
    	try {
        	LogHelper.debug(true, this, "loadLocations", "started", this.loading);
    		// Raised for the whole load so that persistAnnotations writes nothing meanwhile; the
    		// finally block lowers it again on every exit.
    		loading++;

    		// When neither file yields an array, the method returns early and any earlier list
    		// stays in place.
    		JSONArray ds = DABIO.loadJSONArrayFromFile(AbstractDAB.LOCATIONS_JSON_UPDATED);
    		if(ds == null)
    			ds = DABIO.loadJSONArrayFromFile(AbstractDAB.LOCATIONS_JSON_ORIGINAL);
    		if(ds == null) {
    			System.err.println("DAM.loadApp: _locationds is null -- THINGS IS WRONG");
    			return;
    		}
    		
    		// Event ends are compared with this as strings, so for ends in the same ISO form an
    		// event ending today is kept and one that ended yesterday is dropped.
    		String today = DateHelper.isoFormatDate(new Date());
    		// The new list replaces the old one before parsing, so a JSONException from a
    		// malformed entry leaves only the entries read so far and skips loadAnnotations.
    		locations = new ArrayList<Location>();
    		Location location;
    		String event_end;
    		for(int di = 0; di < ds.length(); di++) {
				location = new LocationJSON(ds.getJSONObject(di));

				// keep non-events and events that have not ended yet
				if(location.isEvent() == false || StringHelper.isEmpty(event_end = location.getEventEnd()) || event_end.compareTo(today) >= 0)
					locations.add(location);
			}

			// Runs after the list is complete because favorites are matched to locations by GUID.
			this.loadAnnotations();

	    	LogHelper.debug(true, this, "loadLocations", "finished");

    	} catch(JSONException x) {
        	LogHelper.debug(true, this, "loadLocations", "failed with exception", x);
    	} finally {
    		loading--;
    	}
	}
    
	@Override
	public List<Location> findLocationsWithTheme(Theme _theme) {
		List<Location> results = new ArrayList<Location>();

		for(Location l : locations) {
			if(l.hasTheme(_theme))
				results.add(l);
		}
		
		return results;
	}

	/**
	 * A location is kept only if it has every given theme, so an empty theme list keeps all
	 * locations.
	 */
	@Override
	public List<Location> findLocationsWithThemes(List<Theme> _themes) {
		List<Location> results = new ArrayList<Location>();

		for(Location l : locations) {
			boolean all = true;
			for(Theme t : _themes) {
				if(l.hasTheme(t) == false) {
					all = false;
					break;
				}
			}
			if(all)
				results.add(l);
		}
		
		return results;
	}

	/**
	 * Linear scan by GUID in which the first match wins if GUIDs repeat; null means no location
	 * has that GUID.
	 */
	@Override
	public Location findLocationWithGUID(String _guid) {
		for(Location location : locations) {
			if(StringHelper.isSame(location.getGUID(), _guid))
				return location;
		}
		return null;
	}

	@Override
	public List<Location> findLocationsMatching(String _text) {
		ArrayList<Location> ls = new ArrayList<Location>();
		// Reads the list through the shared instance rather than through this object's field.
		for(Location l : LocationManager.instance.getLocations()) {
			if(LocationHelper.isMatch(l, _text))
				ls.add(l);
		}
			
		return ls;
	}

	@Override
	public List<Location> getLocations() {
		return this.locations;
	}
	
	/**
	 * The only query that accepts a list not yet loaded or already scrubbed.
	 */
	@Override
	public int nlocations() {
		return this.locations == null ? 0 : this.locations.size();
	}
	
	
	
	// ============================================================================================
	// annotations
	// ============================================================================================

	@Override
	public void persistAnnotations() {
	    // Writes one {guid, favorite: true} object per favorite location and nothing for the
	    // others, so the whole file is rewritten each time and holds only favorites. A location
	    // that is no longer a favorite simply drops out of it.
	    LogHelper.debug(false, this, "LocationManager.loadAnnotations", "------------------------", "loading=", loading);
		// nothing is written while annotations are being loaded
		if(loading > 0)
			return;

	    try {
			JSONArray lannotations = new JSONArray();
			for(Location l : LocationManager.instance.getLocations()) {
			    JSONObject lannotation = null;
			    if(l.isFavorite()) {
			        if(lannotation == null)
			            lannotation = new JSONObject();
			            lannotation.put("guid", l.getGUID());
				        lannotation.put("favorite", true);
			    }

	            if(lannotation != null)
	                lannotations.put(lannotation);
			}
			DABIO.writeToFile(AbstractDAB.ANNOTATIONS_PATH, lannotations);
			LogHelper.debug(true, this, "LocationManager.persistAnnotations", "saved annotations", "lannotations=", lannotations);
	    } catch(JSONException x) {
			LogHelper.error(true, this, "LocationManager.persistAnnotations", "unexpected exception", "x=", x);
	    }
	}
	
	/**
	 * Looks up each saved GUID and sets its favorite flag; entries without a GUID, or whose
	 * location is no longer loaded, are logged and skipped. Raising loading first stops
	 * setFavorite's persist call from writing the file while it is being read. A missing file
	 * leaves every flag unchanged, and a JSONException stops processing at the failing entry.
	 */
	private void loadAnnotations() {
	    LogHelper.debug(false, this, "LocationManager.loadAnnotations", "------------------------", "loading=", this.loading);
	    try {
	    	this.loading++;
	        JSONArray lannotations = DABIO.loadJSONArrayFromFile(AbstractDAB.ANNOTATIONS_PATH);
	        LogHelper.debug(true, this, "LocationManager.loadAnnotations", "loaded annotations", "lannotations=", lannotations);
	        if(lannotations == null)
	            return;
	            
	        JSONObject lannotation;
	        for(int lai = 0; lai < lannotations.length(); lai++) {
        		lannotation = lannotations.getJSONObject(lai); 
        		String guid = ItemJSON.getString(lannotation, "guid", null);
        		if(StringHelper.isEmpty(guid)) {
    		        LogHelper.debug(true, this, "LocationManager.loadAnnotations", "missing GUID");
        		} else {
        			Location l = this.findLocationWithGUID(guid);
        			if(l == null) {
        		        LogHelper.debug(true, this, "LocationManager.loadAnnotations", "could not find location with GUID", "guid=", guid);
        			} else {
        				boolean favorite = ItemJSON.getBoolean(lannotation, "favorite", false);
        				l.setFavorite(favorite);
        			}
        		}
	        }
	    } catch(JSONException x) {
			LogHelper.error(true, this, "LocationManager.loadAnnotations", "unexpected exception", "x=", x);
	    } finally {
	    	this.loading--;
	    }
	}

	@Override
	public void addOrUpdateLocation(JSONObject _ld) {
		LogHelper.error(true, this, "addOrUpdateLocation", "not implemented here", "ld=", _ld);
	}

	@Override
	public void removeLocationByGUID(String _guid) {
		LogHelper.error(true, this, "removeLocationByGUID", "not implemented here", "guid=", _guid);
	}
}
