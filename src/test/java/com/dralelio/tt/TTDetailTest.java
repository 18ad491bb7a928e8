/*
 * Drives the detail flow through Robolectric: opening a location by GUID, the HTML the detail
 * screen loads into its WebView, the neighbourhood page and its links, the detail buttons,
 * bookmarking, phone calls and the confirm before going online. Helpers start TTActivityDetail for
 * a GUID, read the last HTML passed to loadDataWithBaseURL, press a button on the latest alert
 * dialog and read saved files. Most checks inspect the next started Intent, the latest toast or
 * the latest dialog. Several tests first turn off the online confirm with setConfirm3G(false), so
 * a screen opens without a dialog.
 */
package com.dralelio.tt;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import com.syvito.common.AbstractItem;
import com.syvito.common.Location;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** Opening a location, detail page, neighbourhood page, detail buttons, bookmarks, phone, internet confirm. */
public class TTDetailTest extends TTTestBase {

    /**
     * Opens the detail screen with the GUID in the IKEY_LOCATION_GUID extra.
     */
    private TTActivityDetail detail(String _guid) {
        return start(TTActivityDetail.class, new Intent().putExtra(TT.IKEY_LOCATION_GUID, _guid));
    }

    /**
     * The page is the data of the last loadDataWithBaseURL call, so HTML assertions check the
     * newest render.
     */
    private static String html(WebView _webView) {
        return shadowOf(_webView).getLastLoadDataWithBaseURL().data;
    }

    /**
     * idle() follows the click so that work posted by the button runs before the caller asserts.
     */
    private static void press(int _which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(_which).performClick();
        idle();
    }

    /**
     * Reads a file from the app's external files directory as UTF-8; the bookmark test reads its
     * saved JSON files here.
     */
    private String file(String _name) throws Exception {
        return new String(Files.readAllBytes(new File(app.getExternalFilesDir(null), _name).toPath()), "UTF-8");
    }

