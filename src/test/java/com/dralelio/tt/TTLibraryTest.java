/*
 * Exercises library classes directly rather than through screens. The JSON tests point the static
 * file paths of AbstractDAB at files in a temp folder and load the singleton managers. The
 * after-method puts the saved paths back, so later tests see the defaults. The update test runs
 * DABUpdateNew against an in-process HttpServer on the loopback address and logs every requested
 * path. From that log it checks which files each cycle fetches and in what order, then reloads the
 * data to see what was applied. The remaining tests pin down the helper rules with small literal
 * inputs.
 */
package com.dralelio.tt;

import static com.dralelio.tt.TTDataTest.guids;
import static org.junit.Assert.*;

import com.bravavik.db.DBLocationManager;
import com.sun.net.httpserver.HttpServer;
import com.syvito.common.AbstractDAB;
import com.syvito.common.DABIO;
import com.syvito.common.DABUpdateNew;
import com.syvito.common.ItemJSON;
import com.syvito.common.LL;
import com.syvito.common.Location;
import com.syvito.common.LocationManager;
import com.syvito.common.LocationManagerJSON;
import com.syvito.common.ThemeFavorites;
import com.syvito.common.ThemeManager;
import com.syvito.common.ThemeManagerJSON;
import com.syvito.common.ThemeNearby;
import com.syvito.common.ThemeNearbyLocation;
import com.syvito.common.ThemeSearch;
import com.syvito.helper.DateHelper;
import com.syvito.helper.FieldHelper;
import com.syvito.helper.LRUCache;
import com.syvito.helper.StringHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The library calls a caller makes: the JSON managers loading from files the caller names, the
 * nearby/favourite/search/nearby-location pseudo-themes, one DABUpdateNew cycle against a local server; then the
 * helper rules the data jobs rest on.
 */
public class TTLibraryTest extends TTTestBase {

    /**
     * TemporaryFolder gives each test a fresh directory and removes it afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Holds two food listings, a running event, one long ended and one far in the future. Only the
     * ended event is missing from the loaded list below, so the loader drops ended events and
     * keeps future ones.
     */
    static final String LOCATIONS = "["
        + "{\"guid\":\"l-cafe\",\"title\":\"Corner Cafe\",\"summary\":\"Coffee and cake\",\"lat\":\"43.6460\",\"lon\":\"-79.3810\",\"themes\":[\"t-food\"]},"
        + "{\"guid\":\"l-deli\",\"title\":\"Deli Counter\",\"lat\":\"43.6600\",\"lon\":\"-79.3900\",\"themes\":[\"t-food\"]},"
        + "{\"guid\":\"l-show\",\"title\":\"Harbour Show\",\"ltype\":\"event\",\"event_start\":\"2020-01-01\",\"event_end\":\"2099-12-31\",\"lat\":\"43.64\",\"lon\":\"-79.38\",\"themes\":[\"t-events\"]},"
        + "{\"guid\":\"l-over\",\"title\":\"Old Fair\",\"ltype\":\"event\",\"event_start\":\"2010-01-01\",\"event_end\":\"2010-01-02\",\"lat\":\"43.65\",\"lon\":\"-79.38\",\"themes\":[\"t-events\"]},"
        + "{\"guid\":\"l-far\",\"title\":\"Far Parade\",\"ltype\":\"event\",\"event_start\":\"2099-01-01\",\"event_end\":\"2099-01-02\",\"lat\":\"43.65\",\"lon\":\"-79.38\",\"themes\":[\"t-events\"]}]";
    /**
     * Themes are grouped under keys that combine type and depth. t-empty has no locations, and the
     * title lookup below returns null for it.
     */
    static final String THEMES = "{\"listing-0\":[{\"guid\":\"t-food\",\"title\":\"Food\",\"ltype\":\"listing\",\"depth\":0},"
        + "{\"guid\":\"t-empty\",\"title\":\"Empty\",\"ltype\":\"listing\",\"depth\":0}],"
        + "\"event-0\":[{\"guid\":\"t-events\",\"title\":\"Happenings\",\"ltype\":\"event\",\"depth\":0}]}";

    /**
     * Field initializers run before each test method, so these hold the paths as they were before
     * any test changed them.
     */
    private final String[] paths = { AbstractDAB.LOCATIONS_JSON_ORIGINAL, AbstractDAB.LOCATIONS_JSON_UPDATED,
        AbstractDAB.THEMES_JSON_ORIGINAL, AbstractDAB.THEMES_JSON_UPDATED, AbstractDAB.ANNOTATIONS_PATH };

