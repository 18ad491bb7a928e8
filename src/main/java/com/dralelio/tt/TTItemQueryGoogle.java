/*
 * A service query that fetches nearby places from the Places web service in the background and
 * caches them per instance. locations() starts a Downloader for a position, returns null until
 * results arrive, then returns copies of the cache. The Downloader widens the search radius in
 * steps. It merges new places into the cache by GUID, registers them in TTTransientDB, and posts a
 * query-updated notice after each round. Reads and writes of the cache, position and downloader go
 * through the class lock, which every instance shares.
 */
package com.dralelio.tt;

import android.os.AsyncTask;

import com.syvito.common.ItemJSON;
import com.syvito.common.LL;
import com.syvito.common.Location;
import com.syvito.common.LocationHelper;
import com.syvito.common.LocationJSON;
import com.syvito.helper.LogHelper;
import com.syvito.helper.StringHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TTItemQueryGoogle extends TTItemQuery {
	/**
	 * Default search radius in metres, copied into each instance's radius field.
	 */
	public static int PLACES_RADIUS = 5000;
	public static String APIKEY_TIMD = "YOUR_API_KEY";
	public static String APIKEY_TT = "YOUR_API_KEY";
	/**
	 * Sent with both the search request and the detail request.
	 */
	public static String PLACES_APIKEY = APIKEY_TT;
	public static boolean PLACES_SENSOR = true;
	public static String PLACES_LANGUAGE = "en";
	public static String PLACES_URI_REQUEST = "https://maps.googleapis.com/maps/api/place/search/json?";
	public static String PLACES_URI_DETAIL = "https://maps.googleapis.com/maps/api/place/details/json?";
	/**
	 * Runs on a background thread. It merges search results into its query's cache while the main
	 * thread may read that cache under the same class lock.
	 */
	private static class Downloader extends AsyncTask<GooglePlaces, Void, Void> {
		@Override
		protected Void doInBackground(GooglePlaces... googles) {
			// Notifies listeners before any network call, while isQuerying() is still true.
			publishProgress();
			for (GooglePlaces google : googles) {
				TTItemQueryGoogle query = google.query;
				// Radii in metres, tried smallest first. A wider radius is tried only while fewer
				// than ten places are merged. For example, 4 places at 1500 plus 7 new ones at
				// 5000 make 11, so 10000 is never requested.
				int[] radiuses = {1500, 5000, 10000};
				for (int radiusIdx = 0; radiusIdx < radiuses.length; radiusIdx++) {
					LogHelper.debug(true, this, "TTItemQueryGoogle.Downloader.doInBackground", "google=", google, "radius=", radiuses[radiusIdx]);
					// A blocking network call: one search request plus one detail request per
					// place found.
					List<Location> ls = google.getLocations(radiuses[radiusIdx]);
					if (ls != null) {
						synchronized (TTItemQueryGoogle.class) {
							// A downloader dropped after a move merges nothing for the old position.
							if (isCancelled()) {
								return null;
							}
							if (query.currentLocations == null) {
								query.currentLocations = new ArrayList<Location>();
							}
							// Collects the GUIDs already cached so that places repeated at a wider
							// radius are not added twice.
							HashSet<String> guids = new HashSet<String>();
							for (Location l : query.currentLocations) {
								guids.add(l.getGUID());
							}
							for (Location l : ls) {
								if (!guids.contains(l.getGUID())) {
									// Only new places are registered in the transient store and
									// appended. A place seen earlier keeps its first instance.
									TTTransientDB.instance().put(l);
									query.currentLocations.add(l);
								}
							}
							// Every merged result is stamped with the query's action and icon name.
							for (Location l : query.currentLocations) {
								if (l instanceof LocationJSON) {
									LocationJSON ljson = (LocationJSON)l;
									ljson.setString(TTDB.XKEY_ACTION, query.getAction());
									ljson.setString(TTDB.XKEY_ICON_NAME, query.getIconName());
								}
							}
							// The cache is re-sorted after each merge, so readers always see it in
							// distance-then-title order.
							LocationHelper.sortByDistanceTitle(query.currentLocations);
							LogHelper.debug(false, this, "TTItemQueryGoogle.Downloader.doInBackground", "ls=", ls);
							// enough results: announce them and stop widening the radius
							if (query.currentLocations.size() > 9) {
								publishProgress();
								break;
							}
						}
						// Sends one notice per round that returned a list, so the display fills in
						// while the radius grows. The break path above has already sent its own
						// notice.
						publishProgress();
					}
				}
				synchronized (TTItemQueryGoogle.class) {
					// If no round returned a list, an empty cache ends the loading state. This is
					// skipped when the task is cancelled, so a dropped task does not end the
					// loading state of a newer one.
					if (query.currentLocations == null && !isCancelled()) {
						LogHelper.debug(true, this, "TTItemQueryGoogle.Downloader.doInBackground", "NO RESULTS");
						query.currentLocations = new ArrayList<Location>();
						publishProgress();
					}
				}
			}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Void... progress) {
			LogHelper.debug(true, this, "TTItemQueryGoogle.Downloader.onProgressUpdate");
			// Runs on the main thread, once for each publishProgress call made above.
			TTPostHelper.postQueryUpdated(null);
		}

		@Override
		protected void onPostExecute(Void v) {
		}
	 }
	
	/**
	 * Pairs a query with the search centre handed to the Downloader. Its static helpers build the
	 * request URLs, fetch them and turn each result into a LocationJSON.
	 */
	public static class GooglePlaces {
		TTItemQueryGoogle query;
		LL ll;
		
		public GooglePlaces(TTItemQueryGoogle _query, LL _ll) {
			query = _query;
			ll = _ll;
		}
		
		public List<Location> getLocations(int _radius) {
			// Uses an empty name and passes the query's type as the only entry in types, so a
			// types parameter is always added to the request.
			return getLocationResults(ll, _radius, query.keyword, "", query.googleType);
		}
		
        /**
         * Returns the places found around {@code ll} within {@code _radius}
         * for the given keyword, name and types.
         */
        public static List<Location> getLocationResults(LL ll, int _radius, String keyword, String name, String... types) {
        	// A failed fetch or a malformed reply is logged, and the items parsed so far are
        	// returned. The result is never null.
        	List<Location> results = new ArrayList<Location>();
            try {
            	JSONObject jResp = new JSONObject(locationsResults(ll, _radius, keyword, name, types));
            	JSONArray r = jResp.getJSONArray("results");
            	for (int idx=0; idx < r.length(); idx++) {
            		results.add(getItem(r.getJSONObject(idx), ll));
            	}
            } catch (JSONException ex) {
            	LogHelper.error(GooglePlaces.class, ex.getMessage(), ex);
            } catch (NullPointerException ex) {
            	LogHelper.error(GooglePlaces.class, ex.getMessage(), ex);
            }
            return results;
        }

		protected static String locationsResults(LL ll, int _radius, String keyword, String name, String... types) {
            StringBuilder queryString = new StringBuilder(PLACES_URI_REQUEST);
            // Locale.US makes the decimal separator a dot on every device locale.
            String locationQuery = String.format(Locale.US, "location=%1f,%2f", ll.latitude, ll.longitude);
            queryString.append(locationQuery);
            queryString.append("&radius=").append(_radius);
            queryString.append("&sensor=").append(PLACES_SENSOR);
            queryString.append("&language=").append(PLACES_LANGUAGE);
            try {
				if (StringHelper.isNotEmpty(keyword)) {
				   queryString.append("&keyword=").append(URLEncoder.encode(keyword, "UTF-8"));
				}
            	if (StringHelper.isNotEmpty(name)) {
            		queryString.append("&name=").append(URLEncoder.encode(name, "UTF-8"));
            	}
            	// Several types are joined with a bar before encoding, for example {a, b} becomes
            	// a%7Cb.
            	if (types.length > 0) {
            		queryString.append("&types=").append(URLEncoder.encode(StringHelper.join(types,"|"),"UTF-8"));
            	}
            	queryString.append("&key=").append(URLEncoder.encode(PLACES_APIKEY, "UTF-8"));
            } catch (UnsupportedEncodingException ex) {
            	LogHelper.error(GooglePlaces.class, ex.getMessage(), ex);
            }
            LogHelper.debug(true, null, "QUERY=", queryString.toString());
            return httpGet(queryString.toString());
        }

        protected static LocationJSON getItem(JSONObject result, LL ll) {
        	LocationJSON l = null;
            try {
            	// Created with an empty key. The GUID is set further down from the result's id
            	// field.
            	l = new LocationJSON("");
            	l.setInt(TTDB.XKEY_SKIP_DETAIL, 1);
                l.setLL(getLL(result.getJSONObject("geometry")));
                l.setString("title", ItemJSON.getString(result, "name", ""));
               	l.setString("guid", ItemJSON.getString(result, "id", ""));
                String vicinity = ItemJSON.getString(result, "vicinity", "");
                if (StringHelper.isNotEmpty(vicinity)) { //NOTE: DOESN'T KEEP ALL PARTS IN MULTI-PART VICINITIES
                	// A vicinity such as "12 King St, Toronto" gives street_address "12 King St"
                	// and locality "Toronto". One part or three or more parts set neither field.
                	String[] parts = vicinity.split(", ");
                	if (parts.length == 2) {
                		l.setString("street_address", parts[0]);
                		l.setString("locality", parts[1]);
                	}
                }
                // A second request, keyed by the result's reference, supplies the website and
                // phone number that the search reply lacks.
                JSONObject detail = getDetail(ItemJSON.getString(result, "reference", ""));
                l.setString("url", ItemJSON.getString(detail, "website", ""));
                l.setString("phone", ItemJSON.getString(detail, "formatted_phone_number", ""));
                l.updateDistanceUser(); 
            } catch (JSONException e) {
            	LogHelper.error(GooglePlaces.class, e.getMessage(), e);
            }
            // If a field fails part way, the item is still returned, and the fields after the
            // failure stay unset.
            return l;
        }
        
        /**
         * Copies postal code, country, state and locality from the address components, matched by
         * their type names. A component listing several matching types sets each of those fields.
         */
        protected static void mapAddress(JSONArray addressComponents, LocationJSON l) throws JSONException {
        	for (int idx=0; idx < addressComponents.length(); idx++) {
        		JSONObject ac = addressComponents.getJSONObject(idx);
        		JSONArray addressTypes = ac.getJSONArray("types");
        		for (int jdx=0; jdx < addressTypes.length(); jdx++) {
        			String addressType = addressTypes.getString(jdx);
        			if (addressType.equals("postal_code")) {
        				l.setString("postal_code", ItemJSON.getString(ac, "long_name", ""));
        			}
        			if (addressType.equals("country")) {
        				l.setString("country", ItemJSON.getString(ac, "short_name", ""));
        			}
        			if (addressType.equals("administrative_area_level_1")) {
        				l.setString("region_state", ItemJSON.getString(ac, "short_name", ""));
        			}
        			if (addressType.equals("locality")) {
        				l.setString("locality", ItemJSON.getString(ac, "long_name", ""));
        			}
        		}
        	}
        }
        
        /**
         * Returns the reply's result object, or null when the fetch or parse fails, including a
         * reply with no result key.
         */
        public static JSONObject getDetail(String reference) {
			JSONObject detailJson = null;
        	try {
				detailJson = new JSONObject(detail(reference));
				detailJson = detailJson.getJSONObject("result");
	        }
	        catch (JSONException e) {
	        	LogHelper.error(GooglePlaces.class, e.getMessage(), e);
			}
        	catch (Exception e) {
	        	LogHelper.error(GooglePlaces.class, e.getMessage(), e);
			}
        	return detailJson;
        }
        
		protected static String detail(String reference) {
            StringBuilder queryString = new StringBuilder(PLACES_URI_DETAIL);
            queryString.append("&sensor=").append(PLACES_SENSOR);
            try {
            	queryString.append("&reference=").append(URLEncoder.encode(reference, "UTF-8"));
				queryString.append("&key=").append(URLEncoder.encode(PLACES_APIKEY, "UTF-8"));
			} catch (UnsupportedEncodingException ex) {
				LogHelper.error(GooglePlaces.class, ex.getMessage(), ex);
			}
            return httpGet(queryString.toString());
        }
        
        /**
         * A missing lat or lng becomes 0.0. A geometry with no location object gives null.
         */
        protected static LL getLL(JSONObject geometry) {
        	LL ll = null;
        	try {
        		JSONObject location = geometry.getJSONObject("location");
        		ll = new LL(
    					ItemJSON.getDouble(location, "lat", 0.0), 
    					ItemJSON.getDouble(location, "lng", 0.0));
        	} catch (JSONException ex) {
            	LogHelper.error(GooglePlaces.class, ex.getMessage(), ex);
            }
            return ll;
         }

        /**
         * Returns the whole body as one string with the line breaks removed, or null for a
         * malformed URL or any I/O error.
         */
        protected static String httpGet(String queryString) {
        	String result = null;
	        StringBuilder body = new StringBuilder();
	        try {
	            URL url = new URL(queryString);
	            // The try-with-resources block closes the stream even when reading fails.
	            try (BufferedReader reader = new BufferedReader(
	                    new InputStreamReader(url.openStream()))) {
	                String line;
	                while ((line = reader.readLine()) != null) {
	                    body.append(line);
	                }
	            }
	        } catch (MalformedURLException ex) {
	        	LogHelper.error(GooglePlaces.class, ex.getMessage(), ex);
	        	return result;
	        } catch (IOException ex) {
	        	LogHelper.error(GooglePlaces.class, ex.getMessage(), ex);
	        	return result;
	        }
	        result = body.toString();
	        return result;
        }
	}
	
	String keyword="";
	String googleType="";
	double radius = PLACES_RADIUS;
	/**
	 * The position the cached results belong to. It is set when a download starts.
	 */
	private LL currentLL=null;
	/**
	 * Null means loading or not yet started, and an empty list means finished with no results. The
	 * Downloader writes it under the class lock.
	 */
	private List<Location> currentLocations=null;
	/**
	 * The current download task. It is cleared only when the position moves, so a finished task
	 * still blocks a second download for the same place.
	 */
	private Downloader downloader=null;
	
	public TTItemQueryGoogle(String _title, String _action, String _keyword, String _googleType) {
		super(_title, _action);
		keyword = _keyword;
		googleType = _googleType;
	}
	
	@Override
	public boolean isQuerying() {
		LogHelper.debug(true, this, "TTItemQueryGoogle.isQuerying", "xxx=", currentLocations == null);
		// Stays true until a Downloader fills the cache, including before any download has been
		// started.
		return currentLocations == null;
	}
	
	@Override
	public List<Location> locations(LL _ll) {
		if (_ll == null) {
			TT.errorNullValue("TTItemQueryGoogle.locations", "_ll");
			// A null centre gets an empty list, not the null that means loading.
			return Collections.emptyList();
		}
		synchronized (TTItemQueryGoogle.class) {
			// drop cached results once the position has moved noticeably
			if (currentLL != null && currentLocations != null && currentLL.computeDistance(_ll) > 100) {
				currentLL = null;
				currentLocations = null;
				if (downloader != null) {
					// cancel(false) lets the current network round finish. The Downloader checks
					// isCancelled under this lock before merging, so the old round cannot write
					// into the reset cache.
					downloader.cancel(false);
					downloader = null;
				}
			}
			// Returns null while loading, and starts no second download while one is out.
			// Afterwards it returns a copy, as later download rounds keep adding to the list.
			if (currentLocations == null && downloader == null) {
				currentLL = _ll;
				downloader = new Downloader();
				downloader.execute(new GooglePlaces(this, _ll));
			}
			return currentLocations == null ? null : new ArrayList<Location>(currentLocations);
		}
	}
}