    @Test
    public void openingLocationDialsMapsOrShowsDetail() {
        loadData();
        TTActivityBookmarks from = start(TTActivityBookmarks.class, new Intent());
        TTFilterQuery services = TTFilterQuery.instance();
        services.setQuery(services.queries().get(0));   // "Taxis": db source, action phone
        services.getLocations();
        // With the phone action, the number is shown for confirmation before any call intent.
        TT.doGoDetail(from, "loc-taxi-1");
        assertEquals("Phone: 4165550101?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        Intent call = next(from);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The dial URI carries the number shown in the dialog.
        assertEquals("tel:4165550101", call.getDataString());

        // With the confirm off, the map screen can start without a dialog in the loop below.
        TTProviderSettings.instance().setConfirm3G(false);
        // Querying hotels with the map action makes opening a hotel go to the map, as does the
        // attraction marked _skip_detail.
        new TTItemQueryDB("Hotels", TTDB.XKEY_ACTION_MAP, "Accommodations").locations(null);
        for (String guid : new String[] { "loc-hotel-1", "loc-attractions-2" /* _skip_detail */ }) {
            TT.doGoDetail(from, guid);
            Intent map = next(from);
            assertEquals(TTActivityMap.class.getName(), className(map));
            assertEquals(guid, map.getStringExtra(TT.IKEY_LOCATION_GUID));
        }
        TT.doGoDetail(from, "loc-dining-1");
        // Neither case applies to this dining listing, which opens the detail screen.
        assertEquals(TTActivityDetail.class.getName(), className(next(from)));
    }

    @Test
    public void openingWithoutGuidLocationOrPhoneOnlyToasts() {
        loadData();
        TTActivityBookmarks from = start(TTActivityBookmarks.class, new Intent());
        // Each failing case shows a toast and starts nothing: no GUID, an unknown GUID, and a
        // phone action on a neighbourhood without a number.
        TT.doGoDetail(from, null);
        assertEquals("doGoDetail: _guid is null", ShadowToast.getTextOfLatestToast());
        TT.doGoDetail(from, "loc-gone");
        assertEquals("doGoDetail: location does not exist any more", ShadowToast.getTextOfLatestToast());
        new TTItemQueryDB("Areas", TTDB.XKEY_ACTION_PHONE, "Neighbourhoods").locations(null);
        TT.doGoDetail(from, "loc-hood-distillery");
        assertEquals("doGoDetail: sorry no phone number", ShadowToast.getTextOfLatestToast());
        // None of the three starts a screen or shows a dialog.
        assertNull(next(from));
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void detailPageShowsAddressDistanceContentBadgeAndFullAddress() {
        loadData();
        // No position is fixed yet, so the event page has no distance span.
        String event = html(detail("loc-event-1").uiWebView);
        assertFalse(event.contains("class='distance'"));
        // The locality Toronto fills the neighbourhood span, the fallback
        // getNeighbourhoodOrLocality takes when the neighbourhood is empty.
        assertTrue(event.contains("<span class='neighbourhood'>Toronto</span>"));
        assertTrue(event.contains("<div class='header'>Engagement</div>"));
        assertTrue(event.contains("<td class='tag'>Venue</td><td class='value'>Harbourfront Stage</td>"));
        // All seven weekdays are listed, in Monday-to-Sunday order.
        assertTrue(event.contains("<td class='value'>Mon, Tue, Wed, Thu, Fri, Sat, Sun</td>"));
        assertTrue(event.contains("<td class='tag'>Admission</td><td class='value'>Free</td>"));
        assertFalse(event.contains("sprite_member.png"));

        // Once a position is fixed, the distance span follows the street span and precedes the
        // neighbourhood span, all three in one run.
        fix(LAT, LON);
        String page = html(detail("loc-dining-1").uiWebView);
        assertTrue(page.contains("<span class='street'>12 Augusta Ave</span><span class='distance'>1.7 km</span>"
            + "<span class='neighbourhood'>Kensington Market</span>"));
        assertTrue(page.contains("<img src='D/tourismtoronto/l/loc-dining-1/i0.jpg' />"));
        assertTrue(page.contains("sprite_member.png' class='tt' /><p>Thin-crust pizza from a wood-fired oven.</p>"));
        assertTrue(page.contains("<div class='header'>Full Address</div>"));
        assertTrue(page.contains("<td class='tag'>City</td><td class='value'>Toronto</td>"));
        assertTrue(page.contains("<td class='tag'>Postal</td><td class='value'>M5T 2K5</td>"));
        // No Engagement section appears for this non-event listing.
        assertFalse(page.contains("Engagement"));
    }

    @Test
    public void neighbourhoodPageReachedThroughExploreLinksToListNarrowedToIt() {
        loadData();
        TTActivityExplore explore = start(TTActivityExplore.class, new Intent());
        // Choosing the foodie category and then the What button lists the themes with their
        // listing counts under All.
        clickItem(explore.uiPCategoriesListView, TTDB.instance().themeByGUID("theme-explore-foodie"));
        explore.uiWhatButton.performClick();
        idle();
        assertEquals("All\nType of Foodie\nDining\n1 listing\nNeighbourhoods\n1 listing\n", texts(explore.uiWhatListView));
        // Narrowing to Neighbourhoods leaves only Kensington Market in the list.
        clickItem(explore.uiWhatListView, row(explore.uiWhatListView, "Neighbourhoods"));
        assertEquals("Kensington Market\n", titles(explore.uiListView));
        clickItem(explore.uiListView, TTDB.instance().locationByGUID("loc-hood-kensington"));
        Intent open = next(explore);
        assertEquals(TTActivityDetail.class.getName(), className(open));
        TTActivityDetail d = start(TTActivityDetail.class, open);
        // The button bar is hidden on a neighbourhood page.
        assertEquals(View.GONE, d.uiButtonBarRelativeLayout.getVisibility());
        String page = html(d.uiWebView);
        assertTrue(page.contains("<div class='header'>About this neighbourhood</div>"));
        assertTrue(page.contains("A lively area of vintage stores"));
        assertTrue(page.contains("<a href='Dining'>Dining</a>"));
        assertTrue(page.contains("<a href='Shopping'>Shopping</a>"));
        // Links appear only for Dining and Shopping; no Attractions link is rendered.
        assertFalse(page.contains("href='Attractions'"));

        WebViewClient client = shadowOf(d.uiWebView).getWebViewClient();
        // An outside URL is consumed and starts no screen.
        assertTrue(client.shouldOverrideUrlLoading(d.uiWebView, "https://example.com/elsewhere"));
        assertNull(next(d));
        // An asset link named after a theme opens the locations list for that theme's GUID.
        assertTrue(client.shouldOverrideUrlLoading(d.uiWebView, "file:///android_asset/Dining"));
        Intent list = next(d);
        assertEquals("theme-dining", list.getStringExtra(TT.IKEY_THEME_GUID));
        TTActivityLocations dining = start(TTActivityLocations.class, list);
        // The list arrives narrowed to the neighbourhood, so only its one dining listing shows.
        assertEquals("Kensington Market", dining.uiWhereButton.getText().toString());
        assertEquals("Queen Street Pizza\n", titles(dining.uiListView));
    }

    @Test
    public void detailButtonsFollowLocationAndStartTheirScreens() {
        loadData();
        TTProviderSettings.instance().setConfirm3G(false);
        TTActivityDetail d = detail("loc-dining-1");
        for (View v : new View[] { d.uiLocationButton, d.uiPhoneButton, d.uiWebsiteButton, d.uiAddBookmarkButton })
            assertEquals(View.VISIBLE, v.getVisibility());
        // The is-bookmark button stays hidden until the location is bookmarked.
        assertEquals(View.GONE, d.uiIsBookmarkButton.getVisibility());
        d.uiLocationButton.performClick();
        Intent map = next(d);
        assertEquals(TTActivityMap.class.getName(), className(map));
        assertEquals("loc-dining-1", map.getStringExtra(TT.IKEY_LOCATION_GUID));
        // The map intent carries the GUID, and the location title as the parent title.
        assertEquals("Queen Street Pizza", map.getStringExtra(TT.IKEY_PARENT_TITLE));
        d.uiWebsiteButton.performClick();
        Intent web = next(d);
        assertEquals(TTActivityWeb.class.getName(), className(web));
        assertEquals("https://example.com/queen-street-pizza", web.getStringExtra(TT.IKEY_URL));

        TTActivityDetail inaccurate = detail("loc-dining-2");
        // An inaccurate location hides the location button.
        assertEquals(View.GONE, inaccurate.uiLocationButton.getVisibility());
        TTActivityDetail noSite = detail("loc-dining-3");
        assertEquals(View.VISIBLE, noSite.uiLocationButton.getVisibility());
        // Without a website the website button is hidden, while the location button remains.
        assertEquals(View.GONE, noSite.uiWebsiteButton.getVisibility());
    }

    @Test
    public void bookmarkAddAndRemoveSaveAndRefreshOtherScreens() throws Exception {
        loadData();
        TTActivityBookmarks bookmarks = start(TTActivityBookmarks.class, new Intent());
        TTActivityDetail d = detail("loc-dining-2");
        // Adding a bookmark saves it and swaps the two bookmark buttons.
        d.uiAddBookmarkButton.performClick();
        idle();
        assertEquals("Added to Bookmarks", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, d.uiAddBookmarkButton.getVisibility());
        assertEquals(View.VISIBLE, d.uiIsBookmarkButton.getVisibility());
        // The bookmark lands in annotations.json, while transient-favorites.json stays an empty
        // JSON array.
        assertTrue(file("annotations.json").contains("loc-dining-2"));
        assertEquals("[]", file("transient-favorites.json").trim());
        // The bookmarks screen, already open, shows the new entry under its Dining heading.
        assertTrue(titles(bookmarks.uiListView).contains("Dining\nHarbour Sushi Bar\n"));

        d.uiIsBookmarkButton.performClick();
        idle();
        assertEquals(View.VISIBLE, d.uiAddBookmarkButton.getVisibility());
        assertFalse(file("annotations.json").contains("loc-dining-2"));
        // After removal the Dining section falls back to its empty placeholder.
        assertTrue(titles(bookmarks.uiListView).contains("Dining\nYou have no saved Dining\n"));
    }

    @Test
    public void phoneCallOnlyAfterConfirmWithDigitsOnly() {
        loadData();
        TTActivityDetail d = detail("loc-dining-1");
        d.uiPhoneButton.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Phone: 4165550111?", shadowOf(dialog).getMessage().toString());
        // The dialog cannot be dismissed by cancelling; only its buttons close it.
        assertFalse(shadowOf(dialog).isCancelable());
        press(AlertDialog.BUTTON_NEGATIVE);
        // Declining starts no call.
        assertNull(next(d));

        TT.doActionPhone(d, "+1 (416) 555-0111 ext");
        press(AlertDialog.BUTTON_POSITIVE);
        Intent call = next(d);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // Only digits reach the tel: URI: "+1 (416) 555-0111 ext" becomes 14165550111, dropping
        // the plus, spaces, brackets, dash and letters.
        assertEquals("tel:14165550111", call.getDataString());
    }

    private void wifi(boolean _on) {
        // Replaces the Wi-Fi network info with a connected or disconnected state.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
            ShadowNetworkInfo.newInstance(_on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, _on));
    }

    @Test
    public void internetConfirmSkippedOnWifiOrWhenOffElseAskedOnce() {
        String url = "https://example.com/fr";
        TTActivityInternational from = start(TTActivityInternational.class, new Intent());
        wifi(true);
        // On Wi-Fi the web screen opens at once with the URL.
        TT.doShowWeb(from, url);
        assertEquals(url, next(from).getStringExtra(TT.IKEY_URL));
        wifi(false);
        TTProviderSettings.instance().setConfirm3G(false);
        TT.doShowWeb(from, url);
        assertNotNull(next(from));
        // Off Wi-Fi, with the confirm turned off, there is still no dialog.
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());

        TTProviderSettings.instance().setConfirm3G(true);
        TT.doShowWeb(from, url);
        assertEquals("Internet Required\nRoaming Charges May Apply",
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Declining starts nothing.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertNull(next(from));
        TT.doShowWeb(from, url);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(TTActivityWeb.class.getName(), className(next(from)));
        // Accepting starts exactly one web screen.
        assertNull(next(from));
        TT.doShowWeb(from, url);
        assertNotNull(next(from));
        // The third call opens directly, so only the two earlier dialogs were shown: once
        // accepted, the confirm is not asked again.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }
}
