/*
 * Shows one of two bundled HTML pages in a web view, chosen by a pair of grouped buttons.
 * `_configureButtons` selects the left button, and `_forceWebViewToCurrentState` loads the page
 * for whichever button is selected. Both click handlers select their button through
 * `_handleButtonSelected` and reload the page.
 */
package com.dralelio.tt;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.Button;

import com.bravavik.misc.UIBundleHelper;
import com.bravavik.misc.UIButtonGroup;
import com.bravavik.misc.UIHelper;
import com.bravavik.misc.UIWebViewClient;

public class TTActivityInfo
extends Activity
{
	// Configuration
	
	static String   lActivityTitle    = "Welcome!";
	
	static String   lLeftButtonTitle  = "Welcome";
	
	static String   lRightButtonTitle = "About the app";
	
	// Views
	
	public WebView         uiWebView;
	
	public Button          uiLeftButton;
	
	public Button          uiRightButton;
	
  // Data
  
  public UIButtonGroup   buttonGroup;
  
  //
  // code
  //

	@Override
	protected void onCreate(
		Bundle _bundle)
	{
	  TTDAB.instance().setGlobalContext(this);
		
	  UIHelper.activityRequestFeatureNoWindow(this);
			
		super.onCreate(_bundle);

    //
		// Configure
		//
		this.setContentView(R.layout.tt_activity_info);
		UIHelper.bindViews(this);
		UIHelper.hookupButtons(this);
		
		_configureWebView();
		_configureNavigationBar();
		_configureButtons();
		        
		// Restoring happens after `_configureButtons`, so the default left selection is already in
		// place. A page is loaded here only on a fresh start.
		UIBundleHelper.restoreActivityStateFromBundle(this, _bundle);

		if (_bundle == null) {
			_forceWebViewToCurrentState();
		}
		
		TTPostHelper.onCreate(this);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		TTPostHelper.onDestroy(this);
	}

	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		TTProviderLL.instance().onPause();
	}
	

	@Override
	protected void onResume()
	{
		super.onResume();
		
		TTProviderLL.instance().onResume();

		TTOmniture.omniture("Info", null, null, null, null);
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
		TTUI.configureNavigationBarBack(this, true);
	}
	
	protected void _configureButtons()
	{
		TTUI.configureBlueButton(this, uiLeftButton,  lLeftButtonTitle);
		TTUI.configureBlueButton(this, uiRightButton, lRightButtonTitle);

		// The group's selected button is the one `_forceWebViewToCurrentState` checks to pick the
		// page.
		buttonGroup = new UIButtonGroup(uiLeftButton, uiRightButton);

		buttonGroup.select(uiLeftButton);
	}

	protected void _configureWebView()
	{
	    if (uiWebView != null) {
	        // JavaScript is enabled, and the view gets a `UIWebViewClient` that is handed this
	        // activity and the field name.
	        uiWebView.getSettings().setJavaScriptEnabled(true);

	        UIWebViewClient webViewClient = new UIWebViewClient(this, "uiWebView");

	        uiWebView.setWebViewClient(webViewClient);
	    }
	}
	
	protected void _forceWebViewToCurrentState()
	{
	    if (uiWebView != null) {
	    		// The right button loads the about page; any other selection loads the welcome
	    		// page.
	    		if (buttonGroup.getSelectedButton() == uiRightButton) {
	    	        uiWebView.loadUrl("file:///android_asset/D/tourismtoronto/l/welcome/aboutapp.html");
	    		}
	    		else {
	    	        uiWebView.loadUrl("file:///android_asset/D/tourismtoronto/l/welcome/welcome.html");
	    		}
	    }
	}
	
    //
    // Listeners
    //

    public void _handleButtonSelected(
		Button _button)
	{
	    // Selects the button first, so that the reload below picks the matching page.
	    buttonGroup.select(_button);
	    
	    _forceWebViewToCurrentState();
	}

    public void uiLeftButton_onClick(
		Button _button)
	{
	    _handleButtonSelected(_button);
	}
	
	public void uiRightButton_onClick(
		Button _button)
	{
		_handleButtonSelected(_button);
	}
	
}
