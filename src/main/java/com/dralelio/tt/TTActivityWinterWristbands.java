/*
 * Shows a bundled HTML page from the app's assets in a WebView with JavaScript on, under a titled
 * navigation bar with a back control. The page is loaded only on a fresh start; on re-creation,
 * the state restored from the bundle is used instead. Pause and resume are passed on to
 * TTProviderLL.
 */
package com.dralelio.tt;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.bravavik.misc.UIBundleHelper;
import com.bravavik.misc.UIHelper;
import com.bravavik.misc.UIWebViewClient;

////////////////////////////////////////////////
// class TTActivityWinterWristbands
////////////////////////////////////////////////

public class TTActivityWinterWristbands
extends Activity
{

	//////////////////////////////////////////////////
	// instance variables
	//////////////////////////////////////////////////
	
	static String lActivityTitle = "Welcome!";

	
	//////////////////////////////////////////////////
	// Activity methods
	//////////////////////////////////////////////////

	@Override 
	protected void onCreate(Bundle _bundle) { 
		TTDAB.instance().setGlobalContext(this);
		
		UIHelper.activityRequestFeatureNoWindow(this);
		super.onCreate(_bundle);
		setContentView(R.layout.tt_winter_activity_wristbands);
		UIHelper.bindViews(this);
		UIHelper.hookupButtons(this);
		// The WebView is configured before any load, so the client and the JavaScript setting
		// apply to the first page.
		_configureWebView(); 
		_configureNavigationBar();
		UIBundleHelper.restoreActivityStateFromBundle(this, _bundle);
		if (_bundle == null) {
			// Loading only when the bundle is null avoids reloading over restored state when the
			// activity is re-created.
			_forceWebViewToCurrentState();
		}
		TTPostHelper.onCreate(this);
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		TTPostHelper.onDestroy(this);
	}

	
	@Override
	protected void onPause() {
		super.onPause();
		TTProviderLL.instance().onPause();
	}

	
	@Override
	protected void onResume() {
		super.onResume();
		TTProviderLL.instance().onResume();
	}

	
	@Override
	protected void onSaveInstanceState(Bundle _bundle) {
		super.onSaveInstanceState(_bundle);
		UIBundleHelper.saveActivityStateToBundle(this, _bundle);
	}

	
	//////////////////////////////////////////////////
	// _configureNavigationBar() method
	//////////////////////////////////////////////////
	
	protected void _configureNavigationBar() {
		TTUI.configureNavigationBarTitle(this, lActivityTitle);
		TTUI.configureNavigationBarBack(this, true);
	}
	
	
	//////////////////////////////////////////////////
	// _configureWebView() method
	//////////////////////////////////////////////////
	
	protected void _configureWebView() {
		if (uiWebView != null) {
			uiWebView.getSettings().setJavaScriptEnabled(true);
			uiWebView.setWebViewClient(new UIWebViewClient(this, "uiWebView"));
		}
	}
	
	protected void _forceWebViewToCurrentState() {
		if (uiWebView != null) {
			uiWebView.loadUrl("file:///android_asset/D/tourismtoronto/l/welcome/wristband.html");
		}
	}
	
	
	//////////////////////////////////////////////////
	// UI variables and outlets
	//////////////////////////////////////////////////
	
	public WebView uiWebView;
	

}
