/*
 * Holds the filter state for one theme and turns it into location and subtheme lists drawn from
 * TTDB. The state covers what (all, popular or a chosen theme), where (near the user, near the
 * saved hotel, or inside a neighbourhood), a date, a shared query and a secondary theme GUID.
 * filterForTheme caches one filter per theme GUID in a static map, so every screen for a theme
 * shares and changes the same object. Each setter updates its field, then posts a filter-changed
 * notification. _rawLocationsForTheme is the one pipeline; getLocations, the subtheme lists and
 * getNeighbourhoodsInFilter all go through it.
 */
package com.dralelio.tt;

import android.app.Activity;
import android.content.Context;

import com.syvito.common.Location;
import com.syvito.common.LocationHelper;
import com.syvito.common.Theme;
import com.syvito.helper.DateHelper;
import com.syvito.helper.StringHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONException;

public class TTFilter {
	
	///////////////////////////////////////////////////////////////////////
    // Filter.
	
	static HashMap<String, TTFilter> filterd = new HashMap<String, TTFilter>();
	
	public static String lWhereNearbyMe = "Nearby",
			   lWhereAll    = "All",
			   lSelectQuery = "Select a service";
	
	///////////////////////////////////////////////////////////////////////
    // Statics.
	
	public static TTFilter filterForTheme(String _themeGUID) {
		// HashMap accepts a null key, so every caller without a GUID shares one filter. Filters
		// stay in the map for as long as the class is loaded, and no code here removes them.
		TTFilter filter = filterd.get(_themeGUID);
		if (filter == null) {
			filter = new TTFilter(_themeGUID);
			filterd.put(_themeGUID, filter);
		}
		
		return filter;
	}

	public static TTFilter filterFromActivity(Activity _activity) {
		// A missing GUID is only reported; a filter is still fetched or created for it.
		String guid = _activity.getIntent().getStringExtra(TT.IKEY_THEME_GUID);
		if (StringHelper.isEmpty(guid))
			TT.errorStringEmpty("TTFilter.filterFromActivity", "IKEY_THEME_GUID");
		
		return TTFilter.filterForTheme(guid);
	}
	
	
	///////////////////////////////////////////////////////////////////////
    // Ivars.

	public enum What {
		All, Popular, Theme
	}
	
	public enum Where {
		NearbyMe, NearbyMyHotel, Neighbourhood
	}

	// strings 
	String  lWhatAll     = "All types",
		    lWhatPopular = "Popular";
		   
	public String getTitle() {
		// Resolved on every call, so a GUID that no longer matches a theme gives Unknown.
		Theme theme = TTDB.instance().themeByGUID(themeGUID);
		return theme != null ? theme.getTitle() : "Unknown";
	}

	///////////////////////////////////////////////////////////////////////
    // Theme.

    
	String themeGUID;
	
	/**
	 * Protected so that base-class filters come through filterForTheme and land in the shared
	 * cache.
	 */
	protected TTFilter(String _themeGUID) {
		themeGUID = _themeGUID;
	}
	
	public Theme getTheme() {
		return TTDB.instance().themeByGUID(themeGUID);
	}
	
	public String getThemeGUID() {
		return themeGUID;
	}
	
	public List<Theme> getSubthemes() {
		Theme theme = TTDB.instance().themeByGUID(themeGUID);
		return theme == null ? Collections.<Theme>emptyList() : TTDB.instance().subthemesForTheme(theme);
	}

	
	
    // subclass override to refine w/ theme's subthemes
	public List<Theme> getSubthemesRestrictedByFilter() {
		// Each subtheme is copied, and the copy's locations are replaced by those passing the
		// unsorted pipeline for that subtheme alone. Copies with no survivors are dropped, so the
		// manager's own themes are left unchanged. A JSONException from copying skips just that
		// subtheme.
		Theme theme = TTDB.instance().themeByGUID(themeGUID);
		List<Theme> nts;				
		if (theme == null)			
			nts = Collections.<Theme>emptyList();

		else {
			nts = new ArrayList<Theme>();
			List<Theme> subthemes = TTDB.instance().subthemesForTheme(theme);
					   
			Theme nt;
			for(Theme st : subthemes) {
				try {
					nt = new Theme(st);					
					List<Location> nls = _rawLocationsForTheme(nt, null, false);
					if (nls.size() != 0) {
						nt.clearLocations();
						nt.addLocations(nls);					
						nts.add(nt);
					}
				} catch (JSONException x) {TT.errorIgnorableException("TTFilter.getSubthemesRestrictedByFilter", x);}
			}
		}
		
		return nts;
	}

	
	
	///////////////////////////////////////////////////////////////////////
    // Validate.
	public void validate(Context _context) {}

	
	
