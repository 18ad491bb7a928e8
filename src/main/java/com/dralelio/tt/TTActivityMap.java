/*
 * Shows one location on a map, requests a drive, bike or walk route to it from the user's
 * position, and offers a small panel for calling a taxi. onCreate binds the views and runs the
 * _configure methods once. onResume, the mode buttons and the onTT callbacks run the _update
 * methods, which redraw from two fields, routeType and isRouteDirectionsDisplayed, plus the
 * TTMapRouteProvider singleton. A route held by that singleton is used for labels, overlay and the
 * clickable state only when its key equals the current location GUID. The step list is rendered as
 * HTML in a WebView, and tapping a step switches back to the map centred on that step.
 */
package com.dralelio.tt;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.syvito.common.AbstractItem;
import com.syvito.common.ItemUser;
import com.syvito.common.LL;
import com.syvito.common.Location;
import com.syvito.common.LocationHelper;
import com.syvito.helper.LogHelper;
import com.syvito.helper.NumberHelper;
import com.syvito.helper.StringHelper;
import com.bravavik.misc.UIBundleHelper;
import com.bravavik.misc.UIHelper;
import com.bravavik.misc.UIMapHelper;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.dralelio.tt.TTMapRouteProvider.RouteType;
import com.dralelio.tt.TTMapRouteProvider.StepItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The ui* fields are never assigned in this class; UIHelper.bindViews fills them in onCreate,
 * which is why several methods null-check a view before touching it.
 */
public class TTActivityMap extends MapActivity
{
	/**
	 * Id handled by onCreateDialog to build the taxi list dialog.
	 */
	static final int DIALOG_TAXIS = 0;

	static String lActivityTitle = "Map & directions";

	TTProviderLocation locationProvider;

	public ImageButton uiIsBookmarkButton;
	public ImageButton uiAddBookmarkButton;
	public ImageButton uiPhoneButton;

	public View uiIsBookmarkSpacingView;
	public View uiAddBookmarkSpacingView;
	public View uiPhoneSpacingView;

	public TextView uiAddressTextView;
	public MapView uiMapView;
	public View uiMapViewLayout;
	public WebView uiWebView;

	public Button uiDistanceButton;
	public Button uiTaxiButton;

	public View uiBottomBar;

	public ImageButton uiDriveImageButton;
	public ImageButton uiBikeImageButton;
	public ImageButton uiWalkImageButton;

	public View uiDriveSpacingView;
	public View uiBikeSpacingView;
	public View uiWalkSpacingView;
	public View uiBIAView;
	public TextView uiBIATextView;

	public View uiTaxiLayout;
	public Button uiTaxi1Button;
	public Button uiTaxi2Button;
	public Button uiTaxiCancelButton;
	public TextView uiTaxiFromTagTextView;
	public TextView uiTaxiToTagTextView;
	public TextView uiTaxiFromValueTextView;
	public TextView uiTaxiToValueTextView;

	/**
	 * Up to two taxi locations picked by _configureTaxiData; index 0 feeds uiTaxi1Button and index
	 * 1 feeds uiTaxi2Button.
	 */
	public List<Location> taxis;

	/**
	 * Travel mode of the requested route. NOTHING makes _updateLabels, _updateMap and
	 * _updateRouteOrMap ignore any route the provider holds. It is saved and restored as its mode
	 * string.
	 */
	private RouteType routeType = RouteType.NOTHING;
	/**
	 * True while the WebView step list is shown in place of the map. The distance button toggles
	 * it; picking a mode or tapping a step link clears it.
	 */
	private boolean isRouteDirectionsDisplayed = false;

