/*
 * Shows Toronto locations chosen through a two-step filter: the user first picks a parent category
 * and then, optionally, a subtype, and the matching locations appear in a list and on a map. Three
 * list views share one screen, and the `state` field decides which one is visible; the buttons and
 * row clicks move between states through `_setListState`. The shared `filter` holds the selection.
 * When the filter-changed callback runs, the buttons and the location list are refreshed and the
 * What list is marked dirty. A dirty What list is rebuilt only when it is shown.
 */
package com.dralelio.tt;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Button;
import android.widget.ListView;

import com.syvito.common.AbstractItem;
import com.syvito.common.ItemGeneric;
import com.syvito.common.Location;
import com.syvito.common.Theme;
import com.syvito.helper.LogHelper;
import com.syvito.helper.StringHelper;
import com.bravavik.misc.UIBundleHelper;
import com.bravavik.misc.UIHelper;
import com.google.android.maps.MapActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class TTActivityExplore
	extends MapActivity
{
	// Configuration
	
	static String      lActivityTitle                = "Explore Toronto";
	
	/**
	 * Has one `%s` slot, which `_updateWhatList` fills with `filter.getTitle()` to head the
	 * subthemes that have no group name.
	 */
	public static String lSubtypesHeaderFormat = "Type of %s";
	
	/**
	 * The three state values are mutually exclusive, and each one shows exactly one list view in
	 * `_updateListState`.
	 */
	protected static final int STATE_LIST = 0;
	
	protected static final int STATE_WHAT = 1;
	
	protected static final int STATE_PCATEGORIES = 2;
	
  public static String lMessageNoMatches = "No matches";
  
	// Views
	
	public ListView          uiListView;
	
	public Button            uiWhatButton;
	
	public Button            uiWhatButtonPadding;
	  
	public Button            uiPCategoriesButton;
	
	public ListView          uiWhatListView;
	
	public ListView          uiPCategoriesListView;
	
  // Data
  
  public int               state;
  
  /**
   * Replaced on every `_updateLocationsListView`; `onTTItemTapped` searches its `locations` to
   * find the tapped row.
   */
  TTCellLocationAdapter    locationCellAdapter;
  
  TTFilter                 filter;
  
  TTItemEmpty              emptyItem;
  
  /**
   * GUID of the last tapped location, or null before any tap; every later map update passes it so
   * the map can highlight it.
   */
  public String            highlightedGUID = null;
  
  private List<Theme>      pcategories;
  
  /**
   * True when the What list must be rebuilt before it is next shown; it starts true so the first
   * showing builds it.
   */
  private boolean          whatListDirty = true;
  
  TTProviderMap            mapProvider;
  
  //
  //--begin-code--
  //
	
	@Override
	public void onCreate(
		Bundle _bundle)
	{
	  TTDAB.instance().setGlobalContext(this);
	  
		// Window features must be requested before `setContentView`, which is why this call comes
		// first.
		UIHelper.activityRequestFeatureNoWindow(this);
			
		super.onCreate(_bundle);

		filter = TTFilterExplore.instance();
		
		//
		// Configure
		//
		
		this.setContentView(R.layout.tt_activity_explore);
		// The `ui*` fields are bound here, and every `_configure*` call below depends on them.
		UIHelper.bindViews(this);
		UIHelper.hookupButtons(this);
		UIHelper.hookupImageButtons(this);
		UIHelper.hookupListViews(this);
		
    mapProvider = new TTProviderMap();
    mapProvider.configure(this);
    
		// Order matters here: `_configureData` creates `emptyItem` and `_configureWhatData`
		// creates `allTypesItem`, and both must exist before the lists are built in `onResume`.
		_configureData();
		_configureNavigationBar();
		_configureLocationsListView();
		_configureButtons();
		_configureWhatData();
		_configureWhatList();
    _configurePCategoriesData();
    _configurePCategoriesList();
    
		// A fresh start opens on the parent-category list; otherwise the saved state is restored,
		// and `onResume` applies its visibility.
		if (_bundle == null) {
			state = STATE_PCATEGORIES;
	  }
	  else {
	    UIBundleHelper.restoreActivityStateFromBundle(this, _bundle);
	  }

		TTPostHelper.onCreate(this);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		TTProviderLL.instance().onPause();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		TTProviderLL.instance().onResume();
		
		_updateButtons();
		_updateLocationsListView();
    // Visibility is applied here too, so a restored state is shown once the activity resumes. A
    // shown What list is built here when dirty, as after a restore; otherwise it is marked dirty.
    _updateListState();
    _updateWhatList(state == STATE_WHAT);
    _updatePCategoriesList();
		
		// Runs before the delayed update queued by `_updateLocationsListView` above, which later
		// passes the actual locations.
		mapProvider.update(this, null, null, false);
		
		TTOmniture.omnitureLogSection(filter);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		TTPostHelper.onDestroy(this);
	}
	
	@Override
	protected boolean isRouteDisplayed()
	{
		return false;
	}

	
	@Override
	protected void onSaveInstanceState(
	   Bundle _bundle)
	{
		super.onSaveInstanceState(_bundle);
		UIBundleHelper.saveActivityStateToBundle(this, _bundle);
	}

	protected void _configureNavigationBar()
	{
		TTUI.configureNavigationBarTitle(this, lActivityTitle);
		TTUI.configureNavigationBarBookmarks(this, true);
		TTUI.configureNavigationBarBack(this, true);
	}
	
	protected void _configureData()
	{
	  if (emptyItem == null) {
      emptyItem = new TTItemEmpty(lMessageNoMatches);
	  }
	}
	
  /**
   * Any state not matched, including unknown values, falls through to showing the location list.
   */
  protected void _updateListState()
  {
    switch (state) {
      case STATE_WHAT:
        UIHelper.makeVisible(this.uiListView, false);
        UIHelper.makeVisible(this.uiWhatListView, true);
        UIHelper.makeVisible(this.uiPCategoriesListView, false);
        break;
      case STATE_PCATEGORIES:
        UIHelper.makeVisible(this.uiListView, false);
        UIHelper.makeVisible(this.uiWhatListView, false);
        UIHelper.makeVisible(this.uiPCategoriesListView, true);
        break;
      case STATE_LIST:
      default:
        UIHelper.makeVisible(this.uiListView, true);
        UIHelper.makeVisible(this.uiWhatListView, false);
        UIHelper.makeVisible(this.uiPCategoriesListView, false);
        break;
    }
  }

  protected void _setListState(
	  int _state)
	{
		// Does nothing when the state is unchanged, so visibility and buttons are refreshed only
		// on a real transition.
		if (state != _state) {
			this.state = _state;
			
			this._updateListState();
			this._updateButtons();
		}
	}
	
	//
	// LocationsListView Specifics
	//
	

	protected void _configureLocationsListView()
	{
		// Do nothing
	}
	
	protected void _updateLocationsListView()
	{
		LogHelper.debug(false, this, "TTActivityExplore._updateLocationsListView", "called");
		
		    List<Location> ls              = filter.getLocations();
        // With no matches, the list gets a single placeholder row holding `lMessageNoMatches`.
        if (ls == null || ls.size() == 0) {
      		List<TTItemEmpty> nls = new ArrayList<TTItemEmpty>();
      		nls.add(emptyItem);
      		locationCellAdapter = new TTCellLocationAdapter(this, nls);
        }
        else {
    		  locationCellAdapter = new TTCellLocationAdapter(this, ls);
        }
    		    
		  	// Once a parent theme is chosen, every row is forced to show that theme's icon;
		  	// otherwise `null` is passed.
		  	Theme           t               = filter.getPTheme();
		    Bitmap          icon            = null;
		    if (t != null) {
		      icon = TTProviderIcon.instance().iconForTheme(this, t);
		    }
		    locationCellAdapter.setForceIcon(icon);
		    
			  uiListView.setAdapter(locationCellAdapter);

			  // Execute a handler after list view is brought to life
	      new Handler()
				{
				    @Override
				    public void handleMessage(Message msg)
				    {
					    mapProvider.update(TTActivityExplore.this, ls, TTActivityExplore.this.highlightedGUID, true);
	        }
				}.sendEmptyMessageDelayed(0, 1L);
	}
	
	
	//
	// Button Specifics
	//
	
	protected void _configureButtons()
	{
    TTUI.configureBlueButton(this, this.uiWhatButton);
    TTUI.configureBlueButton(this, this.uiPCategoriesButton);
	}
	
	protected void _updateButtons()
	{
		if (uiPCategoriesButton == null) {
			LogHelper.error(true, this, "TTActivityExplore._updateButtons", "uiWhereList is null");
		}
		else {
			uiPCategoriesButton.setText(filter.pcategoryText());
			
			// The category button appears selected only while the category list is showing.
			switch (this.state) {
				case STATE_WHAT:
					this.uiPCategoriesButton.setSelected(false);
					break;
				case STATE_PCATEGORIES:
					this.uiPCategoriesButton.setSelected(true);
					break;
				case STATE_LIST:
				default:
					this.uiPCategoriesButton.setSelected(false);
					break;
			}
		}
	}

	
	public void uiPCategoriesButton_onClick(
	    Button _button)
	{
		// The button toggles, but it returns to the location list only when a parent theme exists.
		// For example, with no theme chosen, clicking while on the category list leaves the state
		// unchanged.
		if (state == STATE_PCATEGORIES && filter.getPTheme() != null) {
			_setListState(STATE_LIST);
		}
		else {
			_setListState(STATE_PCATEGORIES);
		}
	}
	
	public void uiWhatButton_onClick(
	    Button _button)
	{
		// Subtypes depend on a parent theme, so without one the click opens the category list.
		// Otherwise it toggles between the What list and the location list, and on entry it
		// rebuilds the What list if that list is dirty.
		if (filter.getPTheme() == null) {
			_setListState(STATE_PCATEGORIES);
	  }
		else if (state == STATE_WHAT) {
			_setListState(STATE_LIST);
		}
		else {
			_setListState(STATE_WHAT);
			_updateWhatList(true);
		}
	}
	
	//
	// Listeners
	//
	
	public void uiListView_onItemClick(
		ListView _listView,
		Object   _item)
	{
		if (_item instanceof AbstractItem) {
			TT.doGoDetail(this, ((AbstractItem)_item).getGUID());
		}
	}

	public void onTTFilterChanged(
		Intent _intent)
	{
		LogHelper.debug(true, this, "TTActivityExplore.onTTFilterChanged", "called");
		
		_updateButtons();
		_updateLocationsListView();
		// `false` only marks the What list dirty, so the rebuild is deferred until the list is
		// next shown.
		_updateWhatList(false);
		
		TTOmniture.omnitureLogSection(filter);
	}
	
	public void onTTAddressChanged(
		Intent         _intent)
	{
		LogHelper.debug(true, this, "TTActivityExplore.onTTAddressChanged", "called", "address=", TTProviderAddress.instance().getAddress());
		
		this.mapProvider.onTTAddressChanged(this, _intent);
	}
	
	
	public void onTTLLChanged(
		Intent         _intent)
	{
		LogHelper.debug(true, this, "TTActivityExplore.onTTLLChanged", "called");
		
		this.mapProvider.onTTLLChanged(this, _intent);
		
		// Re-reads the filter's locations and queues another map update with them.
		_updateLocationsListView();
	}
	    
  public void onTTItemTapped(
    Intent     _intent)
  {
    String locationGUID             = _intent.getStringExtra(TT.IKEY_LOCATION_GUID);
    if (!StringHelper.isEmpty(locationGUID)) {
      this.highlightedGUID = locationGUID;

			// The linear search counts positions from 0, so a match on the third row gives `idx`
			// 2. Only the first match is scrolled to and highlighted; with no match, just the map
			// highlight changes.
			this.mapProvider.update(this, (List) locationCellAdapter.locations, this.highlightedGUID, false);
			
			int idx = -1;
			for (AbstractItem item : locationCellAdapter.locations) {
				++idx;
				if (StringHelper.isSame(item.getGUID(), this.highlightedGUID)) {
					this.uiListView.smoothScrollToPosition(idx);
					locationCellAdapter.setHighlightPosition(idx);
					break;
				}
			}
	  }
  }
  
  public void uiWhatListView_onItemClick(
    ListView    _listView,
    Object      _item)
	{
    LogHelper.debug(true, this, "CLICKED", "_item=", _item);
      
    if (_item instanceof AbstractItem) {
      // Sentinel rows are compared by identity with the objects made in `_configureWhatData`.
      // Clicking `noSubtypesItem` returns without changing the filter or the state.
      if (_item == allTypesItem) {
        filter.setWhatAll();
      }
      else if (_item == noSubtypesItem) {
        return;
      }
      else {
        filter.setWhatTheme(((AbstractItem)_item).getGUID());
      }
  		
  		_setListState(STATE_LIST);
    }
	}
	
  /**
   * Sentinel rows for the What list, created once in `_configureWhatData`.
   */
  ItemGeneric      allTypesItem;
  
  TTItemEmpty      noSubtypesItem;
  
  private void _configureWhatData()
  {
    // Both sentinels are created under the `allTypesItem` null check, so they are made together.
    if (allTypesItem == null) {
      allTypesItem = new ItemGeneric();
      allTypesItem.title = "All";
      
      noSubtypesItem = new TTItemEmpty("No subtypes");
    }
  }
  
	private void _configureWhatList()
	{
	}
	
	/**
	 * `false` marks the list dirty; `true` rebuilds it only when it is dirty. If `uiWhatListView`
	 * is null, nothing happens.
	 */
	private void _updateWhatList(
		boolean _show)
	{
	  if (this.uiWhatListView != null) {
    	if (!_show) {
    		this.whatListDirty = true;
    	}
    	else if (this.whatListDirty) {
    		this.whatListDirty = false;
    		
    		// The three lists run in parallel: `headers[i]` titles `itemss[i]`, and the first
    		// section has an empty header and holds the "All" row.
    		List<String>                        headers  = new ArrayList<String>();
    		List<AbstractItem>                  actions  = new ArrayList<AbstractItem>();
    		List<List<? extends AbstractItem>>  itemss   = new ArrayList<List<? extends AbstractItem>>();
  
    		headers.add("");
    		actions.add(allTypesItem);
    		itemss.add(actions);
  
        List<Theme> subthemes = filter.getSubthemesRestrictedByFilter();
      
    		if (subthemes != null && subthemes.size() > 0) {
    			TTProviderIcon tip = TTProviderIcon.instance();
    			
    			// Groups subthemes by their icon group name. `Collections.sort` orders the names
    			// naturally, so an empty name sorts first; for example, keys "Bars" and "" yield
    			// sections "", then "Bars".
    			HashMap<String, List<Theme>> map = new HashMap<String, List<Theme>>();
    			for (Theme subtheme : subthemes) {
    				String  group        = StringHelper.unnulled(tip.groupForTheme(subtheme));
    				List<Theme> group_themes = map.get(group);
    				
    				if (group_themes == null) {
    					group_themes = new ArrayList<Theme>();
    					map.put(group, group_themes);
    				}
    				group_themes.add(subtheme);
    			}
  
    			List<String> groups = new ArrayList<String>();
    			groups.addAll(map.keySet());
    			Collections.sort(groups);
  
    			for (String group : groups) {
    				// The section is added before the empty name is replaced with the formatted
    				// header, so the map lookup uses the original key.
    				itemss.add(map.get(group));
    				if (StringHelper.isEmpty(group)) {
    					group = String.format(lSubtypesHeaderFormat, filter.getTitle());
    				}
    				headers.add(group);
    			}
    		}
  
    		TTCellItemAdapter adapter = new TTCellItemAdapter(this, itemss, headers, TTCellItemHolder.class);
  
    		adapter.setFlags(TTAbstractHolder.FLAG_SHOW_THEME_ICON);
    		
    		this.uiWhatListView.setAdapter(adapter);
    	}
	  }
	}
	
	//
	// PCategories Section
	//
	
  public void _configurePCategoriesData()
  {
    // The parent categories are the subthemes of the Explore Toronto theme; a null result leaves
    // the list empty.
    this.pcategories = new ArrayList<Theme>();
    TTDB ttdb = TTDB.instance();
    List<Theme> subthemes = ttdb.subthemesForTheme(ttdb.themeExploreToronto());
    if (subthemes != null) { 
    	this.pcategories.addAll(subthemes);
    }
  }
  
  public void _configurePCategoriesList()
	{

	}
	
	public void _updatePCategoriesList()
	{
    // Rebuilt on every `onResume`, unlike the What list, as a single section with an empty header;
    // the data is loaded lazily if it is missing.
    if (this.pcategories == null) {
      _configurePCategoriesData();
    }
		List<String>                        headers  = new ArrayList<String>();
		List<List<? extends AbstractItem>>  itemss   = new ArrayList<List<? extends AbstractItem>>();

		headers.add("");
		itemss.add(pcategories);

		TTCellItemAdapter adapter = new TTCellItemAdapter(this, itemss, headers, TTCellItemHolder.class);

		adapter.setFlags(TTAbstractHolder.FLAG_SHOW_THEME_ICON);
		
		this.uiPCategoriesListView.setAdapter(adapter);
	}
	
  public void uiPCategoriesListView_onItemClick(
	    ListView    _listView,
	    Object      _item)
	{
 		if (_item instanceof AbstractItem) {
 	    // Stores the chosen parent theme in the filter and switches to the location list.
 	    filter.setPTheme(((AbstractItem)_item).getGUID());
	    				
 		  _setListState(STATE_LIST);
 		}
	}


}