	///////////////////////////////////////////////////////////////////////
    // Locations.

    // subclass override to refine
	protected List<Location> _rawLocationsForTheme (Theme _theme, Theme _secondary, boolean _sort) {
		// Stages run in order: secondary theme, event date, then where. Each filtering stage
		// builds a new list instead of editing the previous one.
		List<Location> ls;
		
		// basic theme search
		if (_theme == null)
			ls = Collections.emptyList();
		else {

			// collect
			ls = TTDB.instance().locationsInTheme(_theme);
			
			// secondary
			if (_secondary != null) {
				// Keeps only locations that also carry the secondary theme, in their original
				// order.
				List<Location> nls = new ArrayList<Location>();
				for(Location l: ls) {
					if (l.hasTheme(_secondary))
						nls.add(l);
				}
	
				ls = nls;
			}
			
			// events : only those occurring on our date
			if (isEvent()) {
				List<Location> nls = new ArrayList<Location>();
				for(Location l: ls) {
					// For event themes, keeps locations whose date range covers the filter's date;
					// date() falls back to today if none was set.
					if (LocationHelper.isInDateRange(l, date()))
						nls.add(l);
				}
				
				ls = nls;
			}
			
			// where
            if (where == Where.Neighbourhood) {
            	// If the neighbourhood GUID no longer resolves, this stage is skipped and every
            	// location passes. Matching compares each location's neighbourhood name with the
            	// neighbourhood location's title.
            	Location whereLocation = getWhereNeighbourhood();
            	if (whereLocation != null) {
    				List<Location> nls = new ArrayList<Location>();
    				String whereName = whereLocation.getTitle();
    				for(Location l: ls) {
    					if (StringHelper.isSame(l.getNeighbourhood(), whereName))
    						nls.add(l);
    				}
            		
    				ls = nls;
            	}
            		
	            if (_sort) {
	            	// Distances are refreshed from the user's position before sorting, so the
	            	// order follows the latest fix.
	            	LocationHelper.updateDistanceUser(ls);
	            	LocationHelper.sortByDistanceTitle(ls);
	            }
           
            } else if (where == Where.NearbyMyHotel) {
            	// Distances are measured to the hotel only when it resolves; otherwise each
            	// location keeps its previous distance-to-location, which the sort and cutoff then
            	// use.
            	Location whereHotel = getWhereHotel();
            	if (whereHotel != null) {
		            for(Location l: ls)
		            	l.updateDistanceLocation(whereHotel);
            	}
            	// In hotel mode the sort and the distance cutoff both run whatever _sort says.
            	LocationHelper.sortByDistanceToLocationTitle(ls);
            	
            	// filter out entries that are too far away
           		List<Location> nls = new ArrayList<Location>();
           		for(Location l: ls) {
           			// Strictly below 8000 in getDistanceToLocation's units: a location at 7999.9
           			// stays, one at 8000 is dropped.
           			if (l.getDistanceToLocation() < 8000)
           				nls.add(l);
           		}
            	
            	ls = nls;
            	
            } else if (_sort) {
            	LocationHelper.updateDistanceUser(ls);
            	LocationHelper.sortByDistanceTitle(ls);
            }
		}
				
		return ls;
	}

    /**
     * When a what theme is set it replaces the filter's own theme rather than narrowing it, and
     * the result is always sorted.
     */
    public List<Location> getLocations() {
    	Theme t = getTheme();
    	List<Location> locations;
    	if (t == null)
    		locations = Collections.<Location>emptyList();
    	else {
    		// subclass override (ie: ExploreToronto)
    		Theme whatTheme = getWhatTheme();       
    		locations = (whatTheme != null) ? _rawLocationsForTheme(whatTheme, null, true)
									: _rawLocationsForTheme(t, null, true);
    	}
    	
    	return locations;
    }

    public List<Location> getLocationsSearch(String text) {
    	// Case-insensitive substring match on titles in the filtered list. Null or empty text
    	// keeps every location, since indexOf("") is 0. For example, text Bar matches a title
    	// Sports bar at index 7.
    	String s = StringHelper.unnulled(text).toLowerCase();
    	List<Location> nls = new ArrayList<Location>();
    	for(Location l: getLocations()) {
			String title = StringHelper.unnulled(l.getTitle());
			if (title.toLowerCase().indexOf(s) > -1)
				nls.add(l);
    	}
    	
    	return nls;
    }
        
    //what
	protected What what = What.All;

