package com.dralelio.tt;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.syvito.common.AbstractItem;

public abstract class TTAbstractHolder {

    /** Extend this class and override the relevant functions to implement a view holder.
     * The list view adapter which uses these holders works through the following
     * 3 functions, each of which MUST be implemented:
     * 
     * #1 public int layoutID()
     * #2 public void configure(Context _context, View _view)
     * #3 public void update(Context _context, AbstractItem _item, int _position, Bitmap _bitmap)
     * 
     */
    
    /** Must return the R.layout ID for this holder. */
    public abstract int layoutID();
    
    /** Must create all the specifics needed by this view holder from the given view. */
    public abstract void configure(Context _context, View _view);
    
    /** Called to update the view holder every time it needs to show the data of
     * an item. The _item can optionally be used to decide which of the UI should
     * be visible. The _position is the position in the list.
     */
    public abstract void update(Context _context, AbstractItem _item, int _position, Bitmap _bitmap);
    
    // flags are a 32 bit with specific definitions
    static final int FLAG_EDITING = 0x00000001;
    /**
     * Each flag is its own bit, so flags combine by OR. For example, FLAG_EDITING |
     * FLAG_WINTER_CAMPAIGN = 0x101.
     */
    static final int FLAG_DISTANCE_TO_LOCATION = 0x00000002;
    static final int FLAG_HIGHLIGHT = 0x00000004;
    static final int FLAG_SHOW_THEME_ICON = 0x00000010;
    static final int FLAG_WINTER_CAMPAIGN = 0x00000100;
    
    /**
     * Each test looks at one bit and ignores all the others.
     */
    public boolean isEditing(final int _flags) {
        return (_flags & FLAG_EDITING) != 0;
    }
    
    public boolean isDistanceToLocation(final int _flags) {
        return (_flags & FLAG_DISTANCE_TO_LOCATION) != 0;
    }

    public boolean isWinterCampaign(final int _flags) {
        return (_flags & FLAG_WINTER_CAMPAIGN) != 0;
    }
    
    public boolean isShowThemeIcon(final int _flags) {
        return (_flags & FLAG_SHOW_THEME_ICON) != 0;
    }
    
}
