/*
 * Drives the two home screens through Robolectric. Each test starts an activity with the shared
 * base helpers, loads the data and clicks buttons. It then checks the intent the activity started
 * next, the dialogs Robolectric recorded, or view state after the main looper has run. The
 * mobile-data confirmation and the launch count persist from one launch to the next within a test.
 * That is why the rate-prompt tests count launches and use assertSame on the latest dialog to
 * prove no new one appeared. The slideshow test moves the paused main looper forward by fixed
 * durations instead of sleeping.
 */
package com.dralelio.tt;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;

import com.syvito.common.Theme;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

/** Home list, home grid, home slideshow, app-rate prompt, broadcast bus. */
public class TTHomeTest extends TTTestBase {

    @Test
    public void homeListHidesSplashWhenReadyAndOpensSections() {
        // The splash must already be hidden once loadData returns, with no further idle, so data
        // readiness alone hides it.
        TTActivityTopList home = start(TTActivityTopList.class, new Intent());
        loadData();
        assertEquals(View.GONE, home.uiSplashImageView.getVisibility());

        // The buttons and themes arrays pair up by index. Reordering one without the other makes
        // the GUID check fail even though the screen is fine.
        ImageButton[] buttons = {home.uiButtonDining, home.uiButtonShopping, home.uiButtonAttractions, home.uiButtonEvents};
        Theme[] themes = {TTDB.instance().themeDining(), TTDB.instance().themeShopping(),
                          TTDB.instance().themeAttractions(), TTDB.instance().themeEvents()};
        for (int i = 0; i < buttons.length; i++) {
            buttons[i].performClick();
            // Reading the started intent inside the loop keeps each click's intent from being
            // mistaken for the next one's.
            Intent section = next(home);
            assertEquals(TTActivityLocations.class.getName(), className(section));
            assertEquals(themes[i].getGUID(), section.getStringExtra(TT.IKEY_THEME_GUID));
            // The list home passes its own title as the parent title; the grid loop below does not
            // check this extra.
            assertEquals("Home", section.getStringExtra(TT.IKEY_PARENT_TITLE));
        }
        home.uiButtonInfo.performClick();
        assertEquals(TTActivityInfo.class.getName(), className(next(home)));
        home.uiButtonInternational.performClick();
        assertEquals(TTActivityInternational.class.getName(), className(next(home)));
    }

