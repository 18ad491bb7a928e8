/*
 * Bookmarks screen that lists saved locations grouped into alphabetical sections by theme title.
 * The list is rebuilt from TTDB and TTTransientDB favorites on every resume, on each edit-mode
 * toggle and on favorites-changed posts, and each rebuild installs a fresh TTCellItemAdapter. A
 * static editing flag decides which header buttons are visible and whether the adapter gets
 * FLAG_EDITING. Tapping a location goes through TT.doGoDetail.
 */
package com.dralelio.tt;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;

import com.syvito.common.AbstractItem;
import com.syvito.common.Location;
import com.syvito.common.LocationHelper;
import com.syvito.common.Theme;
import com.syvito.helper.LogHelper;
import com.syvito.helper.StringHelper;
import com.bravavik.misc.UIBundleHelper;
import com.bravavik.misc.UIHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TTActivityBookmarks extends Activity {

    public Button           uiNavigationBack;
    public ListView         uiListView;
    
    public ImageButton      uiEditButton;
    public ImageButton      uiDoneButton;
 
    /**
     * Navigation bar title; TT.startActivity looks up a field of this name on the current screen
     * for the parent title it passes on.
     */
    public static String    lActivityTitle = "Bookmarks";
    /**
     * Format for empty-section placeholders: a section titled X shows "You have no saved X".
     */
    public static String    lNoItemsFormat = "You have no saved %s";
    
    // ------------------------------------------------------------------------
    //
    // creation
    //
    // ------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle _bundle) {
        // The global context is set before anything else, so code that reads it from TTDAB, such
        // as the favorites toast in TT, gets this activity.
        TTDAB.instance().setGlobalContext(this);
        UIHelper.activityRequestFeatureNoWindow(this);
        super.onCreate(_bundle);
        setContentView(R.layout.tt_activity_bookmarks);
        UIHelper.bindViews(this);
        UIHelper.hookupButtons(this);
        UIHelper.hookupImageButtons(this);
        UIHelper.hookupListViews(this);
        _configureNavigationBar();
        _configureButtons();
        _configureLocations();
        // Saved state is restored only after the views and navigation bar are configured, and is
        // written back by saveActivityStateToBundle in onSaveInstanceState.
        UIBundleHelper.restoreActivityStateFromBundle(this, _bundle);
        // TTPostHelper.onCreate here is paired with TTPostHelper.onDestroy in onDestroy.
        TTPostHelper.onCreate(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // TTProviderLL is paused here and resumed in onResume, in step with this activity.
        TTProviderLL.instance().onPause();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        TTProviderLL.instance().onResume();
        // Buttons and list are rebuilt on each resume, so favorites changed on other screens, or
        // an edit mode left on by another instance, show up here.
        _updateButtons();
        _updateLocations();
        TTOmniture.omniture("Bookmarks", null, null, null, null);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        TTPostHelper.onDestroy(this);
    }

    @Override
    protected void onSaveInstanceState( Bundle _bundle ) {
        super.onSaveInstanceState(_bundle);
        UIBundleHelper.saveActivityStateToBundle(this, _bundle);  
    }
    
    
    
    // ------------------------------------------------------------------------
    //
    // posts
    //
    // ------------------------------------------------------------------------

    public void onTTFavoritesChanged(Intent _intent) {
        // Handler for favorites-changed posts, such as the one TT.addLocationToFavorites sends; it
        // rebuilds the same way onResume does.
        _updateButtons();
        _updateLocations();
    }    
    
        
    // ------------------------------------------------------------------------
    //
    // configure and update
    //
    // ------------------------------------------------------------------------

    protected void _configureNavigationBar() {
        TTUI.configureNavigationBarTitle(this, lActivityTitle);
        TTUI.configureNavigationBarBack(this, true);
    }
    
    protected void _configureButtons() {
    }
    protected void _updateButtons() {
        LogHelper.debug(true, this, "uiEditButton=", uiEditButton, "uiDoneButton=", uiDoneButton, "editing=", editing);
        
        // Editing swaps Edit for Done and hides Back; outside editing the reverse holds.
        if (editing) {
            UIHelper.makeVisible(uiEditButton, false);
            UIHelper.makeVisible(uiDoneButton, true);
            UIHelper.makeVisible(uiNavigationBack, false);
        }
        else {
            UIHelper.makeVisible(uiEditButton, true);
            UIHelper.makeVisible(uiDoneButton, false);
            UIHelper.makeVisible(uiNavigationBack, true);
        }
    }

    /**
     * Static, so the editing mode is shared by every instance of this activity and stays as last
     * set until Edit or Done changes it.
     */
    public static boolean editing = false;

    protected void _configureLocations() {
    }

    /**
     * Title of the section for TTTransientDB favorites; it is compared with theme titles, so
     * persisted favorites whose major theme is titled "Services" join the same section.
     */
    private static String lServices = "Services";
    
    /**
     * Rebuilds the adapter in two passes: first it gathers and sorts section titles, then it fills
     * each section with its locations or a placeholder.
     */
    protected void _updateLocations() {
        final TTDB db = TTDB.instance();
        
        // collect the sections we will show. fill in ALL of the ones available,
        // independently regardless if they have actual items in them or not
        
        List<String> sections = new ArrayList<String>();
        
        // The four standard theme titles are listed even without any favorites, as long as TTDB
        // returns the theme; a null theme is skipped.
        final Theme[] standards = new Theme[] {
            db.themeDining(),
            db.themeAttractions(),
            db.themeEvents(),
            db.themeShopping(),
        };
        
        for(Theme t : standards) {
            if (t != null) {
                sections.add(t.getTitle());
            }
        }
        
        // add the custom sections that exist in the actual favorites 
        
        for(Location l : TTDB.instance().favorites()) {
            // Major themes of persisted favorites add any further titles, each only once.
            Theme theme = LocationHelper.majorTheme(l);
            if (theme != null) {
                if (!sections.contains(theme.getTitle())) {
                    sections.add(theme.getTitle());
                }
            }
        }
       
        // services
        
        final List<Location> tfavorites = TTTransientDB.instance().favorites();
        // The Services section appears only when at least one transient favorite exists.
        if (tfavorites.size() > 0) {
            if (!sections.contains(lServices)) {
                sections.add(lServices);
            }
        }

        
        // sort the sections alphabetically
        
        Collections.sort(sections);


        // fill in the sections data (put an empty item if no locations
        // are in that sectioin)
        
        List<String> headers = new ArrayList<String>();
        List<List<? extends AbstractItem>> itemss = new ArrayList<List<? extends AbstractItem>>();
        
        // Headers keep the alphabetical order of sections, and itemss holds one list per header at
        // the same index.
        for(String section : sections) {
            headers.add(section);        
            
            List<Location> locations = new ArrayList<Location>();          
            
            // if the section is services, then insert the temporary favoritres
            
            if (StringHelper.isSame(section, lServices)) {
                // Transient favorites fill the Services section, and persisted favorites with a
                // matching major theme title are added after them.
                locations.addAll(tfavorites);
            }

            
            // get the locations in this section
            
            for(Location l : TTDB.instance().favorites()) {
                Theme majorTheme = LocationHelper.majorTheme(l);
                if (majorTheme != null && StringHelper.isSame(majorTheme.getTitle(), section)) {
                    locations.add(l);
                }
            }

            // An empty section still gets one TTItemEmpty row, so every header is followed by at
            // least one row.
            if (locations.size() == 0) {
                List<AbstractItem> empties = new ArrayList<AbstractItem>();
                empties.add(new TTItemEmpty(String.format(lNoItemsFormat, section)));
                itemss.add(empties);
            }
            else {
                // Distances are refreshed before sorting, since the order is by distance and then
                // by title.
                LocationHelper.updateDistanceUser(locations);
                LocationHelper.sortByDistanceTitle(locations);
                itemss.add(locations);
            }
        }

        // apply the lists
        
        TTCellItemAdapter listViewAdapter = new TTCellItemAdapter(TTActivityBookmarks.this, itemss, headers, TTCellLocationHolder.class);
        // Editing is the only holder flag set here; outside editing the adapter keeps its default
        // flags.
        if (editing) {
            listViewAdapter.setFlags(TTAbstractHolder.FLAG_EDITING);
        }
        uiListView.setAdapter(listViewAdapter);
    }
    
    // ------------------------------------------------------------------------
    //
    // clicks
    //
    // ------------------------------------------------------------------------
    
    public void uiEditButton_onClick(ImageButton _button) {
        // Edit and Done only flip the static flag and rebuild both the buttons and the list.
        editing = true;
        _updateButtons();
        _updateLocations();
    }

    public void uiDoneButton_onClick(ImageButton _button) {
        editing = false;
        _updateButtons();
        _updateLocations();
    }
    
    public void uiListView_onItemClick(ListView _listView, Object _item) {
        LogHelper.debug(true, this, "CLICKED", "_item=", _item);
        
        // Only Location rows navigate, by their GUID; any other item does nothing.
        if (_item instanceof Location) {
            TT.doGoDetail(this, ((AbstractItem) _item).getGUID());
        }
        
    }
    
}
