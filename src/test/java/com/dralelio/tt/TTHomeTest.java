package com.dralelio.tt;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;

import org.junit.Test;

/** J1 home list, J2 home grid, J38 broadcast bus. */
public class TTHomeTest extends TTTestBase {

    @Test
    public void homeListHidesSplashWhenReadyAndOpensSections() throws Exception {
        TTActivityTopList home = start(TTActivityTopList.class, new Intent());
        while (!TTDB.dbIsReady()) Thread.sleep(20);
        idle();
        assertEquals(View.GONE, home.uiSplashImageView.getVisibility());

        home.uiButtonDining.performClick();
        Intent dining = next(home);
        assertEquals(TTActivityLocations.class.getName(), className(dining));
        assertEquals(TTDB.instance().themeDining().getGUID(), dining.getStringExtra(TT.IKEY_THEME_GUID));
        assertEquals("Home", dining.getStringExtra(TT.IKEY_PARENT_TITLE));
        home.uiButtonInfo.performClick();
        assertEquals(TTActivityInfo.class.getName(), className(next(home)));
        home.uiButtonInternational.performClick();
        assertEquals(TTActivityInternational.class.getName(), className(next(home)));
    }
}
