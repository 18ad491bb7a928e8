/*
 * Tests the explore and services screens, web place queries against the local web services that
 * TTTestBase starts, the transient store of web results, the one-time conversion ping and
 * analytics hits. holdTasks sends every AsyncTask into the tasks list instead of running it. A
 * test can then read a screen while its query is still out, and runTasks later runs the held tasks
 * on one worker thread and idles the main looper to deliver their results. Two tests instead take
 * a single held task and run it on their own thread, to observe it part way through. Map checks
 * count the dots in overlays and tap at a projected point.
 */
package com.dralelio.tt;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.omniture.AppMeasurement;
import com.syvito.common.AbstractItem;
import com.syvito.common.LL;
import com.syvito.common.Location;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.web.WebServices;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Explore by category, services near a point, web-result store, conversion ping,
 * analytics hits.
 */
public class TTServicesTest extends TTTestBase {

    /**
     * Each place takes three rows: title, address and distance from the fix at LAT, LON.
     */
    static final String PHARMACIES = "King East Drug Mart\n145 King St E, Toronto\n881 m\n"
        + "Queen West Pharmacy\n220 Queen St W, Toronto\n897 m\nHarbord Village Pharmacy\n360 Bloor St W, Toronto\n2.8 km\n";

    /** AsyncTasks wait here until runTasks(), so a screen can be read while its query is still out. */
    private final List<Runnable> tasks = new ArrayList<Runnable>();

    @Before
    public void holdTasks() {
        // overrideExecutor with tasks::add means every AsyncTask execution is only appended to the
        // list. Nothing runs until runTasks, or until a test takes a task out itself.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
    }

