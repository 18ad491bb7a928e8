/*
 * Checks the locations list activity against the shared test data. Each test loads data, opens the
 * screen with a theme GUID extra and works the what, where, hotel or search controls. It then
 * compares the joined texts of the list views. Clicks go through a helper that idles the looper
 * afterwards, so posted list updates finish before texts are read. With a GPS fix from fix(), rows
 * run by distance with a distance line; without one they run by title. The chosen neighbourhood
 * carries over to a new screen for the same theme, and a closed banner is recorded in a file in
 * the data directory.
 */
package com.dralelio.tt;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.syvito.common.AbstractItem;
import com.syvito.common.Location;
import com.syvito.helper.DateHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Date;

/**
 * The locations list screen: browse a theme, what filter, where filter, near my hotel, title
 * search, event date slider, banner.
 */
public class TTLocationsTest extends TTTestBase {

    /** Opens the list as TT.doFilter does. */
    private TTActivityLocations open(String _themeGUID) {
        return start(TTActivityLocations.class, intent(_themeGUID));
    }

    /**
     * Sets only the theme GUID extra.
     */
    private static Intent intent(String _themeGUID) {
        Intent intent = new Intent();
        intent.putExtra(TT.IKEY_THEME_GUID, _themeGUID);
        return intent;
    }

    private static void click(View _view) {
        // idle then runs whatever the click posted.
        _view.performClick();
        idle();
    }

    /**
     * Builds the slider's date line with the same helpers the app uses, so the expectation follows
     * the current locale.
     */
    private static String dateLine(Date _date) {
        return DateHelper.formatWeekday(_date) + ", " + DateHelper.getDayOfMonth(_date) + " "
            + DateHelper.formatMonth(_date) + " " + DateHelper.getYear(_date);
    }

    @Test
    public void browseShowsRowsByDistanceAndKeepsSearchWhenRecreated() {
        loadData();
        fix(LAT, LON);
        // A controller allows recreate to rebuild the screen from its saved state.
        ActivityController<TTActivityLocations> controller = Robolectric.buildActivity(TTActivityLocations.class, intent("theme-dining")).setup();
        idle();
        TTActivityLocations screen = controller.get();
        assertTrue(texts(screen.uiNavigationBar).contains("Dining"));
        assertEquals("Market Street Pizza\n40 Mill St, Distillery District\n1.7 km\n"
            + "Queen Street Pizza\n12 Augusta Ave, Kensington Market\n1.7 km\n"
            + "Harbour Sushi Bar\n5 Trinity St, Distillery District\n1.8 km\n", texts(screen.uiListView));

        click(screen.uiSearchButton);
        screen.uiSearchEditText.setText("sushi");
        // The search state, visible field, typed text and filtered list must all survive
        // recreation.
        controller.recreate();
        idle();
        screen = controller.get();
        assertEquals(TTActivityLocations.STATE_SEARCH, screen.state);
        assertEquals(View.VISIBLE, screen.uiSearchWrapper.getVisibility());
        assertEquals("sushi", screen.uiSearchEditText.getText().toString());
        assertEquals("Harbour Sushi Bar\n5 Trinity St, Distillery District\n1.8 km\n", texts(screen.uiListView));
    }

    @Test
    public void withoutGpsRowsAreByTitleWithoutDistanceAndWhereReadsAll() {
        loadData();
        TTActivityLocations screen = open("theme-dining");
        // Without a fix the where button reads All instead of Nearby, and rows run by title with
        // no distance line.
        assertEquals("All", screen.uiWhereButton.getText().toString());
        assertEquals("Harbour Sushi Bar\n5 Trinity St, Distillery District\n"
            + "Market Street Pizza\n40 Mill St, Distillery District\n"
            + "Queen Street Pizza\n12 Augusta Ave, Kensington Market\n", texts(screen.uiListView));
    }

