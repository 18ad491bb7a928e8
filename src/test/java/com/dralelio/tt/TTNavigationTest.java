/*
 * Robolectric tests check the navigation bar the screens share: which bar views each screen shows,
 * where its buttons lead, how the back button is labelled from the screen that opened it, and how
 * icon names and themes resolve to drawable resources. Bar views are looked up by id on each
 * started activity, and the screens that buttons open are read from the next started intent.
 */
package com.dralelio.tt;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import com.syvito.common.Theme;

import org.junit.Test;

/** Navigation bar and icons: title, back with the parent's title, bar buttons, icon lookups. */
public class TTNavigationTest extends TTTestBase {

    @Test
    public void homeBarsShowTheButtonsTheirScreenTurnsOn() {
        TTActivityTopList list = start(TTActivityTopList.class, new Intent());
        assertVisible(list, false, true, false, true, true); // back, logo, info, settings, bookmarks
        list.findViewById(R.id.uiNavigationSettings).performClick();
        assertEquals(TTActivitySettings.class.getName(), className(next(list)));
        list.findViewById(R.id.uiNavigationBookmarks).performClick();
        Intent marks = next(list);
        assertEquals(TTActivityBookmarks.class.getName(), className(marks));
        // Bookmarks opens with CLEAR_TOP; the flag is checked by masking, so other flags may also
        // be set.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, marks.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);

        TTActivityTopGrid grid = start(TTActivityTopGrid.class, new Intent());
        assertVisible(grid, false, true, true, false, true);
        grid.findViewById(R.id.uiNavigationInfo).performClick();
        assertEquals(TTActivityInfo.class.getName(), className(next(grid)));
    }

    @Test
    public void backShowsParentTitleCutToEightAndFinishes() {
        TTActivityTopList home = start(TTActivityTopList.class, new Intent());
        loadData();
        home.uiButtonAttractions.performClick();
        // The locations screen starts from the intent the home button fired, so its back button is
        // labelled with the home screen's title.
        TTActivityLocations attractions = start(TTActivityLocations.class, next(home));
        assertEquals("Attractions", bar(attractions, R.id.uiTitleTextView).getText().toString());
        assertEquals("Home", bar(attractions, R.id.uiNavigationBack).getText().toString());

        attractions.findViewById(R.id.uiNavigationBookmarks).performClick();
        TTActivityBookmarks marks = start(TTActivityBookmarks.class, next(attractions));
        assertEquals("Bookmarks", bar(marks, R.id.uiTitleTextView).getText().toString());
        // The parent title "Attractions" is cut to eight characters plus an ellipsis, giving
        // "Attracti…".
        assertEquals("Attracti\u2026", bar(marks, R.id.uiNavigationBack).getText().toString());
        bar(marks, R.id.uiNavigationBack).performClick();
        assertTrue(marks.isFinishing());

        TTActivityInfo info = start(TTActivityInfo.class, new Intent());
        // A screen started with an empty intent labels its back button "Back".
        assertEquals("Back", bar(info, R.id.uiNavigationBack).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.uiNavigationBookmarks).getVisibility());
    }

    @Test
    public void iconsAreFoundByCleanedNameOrThemeTitle() {
        assertEquals(R.drawable.icon_home_dining, resId(TTUI.bitmapForIconName(app, "icon_home_dining")));
        // A hyphen, a plus sign and a .png suffix give the same drawable as the underscored name,
        // and a null context is accepted.
        assertEquals(R.drawable.icon_home_dining, resId(TTUI.bitmapForIconName(null, "icon-home+dining.png")));
        assertNull(TTUI.bitmapForIconName(app, "icon_home_nowhere"));
        assertNull(TTUI.bitmapForIconName(app, null));

        loadData();
        TTProviderIcon icons = TTProviderIcon.instance();
        assertEquals(R.drawable.icon_dining_s, resId(icons.iconForTheme(app, TTDB.instance().themeDining())));
        // A theme built from a title alone still maps to the taxis services icon.
        assertEquals(R.drawable.icon_services_taxis, resId(icons.iconForTheme(app, new Theme("Taxis - Downtown (TRANS)"))));
        assertNull(icons.iconForTheme(app, new Theme("Nowhere")));
        assertEquals("Cuisine", icons.groupForTheme(TTDB.instance().themeByTitle("Pizza")));
    }

    private static TextView bar(Activity _activity, int _id) {
        return (TextView) _activity.findViewById(_id);
    }

    private static void assertVisible(Activity _activity, boolean... _shown) {
        // The ids follow the order of the boolean flags (back, logo, info, settings, bookmarks),
        // and the index in the failure message tells which view differs.
        int[] ids = {R.id.uiNavigationBack, R.id.uiLogoImageView, R.id.uiNavigationInfo, R.id.uiNavigationSettings, R.id.uiNavigationBookmarks};
        for (int i = 0; i < ids.length; i++)
            assertEquals("view " + i, _shown[i] ? View.VISIBLE : View.GONE, _activity.findViewById(ids[i]).getVisibility());
    }

    private static int resId(Bitmap _bitmap) {
        assertNotNull(_bitmap);
        // A bitmap is identified by the resource id it was created from, so the tests compare
        // resource ids, not pixels.
        return shadowOf(_bitmap).getCreatedFromResId();
    }
}