	@Override
	public void onCreate(Bundle _bundle)
	{
		TTDAB.instance().setGlobalContext(this);
		UIHelper.activityRequestFeatureNoWindow(this);
		super.onCreate(_bundle);
		locationProvider = new TTProviderLocation(this);

		// The winter layout is used when either the activity or the current location qualifies for
		// the winter campaign.
		if(TT.isWinterCampaign(this) || TT.isWinterCampaign(locationProvider.location))
			setContentView(R.layout.tt_winter_activity_map);
		else
			setContentView(R.layout.tt_activity_map);

		TTOmniture.omnitureLogEvent("Map");

		// Must follow setContentView so the views exist, and precede the _configure calls, which
		// read the ui* fields.
		UIHelper.bindViews(this);
		UIHelper.hookupButtons(this);
		UIHelper.hookupImageButtons(this);

		_configureNavigationBar();
		_configureLabels();
		_configureActionButtons();
		_configureRouteButtons();
		_configureMap();
		_configureBottomBar();
		_configureWebView();
		_configureTaxiData();
		_configureTaxiDialog();
		_configureTaxiAddress();
		_configureWinterCampaign();

				
		// A fresh start resets the route state. On recreation the helper restores saved state, and
		// onRestoreInstanceState later reads the two route keys.
		if (_bundle == null)
		{
			routeType = RouteType.NOTHING;
			isRouteDirectionsDisplayed = false;
		}

		else
		{
			UIBundleHelper.restoreActivityStateFromBundle(this, _bundle);
		}
		
		TTPostHelper.onCreate(this);
	}


	@Override
	protected void onPause()
	{
		super.onPause();
		// Paired with the onResume call below so the TTProviderLL singleton follows this
		// activity's lifecycle.
		TTProviderLL.instance().onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		TTProviderLL.instance().onResume();

		// Redraws every view-dependent part from the current fields, so state restored before
		// onResume is reflected on screen.
		_updateLabels();
		_updateActionButtons();
		_updateRouteButtons();
		_updateMap();
		_updateBottomBar();
		_updateWinterCampaign();
		_updateRouteDirections();
		_updateTaxiDialog();
	}


	@Override
	protected void onRestoreInstanceState(Bundle _bundle)
	{
		super.onRestoreInstanceState(_bundle);
		// The keys and the fromMode/toMode pair must match onSaveInstanceState. This runs between
		// onStart and onResume, so the _update calls in onResume see the restored values.
		if (_bundle.containsKey("routeType")) routeType = RouteType.fromMode(_bundle.getString("routeType"));
		if (_bundle.containsKey("isRouteDirectionsDisplayed")) isRouteDirectionsDisplayed = _bundle.getBoolean("isRouteDirectionsDisplayed");
	}

	@Override
	protected void onSaveInstanceState(Bundle _bundle)
	{
		super.onSaveInstanceState(_bundle);
		UIBundleHelper.saveActivityStateToBundle(this, _bundle);
		_bundle.putString("routeType", routeType.toMode());
		_bundle.putBoolean("isRouteDirectionsDisplayed", isRouteDirectionsDisplayed);
	}


	@Override
	public void onDestroy()
	{
		super.onDestroy();
		TTPostHelper.onDestroy(this);
	}


	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog	d	= null;