    @Test
    public void whatListGroupsSubthemesAndChoosingOneNarrowsList() {
        loadData();
        TTActivityLocations screen = open("theme-dining");
        click(screen.uiWhatButton);
        // The main list is hidden while the what list is open.
        assertEquals(View.GONE, screen.uiListView.getVisibility());
        // Cuisine is a group header above Pizza and Sushi. Each entry shows its listing count, in
        // the singular for one.
        assertEquals("All types\nCuisine\nPizza\n2 listings\nSushi\n1 listing\n", texts(screen.uiWhatListView));

        clickItem(screen.uiWhatListView, row(screen.uiWhatListView, "Pizza"));
        assertEquals(View.VISIBLE, screen.uiListView.getVisibility());
        assertEquals("Pizza", screen.uiWhatButton.getText().toString());
        assertEquals("Market Street Pizza\n40 Mill St, Distillery District\n"
            + "Queen Street Pizza\n12 Augusta Ave, Kensington Market\n", texts(screen.uiListView));

        click(screen.uiWhatButton);
        clickItem(screen.uiWhatListView, row(screen.uiWhatListView, "All types"));
        // Choosing All types brings back all three dining rows.
        assertEquals(3, screen.uiListView.getAdapter().getCount());
    }

    @Test
    public void whereNeighbourhoodNarrowsListAndNearbyUndoesIt() {
        loadData();
        fix(LAT, LON);
        TTActivityLocations screen = open("theme-dining");
        assertEquals("Nearby", screen.uiWhereButton.getText().toString());
        click(screen.uiWhereButton);
        // Neighbourhood rows carry a description line under the Neighbourhoods heading.
        assertEquals("Nearby\nNear my Hotel\nNeighbourhoods\nDistillery District\nCobbled lanes and old brick warehouses\n"
            + "Kensington Market\nColourful streets full of markets\n", texts(screen.uiWhereListView));

        clickItem(screen.uiWhereListView, row(screen.uiWhereListView, "Distillery District"));
        assertEquals("Distillery District", screen.uiWhereButton.getText().toString());
        assertEquals("Market Street Pizza\n40 Mill St, Distillery District\n1.7 km\n"
            + "Harbour Sushi Bar\n5 Trinity St, Distillery District\n1.8 km\n", texts(screen.uiListView));
        // A second screen for the same theme starts with the stored neighbourhood. The titles
        // helper leaves out the description lines the first list showed.
        TTActivityLocations again = open("theme-dining");
        assertEquals("Distillery District", again.uiWhereButton.getText().toString());
        assertTrue(titles(again.uiWhereListView).endsWith("Neighbourhoods\nDistillery District\nKensington Market\n"));

        // Back on the first screen, Nearby undoes the neighbourhood and all three rows return.
        click(screen.uiWhereButton);
        clickItem(screen.uiWhereListView, row(screen.uiWhereListView, "Nearby"));
        assertEquals("Nearby", screen.uiWhereButton.getText().toString());
        assertEquals(3, screen.uiListView.getAdapter().getCount());
    }

    @Test
    public void whatListCountsOnlyMatchesOfTheChosenWhereAndEmptyResultIsInert() {
        loadData();
        TTActivityLocations screen = open("theme-dining");
        click(screen.uiWhatButton);
        clickItem(screen.uiWhatListView, row(screen.uiWhatListView, "Sushi"));
        click(screen.uiWhereButton);
        clickItem(screen.uiWhereListView, row(screen.uiWhereListView, "Kensington Market"));
        // Sushi in Kensington Market matches nothing, so a single placeholder row shows.
        assertEquals("No matches\n", texts(screen.uiListView));
        // Clicking the placeholder starts nothing.
        clickItem(screen.uiListView, screen.uiListView.getAdapter().getItem(0));
        assertNull(next(screen));

        click(screen.uiWhatButton);
        // The counts follow the where choice: one pizza place lies in Kensington Market, and
        // Sushi, with none there, is left out.
        assertEquals("All types\nCuisine\nPizza\n1 listing\n", texts(screen.uiWhatListView));
    }