    @Test
    public void exploreAndServicesAskBeforeUsingMobileDataUntilConfirmed() {
        TTActivityTopList home = start(TTActivityTopList.class, new Intent());
        loadData();
        // With confirmation off, the first click goes straight through and no dialog is recorded
        // at all.
        TTProviderSettings.instance().setConfirm3G(false);
        home.uiButtonExploreToronto.performClick();
        assertEquals(TTActivityExplore.class.getName(), className(next(home)));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        TTProviderSettings.instance().setConfirm3G(true);
        home.uiButtonServices.performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The confirm text constant is expected as the dialog's message, not its title.
        assertEquals(TTConfirmInternet.lConfirmInternetTitle, shadowOf(ask).getMessage());
        // Declining and letting the looper run must start nothing, so navigation happens only from
        // the positive button.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertNull(next(home));

        // Agreeing here, on the Explore button, is what stops the later Services click from
        // asking, so the choice is held for all buttons, not per button.
        home.uiButtonExploreToronto.performClick();
        ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(TTActivityExplore.class.getName(), className(next(home)));
        // Agreed once: no more asking.
        home.uiButtonServices.performClick();
        assertEquals(TTActivityServices.class.getName(), className(next(home)));
        // The latest dialog is still the Explore one, so the Services click created none.
        assertSame(ask, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void homeGridShowsLabelledSectionsAndOpensThem() {
        TTActivityTopGrid grid = start(TTActivityTopGrid.class, new Intent());
        loadData();
        assertEquals(View.GONE, grid.uiSplashImageView.getVisibility());
        // The whole window's text must be exactly the four labels in this order, which differs
        // from the button order used in the arrays below.
        assertEquals("Dining\nAttractions\nShopping\nEvents\n", texts(grid.getWindow().getDecorView()));

        ImageButton[] buttons = {grid.uiButtonDining, grid.uiButtonShopping, grid.uiButtonAttractions, grid.uiButtonEvents};
        Theme[] themes = {TTDB.instance().themeDining(), TTDB.instance().themeShopping(),
                          TTDB.instance().themeAttractions(), TTDB.instance().themeEvents()};
        for (int i = 0; i < buttons.length; i++) {
            buttons[i].performClick();
            Intent section = next(grid);
            assertEquals(TTActivityLocations.class.getName(), className(section));
            assertEquals(themes[i].getGUID(), section.getStringExtra(TT.IKEY_THEME_GUID));
        }
        grid.uiButtonWinter.performClick();
        Intent winter = next(grid);
        assertEquals(TTActivityWinterHome.class.getName(), className(winter));
        // The default of false makes a missing campaign extra fail the check.
        assertTrue(winter.getBooleanExtra(TT.IKEY_CAMPAIGN_WINTER, false));
    }

    @Test
    public void slideshowChangesEveryThreeSecondsAndStopsWhenDestroyed() {
        // Built with a controller rather than start, so the test can drive pause, stop and destroy
        // itself.
        ActivityController<TTActivityTopList> controller = Robolectric.buildActivity(TTActivityTopList.class, new Intent()).setup();
        TTActivityTopList home = controller.get();
        // The paused main looper lets time move forward only when the test says so.
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        assertEquals("Welcome to Toronto", home.uiSlideLabel0.getText().toString());
        assertNotNull(home.uiSlide1.getBackground());

        // At 2900 ms the three-second change has not yet happened.
        looper.idleFor(Duration.ofMillis(2900));
        assertEquals("Welcome to Toronto", home.uiSlideLabel0.getText().toString());
        // Another 1200 ms brings the total to 4100 ms, past the first change at 3000 ms.
        looper.idleFor(Duration.ofMillis(1200));
        assertEquals("Summer on the Waterfront", home.uiSlideLabel0.getText().toString());
        // At 8100 ms two changes, at 3000 and 6000 ms, have passed and the first label shows
        // again.
        looper.idleFor(Duration.ofMillis(4000));
        assertEquals("Welcome to Toronto", home.uiSlideLabel0.getText().toString());

        controller.pause().stop().destroy();
        // The index is read after destroy, so any tick still queued would show up as a change
        // during the next ten seconds.
        int shown = home.animationIndex;
        looper.idleFor(Duration.ofSeconds(10));
        assertEquals(shown, home.animationIndex);
    }

    @Test
    public void ratePromptAtFifthLaunchOpensStoreAndThenStops() {
        quietConversion();
        // Three launches plus the controller's setup below make four. The recreation on top must
        // not count, so no prompt appears yet.
        for (int i = 0; i < 3; i++) launch();
        ActivityController<TTActivityTopList> again = Robolectric.buildActivity(TTActivityTopList.class, new Intent()).setup();
        again.recreate(); // a recreation is not a launch
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The fifth counted launch shows the prompt.
        TTActivityTopList home = launch();
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(rate.isShowing());
        assertEquals("Rate See Toronto", shadowOf(rate).getTitle().toString());
        rate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent store = next(home);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.dralelio.tt", store.getDataString());

        // After accepting, six more launches must bring no new dialog; identity with the accepted
        // one shows none was made.
        for (int i = 0; i < 6; i++) launch();
        assertSame(rate, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void ratePromptCancelledAsksAgainAndDecliningStopsIt() {
        quietConversion();
        // The prompt appears at launch five. Cancelling it shows nothing for launches six to nine,
        // then a new dialog at launch ten, five launches later.
        for (int i = 0; i < 5; i++) launch();
        AlertDialog later = ShadowAlertDialog.getLatestAlertDialog();
        later.cancel();
        for (int i = 0; i < 4; i++) launch();
        assertSame(later, ShadowAlertDialog.getLatestAlertDialog());

        TTActivityTopList home = launch();
        AlertDialog decline = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(later, decline);
        // The negative button starts nothing, and the six launches after it bring no new prompt.
        decline.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertNull(next(home));
        for (int i = 0; i < 6; i++) launch();
        assertSame(decline, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void broadcastsReachEveryScreenUntilItIsDestroyed() {
        // The list is driven by a controller so it can be destroyed midway, while the grid stays
        // alive throughout.
        ActivityController<TTActivityTopList> list = Robolectric.buildActivity(TTActivityTopList.class, new Intent()).setup();
        TTActivityTopGrid grid = start(TTActivityTopGrid.class, new Intent());
        loadData();
        View listSplash = list.get().uiSplashImageView, gridSplash = grid.uiSplashImageView;
        // Both splashes are forced visible, so only a delivered DB-ready broadcast can hide them
        // again.
        listSplash.setVisibility(View.VISIBLE);
        gridSplash.setVisibility(View.VISIBLE);
        TTPostHelper.postDBReady(null);
        idle();
        assertEquals(View.GONE, listSplash.getVisibility());
        assertEquals(View.GONE, gridSplash.getVisibility());

        // Once destroyed, the list no longer receives broadcasts: its splash stays visible while
        // the grid's is hidden again.
        list.pause().stop().destroy();
        listSplash.setVisibility(View.VISIBLE);
        gridSplash.setVisibility(View.VISIBLE);
        TTPostHelper.postRouteChanged(null); // no screen here handles it
        TTPostHelper.postDBReady(null);
        idle();
        assertEquals(View.VISIBLE, listSplash.getVisibility());
        assertEquals(View.GONE, gridSplash.getVisibility());
    }

    /**
     * Each call starts a fresh list home, and the rate prompt counts each one as a launch.
     */
    private TTActivityTopList launch() {
        return start(TTActivityTopList.class, new Intent());
    }

    /** The conversion ping is done already, so the many launches here send none. */
    private void quietConversion() {
        // commit writes synchronously, so the flag is in place before the first launch reads it.
        app.getSharedPreferences(TTJumpTap.PREFERENCES, 0).edit().putBoolean(TTJumpTap.DONE_KEY, true).commit();
    }
}
