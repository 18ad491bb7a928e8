/*
 * Tests the winter campaign screens and rules. The top grid leads to the winter home, which opens
 * the wristband page and the snowmen and participants lists, passing a theme GUID and the
 * IKEY_CAMPAIGN_WINTER flag. Each next screen is built with start() from the intent the previous
 * one sent, as the app would chain them. The list, detail and map screens change their look for
 * winter locations. TT.isWinterCampaign and TTProviderLocation.isSnowman are checked against
 * locations from the bundled data.
 */
package com.dralelio.tt;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.google.android.maps.Overlay;
import com.syvito.common.Location;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Winter home and wristband page, winter list, detail and map, and the winter rules. */
public class TTWinterTest extends TTTestBase {

    /**
     * A snowman and two participants from the bundled data.
     */
    static final String SNOWMAN = "loc-winter-snowman-1", CAFE = "loc-winter-participant-1", OUTFITTERS = "loc-winter-participant-2";

    @Test
    public void winterHomeOpensWristbandsSnowmenAndParticipants() {
        TTActivityTopGrid grid = start(TTActivityTopGrid.class, new Intent());
        grid.uiButtonWinter.performClick();
        Intent winter = next(grid);
        assertEquals(TTActivityWinterHome.class.getName(), className(winter));
        // The winter home is opened with the campaign flag set.
        assertTrue(winter.getBooleanExtra(TT.IKEY_CAMPAIGN_WINTER, false));
        TTActivityWinterHome home = start(TTActivityWinterHome.class, winter);

        home.uiWinterWristbandsButton.performClick();
        Intent bands = next(home);
        assertEquals(TTActivityWinterWristbands.class.getName(), className(bands));
        TTActivityWinterWristbands page = start(TTActivityWinterWristbands.class, bands);
        // The wristband screen loads a bundled asset page.
        assertEquals("file:///android_asset/D/tourismtoronto/l/welcome/wristband.html", shadowOf(page.uiWebView).getLastLoadedUrl());

        home.uiWinterSnowmenButton.performClick();
        Intent snowmen = next(home);
        // Snowmen and participants both open TTActivityLocations, told apart only by their theme
        // GUID.
        assertEquals(TTActivityLocations.class.getName(), className(snowmen));
        assertEquals(TTDB.instance().themeWinterSnowmen().getGUID(), snowmen.getStringExtra(TT.IKEY_THEME_GUID));
        assertTrue(snowmen.getBooleanExtra(TT.IKEY_CAMPAIGN_WINTER, false));
        home.uiWinterParticipantsButton.performClick();
        Intent participants = next(home);
        assertEquals(TTDB.instance().themeWinterParticipants().getGUID(), participants.getStringExtra(TT.IKEY_THEME_GUID));
        assertTrue(participants.getBooleanExtra(TT.IKEY_CAMPAIGN_WINTER, false));
    }

    @Test
    public void winterListShowsSaveBadgesOfParticipants() {
        TTActivityLocations list = participants();
        // The winter list adds its own navigation bar and hides the usual button layout.
        assertNotNull(list.uiWinterNavigationBar);
        assertEquals(View.GONE, list.uiButtonLayout.getVisibility());
        // Only the two participants are listed.
        assertEquals(2, list.uiListView.getAdapter().getCount());
        // Each participant's row shows its own save badge.
        assertEquals(R.drawable.winter_icon_save_15_member, badge(list, CAFE));
        assertEquals(R.drawable.winter_icon_save_20, badge(list, OUTFITTERS));
    }