    @Test
    public void nearMyHotelShowsDistancesFromTheChosenHotel() {
        loadData();
        TTActivityLocations screen = open("theme-dining");
        click(screen.uiWhereButton);
        clickItem(screen.uiWhereListView, row(screen.uiWhereListView, "Near my Hotel"));
        assertEquals(View.VISIBLE, screen.uiHotelsListView.getVisibility());
        assertEquals("Harbour View Hotel\nLakefront rooms near Union Station\nKing West Inn\nBoutique inn in the entertainment district\n",
            texts(screen.uiHotelsListView));

        clickItem(screen.uiHotelsListView, row(screen.uiHotelsListView, "King West Inn"));
        assertEquals("King West Inn", screen.uiWhereButton.getText().toString());
        // Distances from the hotel have a + prefix and run nearest first; under a kilometre they
        // show in metres.
        assertEquals("Queen Street Pizza\n12 Augusta Ave, Kensington Market\n+956 m\n"
            + "Market Street Pizza\n40 Mill St, Distillery District\n+2.8 km\n"
            + "Harbour Sushi Bar\n5 Trinity St, Distillery District\n+2.9 km\n", texts(screen.uiListView));
    }

    @Test
    public void nearMyHotelDropsLocationsFromEightKilometresOn() {
        loadData();
        Location hotel = TTDB.instance().locationByGUID("loc-hotel-2");
        // West of Queen Street Pizza: about 7.3 km to it, over 10 km to the other two.
        ReflectionHelpers.setField(hotel, "lat", 43.6536f);
        ReflectionHelpers.setField(hotel, "lon", -79.49f);
        // The 7.3 km row stays while both rows over 10 km are dropped, matching the
        // eight-kilometre limit in the test name.
        TTActivityLocations screen = open("theme-dining");
        click(screen.uiWhereButton);
        clickItem(screen.uiWhereListView, row(screen.uiWhereListView, "Near my Hotel"));
        clickItem(screen.uiHotelsListView, row(screen.uiHotelsListView, "King West Inn"));
        assertEquals("Queen Street Pizza\n12 Augusta Ave, Kensington Market\n+7.3 km\n", texts(screen.uiListView));
    }

    @Test
    public void searchNarrowsListIgnoringCaseAndLeavingRestoresIt() {
        loadData();
        TTActivityLocations screen = open("theme-dining");
        click(screen.uiSearchButton);
        assertEquals(View.VISIBLE, screen.uiSearchWrapper.getVisibility());
        screen.uiSearchEditText.setText("PIZZA");
        idle();
        assertEquals("Market Street Pizza\n40 Mill St, Distillery District\n"
            + "Queen Street Pizza\n12 Augusta Ave, Kensington Market\n", texts(screen.uiListView));
        // The newline and what follows are cut off, leaving suSHI, which matches the sushi row
        // regardless of case.
        screen.uiSearchEditText.setText("suSHI\nx");
        idle();
        assertEquals("suSHI", screen.uiSearchEditText.getText().toString());
        assertEquals(1, screen.uiListView.getAdapter().getCount());

        // Pressing search again hides the field and brings back the full list.
        click(screen.uiSearchButton);
        idle();
        assertEquals(View.GONE, screen.uiSearchWrapper.getVisibility());
        assertEquals(3, screen.uiListView.getAdapter().getCount());
    }

