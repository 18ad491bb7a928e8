/*
 * Tests the data layer against the loaded sample data: readiness and its broadcast, TTDB lookups
 * and classification, a favourite surviving a process restart, and ThemeSearch queries. Each test
 * starts from loadData. The guids and titles helpers turn result lists into ordered strings, so
 * the assertions check order as well as content. Two tests also call
 * LocationManager.instance.scrubMemory and expect lookups and searches to find nothing afterwards.
 */
package com.dralelio.tt;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.syvito.common.Location;
import com.syvito.common.LocationManager;
import com.syvito.common.Theme;
import com.syvito.common.ThemeSearch;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Data load and TTDB lookups, favourites kept over a restart, full-text search (ThemeSearch). */
public class TTDataTest extends TTTestBase {

    @Test
    public void loadPostsReadyAndAnswersLookups() throws Exception {
        // Readiness is expected to be false until loadData runs.
        assertFalse(TTDB.dbIsReady());
        loadData();
        assertTrue(TTDB.dbIsReady());
        boolean posted = false;
        // Any broadcast whose IKEY_BROADCAST extra equals the ready value sets posted; the OR
        // keeps it true once found.
        for (Intent i : shadowOf(app).getBroadcastIntents())
            posted |= TTPostHelper.IVALUE_BROADCAST_DB_READY.equals(i.getStringExtra(TTPostHelper.IKEY_BROADCAST));
        assertTrue("ready broadcast", posted);

        TTDB db = TTDB.instance();
        Theme dining = db.themeDining();
        assertEquals("Dining", dining.getTitle());
        assertSame(dining, db.themeByGUID("theme-dining"));
        assertEquals(Arrays.asList("loc-dining-1", "loc-dining-2", "loc-dining-3"), guids(db.locationsInTheme(dining)));
        assertEquals("Harbour Sushi Bar", db.locationByGUID("loc-dining-2").getTitle());
        assertNull(db.locationByGUID("loc-none"));
        assertEquals(Arrays.asList("loc-hood-distillery", "loc-hood-kensington"), guids(db.neighbourhoods()));
        // The list from locationsInTheme is reversed, yet hotels() must still come in title order,
        // Harbour before King.
        Collections.reverse(db.locationsInTheme(db.themeHotels()));
        assertEquals(Arrays.asList("Harbour View Hotel", "King West Inn"), titles(db.hotels()));

        assertEquals(TTDB.THEME_DINING, db.classify(db.locationByGUID("loc-dining-1")));
        assertEquals(TTDB.THEME_NEIGHBOURHOODS, db.classify(db.locationByGUID("loc-hood-kensington")));
        assertEquals(TTDB.THEME_EVENTS, db.classify(db.locationByGUID("loc-event-1")));
        // A hotel falls under none of the classified themes, so classify gives null.
        assertNull(db.classify(db.locationByGUID("loc-hotel-1")));

        // a listing that names a theme the themes file lacks still has its primary theme
        LocationManager.instance.addOrUpdateLocation(new JSONObject("{\"guid\":\"loc-deli\",\"title\":\"Corner Deli\",\"themes\":[\"theme-deli\",\"theme-dining-pizza\"]}"));
        // The new listing is looked up only after loadLocations has run.
        LocationManager.instance.loadLocations();
        assertSame(db.themeByGUID("theme-dining-pizza"), db.locationByGUID("loc-deli").getTheme());

        Location sushi = db.locationByGUID("loc-dining-2");
        LocationManager.instance.scrubMemory();   // memory released: lookups find nothing until the next load
        assertTrue(db.locationsInTheme(dining).isEmpty());
        assertNull(db.locationByGUID("loc-dining-2"));
        // The test passes only if this call throws nothing.
        sushi.setFavorite(true);   // a screen still holding it: nothing in memory to save
    }

    @Test
    public void favouriteComesBackAfterRestart() throws Exception {
        loadData();
        Location sushi = TTDB.instance().locationByGUID("loc-dining-2");
        TT.addLocationToFavorites(sushi, true);
        // idle() gives the save its turn before resetProcess.
        idle();

        resetProcess();
        loadData();
        Location again = TTDB.instance().locationByGUID("loc-dining-2");
        // A different object shows the favourite flag was read back after the restart, not kept on
        // the old instance.
        assertNotSame(sushi, again);
        assertTrue(again.isFavorite());
        assertEquals(Arrays.asList(again), TTDB.instance().favorites());

        TT.addLocationToFavorites(again, false);
        idle();
        resetProcess();
        loadData();
        // Removing the favourite also has to survive a restart, so the list comes back empty.
        assertEquals(Collections.emptyList(), TTDB.instance().favorites());
    }

    @Test
    public void searchMatchesWordPrefixesInTitleSummaryAndKeywords() {
        loadData();
        ThemeSearch search = new ThemeSearch();
        assertTrue(search.getLocations().isEmpty());
        // Upper-case MUSE still matches, so matching ignores case and works on word prefixes.
        search.setSearch("MUSE");
        assertEquals(Arrays.asList("loc-attractions-1", "loc-attractions-2", "loc-attractions-3"), guids(search.getLocations()));
        search.setSearch("wristband");
        assertEquals(Arrays.asList("loc-winter-participant-1", "loc-winter-participant-2"), guids(search.getLocations()));
        search.setSearch("foodie");
        assertEquals(Arrays.asList("loc-dining-3"), guids(search.getLocations()));
        search.setSearch("sushi \"harbour");   // a quote is text, words in any order
        assertEquals(Arrays.asList("loc-dining-2"), guids(search.getLocations()));
        // A null query gives an empty result, as before any search.
        search.setSearch(null);
        assertTrue(search.getLocations().isEmpty());
        LocationManager.instance.scrubMemory();
        search.setSearch("sushi");
        assertTrue(search.getLocations().isEmpty());
    }

    /**
     * Keeps list order, so equality checks order too.
     */
    static List<String> guids(List<? extends Location> _ls) {
        List<String> s = new ArrayList<String>();
        for (Location l : _ls) s.add(l.getGUID());
        return s;
    }

    static List<String> titles(List<? extends Location> _ls) {
        List<String> s = new ArrayList<String>();
        for (Location l : _ls) s.add(l.getTitle());
        return s;
    }
}