		switch (id)
		{
			case DIALOG_TAXIS:

				// The dialog lists every taxi-theme location from the database, not just the two
				// picked for the taxi panel; with none it logs and returns a null dialog.
				final List<Location> ls	= TTDB.instance().locationsInTheme(TTDB.instance().themeTaxis());

				if (ls == null || ls.size() == 0)
				{
					TT.errorNullValue("TTActivityMap.onCreateDialog.DIALOG_TAXIS", "ls");
					break;
				}

				// Sorting happens before the titles are copied, so item x in the dialog and
				// ls.get(x) in the listener refer to the same taxi.
				LocationHelper.sortTitle(ls);

				final CharSequence[]	items	= new CharSequence[ls.size()];

				for (int li = 0; li < ls.size(); li++)
				{
					items[li] = ls.get(li).getTitle();
				}

				AlertDialog.Builder			builder	= new AlertDialog.Builder(this);

				builder.setTitle("Call a taxi");
				builder.setItems(items, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int x)
					{
						TT.doActionPhone(TTActivityMap.this, ls.get(x).getPhone());
					}
				});

				d	= builder.create();
				break;
		}

		return d;
	}


	protected void _configureNavigationBar()
	{
		TTUI.configureNavigationBarTitle(this, lActivityTitle);
		TTUI.configureNavigationBarBack(this, true);
	}


	protected void _configureWinterCampaign()
	{
		// Without the snowman flag the BIA view is hidden; otherwise only its text style is set,
		// and _updateWinterCampaign later fills in the location title.
		if (locationProvider.isSnowman() == false)
		{
			UIHelper.makeVisible(uiBIAView, false);
		}
		else if (uiBIATextView != null)
		{
			TTUI.configureBigText(this, uiBIATextView);
		}
	}


	protected void _updateWinterCampaign()
	{
		if (uiBIATextView != null && locationProvider.location != null)
		{
			uiBIATextView.setText(locationProvider.location.getTitle());
		}
	}


	protected void _configureBottomBar()
	{
		UIHelper.makeVisible(uiDistanceButton, false);
		UIHelper.makeVisible(uiTaxiButton, true);
	}


	protected void _updateBottomBar()
	{
		UIHelper.makeVisible(uiBottomBar, true);
	}


	protected void _configureLabels()
	{
		TTUI.configureMediumText(this, uiDistanceButton);
		TTUI.configureMediumText(this, uiTaxiButton);
		TTUI.configureSmallText(this, uiAddressTextView);
	}


	/**
	 * Builds the address line from title, street address and neighbourhood (or locality when that
	 * is null), joined with ", ". It then shows the total route time and distance on the distance
	 * button, or clears the button text.
	 */
	protected void _updateLabels()
	{
		if (locationProvider.location != null)
		{
			ArrayList<String>	as = new ArrayList<String>();

			as.add(locationProvider.location.getTitle());
			as.add(locationProvider.location.getStreetAddress());
			as.add(StringHelper.unnulled(locationProvider.location.getNeighbourhood(), locationProvider.location.getLocality()));

			uiAddressTextView.setText(StringHelper.join(as, ", "));
		}

		double			distance		= 0;
		double			duration		= 0;
		TTMapRouteProvider	routeProvider	= TTMapRouteProvider.instance(this);

		// With no travel mode any stored route is ignored, so the button text ends up cleared.
		if (routeType == RouteType.NOTHING) routeProvider = null;

		if (routeProvider != null)
		{
			String	locationGUID	= routeProvider.getKey();

			// The provider is a singleton and may still hold a route for another location;
			// comparing its key with this location's GUID keeps that route off this screen.
			if (StringHelper.isSame(locationGUID, locationProvider.locationGUID))
			{
				List<StepItem>	items	= routeProvider.getRoute();

				if (items != null)
				{
					// Totals are summed over the steps: steps of 300 and 700 distance with
					// durations 60 and 120 give "<formatDuration(180)> (<formatDistance(1000)>)".
					for (StepItem item : items)
					{
						distance += item.step_distance;
						duration += item.step_duration;
					}
				}

				if (uiDistanceButton != null)
				{
					if (distance == 0)
					{
						uiDistanceButton.setText("");
					}
	
					else
					{
						String	s1	= TT.formatDuration((int)duration);
						String	s2	= TT.formatDistance(distance);
	
						uiDistanceButton.setText(String.format("%s (%s)", s1, s2));
					}
	
					// A zero total leaves the text empty, so the button is hidden; return skips
					// the fallback clearing below.
					UIHelper.makeGoneIfEmpty(uiDistanceButton);

					return;
				}
			}
		}

		uiDistanceButton.setText("");
	}


	protected void _configureActionButtons()
	{
		// The phone button and its spacer appear only when the location has a non-empty phone
		// number.
		boolean	hasPhone	= _hasPhone();

		UIHelper.makeVisible(uiPhoneSpacingView, hasPhone);
		UIHelper.makeVisible(uiPhoneButton, hasPhone);
	}

	
	protected void _updateActionButtons()
	{
		// Shows either the "is bookmarked" pair or the "add bookmark" pair, never both; with no
		// location the buttons keep their previous visibility.
		if (locationProvider.location != null)
		{
			if (locationProvider.location.isFavorite())
			{
				UIHelper.makeVisible(uiIsBookmarkSpacingView, true);
				UIHelper.makeVisible(uiIsBookmarkButton, true);
				UIHelper.makeVisible(uiAddBookmarkSpacingView, false);
				UIHelper.makeVisible(uiAddBookmarkButton, false);
			}

			else
			{
				UIHelper.makeVisible(uiIsBookmarkSpacingView, false);
				UIHelper.makeVisible(uiIsBookmarkButton, false);
				UIHelper.makeVisible(uiAddBookmarkSpacingView, true);
				UIHelper.makeVisible(uiAddBookmarkButton, true);
			}
		}
	}


	protected void _configureRouteButtons()
	{
	}


	protected void _updateRouteButtons()
	{
		// Route buttons need an accurate location (_hasMap) and a known user position, because
		// _startRoute needs both ends of the route.
		if(_hasMap() == false || LL.hasUserLL() == false) {
			UIHelper.makeVisible(uiBikeImageButton, false);
			UIHelper.makeVisible(uiDriveImageButton, false);
			UIHelper.makeVisible(uiWalkImageButton, false);
		} else {
			ImageButton				b	= null;
	
			if (routeType == RouteType.DRIVE) b = uiDriveImageButton;
			if (routeType == RouteType.BIKE) b = uiBikeImageButton;
			if (routeType == RouteType.WALK) b = uiWalkImageButton;
	
			UIHelper.makeVisible(uiBikeImageButton, true);
			UIHelper.makeVisible(uiDriveImageButton, true);
			UIHelper.makeVisible(uiWalkImageButton, true);
			
			// The button matching routeType is selected and the rest deselected; with NOTHING, b
			// stays null and all three are deselected.
			ImageButton[]	bs	= { uiDriveImageButton, uiBikeImageButton, uiWalkImageButton };
			
			for (ImageButton temp : bs)
			{
				if (temp != null) temp.setSelected(temp == b);
			}
		}
	}

	protected void _configureMap()
	{
		// Adds one marker for the location (a snowman marker in the winter case) and a
		// user-position overlay, then centres on the location at zoom 14. A missing location or LL
		// only shows a toast and leaves the map empty.
		if (uiMapView != null)
		{
			//	Special cases.

			if(locationProvider.location == null)
			{
				UIHelper.showInternalIssueToast(this, "TTActivityMap: no Location");
			}

			else
			{
				LL	ll = locationProvider.location.getLL();

				if (ll == null)
				{
					UIHelper.showInternalIssueToast(this, "TTActivityMap: no LL");
				}

				else
				{
					ArrayList<AbstractItem>	pins = new ArrayList<AbstractItem>();

					pins.add(locationProvider.location);

					if(locationProvider.isSnowman() == true) uiMapView.getOverlays().add(new TTMapOverlay.Snowman(this, pins, null));
					else uiMapView.getOverlays().add(new TTMapOverlay.POIMarker(this, pins, null));
					

					uiMapView.getOverlays().add(new TTMapOverlay.User(this, ItemUser.asList(), null));

					MapController	controller	= uiMapView.getController();

					controller.setCenter(new GeoPoint(ll.getLatitudeE6(), ll.getLongitudeE6()));
					controller.setZoom(14);
				}
			}
		}
	}


	protected void _updateMap()
	{
		// The map is hidden while the step list is shown.
		UIHelper.makeVisible(uiMapView, isRouteDirectionsDisplayed == false);

		if (routeType == RouteType.NOTHING)
		{
			// With no travel mode, null is passed instead of a new TTMapRouteOverlay for that
			// overlay class.
			UIMapHelper.replaceOverlays(uiMapView, null, TTMapRouteOverlay.class, true);
		}

		else
		{
			TTMapRouteProvider	routeProvider	= TTMapRouteProvider.instance(this);

			if (routeProvider != null)
			{
				String	locationGUID	= routeProvider.getKey();
		
				if (StringHelper.isSame(locationGUID, locationProvider.locationGUID))
				{
					List<StepItem>	items	= routeProvider.getRoute();

					if (items != null)
					{
						// Redraws the route overlay only for a route belonging to this location,
						// the same key check used by _updateLabels.
						UIMapHelper.replaceOverlays(uiMapView, new TTMapRouteOverlay(uiMapView, items), TTMapRouteOverlay.class, true);
					}
				}
			}
		}
	}


	protected void _configureWebView()
	{
		if (uiWebView != null)
		{
			uiWebView.getSettings().setJavaScriptEnabled(true);

			// Every link in the step list is intercepted, and returning true keeps the WebView
			// from navigating anywhere.
			uiWebView.setWebViewClient(new WebViewClient()
			{
				@Override
				public boolean shouldOverrideUrlLoading(WebView _view, String _url)
				{
					LogHelper.debug(true, this, "shouldOverrideUrlLoading", "url=", _url);

					if (uiMapView != null)
					{
						TTMapRouteProvider	mrp	= TTMapRouteProvider.instance(TTActivityMap.this);
						
						if (mrp != null)
						{
							List<StepItem>	steps	= mrp.getRoute();

							if (steps != null)
							{
								// Step links look like "STEP<index>"
								int	x	= _url.indexOf("STEP");

								if (x != -1)
								{
									// Skips the four characters of "STEP", so "STEP3" yields the
									// substring "3" and step index 3. The range check drops
									// indexes outside the current route.
									x += 4;
		
									int	stepx	= NumberHelper.parseInt(_url.substring(x));

									if (stepx >= 0 && stepx < steps.size())
									{
										StepItem	step		= steps.get(stepx);
										int			latitude	= step.ll.getLatitudeE6();
										int			longitude	= step.ll.getLongitudeE6();
										MapController	controller	= uiMapView.getController();

										controller.setCenter(new GeoPoint(latitude, longitude));
										// Zoom 16 is closer than the initial 14 so a single step
										// is visible. Clearing the flag and calling
										// _updateRouteOrMap brings the map layout back in place of
										// the list.
										controller.setZoom(16);

										isRouteDirectionsDisplayed = false;
		
										_updateRouteOrMap();
									}
								}
							}
						}
					}

		            return true;
				}
		    });
		}
	}


	/**
	 * Rebuilds the step-list HTML whenever the provider exists, even when no route is loaded, and
	 * syncs map visibility with the list flag.
	 */
	protected void _updateRouteDirections()
	{
		TTMapRouteProvider	mrp	= TTMapRouteProvider.instance(this);

		if (mrp != null)
		{
			uiDistanceButton.setSelected(isRouteDirectionsDisplayed);
			UIHelper.makeVisible(uiMapView, isRouteDirectionsDisplayed == false);

			StringBuffer		html	= new StringBuffer();

			html.append("<html><head><style type='text/css'>\n");
			html.append("* { color: #666; font-family: MavenProRegular; font-size: 15px; }\n");
			html.append("li { border-bottom: 1px solid white; list-style-type:none; padding: 10px 0px }\n");
			html.append("ul { margin: 0px; padding: 0px; }\n");
			html.append("a { text-decoration: none; }\n");
			html.append("body { padding: 0px; }\n");
			html.append("html { background-color: none; }\n");
			html.append("</style>");
			html.append("<meta name='viewport' content='width = 320' />");
			html.append("</head><body>\n");

			int	count	= 0;

			if (mrp.route != null)
			{
				html.append("<ul>\n");

				for (StepItem step : mrp.getRoute())
				{
					count++;

					html.append("<li>\n");
					// Link targets are zero-based while the visible numbers are one-based: the
					// second step gets href STEP1 and the label "2.", matching the index parsing
					// in the WebViewClient.
					html.append(String.format("<a href='STEP%d'>", count - 1));
					html.append(String.format("<div class='count'>%d.</div>\n", count));
					html.append(StringHelper.unnulled(step.step_html));
					html.append(String.format("<div class='duration'>%s (%s)</div>", TT.formatDuration((int)step.step_duration), TT.formatDistance(step.step_distance)));
					html.append("</a></li>\n");
				}

				html.append("</ul>\n");
			}

			if (StringHelper.isNotEmpty(mrp.routeCopyright)) html.append(String.format("<p>%s</p>", mrp.routeCopyright));

			html.append("</body></html>\n");
			// The asset base URL lets relative references in the page resolve against the app's
			// bundled assets.
			uiWebView.loadDataWithBaseURL("file:///android_asset/", html.toString(), "text/html", null, null);
		}
	}


	/**
	 * Forces the list off when there is no provider or no travel mode, then syncs the distance
	 * button's selected state and shows or hides the whole map layout to match.
	 */
	private void _updateRouteOrMap()
	{
		TTMapRouteProvider	mrp			= TTMapRouteProvider.instance(this);

		if (mrp == null) 					isRouteDirectionsDisplayed = false;
		if (routeType == RouteType.NOTHING) isRouteDirectionsDisplayed = false;

		uiDistanceButton.setSelected(isRouteDirectionsDisplayed);
		
		UIHelper.makeVisible(uiMapViewLayout, isRouteDirectionsDisplayed == false);
	}


	/**
	 * MapActivity requires this override. It returns true when the provider holds a route for the
	 * current location.
	 */
	public boolean isRouteDisplayed()
	{
		TTMapRouteProvider	routeProvider	= TTMapRouteProvider.instance(this);

		if (routeProvider != null)
		{
			String	locationGUID	= routeProvider.getKey();
	
			if (StringHelper.isSame(locationGUID, locationProvider.locationGUID))
			{
				List<StepItem>	items	= routeProvider.getRoute();

				if (items != null)
				{
					return true;
				}
			}
		}

		return false;
	}

	public void onTTFavoritesChanged(Intent _intent)
	{
		_updateActionButtons();
	}


	public void onTTAddressChanged(Intent _intent)
	{
		_updateTaxiAddress();
	}


	/**
	 * A new user position triggers a fresh address lookup; _updateTaxiAddress reads the result
	 * back when onTTAddressChanged runs.
	 */
	public void onTTLLChanged(Intent _intent)
	{
		_configureTaxiAddress();
	}


	/**
	 * Choosing a mode returns to the map and requests a route for it, then refreshes everything
	 * that depends on routeType. onTTRouteChanged repeats the refresh when the route changes.
	 */
	public void uiDriveImageButton_onClick(ImageButton _imageButton)
	{
		routeType = RouteType.DRIVE;
		isRouteDirectionsDisplayed = false;
		_startRoute();
		_updateRouteButtons();
		_updateMap();
		_updateLabels();
		_updateBottomBar();
		_updateRouteDirections();
		_updateRouteOrMap();
		
		TTOmniture.omnitureLogEvent("Directions Drive");
	}


	/**
	 * Same sequence as the drive button, with the BIKE mode.
	 */
	public void uiBikeImageButton_onClick(ImageButton _imageButton)
	{
		routeType = RouteType.BIKE;
		isRouteDirectionsDisplayed = false;
		_startRoute();
		_updateRouteButtons();
		_updateMap();
		_updateLabels();
		_updateBottomBar();
		_updateRouteDirections();
		_updateRouteOrMap();

		TTOmniture.omnitureLogEvent("Directions Bike");
	}


	/**
	 * Same sequence as the drive button, with the WALK mode.
	 */
	public void uiWalkImageButton_onClick(ImageButton _imageButton)
	{
		routeType = RouteType.WALK;
		isRouteDirectionsDisplayed = false;
		_startRoute();
		_updateRouteButtons();
		_updateMap();
		_updateLabels();
		_updateBottomBar();
		_updateRouteDirections();
		_updateRouteOrMap();

		TTOmniture.omnitureLogEvent("Directions Walk");
	}


	/**
	 * Without a location a warning is shown instead of dialling.
	 */
	public void uiPhoneButton_onClick(ImageButton _button)
	{
		if(locationProvider.location == null)
		{
			locationProvider.displayNoLocationWarning();
		}
		else
		{
			TT.doActionPhone(this, locationProvider.location.getPhone());
		}
	}


	/**
	 * Without a location a warning is shown instead of opening the web page.
	 */
	public void uiWebsiteButton_onClick(ImageButton _button)
	{
		if(locationProvider.location == null)
		{
			locationProvider.displayNoLocationWarning();
		}
		else
		{
			TT.doShowWeb(this, locationProvider.location.getURL());
		}
	}


	/**
	 * Both bookmark buttons make the same call, differing only in the flag; onTTFavoritesChanged
	 * swaps the visible pair afterwards.
	 */
	public void uiAddBookmarkButton_onClick(ImageButton _button)
	{
		TT.addLocationToFavorites(locationProvider.location, true);
	}


	public void uiIsBookmarkButton_onClick(ImageButton _button)
	{
		TT.addLocationToFavorites(locationProvider.location, false);
	}


	/**
	 * Only shows the taxi panel; the two taxi buttons and the cancel button hide it again.
	 */
	public void uiTaxiButton_onClick(Button _button)
	{
		LogHelper.debug(true, this, "uiTaxiButton_onClick");
		UIHelper.makeVisible(uiTaxiLayout, true);
		TTOmniture.omnitureLogEvent("Taxi");
	}


	public void uiDistanceButton_onClick(Button _button)
	{
		LogHelper.debug(true, this, "uiDistanceButton_onClick");
		
		// Toggles between list and map; _updateRouteOrMap forces the list off again when there is
		// no route mode or provider.
		isRouteDirectionsDisplayed = !isRouteDirectionsDisplayed;
		_updateRouteOrMap();
		
		if(isRouteDirectionsDisplayed){
		}
		
	}
	
	/**
	 * Needs the destination LL and the user's current LL, showing a toast for whichever is
	 * missing. The request carries locationGUID, the value later compared with
	 * routeProvider.getKey().
	 */
	protected void _startRoute()
	{
		//	Special cases.

		if(locationProvider.location == null)
		{
			UIHelper.showInternalIssueToast(this, "TTActivityMap: no Location");
		}

		else
		{
			LL	ll_end = locationProvider.location.getLL();

			if (ll_end == null)
			{
				UIHelper.showInternalIssueToast(this, "TTActivityMap: no ll_end");
			}

			else
			{
				LL	ll_start = LL.getUserLocation();

				if (ll_start == null)
				{
					UIHelper.showInternalIssueToast(this, "TTActivityMap: no ll_start");
				}

				else
				{
					TTMapRouteProvider.instance(this).findRoute(ll_start, ll_end, routeType, locationProvider.locationGUID);
				}
			}
		}
	}


	protected boolean _hasMap()
	{
		// A location marked inaccurate counts as having no map, which hides the route buttons.
		return locationProvider.location != null && locationProvider.location.isInaccurate() == false;
	}


	protected boolean _hasPhone()
	{
		return (locationProvider.location == null) ? false : StringHelper.isNotEmpty(locationProvider.location.getPhone());
	}

	public void onTTRouteChanged(Intent _intent)
	{
		TTMapRouteProvider	mrp	= TTMapRouteProvider.instance(this);

		// On a route error the mode resets to NOTHING, so the refreshes below drop route labels
		// and the overlay, and _updateRouteOrMap turns the step list off.
		if (mrp.hasError())
		{
			UIHelper.showMinorIssueToast(this, "Sorry, route is not available");

			routeType = RouteType.NOTHING;
			_updateRouteButtons();
		}

		_updateLabels();
		_updateMap();
		_updateRouteDirections();
		_updateBottomBar();
		_updateRouteOrMap();
	}

	protected void _configureTaxiData()
	{
		taxis = new ArrayList<Location>();

		// Copies the database list so that removing picks does not change it.
		List<Location>	ls	= new ArrayList<Location>();

		ls.addAll(TTDB.instance().locationsInTheme(TTDB.instance().themeTaxis()));

		// Pick up to two taxis at random
		Random	generator = new Random();
		// Draws without repetition. With 5 taxis, an index in 0..4 is removed, then one in 0..3.
		// With fewer than two taxis, every one of them is taken.
		while(taxis.size() < 2 && ls.size() > 0){
			int randomInt = generator.nextInt(ls.size());
			taxis.add(ls.remove(randomInt));
		}
	}


	protected void _configureTaxiDialog()
	{
		TTUI.configureSmallText(this, uiTaxiFromTagTextView);
		TTUI.configureSmallText(this, uiTaxiFromValueTextView);
		TTUI.configureSmallText(this, uiTaxiToTagTextView);
		TTUI.configureSmallText(this, uiTaxiToValueTextView);

		TTUI.configureMediumText(this, uiTaxi1Button);
		TTUI.configureMediumText(this, uiTaxi2Button);
		TTUI.configureMediumText(this, uiTaxiCancelButton);
	}
	
	
	protected void _updateTaxiDialog()
	{
		if (uiTaxi1Button != null)
		{
			// Entry 0 labels the first button and any later entry the second, which matches the
			// at-most-two list from _configureTaxiData.
			for (int count = 0; count < taxis.size(); count += 1){
				Location location = taxis.get(count);
				
				String		s1	= String.format("%s (%s)", location.getTitle(), location.getPhone());
				if (count == 0){
					uiTaxi1Button.setText(s1);
				} else {
					uiTaxi2Button.setText(s1);
				}
			}
			
			// Hides buttons that have no taxi behind them, so an unused button never keeps stale
			// text.
			if(taxis.size() == 0){
				UIHelper.makeVisible(uiTaxi1Button, false);
				UIHelper.makeVisible(uiTaxi2Button, false);
			} else if(taxis.size() == 1){
				UIHelper.makeVisible(uiTaxi2Button, false);
			}

			if (locationProvider.location != null && uiTaxiToValueTextView != null)
			{
				// The destination text is the title on one line, then extended address, street
				// address and locality joined with ", ".
				String[]	adrs	= new String[] { locationProvider.location.getExtendedAddress(), locationProvider.location.getStreetAddress(), locationProvider.location.getLocality() };
				String[]	xs		= new String[] { locationProvider.location.getTitle(), StringHelper.join(adrs, ", ") };

				uiTaxiToValueTextView.setText(StringHelper.join(xs, "\n"));
			}
		}
	}


	protected void _configureTaxiAddress()
	{
		TTProviderAddress.instance().findCurrentAddress();
	}


	protected void _updateTaxiAddress()
	{
		// The "from" label and value are shown only when the address lookup has produced a
		// non-empty short address.
		if (uiTaxiFromValueTextView != null)
		{
			String	address	= TTProviderAddress.instance().getShortAddress();

			if(StringHelper.isEmpty(address)){
				UIHelper.makeVisible(uiTaxiFromValueTextView, false);
				UIHelper.makeVisible(uiTaxiFromTagTextView, false);
			}else{
				UIHelper.makeVisible(uiTaxiFromValueTextView, true);
				UIHelper.makeVisible(uiTaxiFromTagTextView, true);
				uiTaxiFromValueTextView.setText(address);
			}
		}
	}


	/**
	 * Dials the first picked taxi and then closes the taxi panel.
	 */
	public void uiTaxi1Button_onClick(Button _button)
	{
		LogHelper.debug(true, this, "uiTaxi1Button_onClick");
		try {
			// The taxi panel is closed after the call attempt, whether or not a phone action ran;
			// a failed call says so.
			TT.doActionPhone(this, taxis.get(0).getPhone());
		} catch(NullPointerException e){ UIHelper.showInternalIssueToast(this, "sorry - could not call this taxi"); }
		
		UIHelper.makeVisible(uiTaxiLayout, false);		
	}


	/**
	 * Same as uiTaxi1Button_onClick for the second picked taxi.
	 */
	public void uiTaxi2Button_onClick(Button _button)
	{	
		LogHelper.debug(true, this, "uiTaxi2Button_onClick");
		try {
			TT.doActionPhone(this, taxis.get(1).getPhone());
		} catch(NullPointerException e){ UIHelper.showInternalIssueToast(this, "sorry - could not call this taxi"); }
		
		UIHelper.makeVisible(uiTaxiLayout, false);
	}


	/**
	 * Closes the taxi panel without calling.
	 */
	public void uiTaxiCancelButton_onClick(Button _button)
	{
		LogHelper.debug(true, this, "uiTaxiCancelButton_onClick");
		UIHelper.makeVisible(uiTaxiLayout, false);
	}
}
