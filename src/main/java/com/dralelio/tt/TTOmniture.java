/*
 * Sends page views and events to an AppMeasurement tracker, built from the current section, theme,
 * filter, place title and event. omnitureLogSection, omnitureLogLocation and omnitureLogEvent keep
 * the current filter and location in static fields, and all three funnel into omniture().
 * omniture() drops a call identical to the previous one and creates and configures the tracker on
 * first use. It then fills the tracker's page name, props and eVars and sends either a link event
 * or a page view. application must be set before any call.
 */
package com.dralelio.tt;

import android.app.Application;

import com.syvito.common.Location;
import com.syvito.helper.LogHelper;
import com.syvito.helper.StringHelper;
import com.omniture.AppMeasurement;

import java.text.DecimalFormat;

public class TTOmniture
{
	public static Application		application;

	static TTFilter					omnitureCurrentFilter;

	static Location					omnitureCurrentLocation;

	static AppMeasurement			omniture			= null;
	static String					lastKey				= null;
	static boolean							omnitureTesting		= false;

	static String					lastEvent;

	static void omniture( String _sectionName, String _themeName, String _filterName, String _poiName, String _eventName )
	{
		if (application == null)
		{
			LogHelper.error(true, null, "TTOmniture: appliction has not been set");
			return;
		}

		String section = StringHelper.unnulled(_sectionName);
		String theme = StringHelper.unnulled(_themeName);
		String filter = StringHelper.unnulled(_filterName);
		String poi = StringHelper.unnulled(_poiName);
		String event = StringHelper.unnulled(_eventName);

		// The key joins all five parts, event included, so repeating the same page and event sends
		// nothing.
		String key = StringHelper.join(":", section, theme, filter, poi, event);

		if (StringHelper.isSame(key, lastKey))
		{
			return;
		}

		lastKey = key;

		if (omnitureTesting)
		{
			LogHelper.debug(true, null, "omniture=", key);
		}

		// Built once on first use; that first setup also sends a track() with an empty page name
		// and URL.
		if (omniture == null)
		{
			omniture = new AppMeasurement(application);
			if (omnitureTesting)
			{
				omniture.account = "YOUR_OMNITURE_DEV_ACCOUNT";
			}
			else
			{
				omniture.account = "YOUR_OMNITURE_ACCOUNT";
			}
			omniture.pageName = "";
			omniture.pageURL = "";
			omniture.currencyCode = "CAD";
			if (omnitureTesting)
			{
				omniture.debugTracking = true;
			}
			else
			{
				omniture.debugTracking = false;
			}
			omniture.trackOffline = true;
			omniture.trackingServer = "metric.cityguide.example";
			omniture.trackingServerSecure = "smetric.cityguide.example";
			omniture.track();
		}

		// pageName leaves out the event, so calls on one page differ only in the event fields.
		omniture.pageName = StringHelper.join(":", section, theme, filter, poi);

		omniture.channel = section;
		omniture.prop1 = StringHelper.join(":", section, theme);
		omniture.prop3 = theme;
		omniture.prop5 = omniture.pageName;
		omniture.prop6 = filter;
		omniture.prop7 = poi;
		android.location.Location alocation = TTProviderLL.instance().getLocation();
		if (TTProviderLL.instance().hasLocation() && alocation != null)
		{
			// Coordinates are rounded to one decimal place: 12.34 and -5.67 become "12.3" and
			// "-5.7", and prop10 becomes "12.3,-5.7".
			DecimalFormat f = new DecimalFormat("0.0");

			omniture.prop8 = f.format(alocation.getLatitude());
			omniture.prop9 = f.format(alocation.getLongitude());
			omniture.prop10 = omniture.prop8 + "," + omniture.prop9;
		}
		else
		{
			omniture.prop8 = "";
			omniture.prop9 = "";
			omniture.prop10 = "";
		}
		omniture.eVar5 = omniture.prop8;
		omniture.eVar6 = omniture.prop9;
		omniture.eVar7 = omniture.prop10;

		if (TTProviderInternet.instance().isWifiAvailable())
		{
			omniture.forceOnline();
			LogHelper.debug(true, null, "TTOmniture: forceOnline");
		}
		else
		{
			omniture.forceOffline();
			LogHelper.debug(true, null, "TTOmniture: forceOffline");
		}

		// A non-empty event is sent as a link tagged event1. Otherwise the event fields are
		// cleared, since the shared tracker would keep the earlier values, and a page view is
		// sent.
		if (StringHelper.isNotEmpty(event))
		{
			omniture.events = "event1";
			omniture.prop4 = event;
			omniture.eVar1 = event;
			omniture.trackLink(null, "o", event);
			LogHelper.debug(true, null, "TTOmniture: trackLink");
		}
		else
		{
			omniture.events = "";
			omniture.prop4 = "";
			omniture.eVar1 = "";
			omniture.track();
			LogHelper.debug(true, null, "TTOmniture: track");
		}
	}

	public static void omnitureLogSection( TTFilter _filter )
	{
		omnitureCurrentFilter = _filter;
		// A new section drops the current location, so its page name carries no place title.
		omnitureCurrentLocation = null;

		if (omnitureCurrentFilter == null)
			omniture("Home", null, null, null, null);
		else
			omniture(omnitureCurrentFilter.omnitureSection(), omnitureCurrentFilter.omnitureTheme(), omnitureCurrentFilter.omnitureFilter(), null, null);
	}

	public static void omnitureLogLocation( Location _location )
	{
		omnitureCurrentLocation = _location;
		// Reuses the current filter's parts, or nulls when none is set, adds the place title and
		// sends no event.
		omniture( //
				omnitureCurrentFilter != null ? omnitureCurrentFilter.omnitureSection() : null, //
				omnitureCurrentFilter != null ? omnitureCurrentFilter.omnitureTheme() : null, //
						omnitureCurrentFilter != null ? omnitureCurrentFilter.omnitureFilter() : null, //
								omnitureCurrentLocation != null ? omnitureCurrentLocation.getTitle() : null, //
										null);
	}

	public static void omnitureLogEvent( String _event )
	{
		// Null, or the same event as the last one logged, is ignored even if the page has changed
		// since.
		if (_event != null && !StringHelper.isSame(lastEvent, _event))
		{
			lastEvent = _event;
			omniture( //
					omnitureCurrentFilter != null ? omnitureCurrentFilter.omnitureSection() : null, //
					omnitureCurrentFilter != null ? omnitureCurrentFilter.omnitureTheme() : null, //
							omnitureCurrentFilter != null ? omnitureCurrentFilter.omnitureFilter() : null, //
									omnitureCurrentLocation != null ? omnitureCurrentLocation.getTitle() : null, //
											lastEvent);
		}
	}
}