    @Test
    public void participantDetailHasWinterLayoutAndStyle() {
        TTActivityLocations list = participants();
        clickItem(list.uiListView, TTDB.instance().locationByGUID(CAFE));
        Intent intent = next(list);
        assertEquals(TTActivityDetail.class.getName(), className(intent));
        // The detail intent carries no winter flag, so the detail screen picks its winter layout
        // from the location's theme.
        assertFalse(intent.getBooleanExtra(TT.IKEY_CAMPAIGN_WINTER, false));
        TTActivityDetail detail = start(TTActivityDetail.class, intent);
        assertNotNull(detail.findViewById(R.id.uiWinterNavigationBar));
        // The detail page is HTML loaded with a base URL; it must hold the title and the winter
        // background rule.
        String html = shadowOf(detail.uiWebView).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("Maple Leaf Cafe"));
        assertTrue(html.contains("background: #f6f4e8 !important;"));
    }

    @Test
    public void snowmanMapShowsSnowmanMarkerAndBannerOthersNoBanner() {
        loadData();
        TTActivityMap map = start(TTActivityMap.class, new Intent().putExtra(TT.IKEY_LOCATION_GUID, SNOWMAN));
        // Any overlay of the Snowman type marks the snowman.
        boolean snowman = false;
        for (Overlay o : map.uiMapView.getOverlays())
            snowman |= o instanceof TTMapOverlay.Snowman;
        assertTrue(snowman);
        // The banner is shown only for a snowman, with its title.
        assertEquals(View.VISIBLE, map.uiBIAView.getVisibility());
        assertEquals("City Hall Snowman", map.uiBIATextView.getText().toString());
        TTActivityMap participant = start(TTActivityMap.class, new Intent().putExtra(TT.IKEY_LOCATION_GUID, CAFE));
        assertEquals(View.GONE, participant.uiBIAView.getVisibility());
        // The winter flag alone, with no location, shows no banner.
        TTActivityMap none = start(TTActivityMap.class, new Intent().putExtra(TT.IKEY_CAMPAIGN_WINTER, true));
        assertEquals(View.GONE, none.uiBIAView.getVisibility());
    }

    @Test
    public void winterRulesFollowTheLocationsTheme() {
        loadData();
        TTDB db = TTDB.instance();
        // Both winter locations count as winter by their theme, while a dining location and an
        // empty intent do not.
        assertTrue(TT.isWinterCampaign(db.locationByGUID(SNOWMAN)));
        assertTrue(TT.isWinterCampaign(db.locationByGUID(CAFE)));
        assertFalse(TT.isWinterCampaign(db.locationByGUID("loc-dining-1")));
        assertFalse(TT.isWinterCampaign(new Intent()));
        // Only the snowman counts as a snowman.
        assertTrue(provider(SNOWMAN).isSnowman());
        assertFalse(provider(CAFE).isSnowman());
        assertFalse(provider("loc-dining-1").isSnowman());
    }

    /** The participants list as the winter home opens it. */
    private TTActivityLocations participants() {
        loadData();
        // The home is started with the flag set, as the grid sends it.
        TTActivityWinterHome home = start(TTActivityWinterHome.class, new Intent().putExtra(TT.IKEY_CAMPAIGN_WINTER, true));
        home.uiWinterParticipantsButton.performClick();
        return start(TTActivityLocations.class, next(home));
    }

    /** The resource id of the badge drawn on the row of the given location. */
    private static int badge(TTActivityLocations _list, String _guid) {
        Location l = TTDB.instance().locationByGUID(_guid);
        for (int i = 0; i < _list.uiListView.getAdapter().getCount(); i++) {
            // Rows are matched by object identity with the location from TTDB.
            if (_list.uiListView.getAdapter().getItem(i) == l) {
                View row = _list.uiListView.getAdapter().getView(i, null, _list.uiListView);
                TTCellLocationHolder holder = (TTCellLocationHolder) row.getTag();
                // The badge must be visible before its drawable is read.
                assertEquals(View.VISIBLE, holder.uiPickImageView.getVisibility());
                // The shadow reports the resource id that the drawable was loaded from.
                return shadowOf(holder.uiPickImageView.getDrawable()).getCreatedFromResId();
            }
        }
        throw new AssertionError("no row for " + _guid);
    }

    private static TTProviderLocation provider(String _guid) {
        // The activity is only created, with no setup, so it just carries the GUID intent for
        // TTProviderLocation.
        Activity a = Robolectric.buildActivity(Activity.class, new Intent().putExtra(TT.IKEY_LOCATION_GUID, _guid)).get();
        return new TTProviderLocation(a);
    }
}
