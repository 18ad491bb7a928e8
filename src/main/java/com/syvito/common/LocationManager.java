/*
 * Declares the location store that the rest of the program reaches through the static instance. It
 * covers loading, persisting favorites, releasing memory, and queries by theme, GUID or text,
 * while subclasses supply the storage.
 */
package com.syvito.common;

import com.syvito.helper.LogHelper;

import java.util.List;

import org.json.JSONObject;

public abstract class LocationManager {
	
	public static LocationManager instance;
	
	/**
	 * The first manager constructed becomes the shared instance; a later one only logs an error
	 * and is not installed, so calls through instance still reach the first.
	 */
	public LocationManager() {
		if(instance != null)
			LogHelper.error(true, this, "LocationManager: serious error - bundle has already been created");
		else
			instance = this;
	}
	
	// ============================================================================================
	// instance fields
	// ============================================================================================
	
    private int loading;

	private List<Location> locations;
	
    // ============================================================================================
	// load / persist
	// ============================================================================================

    public abstract void loadLocations();
    public abstract void addOrUpdateLocation(JSONObject _ld);
    public abstract void removeLocationByGUID(String _guid);
	/**
	 * LocationJSON calls this whenever a location's favorite flag changes.
	 */
	public abstract void persistAnnotations();
	
	public abstract void scrubMemory();
	
	// ============================================================================================
	// queries
	// ============================================================================================
	
	public abstract List<Location> findLocationsWithTheme(Theme _theme);
	public abstract List<Location> findLocationsWithThemes(List<Theme> _themes);
	public abstract Location findLocationWithGUID(String _guid);
	public abstract List<Location> findLocationsMatching(String _text);
	public abstract List<Location> getLocations();
	public abstract int nlocations();
}
