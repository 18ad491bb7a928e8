/*
 * Robolectric tests drive the map activity and the location list through their buttons, GPS fixes
 * sent to the shadow location manager, and a shadowed geocoder, then check texts, visibilities,
 * overlay order, dialog messages and launched intents. Most tests call loadData first and open a
 * map for a location guid through map. Routing tests use until to wait for TTMapRouteProvider's
 * downloader to become null before reading results. The fixes counter, NearGeocoder's static
 * address list and the static TTMapRouteProvider.DIRECTIONS_URI are state that lasts across calls.
 */
package com.dralelio.tt;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.syvito.common.LL;
import com.syvito.common.LocationJSON;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Map of a location, routes, directions list, taxi panel, map buttons, GPS fixes, "You're near". */
public class TTMapTest extends TTTestBase {

    /**
     * Every map in these tests is chosen only by the location guid put in the starting intent.
     */
    private TTActivityMap map(String _guid) {
        return start(TTActivityMap.class, new Intent().putExtra(TT.IKEY_LOCATION_GUID, _guid));
    }

    /** Lets background work finish (bounded) and its results reach the screens. */
    private static void until(BooleanSupplier _done) throws InterruptedException {
        // Polls at most 500 times with a 20 ms sleep each, about ten seconds in all, and calls
        // idle after each sleep so posted results are handled; the loop ends as soon as the
        // condition holds.
        for (int i = 0; i < 500 && !_done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        // Fails the test if the condition still does not hold once the bound is reached; the idle
        // that follows handles anything the last check set off.
        assertTrue(_done.getAsBoolean());
        idle();
    }

    private static void route(TTActivityMap _map, ImageButton _mode) throws InterruptedException {
        // The wait ends when this map's route provider has no downloader, which is true both after
        // a route arrives and after a failed or empty download.
        _mode.performClick();
        until(() -> TTMapRouteProvider.instance(_map).downloader == null);
    }

    private static List<Class<?>> overlays(MapView _mapView) {
        List<Class<?>> classes = new ArrayList<Class<?>>();
        // Classes are collected in list order, so the assertions check both which overlays exist
        // and their order.
        for (Overlay o : _mapView.getOverlays()) classes.add(o.getClass());
        return classes;
    }

    private static String call(TTActivityMap _map, String _confirm) {
        // Checks the confirmation text, presses the positive button and returns the data of the
        // next started intent after asserting it is ACTION_CALL; for example, confirming "Phone:
        // 4165550111?" gives "tel:4165550111".
        assertEquals(_confirm, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent call = next(_map);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        return call.getDataString();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void mapShowsLocationMarkerAtCentreAndUserMarker() {
        loadData();
        fix(LAT, LON);
        TTActivityDetail detail = start(TTActivityDetail.class, new Intent().putExtra(TT.IKEY_LOCATION_GUID, "loc-dining-1"));
        TTProviderSettings.instance().setConfirm3G(false);
        TT.doLocationActionMap(detail, "loc-dining-1");
        // The map is started from the intent the detail screen fired, so the location guid must
        // pass through that action.
        TTActivityMap map = start(TTActivityMap.class, next(detail));
        assertEquals("Queen Street Pizza, 12 Augusta Ave, Kensington Market", map.uiAddressTextView.getText().toString());
        assertEquals(Arrays.asList(TTMapOverlay.POIMarker.class, TTMapOverlay.User.class), overlays(map.uiMapView));
        // No route has been asked for yet, so the duration button is hidden.
        assertEquals(View.GONE, map.uiDistanceButton.getVisibility());

        MapView view = map.uiMapView;
        // The view is measured and laid out by hand at exactly 480 by 480 px so it can be drawn,
        // which puts the map centre at pixel (240, 240).
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 480);
        Bitmap bitmap = Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // A pixel near the corner is taken as the background colour that marked compares against.
        int background = bitmap.getPixel(2, 2);
        assertTrue(marked(bitmap, 240, 240, background));   // the location, at the centre
        LL at = new LL(LAT, LON);
        // The user's fix is projected through the view's own projection, so the check follows
        // whatever centre and zoom the map picked.
        Point user = view.getProjection().toPixels(new GeoPoint(at.getLatitudeE6(), at.getLongitudeE6()), null);
        assertTrue(marked(bitmap, user.x, user.y, background));
        // A third spot must show only background, so a map painted all over fails the test.
        assertFalse(marked(bitmap, 120, 360, background));
    }

    /** Whether a pixel within 10 px of the point differs from the map background. */
    private static boolean marked(Bitmap _bitmap, int _x, int _y, int _background) {
        // Scans a 21 by 21 square centred on the point; the point must lie at least 10 px inside
        // the bitmap, or getPixel throws.
        for (int x = _x - 10; x <= _x + 10; x++)
            for (int y = _y - 10; y <= _y + 10; y++)
                if (_bitmap.getPixel(x, y) != _background) return true;
        return false;
    }

    @Test
    public void routeByDriveBikeAndWalkShowsDurationAndDistanceOverRouteLine() throws Exception {
        loadData();
        fix(LAT, LON);
        TTActivityMap map = map("loc-dining-1");
        ImageButton[] modes = { map.uiDriveImageButton, map.uiBikeImageButton, map.uiWalkImageButton };
        // The distance stays 2.4 km for every mode while the time depends on the mode, from 4 mins
        // by car to 29 mins on foot.
        String[] shown = { "4 mins (2.4 km)", "9 mins (2.4 km)", "29 mins (2.4 km)" };
        for (int i = 0; i < modes.length; i++) {
            route(map, modes[i]);
            assertEquals(shown[i], map.uiDistanceButton.getText().toString());
            assertEquals(View.VISIBLE, map.uiDistanceButton.getVisibility());
            // Only the most recently clicked mode is selected, so picking a new mode deselects the
            // one before.
            for (ImageButton b : modes) assertEquals(b == modes[i], b.isSelected());
            // The route overlay comes after the marker and the user, and the list stays three long
            // on each reroute, so a new route replaces the old overlay rather than adding one.
            assertEquals(Arrays.asList(TTMapOverlay.POIMarker.class, TTMapOverlay.User.class, TTMapRouteOverlay.class), overlays(map.uiMapView));
        }
    }

    @Test
    public void routeNeedsFixAndAccurateDestinationAndToastsWhenNotFound() throws Exception {
        loadData();
        TTActivityMap noFix = map("loc-dining-1");
        // No fix has been given yet, so the route buttons are hidden.
        assertEquals(View.GONE, noFix.uiDriveImageButton.getVisibility());
        fix(LAT, LON);
        // A fix is given now, but a location marked inaccurate in the test data still hides the
        // route buttons.
        assertEquals(View.GONE, map("loc-dining-2" /* inaccurate */).uiWalkImageButton.getVisibility());

        // A transient location with only a guid and a title, for which no route is found.
        TTTransientDB.instance().put(new LocationJSON(new org.json.JSONObject("{\"guid\":\"place-nowhere\",\"title\":\"Nowhere Cafe\"}")));
        TTActivityMap map = map("place-nowhere");
        route(map, map.uiDriveImageButton);
        assertEquals("Sorry, route is not available", ShadowToast.getTextOfLatestToast());
        assertFalse(map.uiDriveImageButton.isSelected());
        assertEquals(View.GONE, map.uiDistanceButton.getVisibility());
        assertFalse(overlays(map.uiMapView).contains(TTMapRouteOverlay.class));

        // Changing the static directions URI makes later downloads fail, and the screen ends as in
        // the not-found case: no selected mode and no duration.
        TTMapRouteProvider.DIRECTIONS_URI = TTMapRouteProvider.DIRECTIONS_URI.replace("directions", "nowhere");   // the download fails
        TTActivityMap failed = map("loc-dining-1");
        route(failed, failed.uiDriveImageButton);
        assertFalse(failed.uiDriveImageButton.isSelected());
        assertEquals(View.GONE, failed.uiDistanceButton.getVisibility());
    }

    @Test
    public void directionsListTogglesAndStepLinkCentresMapOnStepAtZoom16() throws Exception {
        loadData();
        fix(LAT, LON);
        ActivityController<TTActivityMap> controller = Robolectric.buildActivity(TTActivityMap.class,
            new Intent().putExtra(TT.IKEY_LOCATION_GUID, "loc-dining-1")).setup();
        TTActivityMap map = controller.get();
        route(map, map.uiWalkImageButton);
        // Clicking the duration button hides the map, shows the directions list in the web view
        // and marks the button selected.
        map.uiDistanceButton.performClick();
        assertEquals(View.GONE, map.uiMapViewLayout.getVisibility());
        assertTrue(map.uiDistanceButton.isSelected());
        String html = shadowOf(map.uiWebView).getLastLoadDataWithBaseURL().data;
        // Steps are linked as STEP0, STEP1 and so on, numbered from 1, and each shows its own leg:
        // 11 plus 18 mins makes the walk's 29 mins, and 923 m plus 1.5 km makes its 2.4 km.
        assertTrue(html.contains("<a href='STEP0'><div class='count'>1.</div>\nHead <b>north</b><div class='duration'>11 mins (923 m)</div>"));
        assertTrue(html.contains("<a href='STEP1'><div class='count'>2.</div>\nTurn <b>left</b> to head <b>west</b><div class='duration'>18 mins (1.5 km)</div>"));

        WebView web = map.uiWebView;
        // The web view client handles a STEP link itself (returns true) instead of loading it,
        // shows the map again and deselects the duration button.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "file:///android_asset/STEP1"));
        assertEquals(View.VISIBLE, map.uiMapViewLayout.getVisibility());
        assertFalse(map.uiDistanceButton.isSelected());
        // Centre and zoom are read by reflection from the map view's fields named center and zoom.
        GeoPoint centre = ReflectionHelpers.getField(map.uiMapView, "center");   // the turn: destination latitude, user longitude
        assertEquals(map.locationProvider.location.getLL().getLatitudeE6(), centre.getLatitudeE6());
        assertEquals(new LL(LAT, LON).getLongitudeE6(), centre.getLongitudeE6());
        assertEquals(16, (int) ReflectionHelpers.<Integer>getField(map.uiMapView, "zoom"));
    }

    @Test
    public void taxiPanelOffersTwoTaxisAndCallsTheChosenOne() {
        loadData();
        TTActivityMap map = map("loc-dining-1");
        assertEquals(View.GONE, map.uiTaxiLayout.getVisibility());
        map.uiTaxiButton.performClick();
        assertEquals(View.VISIBLE, map.uiTaxiLayout.getVisibility());
        // The two taxis can appear in either order, so they are compared as a set, and the second
        // button's text decides which number must be dialled.
        String second = map.uiTaxi2Button.getText().toString();
        assertEquals(new HashSet<String>(Arrays.asList("Downtown Cabs ((416) 555-0101)", "Lakeshore Taxi ((416) 555-0102)")),
            new HashSet<String>(Arrays.asList(map.uiTaxi1Button.getText().toString(), second)));
        // The destination joins the title and a short address with a newline, unlike the
        // comma-joined line above the map in the first test.
        assertEquals("Queen Street Pizza\n12 Augusta Ave, Toronto", map.uiTaxiToValueTextView.getText().toString());

        map.uiTaxi2Button.performClick();
        // Choosing a taxi closes the panel before the call confirmation appears.
        assertEquals(View.GONE, map.uiTaxiLayout.getVisibility());
        // Only the digits are dialled: "(416) 555-0102" becomes 4165550102.
        String digits = second.startsWith("Downtown") ? "4165550101" : "4165550102";
        assertEquals("tel:" + digits, call(map, "Phone: " + digits + "?"));
    }

    @Test
    public void recreatedMapHasItsTextsBackBeforeItResumes() {
        loadData();
        Intent intent = new Intent().putExtra(TT.IKEY_LOCATION_GUID, "loc-dining-1");
        Bundle saved = new Bundle();
        // State is saved from a fully set-up activity and given to a new one that is only created,
        // never started or resumed, so the destination text has to be back by the end of creation.
        Robolectric.buildActivity(TTActivityMap.class, intent).setup().saveInstanceState(saved);
        TTActivityMap again = Robolectric.buildActivity(TTActivityMap.class, intent).create(saved).get();
        assertEquals("Queen Street Pizza\n12 Augusta Ave, Toronto", again.uiTaxiToValueTextView.getText().toString());
    }

    @Test
    public void mapBookmarkPhoneAndWebsiteButtonsFollowLocation() {
        loadData();
        TTActivityMap map = map("loc-dining-1");
        // The location starts without a bookmark, so only the add button shows; each click swaps
        // the two buttons and writes the favourite flag to TTDB.
        assertEquals(View.GONE, map.uiIsBookmarkButton.getVisibility());
        map.uiAddBookmarkButton.performClick();
        idle();
        assertTrue(TTDB.instance().locationByGUID("loc-dining-1").isFavorite());
        assertEquals(View.GONE, map.uiAddBookmarkButton.getVisibility());
        map.uiIsBookmarkButton.performClick();
        idle();
        assertFalse(TTDB.instance().locationByGUID("loc-dining-1").isFavorite());
        assertEquals(View.VISIBLE, map.uiAddBookmarkButton.getVisibility());

        map.uiPhoneButton.performClick();
        assertEquals("tel:4165550111", call(map, "Phone: 4165550111?"));
        // A location with no phone hides the phone button.
        assertEquals(View.GONE, map("loc-attractions-2" /* no phone */).uiPhoneButton.getVisibility());

        map.findViewById(R.id.uiWebsiteButton).performClick();
        // The website button asks for confirmation first; only after the positive button does the
        // web activity open, with the location's URL as its extra.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent web = next(map);
        assertEquals(TTActivityWeb.class.getName(), className(web));
        assertEquals(TTDB.instance().locationByGUID("loc-dining-1").getURL(), web.getStringExtra(TT.IKEY_URL));
    }

    /**
     * Counts the fixes sent by laterFix, so each one gets a later elapsed time than the one
     * before.
     */
    private int fixes;

    /** A GPS fix a minute after the one before: the app asks for at most one a minute. */
    private void laterFix(double _lat, double _lon) {
        android.location.Location l = new android.location.Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(_lat);
        l.setLongitude(_lon);
        l.setTime(System.currentTimeMillis());
        // Elapsed time is 61 s times the count (61 s, 122 s, 183 s), so each fix comes just over a
        // minute after the one before.
        l.setElapsedRealtimeNanos(TimeUnit.SECONDS.toNanos(61 * ++fixes));
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        idle();
    }

    @Test
    public void gpsFixesMoveDistancesOnlyWhileAScreenIsResumed() {
        loadData();
        ActivityController<TTActivityLocations> controller = Robolectric.buildActivity(TTActivityLocations.class,
            new Intent().putExtra(TT.IKEY_THEME_GUID, "theme-dining")).setup();
        TTActivityLocations list = controller.get();
        fix(LAT, LON);
        // The first fix puts the place 1.7 km away; the fix at 43.6536, -79.3985 moves it to the
        // top of the list at 40 m.
        assertTrue(texts(list.uiListView).contains("Queen Street Pizza\n12 Augusta Ave, Kensington Market\n1.7 km\n"));
        laterFix(43.6536, -79.3985);
        assertTrue(texts(list.uiListView).startsWith("Queen Street Pizza\n12 Augusta Ave, Kensington Market\n40 m\n"));

        // While the screen is paused, a new fix does not reach the stored user location, which
        // keeps the previous longitude until the screen resumes.
        controller.pause();
        laterFix(LAT, LON);
        assertEquals(-79.3985, LL.getUserLocation().longitude, 1e-9);
        controller.resume();
        // Resuming and idling is enough to take up the fix sent while paused; no new fix is sent.
        idle();
        assertEquals(LON, LL.getUserLocation().longitude, 1e-9);
    }

    @Test
    public void locationTurnedOnWhileAwayGivesDistancesOnReturn() {
        loadData();
        ShadowLocationManager device = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        device.setLocationEnabled(false);   // off at the first screen
        ActivityController<TTActivityLocations> controller = Robolectric.buildActivity(TTActivityLocations.class,
            new Intent().putExtra(TT.IKEY_THEME_GUID, "theme-dining")).setup();
        // Location is turned on between pause and resume, and the fix sent after resuming must
        // still reach the list.
        controller.pause();
        device.setLocationEnabled(true);   // turned on in the device's settings
        controller.resume();
        fix(LAT, LON);
        assertTrue(texts(controller.get().uiListView).contains("Queen Street Pizza\n12 Augusta Ave, Kensington Market\n1.7 km\n"));
    }

    /** The device's geocoder: answers every position with the addresses given. */
    @Implements(Geocoder.class)
    public static class NearGeocoder {
        /**
         * Static, so it is shared by every lookup and stays set until a test changes it; null
         * makes getFromLocation return null rather than a list.
         */
        static List<Address> addresses = new ArrayList<Address>();

        @Implementation
        protected List<Address> getFromLocation(double _latitude, double _longitude, int _max) {
            // Returns at most _max entries from the front of the list: one address and _max 5 give
            // a one-element list.
            return addresses == null ? null : addresses.subList(0, Math.min(_max, addresses.size()));
        }
    }

    @Test
    @Config(shadows = NearGeocoder.class)
    public void nearAddressFromGeocoderFillsTaxiFromAndExploreNearLine() throws Exception {
        loadData();
        TTActivityMap map = map("loc-dining-1");
        // With no fix there is no address, so both taxi-from views end up hidden.
        until(() -> map.uiTaxiFromTagTextView.getVisibility() == View.GONE);   // no fix, no address
        assertEquals(View.GONE, map.uiTaxiFromValueTextView.getVisibility());

        Address near = new Address(Locale.CANADA);
        near.setThoroughfare("Queen St W");
        near.setSubLocality("Downtown");
        NearGeocoder.addresses = Arrays.asList(near);
        fix(LAT, LON);
        // The address provider is polled because the lookup finishes in the background; the
        // taxi-from text joins thoroughfare and sub-locality as "Queen St W, Downtown".
        until(() -> TTProviderAddress.instance().getAddress() != null);
        assertEquals(View.VISIBLE, map.uiTaxiFromTagTextView.getVisibility());
        assertEquals("Queen St W, Downtown", map.uiTaxiFromValueTextView.getText().toString());

        // The same Address, now with an address line and a locality, feeds the explore screen,
        // whose line uses those two fields instead.
        near.setAddressLine(0, "100 Queen St W");
        near.setLocality("Toronto");
        TTActivityExplore explore = start(TTActivityExplore.class, new Intent());
        TextView line = explore.findViewById(R.id.uiAddressTextView);
        until(() -> line.getText().length() > 0);
        assertEquals("You're near 100 Queen St W, Toronto", line.getText().toString());

        NearGeocoder.addresses = null;   // it finds nothing here
        TTActivityMap again = map("loc-dining-1");
        // A new map starts another lookup, which clears the stored address, and the from line is
        // hidden again.
        until(() -> TTProviderAddress.instance().getAddress() == null);
        assertEquals(View.GONE, again.uiTaxiFromTagTextView.getVisibility());
    }
}
