/*
 * Lists international sites that are read once from a bundled JSON array asset, with one
 * `ItemJSON` row per array element. The list is built in `onCreate`; tapping a row logs its title
 * and opens the row's `url` value in the web view.
 */
package com.dralelio.tt;

import android.app.Activity;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.ListView;

import com.syvito.common.AbstractDAB;
import com.syvito.common.AbstractItem;
import com.syvito.common.DABIO;
import com.syvito.common.ItemJSON;
import com.syvito.helper.LogHelper;
import com.bravavik.misc.UIBundleHelper;
import com.bravavik.misc.UIHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class TTActivityInternational
	extends Activity
{

    public static String   lActivityTitle    = "International Sites";
    
    // Views
    
    public ListView           uiListView;
	
    /**
     * Splash image view, bound with the other views.
     */
    public ImageView          uiSplashImageView;
    
    // Data
  
    public List<AbstractItem> items;
    
    //
    // code
    //

	@Override
	public void onCreate(
			Bundle _bundle)
	{
		TTDAB.instance().setGlobalContext(this);
		
		UIHelper.activityRequestFeatureNoWindow(this);
			
		super.onCreate(_bundle);
		
		// Configure
		//
		this.setContentView(R.layout.tt_activity_international);
		
		UIHelper.bindViews(this);
		
		UIHelper.hookupButtons(this);
		UIHelper.hookupImageButtons(this);
		UIHelper.hookupListViews(this);
		
        _configureNavigationBar();

		_configureData();
		_configureListView();

		// The saved state is restored only when a bundle exists.
		if (_bundle != null) {
			UIBundleHelper.restoreActivityStateFromBundle(this, _bundle);
		}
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
		
        // `_updateListView` is empty, so the list is built only once, in `onCreate`.
        _updateListView();        

        TTOmniture.omniture("International", null, null, null, null);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	protected void onSaveInstanceState(
   		Bundle _bundle)
	{
		super.onSaveInstanceState(_bundle);
		UIBundleHelper.saveActivityStateToBundle(this, _bundle);
	}

	protected void _configureData()
	{
		// The JSON is read only while `items` is null, so at most once per activity instance.
		if (items == null) {
  		items = new ArrayList<AbstractItem>();

    		// The asset manager comes from the shared DAB's global context, which `onCreate` sets
    		// through `TTDAB` before this runs.
    		AbstractDAB dab = AbstractDAB.instance;
    		if (dab == null) {
    			LogHelper.error(true, this, "_configureData", "dab == null: SERIOUS PROBLEM");
    		}
    		else {
        		AssetManager assets = dab.getGlobalContext().getAssets();

        		try {
      			  InputStream           dbsrc = assets.open("D/tourismtoronto/l/data/international.json");
      			  JSONArray             is    = DABIO.loadJSONArrayFromInputStream(dbsrc);
 
      			  // Each array element becomes one row. If a `JSONException` stops the loop
      			  // partway, the rows already added stay. Both exception types are only reported,
      			  // so the list may end up partial or empty.
      			  for (int ii = 0; ii < is.length(); ++ii) {
      	    		  items.add(new ItemJSON(is.getJSONObject(ii)));
      			  }
        		}
        		catch (JSONException x) {
        			TT.errorIgnorableException("TTActivityInternational._configureData", x);
        		}
	    		catch (IOException x) {
	    	    	TT.errorIgnorableException("TTActivityInternational._configureData", x);
	    		}
    		}
  		}
	}
	
    void _configureNavigationBar()
    {
        TTUI.configureNavigationBarBack(this, true);
    	TTUI.configureNavigationBarBookmarks(this, true);
        TTUI.configureNavigationBarTitle(this, lActivityTitle);
    }

	protected void _configureListView()
	{
		// The adapter is given `items` itself.
		TTCellLocationAdapter   locationCellAdapter = new TTCellLocationAdapter(this, items);

		uiListView.setAdapter(locationCellAdapter);
	}
	
	protected void _updateListView()
	{
		
	}

    //
    // Listeners
    //

    public void uiListView_onItemClick(
    	ListView    _listView,
    	Object      _item)
	{
        LogHelper.debug(false, this, "CLICKED", "_item=", _item);
          
        if (_item instanceof AbstractItem) {
        	TTOmniture.omniture("International", ((AbstractItem)_item).getTitle(), null, null, null);
        	
        	// The `url` value defaults to null when absent and is passed to `doShowWeb` either
        	// way.
        	String url = ((AbstractItem)_item).getString("url", null);
    		
    		TT.doShowWeb(this, url);
        }
	}
}
