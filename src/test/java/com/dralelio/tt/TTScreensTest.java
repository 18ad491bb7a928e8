/*
 * Drives several screens through Robolectric and checks what each one shows or starts. Each test
 * builds an activity with start() from TTTestBase, clicks its buttons or list rows, and reads the
 * outcome through shadows: loaded URLs and navigation counts on the web view, the next started
 * intent, toasts, shared preferences and the transient store file. Tests that look up locations by
 * GUID call loadData() first so TTDB is filled. The base class clears the app's static state
 * before each test, so settings changed in one test do not carry into the next.
 */
package com.dralelio.tt;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.syvito.common.AbstractItem;
import com.syvito.common.LL;
import com.syvito.common.Location;
import com.syvito.common.LocationJSON;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;
import java.util.List;

/** Web page, bookmarks, list cells, settings, info, international sites, formatting. */
public class TTScreensTest extends TTTestBase {

    @Test
    public void webScreenLoadsUrlAndGoesBackForwardAndReloads() {
        // The second URL is pushed into the shadow history below so that the back button has an
        // entry to return to.
        String url = "https://example.com/fr", page2 = "https://example.com/fr/2";
        TTActivityWeb web = start(TTActivityWeb.class, new Intent().putExtra(TT.IKEY_URL, url));
        // The shadow records loads and navigation calls, so the test can count goBack, goForward
        // and reload calls.
        ShadowWebView w = shadowOf(web.uiWebView);
        assertEquals(url, w.getLastLoadedUrl());
        assertFalse(web.uiBackButton.isEnabled());
        assertFalse(web.uiForwardButton.isEnabled());

        // Pushing history entries does not refresh the buttons by itself; they change only when
        // the web view client reports a finished page, so that callback is made by hand.
        w.pushEntryToHistory(url);
        w.pushEntryToHistory(page2);
        w.getWebViewClient().onPageFinished(web.uiWebView, page2);
        assertTrue(web.uiBackButton.isEnabled());
        assertFalse(web.uiForwardButton.isEnabled());
        web.uiBackButton.performClick();
        assertEquals(1, w.getGoBackInvocations());
        // The buttons are refreshed from the client's doUpdateVisitedHistory callback; on the
        // first of two entries, back is off and forward is on.
        w.getWebViewClient().doUpdateVisitedHistory(web.uiWebView, url, false);
        assertFalse(web.uiBackButton.isEnabled());
        assertTrue(web.uiForwardButton.isEnabled());
        web.uiForwardButton.performClick();
        assertEquals(1, w.getGoForwardInvocations());
        web.uiReloadButton.performClick();
        assertEquals(1, w.getReloadInvocations());

        // With no IKEY_URL extra, the screen shows a toast and never creates its web view, so
        // uiWebView stays null.
        TTActivityWeb none = start(TTActivityWeb.class, new Intent());
        assertEquals("no URL?", ShadowToast.getTextOfLatestToast());
        assertNull(none.uiWebView);
    }

    @Test
    public void bookmarksListSectionsOpensAndDeletesInEditMode() throws Exception {
        loadData();
        Location pizza = TTDB.instance().locationByGUID("loc-dining-1");
        TT.addLocationToFavorites(pizza, true);
        // A place that is not in the bundled data is built by hand and put in TTTransientDB so
        // that favorites can hold it; its GUID is looked for in the store file later.
        LocationJSON place = new LocationJSON("");
        place.setLL(new LL(43.6561, -79.3802));
        place.setString("title", "College Pharmacy");
        place.setString("guid", "place-1");
        TTTransientDB.instance().put(place);
        TT.addLocationToFavorites(place, true);

        TTActivityBookmarks b = start(TTActivityBookmarks.class, new Intent());
        // Every section appears in a fixed order, and an empty section shows a placeholder row;
        // headers and placeholders each count as one adapter row.
        assertEquals("Attractions\nYou have no saved Attractions\nDining\nQueen Street Pizza\nEvents\nYou have no saved Events\n"
            + "Services\nCollege Pharmacy\nShopping\nYou have no saved Shopping\n", titles(b.uiListView));
        clickItem(b.uiListView, pizza);
        Intent detail = next(b);
        assertEquals(TTActivityDetail.class.getName(), className(detail));
        assertEquals("loc-dining-1", detail.getStringExtra(TT.IKEY_LOCATION_GUID));

        b.uiEditButton.performClick();
        assertEquals(View.GONE, b.uiEditButton.getVisibility());
        assertEquals(View.VISIBLE, b.uiDoneButton.getVisibility());
        assertEquals(View.GONE, b.uiNavigationBack.getVisibility());
        // Row 3 is the pizza: 0 is the Attractions header, 1 its placeholder, 2 the Dining header
        // and 3 its only favorite.
        View row = b.uiListView.getAdapter().getView(3, null, b.uiListView);
        row.findViewById(R.id.uiDeleteButton).performClick();
        // The delete's list refresh runs on the main looper, so it is idled before the check.
        idle();
        assertFalse(pizza.isFavorite());
        assertTrue(titles(b.uiListView).contains("Dining\nYou have no saved Dining\n"));
        // Once the pizza is gone, Dining gains a placeholder, so the count works out as 4 Events,
        // 5 its placeholder, 6 Services and 7 College Pharmacy.
        b.uiListView.getAdapter().getView(7, null, b.uiListView).findViewById(R.id.uiDeleteButton).performClick();
        idle();
        // Removing a transient place rewrites the file at TTTransientDB.dbPath, so the check reads
        // the file on disk.
        assertFalse(new String(java.nio.file.Files.readAllBytes(new java.io.File(TTTransientDB.dbPath).toPath())).contains("place-1"));
        b.uiDoneButton.performClick();
        assertEquals(View.VISIBLE, b.uiEditButton.getVisibility());
        assertEquals(View.GONE, b.uiDoneButton.getVisibility());
    }