    public void setWhatAll()		{what = What.All ; TTPostHelper.postFilterChanged(null, this);}
    public void setWhatPopular()	{what = What.Popular ; TTPostHelper.postFilterChanged(null, this);}
    /**
     * A null GUID is ignored: what stays as it was and no notification is posted.
     */
    public void setWhatTheme(String _themeGUID) {
    	if (_themeGUID != null) {
	    	what = What.Theme ;
			whatGUID = _themeGUID;			
			TTPostHelper.postFilterChanged(null, this);
    	}
    }

	private String whatGUID;
	/**
	 * Gives null unless what is Theme, so an earlier whatGUID is ignored after setWhatAll or
	 * setWhatPopular.
	 */
	public Theme getWhatTheme() { return what != What.Theme ? null : TTDB.instance().themeByGUID(whatGUID);}
    
    
    public String whatText() {
    	String s;
    	switch(what) {
    	case All: 	s = lWhatAll; break;
    	case Popular: s = lWhatPopular; break;
    	case Theme: {
    		Theme t = TTDB.instance().themeByGUID(whatGUID);
    		// A trailing asterisk marks a theme GUID that no longer resolves.
    		s = (t == null) ? lWhatAll + "*" : t.getTitle();
    		break;
    	}
    	default:
    		s = lWhatAll + "*";
    	}

    	return s;
    }
    
    
    //where
	protected Where where = Where.NearbyMe;
	public Where where() {return where;}

	private String whereGUID;
	
    /**
     * Switching where leaves whereGUID as it was; it is read only while where is Neighbourhood.
     */
    public void setWhereNearbyMe()			{where = Where.NearbyMe ;		TTPostHelper.postFilterChanged(null, this);}
    public void setWhereNearbyMyHotel()		{where = Where.NearbyMyHotel ;	TTPostHelper.postFilterChanged(null, this);}
    public void setWhereNeighbourhood(String _neighbourhoodGUID) {
    	if (_neighbourhoodGUID != null) {
	    	where = Where.Neighbourhood ;
			whereGUID = _neighbourhoodGUID;			
			TTPostHelper.postFilterChanged(null, this);
    	}
    }

    public String whereText() {
    	String s;
      	switch(where) {
    	// Without a position fix the label reads All, because the pipeline then has no real user
    	// distance to go by.
    	case NearbyMe: 			s = TTProviderLL.hasLocation() ? lWhereNearbyMe : lWhereAll; break;
    	case NearbyMyHotel: {
    		// Looks up the GUID returned by TT.getMyHotel() on every call, so the label follows
    		// changes to it.
    		Location l = TTDB.instance().locationByGUID(TT.getMyHotel());
    		s = (l == null) ? lWhereNearbyMe + "*" : l.getTitle(); 
    		break;
    	}
    	case Neighbourhood: {
    		Location l = TTDB.instance().locationByGUID(whereGUID);
    		s = (l == null) ? lWhereNearbyMe + "*" : l.getTitle();
    		break;
    	}
    	default:
    		s = lWhereNearbyMe + "*";
    	}
    	
    	return s;
    }
    
    /**
     * Both getters return null unless the matching where mode is active.
     */
    public Location getWhereNeighbourhood() {return where != Where.Neighbourhood ? null : TTDB.instance().locationByGUID(whereGUID);}
    public String getWhereNeighbourhoodName() {
    	Location l = getWhereNeighbourhood();
    	return l == null ? null : l.getTitle();
    }
    public Location getWhereHotel() {return where != Where.NearbyMyHotel ? null : TTDB.instance().locationByGUID(TT.getMyHotel());}

    // additional
	public List<Location> getNeighbourhoodsInFilter() {		
		// Both fields are restored before returning and no notification is posted, so listeners
		// never see the temporary NearbyMe.
		Where old_where = where;
		What  old_what = what;
		where = Where.NearbyMe;
		
		HashSet<String> neighbourhoods = new HashSet<String>();
		// Names come from locations passing the event filter, whatever the current where. They
		// are then matched by title against the neighbourhood locations.
		for(Location l : _rawLocationsForTheme(getTheme(), null, false)) {
			String neighbourhood = l.getNeighbourhood();
			if (StringHelper.isNotEmpty(neighbourhood))
				neighbourhoods.add(neighbourhood);
		}
		
		List<Location> ls = new ArrayList<Location>();
		// The result keeps TTDB.neighbourhoods() order and includes each neighbourhood whose title
		// is among the collected names.
		for(Location l : TTDB.instance().neighbourhoods()) {
			if (neighbourhoods.contains(l.getTitle()))
				ls.add(l);
		}

		where = old_where;
		what = old_what;
		
		return ls;
	}


    
    
	///////////////////////////////////////////////////////////////////////
    // Date.

    private Date date;
	
