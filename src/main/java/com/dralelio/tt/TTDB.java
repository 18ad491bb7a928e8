/*
 * Loads the location and theme managers once on a background thread, then acts as a lookup layer
 * over them. It finds themes by fixed title or GUID, finds locations by theme, GUID or favourite
 * flag, and maps a location or theme to one of the classification strings. A volatile load_state
 * only moves forward, from LOAD_NEW to LOAD_LOADING to LOAD_LOADED. instance() waits until it
 * reaches LOAD_LOADED, so instance methods run against loaded managers. The theme accessors look a
 * theme up by title on every call, and classify compares against those results by reference.
 */
package com.dralelio.tt;

import com.syvito.common.Location;
import com.syvito.common.LocationHelper;
import com.syvito.common.LocationManager;
import com.syvito.common.Theme;
import com.syvito.common.ThemeManager;
import com.syvito.helper.LogHelper;
import com.syvito.helper.StringHelper;
import com.bravavik.db.DBLocationManager;
import com.bravavik.db.DBThemeManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TTDB {

	
    static final int LOAD_NEW = 0, LOAD_LOADING = 1, LOAD_LOADED = 2;
    /**
     * Volatile so that threads polling in dbBusyWaitUntilLoaded see the LOADED write made by the
     * loader thread.
     */
    static volatile int load_state = LOAD_NEW;
	
    

    ///////////////////////////////////////////////////////////////////////
    // Xkeys.

    public static final String 	XKEY_ACTION         = "action",
    							XKEY_ICON_NAME      = "iconName",
    							XKEY_SKIP_DETAIL    = "_skip_detail";

    public static String		XKEY_ACTION_MAP    	= "map",
    							XKEY_ACTION_PHONE   = "phone",
    							XKEY_ACTION_DETAIL  = "detail";

    
    
    
    ///////////////////////////////////////////////////////////////////////
    // Theme classifications.

   
	public static final String  THEME_SHOPPING   = "SHOPPING",
		                        THEME_DINING     = "DINING",
    	                        THEME_ATTRACTIONS = "ATTRACTIONS",
        	                    THEME_NEIGHBOURHOODS = "NEIGHBOURHOODS",
            	                THEME_EVENTS     = "EVENTS",
                	            THEME_HOTELS     = "HOTELS",
                                
                                THEME_WINTER_PARTICIPANTS = "WINTER_PARTICIPANTS",
                                THEME_WINTER_SNOWMEN = "WINTER_SNOWMEN";

    
    
    
    ///////////////////////////////////////////////////////////////////////
    // Statics.

    static class DBLoader implements Runnable {
    	/**
    	 * The check-and-set under the DBLoader.class lock lets only the first loader leave
    	 * LOAD_NEW. Threads started while a load is running or already done return at once, so
    	 * repeated starts never load twice.
    	 */
    	public void run() {
    		
    		synchronized(DBLoader.class) {
    			if (load_state != LOAD_NEW)
    				return;
    			load_state = LOAD_LOADING;
    		}
    		
    		// location manager
			if (LocationManager.instance == null) {
				TTDAB.instance();
				DBLocationManager.instance();
				LocationManager.instance.loadLocations();
			}
			
			// theme manager
			if (ThemeManager.instance == null) { 
				TTDAB.instance();
				DBThemeManager.instance();
				ThemeManager.instance.loadThemes();
			}

			// done
			load_state = LOAD_LOADED;
    		TTPostHelper.postDBReady(null);
	    }		
	};

    /**
     * Starts a new loader thread on each call made before loading finishes; DBLoader's own state
     * check makes the extra threads exit at once.
     */
    public static synchronized void dbLoadInBackground() {
    	if (load_state != LOAD_LOADED)
    		new Thread(new DBLoader()).start();
    }

    /**
     * Polls every 50 ms until loading is done. An interrupt is caught and polling carries on.
     */
    public static void dbBusyWaitUntilLoaded() {
    	dbLoadInBackground();
    	while (load_state != LOAD_LOADED)
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {}
    }

    public static boolean dbIsReady(){
    	return load_state == LOAD_LOADED;
    }

	private TTDB() {};

	static TTDB instance = null;;
	/**
	 * Creates the singleton on first call and on every call waits for loading, so a caller may
	 * block; once loading is done the wait returns immediately.
	 */
	public static TTDB instance () {
		if (instance == null)
			instance = new TTDB();
		dbBusyWaitUntilLoaded();
		return instance;
	}
    
    

    

    
    ///////////////////////////////////////////////////////////////////////
    // Themes.
    
    
	public Theme themeDining() {
		return ThemeManager.instance.getThemeByTitle("Dining");
	}
	public Theme themeAttractions() {
		return ThemeManager.instance.getThemeByTitle("Attractions");
	}
	public Theme themeNeighbourhoods() {
		return ThemeManager.instance.getThemeByTitle("Neighbourhoods");
	}
	public Theme themeHotels() {
		// The hotels theme is stored under the title Accommodations.
		return ThemeManager.instance.getThemeByTitle("Accommodations");
	}
	public Theme themeShopping() {
		return ThemeManager.instance.getThemeByTitle("Shopping");
	}
	public Theme themeEvents() {
		return ThemeManager.instance.getThemeByTitle("Events");
	}
	public Theme themeTaxis() {
		return ThemeManager.instance.getThemeByTitle("Taxis (TRANS)");
	}
	public Theme themeExploreToronto() {
		return ThemeManager.instance.getThemeByTitle("Explore Toronto");
	}
	public Theme themeWinterSnowmen() {
		return ThemeManager.instance.getThemeByTitle("Snowmen");
	}
	public Theme themeWinterParticipants() {
		return ThemeManager.instance.getThemeByTitle("Participants");
	}
	
	static List<Theme> ts;

	static Theme themeServices = null;
	/**
	 * Unlike the other accessors this is not a manager lookup: a Theme titled Services is built on
	 * first call and cached in a static, so it is never the manager's object.
	 */
	public Theme themeServices() {
		if (themeServices == null) {
			themeServices = new Theme("Services");
		}
		
		return themeServices;
	}
	
	// locations
	public List<Location> locationsInTheme (Theme _theme) {
        // A null theme gives an immutable empty list. Otherwise the manager's result is returned
        // as is; a null or empty result is only logged, so callers may get null.
        List<Location> ls;
        if (_theme == null)
            ls = Collections.emptyList();
        else {
        	ls = LocationManager.instance.findLocationsWithTheme(_theme);
        	if (ls == null || ls.size() == 0)
        		LogHelper.debug(true, this, "locationsInTheme got nothing", "THEME.guid=", _theme);
        }
        return ls;
	}
	
	// subthemes
	public List<Theme> subthemesForTheme (Theme _theme) {
		return _theme == null ? Collections.<Theme>emptyList()
		                      : _theme.getSubthemes();
	}
	
	
	// favourites
	public List<Location> favorites() {

		// collect favorites
		List<Location> ls = new ArrayList<Location>();
		// Scans every location held by DBLocationManager and keeps the favourites in that order,
		// building a new list on each call.
		for(Location l: DBLocationManager.instance().getLocations()) {
			if (l.isFavorite())
				ls.add(l);
		}
		
		return ls;
	}

	// neighbourhood
	public List<Location> neighbourhoods () {
		Theme t;
		List<Location> ls;
		if ((t = themeNeighbourhoods()) == null) {
			TT.errorNullValue("neighbourhoods", "themeNeighbourhoods()");
			ls = Collections.<Location>emptyList();
		} else
			ls = locationsInTheme(t);
		
		return ls;
	}
	
	// hotels
	public List<Location> hotels () {
		Theme t;
		List<Location> ls;
		// Sorts the list returned by locationsInTheme by title. A missing theme is reported and
		// gives an immutable empty list.
		if ((t = themeHotels()) == null) {
			TT.errorNullValue("hotels", "themeHotels()");
			ls = Collections.<Location>emptyList();
		} else if ((ls = locationsInTheme(t)) != null) {
			LocationHelper.sortTitle(ls);
		}
		
		return ls;
	}
	
	// guid
	public Location locationByGUID(String _guid) {
		Location l;
		// An empty GUID is reported and gives null. Otherwise the main location manager is
		// searched first and TTTransientDB second, and a miss in both gives null.
		if (StringHelper.isEmpty(_guid)) {
			TT.errorStringEmpty("locationByGUID", "_guid");
			l = null;
		} else {
			if ((l = LocationManager.instance.findLocationWithGUID(_guid)) == null) {
				
				// try looking thru our TransientDB
				if ((l = TTTransientDB.instance().get(_guid)) == null)
					l = null;
			}
		}		
		
		return l;
	}
	
	// guid
	public Theme themeByGUID(String _guid) {
		Theme t;
		if (StringHelper.isEmpty(_guid)) {
			TT.errorStringEmpty("themeByGUID", "_guid");
			t = null;
		} else
			t = ThemeManager.instance.getThemeByGUID(_guid);
		
		return t;
	}

	// title
	public Theme themeByTitle(String _title) {
		Theme t;
		if (StringHelper.isEmpty(_title)) {
			TT.errorStringEmpty("themeByTitle", "_title");
			t = null;
		} else
			t = ThemeManager.instance.getThemeByTitle(_title);
		
		return t;
	}

	// classification helpers
	public String classify(Location _l) {
		String s;
		// Neighbourhood membership takes precedence: such a location classifies as NEIGHBOURHOODS
		// whatever LocationHelper.majorTheme returns.
		if (isNeighbourhood(_l)) {
			s = THEME_NEIGHBOURHOODS;
		} else {
			Theme t = LocationHelper.majorTheme(_l);
			s = (t == null) ? null : classify(t);
		}
		
		return s;
	}

	public String classify(Theme _theme) {
		// Compares by identity, in this order, against fresh title lookups. A theme outside the
		// chain, such as hotels or services, gives null. Because == is used, a null argument
		// matches the first accessor that also returns null; with no Shopping theme,
		// classify(null) gives SHOPPING.
		return 	  (_theme == themeShopping())     ? THEME_SHOPPING
				: (_theme == themeDining())       ? THEME_DINING 
				: (_theme == themeAttractions())  ? THEME_ATTRACTIONS
				: (_theme == themeNeighbourhoods()) ? THEME_NEIGHBOURHOODS
				: (_theme == themeEvents())       ? THEME_EVENTS
				: (_theme == themeWinterSnowmen()) ? THEME_WINTER_SNOWMEN
				: (_theme == themeWinterParticipants()) ? THEME_WINTER_PARTICIPANTS
				: null;
	}
	
	public boolean isNeighbourhood(Location _l) {
		// A null location is never a neighbourhood.
		return _l == null ? false : _l.hasTheme(themeNeighbourhoods());
	}	
}