    @Test
    public void cellAdaptersTakeANullListAsEmpty() {
        loadData();
        Location pizza = TTDB.instance().locationByGUID("loc-dining-1");
        // The null Services list counts as empty and adds only its header: Services header, Dining
        // header and pizza give 3 rows.
        TTCellItemAdapter sections = new TTCellItemAdapter(app, Arrays.<List<? extends AbstractItem>>asList(null, Arrays.asList(pizza)),
            Arrays.asList("Services", "Dining"), TTCellLocationHolder.class);
        assertEquals(3, sections.getCount());
        assertEquals("Dining", sections.getItem(1));
        assertSame(pizza, sections.getItem(2));
        TTCellTopAdapter tops = new TTCellTopAdapter(app, Arrays.asList(pizza));
        // setTops(null) empties the adapter instead of failing.
        tops.setTops(null);
        assertEquals(0, tops.getCount());
    }

    @Test
    public void settingsTogglesSavedAndReadBack() {
        TTActivitySettings s = start(TTActivitySettings.class, new Intent());
        // All three toggles start checked, and a checked metric toggle formats in kilometres.
        assertTrue(s.uiMetricImperialToggleButton.isChecked());
        assertTrue(s.uiWifiUpdatesOnlyToggleButton.isChecked());
        assertTrue(s.uiConfirm3GToggleButton.isChecked());
        assertEquals("Version: 1.0 (1)", s.uiStatusTextView.getText().toString());
        // 1609.344 m is one mile, so the same value shows as 1.6 km here and as 1.0 mi after the
        // switch.
        assertEquals("1.6 km", TT.formatDistance(1609.344));

        // Each click saves its toggle at once, so formatDistance changes without the screen being
        // reopened.
        s.uiMetricImperialToggleButton.performClick();
        s.uiConfirm3GToggleButton.performClick();
        assertEquals("1.0 mi", TT.formatDistance(1609.344));
        assertFalse(app.getSharedPreferences("TTSettings", 0).getBoolean("Confirm3G", true));
        // A second instance reads the saved values back; the WiFi toggle was never clicked and
        // stays on.
        TTActivitySettings again = start(TTActivitySettings.class, new Intent());
        assertFalse(again.uiMetricImperialToggleButton.isChecked());
        assertTrue(again.uiWifiUpdatesOnlyToggleButton.isChecked());
        assertFalse(again.uiConfirm3GToggleButton.isChecked());
    }

    @Test
    public void infoTabsLoadWelcomeAndAboutPages() {
        String welcome = "file:///android_asset/D/tourismtoronto/l/welcome/welcome.html";
        TTActivityInfo info = start(TTActivityInfo.class, new Intent());
        ShadowWebView w = shadowOf(info.uiWebView);
        assertEquals(welcome, w.getLastLoadedUrl());
        // The left tab starts selected with the welcome page loaded; each tab click reloads its
        // page and moves the selection.
        assertTrue(info.uiLeftButton.isSelected());
        info.uiRightButton.performClick();
        assertEquals("file:///android_asset/D/tourismtoronto/l/welcome/aboutapp.html", w.getLastLoadedUrl());
        assertTrue(info.uiRightButton.isSelected());
        assertFalse(info.uiLeftButton.isSelected());
        info.uiLeftButton.performClick();
        assertEquals(welcome, w.getLastLoadedUrl());
    }

    @Test
    public void internationalSiteOpensItsPage() {
        // 3G confirmation is turned off before the screen opens, so the row click is expected to
        // start the web screen directly, where next() can read it.
        TTProviderSettings.instance().setConfirm3G(false);
        TTActivityInternational sites = start(TTActivityInternational.class, new Intent());
        assertEquals("Francais\nDeutsch\nEspanol\n", titles(sites.uiListView));
        // Index 1 is Deutsch, following the order of the titles above.
        clickItem(sites.uiListView, sites.items.get(1));
        Intent web = next(sites);
        assertEquals(TTActivityWeb.class.getName(), className(web));
        assertEquals("https://example.org/de", web.getStringExtra(TT.IKEY_URL));
        assertEquals("International Sites", web.getStringExtra(TT.IKEY_PARENT_TITLE));
    }

    @Test
    public void distancesAndDurationsFormattedPerSetting() {
        // In metric, values under a kilometre show as whole metres, and larger ones as kilometres
        // with one decimal: 1234 gives 1.2 km.
        assertEquals("350 m", TT.formatDistance(350));
        assertEquals("1.2 km", TT.formatDistance(1234));
        TTProviderSettings.instance().setMetricImperial(false);
        // 100 m is about 328.08 ft, shown as 328 ft; 800 m is about 0.497 mi, shown as 0.5 mi.
        assertEquals("328 ft", TT.formatDistance(100));
        assertEquals("0.5 mi", TT.formatDistance(800));
        // Durations are in seconds, rounded to whole minutes: 40 s gives 1 min, 150 s gives 3
        // mins, 3890 s (about 64.8 min) gives 1 hour 5 mins, and 7200 s gives 2 hours with no
        // minute part.
        assertEquals("1 min", TT.formatDuration(40));
        assertEquals("3 mins", TT.formatDuration(150));
        assertEquals("1 hour 5 mins", TT.formatDuration(3890));
        assertEquals("2 hours", TT.formatDuration(7200));
    }
}