	 public Date minDate() {return new Date();}
	 /**
	  * minDate is always now, so stepping back stops once the selected date is no longer after
	  * today by DateHelper.compareDate.
	  */
	 public boolean canDatePrev() {return DateHelper.compareDate(date(), minDate()) > 0;}
	 public void doDateNext() {
     	 date = DateHelper.addDays(date(), 1);
		 TTPostHelper.postFilterChanged(null, this);
	 }
	 public void doDatePrev() {
    	 date = DateHelper.addDays(date(), -1);
		 TTPostHelper.postFilterChanged(null, this);
	 }
	 public Date   date() {
		 // Defaults to today on first read; after setDate(null) the next read resets the date to
		 // today.
		 if (date == null) date = new Date();
		 return date;
	 }
	 public void   setDate(Date _date) {date = _date; TTPostHelper.postFilterChanged(null, this);}
	
	 public boolean isThisYear() {return DateHelper.getYear(date()) == DateHelper.getYear(null);}
         
	 public boolean isSelectedDate(Date _d) { 
		 Date now = date();
		 // Compares year, month and day only, so times of day are ignored.
		 return DateHelper.getYear    (now) == DateHelper.getYear(_d)
		     && DateHelper.getMonth   (now) == DateHelper.getMonth(_d)
		     && DateHelper.getDayOfMonth(now) == DateHelper.getDayOfMonth(_d);
	 }
	 
	 
	 boolean isEvent() {
		 Theme t = getTheme();
		 return t == null ? false : t.isEvent();
	 }

	 
	 
		///////////////////////////////////////////////////////////////////////
		// Query.

	 
	 public List<TTItemQuery> queries() {return Collections.<TTItemQuery>emptyList();}
	 	
	 /**
	  * Static, so the query is shared by every filter, including TTFilterExplore; setting it on
	  * one changes queryText and the notifications for all.
	  */
	 protected static TTItemQuery query = null;
	 public TTItemQuery getQuery() {return query;}
	 public void setQuery(TTItemQuery _item) {query = _item; TTPostHelper.postFilterChanged(null, this);}
	 public String queryText() {return query == null ? lSelectQuery : query.getTitle();}
	 	 
	 public boolean isQuery() {return false;}
	 public boolean isQuerying() {return false;}
	 
	 
	 
		///////////////////////////////////////////////////////////////////////
		// Explore Toronto support.

	 public boolean isExplore() {return false;}

	 private String pcategoryGUID;
	 public Theme getPTheme() {return TTDB.instance().themeByGUID(pcategoryGUID);}
	 public void setPTheme(String _guid) {
		 // Set without any check; an unknown GUID makes getPTheme return null.
		 pcategoryGUID = _guid;
		 TTPostHelper.postFilterChanged(null, this);
	 }

	 public String pcategoryText() {
		 return null;
	 };

 
	 
		///////////////////////////////////////////////////////////////////////
		// Omniture support.	
		
	 	public String omnitureSection() {
	 		Theme t = getTheme();
	 		// The report section is the theme title, or null when the theme GUID no longer
	 		// resolves.
	 		return t == null ? null : t.getTitle();
	 	}
	 	
	 	public String omnitureTheme() {
	 		String s;
	 		Theme t; 
	 		// All and Popular report the same label; a chosen theme reports its title, falling
	 		// back to AllTypes.
	 		switch(what) {
	 		case All        :	s = "AllTypes"; break;
	 		case Popular    :	s = "AllTypes"; break;
	 		case Theme      :	
	    		t = TTDB.instance().themeByGUID(whatGUID);
	    		s = (t == null) ? "AllTypes" : t.getTitle(); 
	    		break;

	    	default: s = "AllTypes"; break;
	    	}

	    	return s;
	 	}
	 	
	 	public String omnitureFilter() {
	 		String s;
	 		Location l;
	 		
	 		switch (where) {
	 		// Labels follow the mode: for a hotel titled Example the label is NearHotel Example,
	 		// with a space, while a neighbourhood gives InNeighbourhoodExample, with none. An
	 		// unresolved hotel or neighbourhood reports NearMe.
	 		case NearbyMe: s = TTProviderLL.hasLocation() ? "NearMe"
	 				                                      : "Alphabetical"; break;
			case NearbyMyHotel: 
	    		l = TTDB.instance().locationByGUID(TT.getMyHotel());
				s = (l == null) ? "NearMe" 
	    		                : "NearHotel " + l.getTitle(); 
	    		break;
	    		
	    	case Neighbourhood:
	    		l = TTDB.instance().locationByGUID(whereGUID);
	    		s = (l == null) ? "NearMe"
	    		                : "InNeighbourhood" + l.getTitle(); 
	    		break;
	    		
	    	default: s = "FilterUnknown"; break;
	 		}
	 		
	 		return s;
	 	}
	
}