    @Test
    public void exploreListsCategoryWithDotsNarrowsByTypeAndDotTapHighlightsRow() {
        loadData();
        TTActivityExplore explore = start(TTActivityExplore.class, new Intent());
        // Each category row shows its count, with "listing" singular for one.
        assertEquals("Foodie\n2 listings\nFamily Friendly\n1 listing\n", texts(explore.uiPCategoriesListView));
        // Choosing a category puts its name on the categories button and lists its locations.
        clickItem(explore.uiPCategoriesListView, TTDB.instance().themeByGUID("theme-explore-family"));
        assertEquals("Family Friendly", explore.uiPCategoriesButton.getText().toString());
        assertEquals("Junior Science Museum\n100 College St, Toronto\n", texts(explore.uiListView));
        MapView map = explore.mapProvider.uiMapView;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));   // the map follows the list after 1 ms
        // One dot for the one listing in Family Friendly.
        assertEquals(1, dots(map, TTMapOverlay.POIDot.class));

        explore.uiWhatButton.performClick();
        // Idling lets the type list that the button opens fill before it is read.
        idle();
        // The type list is headed by the category and offers only the types that occur in it.
        assertEquals("All\nType of Family Friendly\nAttractions\n1 listing\n", texts(explore.uiWhatListView));
        clickItem(explore.uiWhatListView, row(explore.uiWhatListView, "Attractions"));
        // Narrowed within the category, not replaced by all of Attractions.
        assertEquals("Junior Science Museum\n100 College St, Toronto\n", texts(explore.uiListView));

        // A tap at the museum's own point selects it: its GUID becomes highlightedGUID, and its
        // dot moves from the POIDot overlay to the POIDotSelected one.
        tap(map, TTDB.instance().locationByGUID("loc-attractions-3").getLL());
        assertEquals("loc-attractions-3", explore.highlightedGUID);
        assertEquals(0, dots(map, TTMapOverlay.POIDot.class));
        assertEquals(1, dots(map, TTMapOverlay.POIDotSelected.class));
        // The matching row is repainted in the highlight colour.
        assertEquals(Color.argb(255, 216, 245, 252), rowColor(explore.uiListView, 0));

        // The Attractions type stays chosen when the category changes, so Foodie is narrowed by it
        // too.
        explore.uiPCategoriesButton.performClick();
        clickItem(explore.uiPCategoriesListView, TTDB.instance().themeByGUID("theme-explore-foodie"));
        assertEquals("No matches\n", texts(explore.uiListView));   // Foodie has no attraction
    }

    /**
     * recreate() tears the activity down and builds it again, as on a configuration change; the
     * type list that was open must come back filled.
     */
    @Test
    public void exploreRecreatedOnTypeListShowsTheTypes() {
        loadData();
        ActivityController<TTActivityExplore> controller = Robolectric.buildActivity(TTActivityExplore.class, new Intent()).setup();
        clickItem(controller.get().uiPCategoriesListView, TTDB.instance().themeByGUID("theme-explore-family"));
        controller.get().uiWhatButton.performClick();
        TTActivityExplore again = controller.recreate().get();
        // Idling lets the rebuilt activity fill its lists before they are read.
        idle();
        assertEquals("All\nType of Family Friendly\nAttractions\n1 listing\n", texts(again.uiWhatListView));
    }

    @Test
    public void servicesDatabaseServiceListsThemeAndDialsAfterConfirm() {
        loadData();
        TTActivityServices services = start(TTActivityServices.class, new Intent());
        assertEquals("Select a service\nTaxis\nHotels\nPharmacies\n", texts(services.uiWhatListView));
        // The where button stays disabled until a service is chosen.
        assertFalse(services.uiWhereButton.isEnabled());
        clickItem(services.uiWhatListView, row(services.uiWhatListView, "Taxis"));
        // Taxis lists locations from the bundled data directly, with no held query.
        assertEquals("Downtown Cabs\nToronto\nLakeshore Taxi\nToronto\n", texts(services.uiListView));

        clickItem(services.uiListView, TTDB.instance().locationByGUID("loc-taxi-1"));
        // Clicking a taxi starts no activity; it opens a dialog showing the phone number first.
        assertNull(next(services));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Phone: 4165550101?", shadowOf(ask).getMessage().toString());
        // Only the positive button leads to an ACTION_CALL intent with a tel: URI.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent call = next(services);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:4165550101", call.getDataString());
    }

    @Test
    public void servicesWebPlacesQueryMergesResultsOpensMapAndRequeriesAroundChosenHotel() throws Exception {
        loadData();
        // The GPS fix is the centre the query searches around.
        fix(LAT, LON);
        TTProviderSettings.instance().setConfirm3G(false);
        TTActivityServices services = start(TTActivityServices.class, new Intent());
        clickItem(services.uiWhatListView, row(services.uiWhatListView, "Pharmacies"));
        // While the held tasks have not run, the list shows only the querying notice.
        assertEquals("Querying...\n", texts(services.uiListView));
        runTasks();
        assertEquals(PHARMACIES, texts(services.uiListView));   // radius 1500 gave two, 5000 the third

        // Web results can be found through TTDB by their place id, with phone and url filled from
        // the details request.
        Location queen = TTDB.instance().locationByGUID("tor06");
        assertEquals("(416) 555-0106", queen.getPhone());
        assertEquals("http://www.example.com/queen-west-pharmacy", queen.getString("url", null));
        // A web result row opens the map screen for that GUID.
        clickItem(services.uiListView, queen);
        Intent map = next(services);
        assertEquals(TTActivityMap.class.getName(), className(map));
        assertEquals("tor06", map.getStringExtra(TT.IKEY_LOCATION_GUID));

        services.uiWhereButton.performClick();
        idle();
        // Choosing Hotels as the where shows the hotel list; picking a hotel makes it the centre,
        // gives its title to the where button and holds a new query.
        clickItem(services.uiWhereListView, row(services.uiWhereListView, "Hotels"));
        assertEquals(View.VISIBLE, services.uiHotelsListView.getVisibility());
        clickItem(services.uiHotelsListView, TTDB.instance().locationByGUID("loc-hotel-1"));
        assertEquals("Harbour View Hotel", services.uiWhereButton.getText().toString());
        assertEquals("Querying...\n", texts(services.uiListView));   // a new centre, a new query
        runTasks();
        assertEquals(PHARMACIES, texts(services.uiListView));
    }

    @Test
    public void servicesWebQueryRunsOneDownloadAndShowsTenFoundInItsFirstRound() throws Exception {
        loadData();
        // Ten results inside the first radius let the test check that a full first round needs no
        // wider one.
        fix(43.7757, -79.2578);   // Scarborough: ten pharmacies within 1500 m
        TTActivityServices services = start(TTActivityServices.class, new Intent());
        clickItem(services.uiWhatListView, row(services.uiWhatListView, "Pharmacies"));
        // The last held task is the query's download; the tasks held before it stay in the list,
        // and their number is kept in held.
        Thread download = new Thread(tasks.remove(tasks.size() - 1));   // the query's, after the address lookup
        int held = tasks.size();
        // The first merge synchronizes on the TTItemQueryGoogle class, so holding that lock here
        // stops the download there. The loop polls every 5 ms until the thread is blocked or has
        // ended.
        synchronized (TTItemQueryGoogle.class) {   // its first merge waits here
            download.start();
            while (download.isAlive() && download.getState() != Thread.State.BLOCKED) Thread.sleep(5);
            idle();   // the notice it posts before any request refreshes the list
        }
        assertEquals("Querying...\n", texts(services.uiListView));
        // While the download was stopped, the click queued no further task, so only one download
        // ran.
        assertEquals(held, tasks.size());   // no second download while the first is out
        // Leaving the synchronized block lets the download finish; the join waits at most 10 s.
        download.join(10000);
        idle();
        // All ten rows come from the first round.
        assertEquals(10, services.uiListView.getAdapter().getCount());
    }

    @Test
    public void webQueryListStaysAsHandedOutWhileWiderRoundsCome() throws Exception {
        loadData();
        // The test relies on index 2 of the filter queries being the pharmacies query.
        TTItemQuery pharmacies = TTFilterQuery.instance().queries().get(2);
        LL south = new LL(43.62, -79.36);   // none within 1500 m, three within 10000 m
        // With no results yet, locations returns null and holds the download; remove(0) takes it.
        assertNull(pharmacies.locations(south));
        Thread download = new Thread(tasks.remove(0));
        download.start();
        List<Location> first;
        long end = System.currentTimeMillis() + 10000;
        while ((first = pharmacies.locations(south)) == null && System.currentTimeMillis() < end) ;   // after the first round
        assertNotNull(first);
        int n = first.size();
        download.join(10000);
        // Later rounds do not change the list already handed out; a new call returns a new list
        // holding all three.
        assertEquals(n, first.size());   // the later rounds left it as handed out
        assertEquals(3, pharmacies.locations(south).size());
    }

    @Test
    public void webServiceWithPhoneActionDialsItsResults() throws Exception {
        loadData();
        TTActivityServices from = start(TTActivityServices.class, new Intent());
        // Seen from here, two pharmacies come with the 5000 m radius and the third only with 10000 m.
        new TTItemQueryGoogle("Pharmacies", TTDB.XKEY_ACTION_PHONE, "pharmacy", "pharmacy").locations(new LL(43.62, -79.36));
        runTasks();
        // Each phone number ends in the GUID's digits: tor07 gives 4165550107.
        for (String guid : new String[] { "tor07", "tor08" }) {
            TT.doGoDetail(from, guid);
            assertNull(next(from));
            assertEquals("Phone: 41655501" + guid.substring(3) + "?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        }
    }

    @Test
    public void webResultsAreFoundByGuidAndOnlyFavouritesSurviveARestart() throws Exception {
        loadData();
        TTItemQuery pharmacies = TTFilterQuery.instance().queries().get(2);
        // The first call returns null and holds the download, which runTasks completes.
        assertNull(pharmacies.locations(new LL(LAT, LON)));
        runTasks();
        Location queen = TTDB.instance().locationByGUID("tor06");
        // TTDB hands out the same object that the transient store holds.
        assertSame(TTTransientDB.instance().get("tor06"), queen);
        assertNull(queen.getIconBitmap());   // no theme and no icon of its own
        assertNotNull(TTDB.instance().locationByGUID("tor07"));
        // Favoriting writes only the favorites, with their fields, to transient-favorites.json in
        // the external files dir.
        TT.addLocationToFavorites(queen, true);
        String saved = new String(Files.readAllBytes(new File(app.getExternalFilesDir(null), "transient-favorites.json").toPath()), "UTF-8");
        assertTrue(saved.contains("\"tor06\"") && saved.contains("\"latitude\":43.6506"));
        assertFalse(saved.contains("tor07"));

        // Stopping the services, clearing static state and loading again acts as a fresh process:
        // tor06 comes back from the file as a new object that is still a favorite, and tor07 is
        // gone.
        stopServices();
        resetProcess();
        loadData();
        Location again = TTDB.instance().locationByGUID("tor06");
        assertNotSame(queen, again);
        assertTrue(again.isFavorite());
        assertEquals("Queen West Pharmacy", again.getTitle());
        assertEquals(-79.3890, again.getLL().longitude, 1e-9);
        assertNull(TTDB.instance().locationByGUID("tor07"));
        assertEquals(Arrays.asList(again), TTTransientDB.instance().favorites());
        // Unfavoriting the last one leaves an empty JSON array in the file.
        TT.addLocationToFavorites(again, false);
        assertEquals("[]", new String(Files.readAllBytes(new File(app.getExternalFilesDir(null), "transient-favorites.json").toPath()), "UTF-8").trim());
    }

    @Test
    public void conversionPingIsSentOnceAndNeverAgain() throws Exception {
        // ping() starts the conversion and waits for its thread to end.
        ping();
        List<String> sent = WebServices.conversions();
        assertEquals(1, sent.size());
        // The parameters are compared as a set so their order does not matter; hid is the
        // ANDROID_ID that TTTestBase sets.
        assertEquals(new HashSet<String>(Arrays.asList("hid=a1b2c3d4e5f60718", "event=download", "app=com.dralelio.tt")),
            new HashSet<String>(Arrays.asList(sent.get(0).split("&"))));
        // The done flag saved in preferences is what stops a second send.
        assertTrue(app.getSharedPreferences(TTJumpTap.PREFERENCES, 0).getBoolean(TTJumpTap.DONE_KEY, false));

        ping();
        assertEquals(1, WebServices.conversions().size());
    }

    @Test
    public void analyticsRecordsPageAndLinkNamesAndDropsIdenticalRepeats() {
        loadData();
        AppMeasurement.HITS.clear();
        TTOmniture.omnitureLogSection(null);
        // The reset leaves TTOmniture.application null, and with it unset no hit is recorded.
        assertTrue(AppMeasurement.HITS.isEmpty());   // nothing before the home list sets the application

        TTOmniture.application = app;
        TTFilter dining = TTFilter.filterForTheme("theme-dining");
        TTOmniture.omnitureLogSection(null);
        TTOmniture.omnitureLogSection(dining);
        TTOmniture.omnitureLogSection(dining);
        TTOmniture.omnitureLogLocation(TTDB.instance().locationByGUID("loc-dining-1"));
        TTOmniture.omnitureLogEvent("Phone");
        TTOmniture.omnitureLogEvent("Phone");
        // An identical repeat of the previous hit is dropped, so the second dining section and the
        // second Phone add nothing.
        assertEquals(Arrays.asList("", "Home:::", "Dining:AllTypes:Alphabetical:",
            "Dining:AllTypes:Alphabetical:Queen Street Pizza", "Phone"), AppMeasurement.HITS);
    }

    /** Runs the held AsyncTasks on a worker thread, waits for them (bounded), then runs what they posted. */
    private void runTasks() throws InterruptedException {
        // A single thread runs the held tasks one after another, in the order they were held.
        ExecutorService worker = Executors.newSingleThreadExecutor();
        for (Runnable task : tasks) worker.execute(task);
        // The list is cleared so that a later runTasks runs only tasks held after this call.
        tasks.clear();
        worker.shutdown();
        // Fails the test if the tasks have not all finished within 10 s.
        assertTrue(worker.awaitTermination(10, TimeUnit.SECONDS));
        // Results the tasks posted to the main looper, such as list refreshes, are delivered here.
        idle();
    }

    /** Starts the conversion ping as the home list does and waits, bounded, for its thread. */
    private void ping() throws InterruptedException {
        // The threads alive before the call are saved, so only a TTJumpTap thread started by this
        // call is joined; if the ping is already done and none starts, nothing is joined.
        Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
        TTJumpTap.runOnceAsynchronously(app);
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof TTJumpTap && !before.contains(t)) {
                t.join(10000);
                assertFalse(t.isAlive());
            }
        }
    }

    /** Dots in the map's overlays of the given kind. */
    private static int dots(MapView _map, Class<?> _kind) {
        // The class must match exactly, so selected dots are counted apart from plain ones.
        int n = 0;
        for (Overlay o : _map.getOverlays())
            if (o.getClass() == _kind) n += ((TTMapOverlay) o).size();
        return n;
    }

    /** A finger tap on the map at the given point. */
    private static void tap(MapView _map, LL _ll) {
        // The point is converted to a microdegree GeoPoint, then to pixels through the map's
        // current projection.
        Point p = _map.getProjection().toPixels(new GeoPoint(_ll.getLatitudeE6(), _ll.getLongitudeE6()), null);
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same time and place make a tap rather than a drag.
        _map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        _map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, p.x, p.y, 0));
        idle();
    }

    private static int rowColor(ListView _list, int _position) {
        // Builds a fresh row view for the position and reads its holder's background, which is
        // expected to be a ColorDrawable.
        TTCellLocationHolder holder = (TTCellLocationHolder) _list.getAdapter().getView(_position, null, _list).getTag();
        return ((ColorDrawable) holder.uiBackgroundView.getBackground()).getColor();
    }
}