    @Test
    public void eventSliderSetsTheDateAndCountsTheEventsOfIt() {
        loadData();
        TTActivityLocations screen = open("theme-events");
        assertEquals(View.VISIBLE, screen.uiSliderLayout.getVisibility());
        // The slider starts at today, when two events are running; the 2010 festival is not
        // listed.
        assertEquals(dateLine(new Date()), screen.uiEventDateTextView.getText().toString());
        assertEquals("2 events", screen.uiEventCountTextView.getText().toString());
        String list = texts(screen.uiListView);
        assertTrue(list, list.contains("Harbourfront Summer Concerts") && list.contains("City Choir Series"));
        assertFalse(list.contains("Jazz Festival 2010"));

        Calendar later = Calendar.getInstance();
        later.add(Calendar.DAY_OF_YEAR, 3);
        // Slider position 3 is three days after today, matching the Calendar date built above.
        screen.uiSliderHorizontalListView.performItemClick(screen.uiSliderHorizontalListView.getChildAt(3), 3, 3);
        idle();
        assertEquals(dateLine(later.getTime()), screen.uiEventDateTextView.getText().toString());
        // Only the chosen day's button is selected.
        assertTrue(screen.uiSliderHorizontalListView.getChildAt(3).findViewById(R.id.uiDateButton).isSelected());
        assertFalse(screen.uiSliderHorizontalListView.getChildAt(0).findViewById(R.id.uiDateButton).isSelected());

        click(screen.uiSliderTodayButton);
        idle();
        assertEquals(dateLine(new Date()), screen.uiEventDateTextView.getText().toString());

        click(screen.uiSearchButton);
        screen.uiSearchEditText.setText("choir");
        // Read without idling: the count follows the search text at once, with one choir event
        // left.
        assertEquals("1 event", screen.uiEventCountTextView.getText().toString());
    }

    @Test
    public void eventWhereListHasNoNeighbourhoodsAndOtherThemesNoSlider() {
        loadData();
        TTActivityLocations events = open("theme-events");
        click(events.uiWhereButton);
        // For events the where list has only Nearby and Near my Hotel, with no neighbourhoods.
        assertEquals("Nearby\nNear my Hotel\n", texts(events.uiWhereListView));
        TTActivityLocations dining = open("theme-dining");
        assertEquals(View.GONE, dining.uiSliderLayout.getVisibility());
        assertEquals(View.GONE, dining.uiEventDateLayout.getVisibility());
    }

    @Test
    @Config(qualifiers = "w480dp-h800dp")
    public void bannerOpensItsPageAndCloseSuppressesItForGood() throws Exception {
        loadData();
        TTActivityLocations screen = open("theme-dining");
        assertEquals(View.VISIBLE, screen.uiBannerLayout.getVisibility());
        assertEquals("Taste of the City\nSpecial menus at local restaurants\n", texts(screen.uiBannerLayout));

        long now = SystemClock.uptimeMillis();
        // A touch on the banner asks first; the positive button then opens its page in the web
        // screen.
        screen.uiBannerLayout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent web = next(screen);
        assertEquals(TTActivityWeb.class.getName(), className(web));
        assertEquals("https://example.com/taste", web.getStringExtra(TT.IKEY_URL));

        click(screen.uiBannerCloseButton);
        assertEquals(View.GONE, screen.uiBannerLayout.getVisibility());
        File file = new File(TTDAB.instance().getOriginalDir(), "ads-suppressed.json");
        // Closing writes the banner's id into ads-suppressed.json.
        assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("banner-dining-current"));
        // With the provider singleton cleared, the next screen's hidden banner shows the
        // suppression was read back from the file.
        com.bravavik.db.DBBannerProvider.singleton = null;
        assertEquals(View.GONE, open("theme-dining").uiBannerLayout.getVisibility());
    }

    @Test
    @Config(qualifiers = "w480dp-h800dp")
    public void bannerMatchesTheThemeOrItsSuperthemeOnly() {
        loadData();
        // The pizza subtheme shows the banner of its supertheme, dining, while attractions shows
        // none.
        assertEquals("Taste of the City\nSpecial menus at local restaurants\n", texts(open("theme-dining-pizza").uiBannerLayout));
        assertEquals(View.GONE, open("theme-attractions").uiBannerLayout.getVisibility());
    }

    @Test
    @Config(qualifiers = "w480dp-h380dp")
    public void noBannerOnADisplayUnder400Pixels() {
        loadData();
        assertEquals(View.GONE, open("theme-dining").uiBannerLayout.getVisibility());
    }
}