    @After
    public void restorePaths() {
        AbstractDAB.LOCATIONS_JSON_ORIGINAL = paths[0];
        AbstractDAB.LOCATIONS_JSON_UPDATED = paths[1];
        AbstractDAB.THEMES_JSON_ORIGINAL = paths[2];
        AbstractDAB.THEMES_JSON_UPDATED = paths[3];
        AbstractDAB.ANNOTATIONS_PATH = paths[4];
    }

    /** The JSON managers over files in the temp folder; the updated locations file wins over the original. */
    private void loadJsonManagers() throws Exception {
        // The original file holds only l-orig, which is missing from the result. The updated file
        // therefore replaces the original instead of merging with it.
        AbstractDAB.LOCATIONS_JSON_ORIGINAL = write("l-orig.json", "[{\"guid\":\"l-orig\",\"title\":\"Orig\",\"themes\":[\"t-food\"]}]");
        AbstractDAB.LOCATIONS_JSON_UPDATED = write("l-new.json", LOCATIONS);
        AbstractDAB.ANNOTATIONS_PATH = write("annotations.json", "[{\"guid\":\"l-deli\",\"favorite\":true}]");
        AbstractDAB.THEMES_JSON_ORIGINAL = write("themes.json", THEMES);
        // This file is never created, so the theme manager has to fall back to the original themes
        // file.
        AbstractDAB.THEMES_JSON_UPDATED = new File(tmp.getRoot(), "themes-missing.json").getPath();
        new LocationManagerJSON().loadLocations();
        new ThemeManagerJSON().loadThemes();
    }

    @Test
    public void jsonManagersLoadFromCallerFiles() throws Exception {
        loadJsonManagers();
        LocationManager lm = LocationManager.instance;
        // l-orig is absent because the updated file wins, and l-over is absent because its event
        // has ended.
        assertEquals(Arrays.asList("l-cafe", "l-deli", "l-show", "l-far"), guids(lm.getLocations()));
        assertTrue(lm.findLocationWithGUID("l-deli").isFavorite());
        assertFalse(lm.findLocationWithGUID("l-cafe").isFavorite());

        ThemeManager tm = ThemeManager.instance;
        // Lookup by title and lookup by GUID must return the same instance.
        assertSame(tm.getThemeByTitle("Food"), tm.getThemeByGUID("t-food"));
        assertEquals(Arrays.asList("l-cafe", "l-deli"), guids(tm.getThemeByTitle("Food").getLocations()));
        // The event theme lists only l-show and l-far after the ended event is filtered out.
        assertEquals(Arrays.asList("l-show", "l-far"), guids(tm.theme_for_events().getLocations()));
        assertNull(tm.getThemeByTitle("Empty"));

        lm.findLocationWithGUID("l-cafe").setFavorite(true);
        // Setting a favourite writes to the annotations file at once: the one original entry plus
        // l-cafe makes two.
        assertEquals(2, DABIO.loadJSONArrayFromFile(AbstractDAB.ANNOTATIONS_PATH).length());
    }

    @Test
    public void pseudoThemesOrderAndFilterLoadedLocations() throws Exception {
        loadJsonManagers();
        // Nearby ordering needs a user position, taken here from the base class's LAT and LON.
        LL.setUserLocation(new LL(LAT, LON));
        // l-far is still held by the location manager but is left out here, so the nearby theme
        // filters as well as orders.
        assertEquals(Arrays.asList("l-cafe", "l-show", "l-deli"), guids(new ThemeNearby().getLocations()));
        // Only l-deli was marked favourite in the annotations file.
        assertEquals(Arrays.asList("l-deli"), guids(new ThemeFavorites().getLocations()));
        Location deli = LocationManager.instance.findLocationWithGUID("l-deli");
        // Ordered by distance from the deli, which comes first at zero distance from itself.
        assertEquals(Arrays.asList("l-deli", "l-cafe", "l-show"), guids(new ThemeNearbyLocation(deli).getLocations()));
        ThemeSearch search = new ThemeSearch();
        // The upper-case query matches only l-cafe's lower-case summary, so search ignores case
        // and looks beyond titles.
        search.setSearch("COFFEE");
        assertEquals(Arrays.asList("l-cafe"), guids(search.getLocations()));
    }

