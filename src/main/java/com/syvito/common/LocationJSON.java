/*
 * Wraps one location's JSON record and answers the Location interface from it. Most fields are
 * read by key with an empty or false default, and address, type and expiry questions are passed to
 * LocationHelper. Themes, coordinates and the formatted event texts are built on first request and
 * cached in fields; scrubMemory drops the theme list and the event cache so they are rebuilt on
 * the next call. Distances to the user or to another location sit in public fields that stay at -1
 * until an update method computes them. Changing the favorite flag calls LocationManager.instance,
 * so that manager must exist first.
 */
package com.syvito.common;

import com.syvito.helper.DateHelper;
import com.syvito.helper.LogHelper;
import com.syvito.helper.NumberHelper;
import com.syvito.helper.StringHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationJSON extends ItemJSON implements Location {

	// ============================================================================================
	// public
	// ============================================================================================
	
	public double distanceToUser = -1.0;
	/**
	 * Like distanceToUser above, -1 marks a distance not yet computed; hasDistanceToUser and
	 * hasDistanceToLocation test for a value of zero or more.
	 */
	public double distanceToLocation = -1.0;
	
	// ============================================================================================
	// constructor
	// ============================================================================================
	
	public LocationJSON(JSONObject _d) throws JSONException {
		super(_d);
	}
	
	/**
	 * Builds a placeholder location from an empty record: guid and title are both set to the given
	 * text, and lat and lon to fixed strings.
	 */
	public LocationJSON(String _fakeTitle) {
	    super(new JSONObject());
	    try {
	        d.put("guid", _fakeTitle);
	        d.put("title", _fakeTitle);
	        d.put("lat", "43.7322");
	        d.put("lon", "-79.41587");
	    } catch (JSONException x) {
	    }
	}

	// ============================================================================================
	// Location implementation
	// ============================================================================================

	@Override
	public String ltype() {
		// Records without an "ltype" key count as type "listing".
		return this.getString("ltype", "listing");
	}
	
	@Override
	public boolean isLType(String _ltype) {
		return LocationHelper.isLType(this, _ltype);
	}
	
	// addresses
	
	@Override
	public String getAddressShort() {
		return LocationHelper.getAddressShort(this);
	}
	
	@Override
	public String getAddressLong(String _separator) {
		return LocationHelper.getAddressLong(this, _separator);
	}
	
	@Override
	public String getAddressLong() {
		return LocationHelper.getAddressLong(this);
	}
	
	@Override
	public String getNeighbourhood() {
		return LocationHelper.getNeighbourhood(this);
	}
	
	@Override
	public String getNeighbourhoodOrLocality() {
		return LocationHelper.getNeighbourhoodOrLocality(this);
	}
	
	// categories
	
	private List<Theme> themes;
	/**
	 * Resolves the GUIDs in the "themes" array through ThemeManager.instance once and caches the
	 * list, so later edits to the record are not seen until scrubMemory clears the cache. A
	 * missing array is logged and gives an empty list, and entries that cannot be read as strings
	 * are skipped.
	 */
	@Override
	public List<Theme> getThemes() {
		if(themes == null) {
			themes = new ArrayList<Theme>();
			JSONArray guids = this.getJSONArray("themes");
	        if(guids == null)
	            System.err.println("Location[" + this.getTitle() + "].getTheme: themeTitles is null");
			else {
				for(int gi = 0; gi < guids.length(); gi++) {
					try {
						themes.add(ThemeManager.instance.getThemeByGUID(guids.getString(gi)));
					} catch(JSONException x) {						
					}
				}
			}
		}
		return themes;
	}
	
	
	/**
	 * Takes the first resolved theme as the primary one, or null when the list is empty.
	 */
	@Override
	public Theme getTheme() {
		List<Theme> themes = this.getThemes();
		return themes.isEmpty() ? null : themes.get(0);
	}

	/**
	 * Checks the raw "themes" GUID strings rather than the cached list, so no ThemeManager lookup
	 * happens here. _theme must be non-null whenever the array has entries, because its GUID is
	 * read inside the loop; a missing array gives false.
	 */
	@Override
	public boolean hasTheme(Theme _theme) {
		boolean found = false;
		JSONArray themes = this.getJSONArray("themes");
		if(themes == null)
			System.err.println("Location[" + this.getTitle() + "].getTheme: themeTitles is null");
		else {
			for(int ti = 0; ti < themes.length(); ti++) {
				try {
					if(themes.getString(ti).equals(_theme.getGUID()))
						return true;
				} catch(JSONException x) {						
				}
			}
		}
		return found;
	}

	// additional information
	
	@Override
	public String getContent() {
		return this.getString("content", "");
	}

	@Override
	public String getEMail() {
		return this.getString("email", "");
	}

	@Override
	public String getExtendedAddress() {
		return this.getString("extended_address", "");
	}

	@Override
	public String getLocality() {
		return this.getString("locality", "");
	}

	@Override
	public String getPhone() {
		return this.getString("phone", "");
	}

	@Override
	public String getPostalCode() {
		return this.getString("postal_code", "");
	}

	@Override
	public String getRegionState() {
		return this.getString("region_state", "");
	}

	@Override
	public String getStreetAddress() {
		return this.getString("street_address", "");
	}

	@Override
	public String getURL() {
		return this.getString("url", "");
	}
	
	@Override
	public String getBookingURL() {
		return this.getString("booking_url", "");
	}
	
	@Override
	public String getMenuURL() {
		return this.getString("menu_url", "");
	}
	
	/**
	 * Only the "nphotos" count is checked, not any photo files.
	 */
	@Override
	public boolean hasPhotos() {
		return this.getInt("nphotos", 0) > 0;
	}
	
	@Override
	public boolean isFeatured() {
		return this.getBoolean("featured", false);
	}
	
	@Override
	public boolean isInaccurate() {
		return this.getBoolean("inaccurate", false);
	}

	@Override
	public String getEventStart() {
		return this.getString("event_start", "");
	}

	@Override
	public String getEventEnd() {
		return this.getString("event_end", "");
	}
	
	/**
	 * A record counts as an event when either "event_start" or "event_end" is non-empty, so a
	 * record with only an end is also an event.
	 */
	@Override
	public boolean isEvent() {
		return StringHelper.isEmpty(this.getEventStart()) == false || StringHelper.isEmpty(this.getEventEnd()) == false;
	}
	
	@Override
	public boolean isIgnoreInNearby() {
		return this.getBoolean("ignore_in_nearby", false);
	}

	@Override
	public boolean isFarFuture() {
		return DateHelper.isFarFuture(this.getEventStart());
	}
	
	@Override
	public boolean isExpired() {
		return LocationHelper.isExpired(this);
	}

	/**
	 * Matches by substring: with "event_days" of "135", days 1, 3 and 5 match and 2 does not,
	 * while an empty value matches every day.
	 */
	@Override
	public boolean isEventOnDay(int _isoday) {
		String days = this.getString("event_days", "");
		return StringHelper.isEmpty(days) || days.indexOf("" + _isoday) > -1;
	}
	
	@Override
	public String getEventDays() {
		return this.getString("event_days", "");
	}

	/**
	 * Cache filled by buildEvent, where null means not yet built; eventInfo is filled in the same
	 * pass.
	 */
	private String eventStartFormatted;
	private String eventInfo;
	
	@Override
	public String getEventStartFormatted() {
		this.buildEvent();
		return eventStartFormatted;
	}

	@Override
	public String getEventInfo() {
		this.buildEvent();
		return eventInfo;
	}
	
	/**
	 * Fills eventStartFormatted and eventInfo once, because the null check on eventStartFormatted
	 * stops later calls from redoing the work. A start that is missing or not after today is
	 * written back into the record as today, so the date parsed below and any later getEventStart
	 * call both see today.
	 */
	private void buildEvent() {
		if(eventStartFormatted == null) {
			if(this.isEvent() == false) {
				eventStartFormatted = "";
				eventInfo = "";
			} else {
				boolean eventStartToday = false;
				String eventStart = this.getEventStart();
				// events that started in the past (or have no start) are shown as starting today
				if(StringHelper.isEmpty(eventStart)) {
					this.setString("event_start", AbstractDAB.instance.today);
					eventStartFormatted = Translations.TODAY;
					eventStartToday = true;
				} else if(StringHelper.compareTo(eventStart, AbstractDAB.instance.today) <= 0) {
					this.setString("event_start", AbstractDAB.instance.today);
					eventStartFormatted = Translations.TODAY;
					eventStartToday = true;
				} else {
					eventStartFormatted = eventStart;
				}
				
				// Calendar months are zero-based, so months3 is indexed directly with
				// Calendar.MONTH, January being index 0; the added 0 changes nothing.
				Calendar eventStartCalendar = null;
				try {
					Date eventStartDate = DateHelper.parseIsoDate(this.getEventStart(), null);
					if(eventStartDate != null) {
						eventStartCalendar = Calendar.getInstance();
						eventStartCalendar.setTime(eventStartDate);
					}
				
					Calendar eventEndCalendar = null;
					Date eventEndDate = DateHelper.parseIsoDate(this.getEventEnd(), null);
					if(eventEndDate != null) {
						eventEndCalendar = Calendar.getInstance();
						eventEndCalendar.setTime(eventEndDate);
					}

					// With both dates parsed, the text drops the parts the dates share. The same
					// day gives "Mon D, YYYY", the same month gives "Mon D1 - D2, YYYY", the same
					// year gives "Mon1 D1 - Mon2 D2, YYYY", and different years give both full
					// dates. When the start was rewritten to today, the TODAY text takes the place
					// of the start part.
					if(eventStartCalendar != null && eventEndCalendar != null) {
						if(eventStartCalendar.get(Calendar.YEAR) == eventEndCalendar.get(Calendar.YEAR)) {
							if(eventStartCalendar.get(Calendar.MONTH) == eventEndCalendar.get(Calendar.MONTH)) {
								if(eventStartCalendar.get(Calendar.DATE) == eventEndCalendar.get(Calendar.DATE)) {
									if(eventStartToday)
										eventInfo = Translations.TODAY;
									else
										eventInfo = Translations.months3[eventStartCalendar.get(Calendar.MONTH) + 0]
												  + " " + eventStartCalendar.get(Calendar.DATE)
												  + ", " + eventStartCalendar.get(Calendar.YEAR);
								} else {
									if(eventStartToday)
										eventInfo = Translations.TODAY
												  + " - " + Translations.months3[eventStartCalendar.get(Calendar.MONTH) + 0]
												  + " " + eventEndCalendar.get(Calendar.DATE)
												  + ", " + eventStartCalendar.get(Calendar.YEAR);
									else
										eventInfo = Translations.months3[eventStartCalendar.get(Calendar.MONTH) + 0]
												  + " " + eventStartCalendar.get(Calendar.DATE)
												  + " - " + eventEndCalendar.get(Calendar.DATE)
												  + ", " + eventStartCalendar.get(Calendar.YEAR);
								}
							} else {
								if(eventStartToday)
									eventInfo = Translations.TODAY
											  + " - " + Translations.months3[eventEndCalendar.get(Calendar.MONTH) + 0]
											  + " " + eventEndCalendar.get(Calendar.DATE)
											  + ", " + eventStartCalendar.get(Calendar.YEAR);
								else
									eventInfo = Translations.months3[eventStartCalendar.get(Calendar.MONTH) + 0]
											  + " " + eventStartCalendar.get(Calendar.DATE)
											  + " - " + Translations.months3[eventEndCalendar.get(Calendar.MONTH) + 0]
											  + " " + eventEndCalendar.get(Calendar.DATE)
											  + ", " + eventStartCalendar.get(Calendar.YEAR);
							}
						} else {
							if(eventStartCalendar != null)
								LogHelper.debug(false, this, "eventStartCalendar", "month=", Integer.valueOf(eventStartCalendar.get(Calendar.MONTH)), "when=", eventStartDate);
							if(eventEndCalendar != null)
								LogHelper.debug(false, this, "eventEndCalendar", "month=", Integer.valueOf(eventEndCalendar.get(Calendar.MONTH)), "when=", eventEndDate);
							
							if(eventStartToday)
								eventInfo = Translations.TODAY
										  + " - " + Translations.months3[eventEndCalendar.get(Calendar.MONTH) + 0]
										  + " " + eventEndCalendar.get(Calendar.DATE)
										  + ", " + eventEndCalendar.get(Calendar.YEAR);
							else
								eventInfo = Translations.months3[eventStartCalendar.get(Calendar.MONTH) + 0]
										  + " " + eventStartCalendar.get(Calendar.DATE)
										  + ", " + eventStartCalendar.get(Calendar.YEAR)
										  + " - " + Translations.months3[eventEndCalendar.get(Calendar.MONTH) + 0]
										  + " " + eventEndCalendar.get(Calendar.DATE)
										  + ", " + eventEndCalendar.get(Calendar.YEAR);
						}
					} else {
						// With only one date parsed, the text is that date followed by " - ", or
						// just TODAY for a start rewritten to today; when neither date parses,
						// eventInfo stays null.
						if(eventStartCalendar != null) {
							if(eventStartToday)
								eventInfo = Translations.TODAY;
							else
								eventInfo = Translations.months3[eventStartCalendar.get(Calendar.MONTH) + 0]
										  + " " + eventStartCalendar.get(Calendar.DATE)
										  + ", " + eventStartCalendar.get(Calendar.YEAR) + " - ";
						} else if(eventEndCalendar != null) {
							eventInfo = Translations.months3[eventEndCalendar.get(Calendar.MONTH) + 0]
									  + " " + eventEndCalendar.get(Calendar.DATE)
									  + ", " + eventEndCalendar.get(Calendar.YEAR) + " - ";
						}
					}
				} catch(ArrayIndexOutOfBoundsException x) {
					// An index past the end of months3 ends up here and leaves the marker text
					// "EXCEPTION" in place of a date.
					LogHelper.error(this, "unexpected exception formatting event: " + this, x);
					eventInfo = "EXCEPTION";
				}
			}
		}
	}
	    
	// location
	
	private LL lazyll;
	
	/**
	 * The "lat" and "lon" strings, empty when absent, go to the LL constructor once, and the
	 * result is cached until setLL replaces it.
	 */
	@Override
	public LL getLL() {
		if(lazyll == null)
			lazyll = new LL(this.getString("lat", ""), this.getString("lon", ""));
		return lazyll;
	}
	
	public void setLL(LL ll) {
		lazyll = ll;
	}

	@Override
	public boolean hasDistanceToUser() {
		return distanceToUser >= 0.0;
	}
	
	@Override
	public double getDistanceToUser() {
		return distanceToUser;
	}
	
	/**
	 * Recomputes against LL.getUserLocation() on each call; getDistance and hasDistanceToUser then
	 * report the stored value.
	 */
	@Override
	public void updateDistanceUser() {
		distanceToUser = LL.computeDistanceBetween(this.getLL(), LL.getUserLocation());
	}

	@Override
	public boolean hasDistanceToLocation() {
		return distanceToLocation >= 0.0;
	}
	
	@Override
	public double getDistanceToLocation() {
		return distanceToLocation;
	}
	
	/**
	 * Stores the distance to _other, which getDistanceToLocationAsString later formats; the debug
	 * lines call getLL on both sides, so both coordinate caches are filled first.
	 */
	@Override
	public void updateDistanceLocation(Location _other) {
	    LogHelper.debug(this, "           THIS LL= lat =" + this.getLL().latitude + "  lon " + this.getLL().longitude);
        LogHelper.debug(this, "          OTHER LL= lat =" + _other.getLL().latitude + "  lon " + _other.getLL().longitude);
		distanceToLocation = LL.computeDistanceBetween(this.getLL(), _other.getLL());
	}
	
	/**
	 * Formats the stored value as it is, so a distance never computed passes -1 to the formatter.
	 */
	@Override
	public String getDistanceToLocationAsString() {
		return NumberHelper.distanceAsImperial(distanceToLocation);
	}

	@Override
	public String getDistance() {
		return NumberHelper.distanceAsImperial(distanceToUser);
	}

	@Override
	public Object getIconBitmap() {
		// Fallback order: the location's t.jpg, then its t.png, then the primary theme's t.jpg,
		// then the theme's thumb.png, then the inherited icon. The theme steps are skipped when
		// getTheme() returns null, as it does for a location without themes.
		Object b = AbstractDAB.instance.loadImage(this.getGUID(), "t.jpg");
		if(b == null) {
	        b = AbstractDAB.instance.loadImage(this.getGUID(), "t.png");
	        if(b == null) {
	            b = this.getTheme() == null ? null : AbstractDAB.instance.loadImage(this.getTheme().getGUID(), "t.jpg");
	            if(b == null) {
	                b = this.getTheme() == null ? null : AbstractDAB.instance.loadImage(this.getTheme().getGUID(), "thumb.png");
					b = b != null ? b : super.getIconBitmap();
	            }
	        }
		}
		return b;
	}

	/**
	 * Held only in memory; it reaches disk through LocationManager.persistAnnotations.
	 */
	private boolean isFavorite;
	
	/**
	 * Persists only on an actual change, so repeated calls with the same value do not rewrite the
	 * annotations. In LocationManagerJSON the write is skipped while annotations are being loaded.
	 */
	@Override
	public void setFavorite(boolean _isFavorite) {
		if(_isFavorite != isFavorite) {
			isFavorite = _isFavorite;
			LocationManager.instance.persistAnnotations();
		}
	}
	@Override
	public boolean isFavorite() {
		return isFavorite;
	}
	
	/**
	 * Takes the first available source: a weather page when the record has a "forecast" value,
	 * then "content_url", then the bundled c.html file. Returns null when none of these exists.
	 */
	@Override
	public String getContentURL() {
		String result = null;

		String url = null;
		if(StringHelper.isEmpty(this.getString("forecast", null)) == false) {
	        // The configured template gets its destination ID and GUID placeholders replaced;
	        // without a template, a weather address is built from the same two values.
	        url = AbstractApp.instance.getString("productionWeatherURL", null);
	        if(StringHelper.isEmpty(url) == false) {
	        	url = url.replace("{{ destinationID }}", AbstractApp.instance.getDestinationID());
	        	url = url.replace("{{ GUID }}", this.getGUID());
	        } else
	            url = "http://" + AbstractApp.instance.getDestinationID() + ".cityguide.example/weather-" + this.getGUID() + "/?color=white";
		}
		
		if(StringHelper.isEmpty(url))
			url = StringHelper.nulled(this.getString("content_url", null));
		if(StringHelper.isEmpty(url)) {
            // A null path means no bundled page, and the method then returns null instead of a
            // file URL.
            String path = AbstractDAB.instance.getPath(this.getGUID(), "c.html");
            if(path == null) {
                System.err.println("Location<" + this.getGUID() + ">.getContentURL: index.html does not exist");
                return result;
            }
            
            url = "file://" + path;
		}

        System.err.println("Location<" + this.getGUID() + ">.getContentURL: returning: " + url);        
        result = url;
        return result;
	}
	
	/**
	 * Tries "photos_url", then the bundled p.html when the app flag producePhotosInBundle is on
	 * and the file exists, then a built remote address, so the result is never empty.
	 */
	@Override
	public String getPhotosURL() {
		String url = null;
		
		if(StringHelper.isEmpty(url))
			url = this.getString("photos_url", null);
		
		if(StringHelper.isEmpty(url) && AbstractApp.instance.getBoolean("producePhotosInBundle", false)) {
			String path = AbstractDAB.instance.getPath(this.getGUID(), "p.html");
			if(path != null)
				url = "file://" + path;
		}
		
		if(StringHelper.isEmpty(url))
			url = "http://" + AbstractApp.instance.getDestinationID() + ".cityguide.example/exact-" + this.getGUID() + "/p.html";
		
		return url;
	}

	/**
	 * Resetting eventStartFormatted makes buildEvent run again, and a start already rewritten to
	 * today is read back as today. Coordinates and distances are kept.
	 */
	@Override
	public void scrubMemory() {
		eventStartFormatted = null;
		if(themes != null) {
			LogHelper.debug(false, this, "scrubMemory", "this=", this);
			themes.clear();
			themes = null;
		}
	}
}
