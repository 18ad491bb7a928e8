/*
 * Fetches a route between two LL points from a JSON directions web service and turns the first
 * route's first leg into a list of StepItem. Each StepItem holds a distance, a duration, HTML
 * instructions, a start point and a decoded polyline. One shared instance holds the latest result.
 * _run builds the request URL, cancels any pending download, clears the route and starts an
 * AsyncTask. The task parses the response off the main thread, and onPostExecute hands the steps
 * to _finished, which stores them and posts a route-changed notice. Callers read getRoute and
 * hasError after that notice.
 */
package com.dralelio.tt;

import android.content.Context;
import android.os.AsyncTask;

import com.syvito.common.DABIO;
import com.syvito.common.ItemJSON;
import com.syvito.common.LL;
import com.syvito.helper.LogHelper;
import com.syvito.helper.StringHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TTMapRouteProvider
{
	public enum RouteType
	{
		NOTHING, BIKE, DRIVE, WALK;

		/**
		 * NOTHING matches no case and yields an empty mode string.
		 */
		public String toMode()
		{
			String mode = "";
			switch (this)
			{
				case BIKE:
					mode = ROUTE_BIKE;
					break;
				case DRIVE:
					mode = ROUTE_DRIVE;
					break;
				case WALK:
					mode = ROUTE_WALK;
					break;
			}

			return mode;
		}

		/**
		 * Any string matching neither the bike nor the walk constant yields DRIVE.
		 */
		public static RouteType fromMode( String _mode )
		{
			return StringHelper.isSame(_mode, ROUTE_BIKE) ? BIKE : StringHelper.isSame(_mode, ROUTE_WALK) ? WALK : StringHelper.isSame(_mode,
					ROUTE_DRIVE) ? DRIVE : DRIVE;
		}
	}

	public static class StepItem
	{
		public double						step_distance, step_duration;
		public LL							ll;
		public String						step_html;
		public ArrayList<LL>				polyline;

		/**
		 * Throws JSONException when distance, duration, start_location, polyline or
		 * html_instructions is missing; the downloader then skips only that step.
		 */
		public StepItem( JSONObject _step ) throws JSONException
		{
			JSONObject distanced = _step.getJSONObject("distance");
			JSONObject durationd = _step.getJSONObject("duration");
			JSONObject startd = _step.getJSONObject("start_location");
			JSONObject polylined = _step.getJSONObject("polyline");
			step_distance = distanced.getDouble("value");
			step_duration = durationd.getDouble("value");
			step_html = _step.getString("html_instructions");
			ll = new LL(startd.getDouble("lat"), startd.getDouble("lng"));
			polyline = decodePolyline(polylined.getString("points"));
			LogHelper.debug(false, this, "polyline=", polyline);
		}

		ArrayList<LL> decodePolyline( String encoded )
		{
			ArrayList<LL> poly = new ArrayList<LL>();
			int index = 0, len = encoded.length();
			int lat = 0, lng = 0;

			// Decodes the encoded polyline format: 5-bit chunks, zig-zag signed deltas in 1e-5 degrees
			while (index < len)
			{
				int b, shift = 0, result = 0;
				do
				{
					// Each character minus 63 holds five data bits; the 0x20 bit marks that
					// another chunk follows, and chunks fill result from the low bits up.
					b = encoded.charAt(index++) - 63;
					result |= (b & 0x1f) << shift;
					shift += 5;
				}
				while (b >= 0x20);
				// The low bit is the sign: result 4 gives +2 and result 3 gives ~1, which is -2;
				// each delta adds to the running total.
				int dlat = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
				lat += dlat;

				shift = 0;
				result = 0;
				do
				{
					b = encoded.charAt(index++) - 63;
					result |= (b & 0x1f) << shift;
					shift += 5;
				}
				while (b >= 0x20);
				int dlng = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
				lng += dlng;

				// Totals count 1e-5 degrees, so a running lat of 3850000 becomes 38.5.
				LL p = new LL(((double) lat / 1E5), ((double) lng / 1E5));
				poly.add(p);
			}

			return poly;
		}
	}

	public static final String		ROUTE_BIKE				= "bicycling";

	public static final String		ROUTE_DRIVE				= "driving";

	public static final String		ROUTE_WALK				= "walking";

	public static String			DIRECTIONS_URI			= "http://maps.googleapis.com/maps/api/directions/json?";

	private static TTMapRouteProvider	singleton;

	Context					context;

	Downloader				downloader;

	boolean					hasError				= false;

	String					key, url, routeCopyright;

	List<StepItem>						route;

	private TTMapRouteProvider()
	{
	}

	/**
	 * Each call replaces the stored context, so _finished posts its notice with the context from
	 * the latest call.
	 */
	public static TTMapRouteProvider instance( Context _context )
	{
		if (singleton == null)
		{
			singleton = new TTMapRouteProvider();
		}
		singleton.context = _context;

		return singleton;
	}

	public void findRoute( LL _ll_from, LL _ll_to, RouteType _routeType, String _key )
	{
		_run(_ll_from, _ll_to, _routeType.toMode(), _key);
	}

	public String getKey( )
	{
		return key;
	}

	public List<StepItem> getRoute( )
	{
		return route;
	}

	public boolean hasError( )
	{
		return hasError;
	}

	public void _run( LL _ll_from, LL _ll_to, String _how, String _key )
	{
		key = _key;
		// The LL values enter the URL through their string form; the key is only stored for getKey
		// and is not sent.
		url = DIRECTIONS_URI + "origin=" + _ll_from + "&destination=" + _ll_to + "&mode=" + _how + "&sensor=false";

		LogHelper.debug(true, this, "TTMapRouteProvider._run", "url=", url);

		// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so the old request's
		// result never reaches _finished.
		if (downloader != null)
		{
			try
			{
				downloader.cancel(true);
			}
			catch (Exception nothing)
			{
			}
			downloader = null;
		}

		// Until _finished runs, getRoute gives an empty list and hasError reports true.
		route = Collections.emptyList();
		hasError = true;
		downloader = new Downloader();
		downloader.execute(this);
	}

	protected void _finished( List<StepItem> _items )
	{
		LogHelper.debug(true, this, "_items=", _items);

		downloader = null;
		route = _items;
		// The downloader returns null on every failure; that becomes an empty route with hasError
		// set.
		if (route == null)
		{
			hasError = true;
			route = Collections.emptyList();
		}
		else
		{
			hasError = false;
		}
		TTPostHelper.postRouteChanged(context);
	}

	private static class Downloader extends AsyncTask<TTMapRouteProvider, StepItem, ArrayList<StepItem>>
	{
		private TTMapRouteProvider	provider;

		@Override
		protected ArrayList<StepItem> doInBackground( TTMapRouteProvider... _array )
		{
			LogHelper.debug(true, TTMapRouteProvider.class, "MapRouteProvider.Downloader.run", "start");

			ArrayList<StepItem> items = new ArrayList<StepItem>();

			provider = _array[0];
			String url = _array[0].url;
			LogHelper.debug(false, this, "MapRouteProvider.Downloader.run", "dequeued=", url);

			JSONObject rd = DABIO.loadJSONObjectFromURL(url);
			LogHelper.debug(false, this, "route=", rd);

			try
			{
				String status = ItemJSON.getString(rd, "status", null);
				// NOT_FOUND ends the task with null; for other statuses, an absent or empty routes
				// array fails the parse below with JSONException.
				if (StringHelper.isSame(status, "NOT_FOUND"))
				{
					LogHelper.error(true, this, "ROUTE NOT FOUND", "status=", status);
					return null;
				}

				// Only the first route and its first leg are read; any alternatives or later legs
				// are ignored.
				JSONArray steps = rd.getJSONArray("routes").getJSONObject(0).getJSONArray("legs").getJSONObject(0).getJSONArray("steps");
				for (int si = 0; si < steps.length(); si++)
				{
					try
					{
						// A step that fails to parse is logged and skipped, so the list may hold
						// fewer steps than the response.
						StepItem item = new StepItem(steps.getJSONObject(si));
						items.add(item);
					}
					catch (JSONException x)
					{
						LogHelper.error(true, this, "Unexpected exception", x);
					}
				}
			}
			catch (NullPointerException x)
			{
				// A failed download (rd is null) is an error too.
				LogHelper.error(true, this, "bad route", "x=", x, "rd=", rd);
				return null;
			}
			catch (JSONException x)
			{
				// So is a response with no route in it.
				LogHelper.error(true, this, "bad route", "x=", x, "rd=", rd);
				return null;
			}
			LogHelper.debug(true, this, "MapRouteProvider.Downloader.run", "finished");

			return items;
		}

		@Override
		protected void onProgressUpdate( StepItem... _progress )
		{
		}

		@Override
		protected void onPostExecute( ArrayList<StepItem> _items )
		{
			provider._finished(_items);
		}
	};
}