    @Test
    public void updateCycleAppliesChangedLocationAndThemes() throws Exception {
        loadData();
        final File root = TTDAB.instance().getOriginalDir();
        // The local checksums list loc-taxi-2, which the server list leaves out; after the cycle
        // the reload no longer finds it.
        write(new File(root, "checksums.json"), "{\"created\":\"2024-01-01\",\"master_checksum\":\"m1\","
            + "\"locationd\":{\"loc-dining-1\":\"c1\",\"loc-taxi-2\":\"c2\"},\"dird\":{},\"themed\":{}}");
        // The server has a new master checksum, loc-dining-1 with an unchanged checksum and a new
        // loc-bakery. Only the bakery zip is therefore fetched, and the android fields feed
        // getAndroidMarketVersion.
        String checksums = "{\"created\":\"2024-02-01\",\"master_checksum\":\"m2\","
            + "\"locationd\":{\"loc-dining-1\":\"c1\",\"loc-bakery\":\"c3\"},\"dird\":{},\"themed\":{},"
            + "\"android_code\":7,\"android_version\":\"2.0\",\"android_url\":\"http://127.0.0.1/app\"}";
        // The served themes are the local file plus a Bakeries subtheme under theme-dining, so the
        // later title lookup works only if the local copy is replaced.
        JSONObject themes = new JSONObject(new String(Files.readAllBytes(new File(root, "themes.json").toPath()), StandardCharsets.UTF_8));
        themes.getJSONArray("listing-1").put(new JSONObject("{\"guid\":\"theme-dining-bakery\",\"title\":\"Bakeries\",\"ltype\":\"listing\",\"depth\":1,\"supertheme\":\"theme-dining\"}"));
        final Map<String, byte[]> served = new HashMap<String, byte[]>();
        served.put("/checksums.json", checksums.getBytes(StandardCharsets.UTF_8));
        served.put("/themes.json", themes.toString().getBytes(StandardCharsets.UTF_8));
        // Each location is served as a zip holding a guid folder with an l.json inside.
        served.put("/l/loc-bakery.zip", zip("loc-bakery/l.json", "{\"guid\":\"loc-bakery\",\"title\":\"Lakeside Bakery\",\"lat\":43.6401,"
            + "\"lon\":-79.3762,\"themes\":[\"theme-dining\",\"theme-dining-bakery\"],\"summary\":\"Fresh bread by the lake\"}"));
        // Served as the location's current data; it is only requested in the third cycle.
        served.put("/l/loc-dining-1.zip", zip("loc-dining-1/l.json", DBLocationManager.instance().getD("loc-dining-1").toString()));
        // The handler runs on server threads, so the log is synchronized.
        final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
        // Port 0 lets the system choose a free port, which is read back from getAddress below.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = served.get(exchange.getRequestURI().getPath());
            requests.add(exchange.getRequestURI().getPath());
            // Unknown paths answer 404; a length of -1 tells HttpServer that no body follows.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
            exchange.close();
        });
        server.start();
        final String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // makeURL sends requests to the local server and makePath puts files in the app's data
        // directory, both joining the parts with a slash.
        DABUpdateNew update = new DABUpdateNew() {
            public String makeURL(String... _paths) { return base + StringHelper.join("/", _paths); }
            public String makePath(String... _paths) { return new File(root, StringHelper.join("/", _paths)).getPath(); }
        };
        try {
            runOnWorker(update);
            // The first cycle fetches checksums, then the one new location, then themes.
            assertEquals(Arrays.asList("/checksums.json", "/l/loc-bakery.zip", "/themes.json"), requests);
            assertArrayEquals(served.get("/checksums.json"), Files.readAllBytes(new File(root, "checksums.json").toPath()));
            assertArrayEquals(served.get("/themes.json"), Files.readAllBytes(new File(root, "themes.json").toPath()));
            // Neither the downloaded zip nor its extracted file is left in the l folder after the
            // update is applied.
            assertFalse(new File(root, "l/loc-bakery.zip").exists() || new File(root, "l/loc-bakery/l.json").exists());
            assertEquals(7, update.getAndroidMarketVersion().code);
            // The local checksums now carry the served master, so the second cycle stops after
            // checksums.json and the count goes from three to four.
            runOnWorker(update);
            assertEquals("unchanged master checksum stops", 4, requests.size());

            // a local checksums file from before the locations section: every location is fetched
            write(new File(root, "checksums.json"), "{\"created\":\"2024-01-01\",\"master_checksum\":\"m1\",\"dird\":{},\"themed\":{}}");
            // With no locationd map stored locally, both server locations count as changed and are
            // fetched before themes.
            runOnWorker(update);
            assertEquals(Arrays.asList("/checksums.json", "/l/loc-dining-1.zip", "/l/loc-bakery.zip", "/themes.json"), requests.subList(4, requests.size()));
        } finally {
            server.stop(0);
        }

        // The assertions below run after resetProcess and loadData, so they read what the update
        // wrote to disk.
        resetProcess();
        loadData();
        TTDB db = TTDB.instance();
        assertEquals("Lakeside Bakery", db.locationByGUID("loc-bakery").getTitle());
        assertEquals(Arrays.asList("loc-bakery"), guids(db.themeByTitle("Bakeries").getLocations()));
        // loc-taxi-2 was left out of the server list, so it is gone after the reload.
        assertNull(db.locationByGUID("loc-taxi-2"));
        ThemeSearch search = new ThemeSearch();
        search.setSearch("bread");
        // The match comes from the new location's summary, so downloaded data reaches search.
        assertEquals(Arrays.asList("loc-bakery"), guids(search.getLocations()));
    }

    @Test
    public void stringHelperNullsAndBothJoinForms() {
        // A single null gives an empty string, two nulls give null, and the first non-empty value
        // wins, even over an empty string.
        assertEquals("", StringHelper.unnulled((String) null));
        assertNull(StringHelper.unnulled(null, null));
        assertEquals("listing", StringHelper.unnulled(null, "listing"));
        assertEquals("Toronto", StringHelper.unnulled("", "Toronto"));
        assertEquals("title", StringHelper.unnulled(new String[] { null, "title" }));
        assertEquals("", StringHelper.unnulled(new String[] { null }));
        assertTrue(StringHelper.isSame(null, null));
        assertFalse(StringHelper.isSame(null, "X"));
        // ISO dates compared as text sort in date order.
        assertTrue(StringHelper.compareTo("2024-01-31", "2024-02-01") < 0);
        // The varargs form takes the separator first, while the array and list forms take it last
        // and skip null and empty parts.
        assertEquals("Home:Dining:All", StringHelper.join(":", "Home", "Dining", "All"));
        assertEquals("cafe|bar", StringHelper.join(new String[] { "cafe", "bar" }, "|"));
        assertEquals("12 King St, Toronto", StringHelper.join(new String[] { "12 King St", null, "", "Toronto" }, ", "));
        assertEquals("a, b", StringHelper.join(Arrays.asList("a", "", "b"), ", "));
    }

    @Test
    public void dateHelperMonthsYearsAndIsoDates() {
        // Month 0 is January here, as getMonth and the ISO form below show.
        Date d = DateHelper.makeDate(2024, 0, 31);
        assertEquals(0, DateHelper.getMonth(d));
        assertEquals(2024, DateHelper.getYear(d));
        // A null date stands for now in getYear and isoFormatDate.
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), DateHelper.getYear(null));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), DateHelper.isoFormatDate(null));
        // addDays rolls from the last day of the month into the next month.
        assertEquals("2024-02-01", DateHelper.isoFormatDate(DateHelper.addDays(d, 1)));
        assertEquals(0, DateHelper.compareDate(d, DateHelper.parseIsoDate("2024-01-31", null)));
        assertTrue(DateHelper.compareDate(DateHelper.addDays(d, -1), d) < 0);
        Date otherwise = new Date(0);
        // Empty or unparseable text returns the caller's fallback instance itself.
        assertSame(otherwise, DateHelper.parseIsoDate("", otherwise));
        assertSame(otherwise, DateHelper.parseIsoDate("soon", otherwise));
        assertNull(DateHelper.parseIsoDate(null, null));
    }

    @Test
    public void llPrintsPlainLatLngAndToleratesNull() {
        Locale locale = Locale.getDefault();
        // The German locale writes a comma as the decimal separator, so locale-formatted numbers
        // would split into more than the two expected parts.
        Locale.setDefault(Locale.GERMANY);
        try {
            String[] s = new LL(0.00001, -79.3806).toString().split(",");
            assertEquals(2, s.length);
            // Double.toString would print 0.00001 in scientific notation with an E; the output
            // must not.
            assertFalse(s[0].contains("E"));
            assertEquals(0.00001, Double.parseDouble(s[0]), 1e-9);
            assertEquals(-79.3806, Double.parseDouble(s[1]), 1e-9);
        } finally {
            Locale.setDefault(locale);
        }
        LL a = new LL(43.6453, -79.3706), b = new LL(43.6543, -79.3806);
        // min and max return the non-null argument when the other is null.
        assertSame(b, LL.min(null, b));
        assertSame(b, LL.max(null, b));
        // min and max work per coordinate, so the result mixes the smaller latitude of a with the
        // smaller longitude of b.
        assertEquals(43.6453, LL.min(a, b).latitude, 0);
        assertEquals(-79.3806, LL.min(a, b).longitude, 0);
        assertEquals(-79.3706, LL.max(a, b).longitude, 0);
        // A null end gives a negative distance instead of an exception.
        assertTrue(LL.computeDistanceBetween(a, null) < 0);
        // 0.009 degrees of latitude at about 111.2 km per degree comes to about 1000.8 m, checked
        // within 2 m.
        assertEquals(1000.8, LL.computeDistanceBetween(a, new LL(43.6543, -79.3706)), 2);
    }

    @Test
    public void itemJsonStaticGettersDefaultAndCoerce() throws Exception {
        // A null object yields the default, or null from the array and object getters.
        assertEquals("x", ItemJSON.getString((JSONObject) null, "k", "x"));
        assertEquals(5, ItemJSON.getInt(null, "k", 5));
        assertTrue(ItemJSON.getBoolean(null, "k", true));
        assertNull(ItemJSON.getJSONArray(null, "k"));
        assertNull(ItemJSON.getJSONObject(null, "k"));
        JSONObject d = new JSONObject("{\"lat\":\"43.5\",\"lon\":-79.25,\"n\":\"7\",\"nphotos\":3,\"none\":0}");
        // Strings are turned into numbers and numbers into strings as the getter asks.
        assertEquals(43.5, ItemJSON.getDouble(d, "lat", 0), 0);
        assertEquals("-79.25", ItemJSON.getString(d, "lon", null));
        assertEquals(7, ItemJSON.getInt(d, "n", 0));
        assertEquals(1.5, ItemJSON.getDouble(d, "missing", 1.5), 0);
        // Booleans are read from numbers: non-zero is true and zero is false.
        assertTrue(ItemJSON.getBoolean(d, "nphotos", false));
        assertFalse(ItemJSON.getBoolean(d, "none", true));
    }

    @Test
    public void lruCacheEvictsLeastRecentlyUsedAndKeepsNulls() {
        // With room for two entries, reading a leaves b as least recently used, so putting c
        // evicts b. c keeps its key although its value is null.
        LRUCache<String, String> cache = new LRUCache<String, String>(2);
        cache.put("a", "A");
        cache.put("b", null);
        cache.get("a");
        cache.put("c", null);
        assertTrue(cache.containsKey("a"));
        assertFalse(cache.containsKey("b"));
        assertTrue(cache.containsKey("c"));
        assertNull(cache.get("c"));
    }

    /**
     * Supplies a private static field and a public instance field for FieldHelper to read.
     */
    static class Screen {
        private static String lActivityTitle = "Map";
        public String lTitle = "Detail";
    }

    @Test
    public void fieldHelperReadsStaticInstanceAndPrivateFields() {
        // Both the private static field and the public instance field are read, and a missing name
        // gives the fallback.
        assertEquals("Map", FieldHelper.getString(new Screen(), "lActivityTitle", "Back"));
        assertEquals("Detail", FieldHelper.getString(new Screen(), "lTitle", "Back"));
        assertEquals("Back", FieldHelper.getString(new Screen(), "lMissing", "Back"));
    }

    // fixtures

    private String write(String _name, String _text) throws Exception {
        return write(new File(tmp.getRoot(), _name), _text);
    }

    private static String write(File _file, String _text) throws Exception {
        Files.write(_file.toPath(), _text.getBytes(StandardCharsets.UTF_8));
        return _file.getPath();
    }

    /**
     * Builds a one-entry zip in memory, in the layout the update cycle downloads.
     */
    private static byte[] zip(String _entry, String _text) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(_entry));
            zip.write(_text.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    /** Runs the update as the library expects, on a worker thread, and waits for it. */
    private static void runOnWorker(DABUpdateNew _update) throws Exception {
        Thread t = new Thread(_update::run);
        t.start();
        // Waits at most 20 seconds, and the assertion fails the test instead of hanging if the
        // update is still running.
        t.join(20000);
        assertFalse(t.isAlive());
    }
}
