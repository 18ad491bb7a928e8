/*
 * Shows the page at a URL passed in the launching Intent, in a WebView with JavaScript on and with
 * reload, back and forward buttons. onCreate reads the URL, sets up the views and loads the page
 * only on a fresh start. onResume and the uiWebView_onChange callback both set whether back and
 * forward are enabled, based on the WebView's own history.
 */
package com.dralelio.tt;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.bravavik.misc.UIBundleHelper;
import com.bravavik.misc.UIHelper;
import com.bravavik.misc.UIWebViewClient;

////////////////////////////////////////////////
// class TTActivityWeb
////////////////////////////////////////////////

public class TTActivityWeb
extends Activity
{

	//////////////////////////////////////////////////
	// instance variables
	//////////////////////////////////////////////////
	
	static String lActivityTitle = "Web";
	
	String url;
	
	
	//////////////////////////////////////////////////
	// Activity overrides
	//////////////////////////////////////////////////
	
	@Override
	public void onCreate(Bundle _bundle) {
		TTDAB.instance().setGlobalContext(this);
		
		UIHelper.activityRequestFeatureNoWindow(this);
		super.onCreate(_bundle);
		
		Intent intent = getIntent();
		url = intent.getStringExtra(TT.IKEY_URL);
		
		// Without a URL the layout is never set and no views are bound, so the view fields stay
		// null; the null checks in the other methods cover this.
		if (url == null) {
			UIHelper.showInternalIssueToast(this, "no URL?");
		} else {
			this.setContentView(R.layout.tt_activity_web);
			UIHelper.bindViews(this);
			UIHelper.hookupButtons(this);
			UIHelper.hookupImageButtons(this);
			UIHelper.hookupWebView(this);
			_configureNavigationBar();
			_configureWebView();
			_configureButtons();
			// State is restored before deciding whether to load; with a saved bundle the page is
			// not loaded again here, and whatever was restored stays in place.
			UIBundleHelper.restoreActivityStateFromBundle(this, _bundle);
			if (_bundle == null) {
				_loadWebView();
			}
			TTPostHelper.onCreate(this);
		}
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
		_updateButtons();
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
			// JavaScript is enabled for every page loaded here. UIWebViewClient is given the field
			// name uiWebView, which matches the uiWebView_onChange callback name.
			uiWebView.getSettings().setJavaScriptEnabled(true);
			uiWebView.setWebViewClient(new UIWebViewClient(this, "uiWebView"));
		}
	}
	
	protected void _loadWebView() {
		// Called only when url is non-null and the layout is bound.
		uiWebView.loadUrl(url);
	}
	
	
	//////////////////////////////////////////////////
	// _configureButtons() and _updateButtons() methods
	//////////////////////////////////////////////////
	
	protected void _configureButtons() {
		//../ does nothing
	}
	

	protected void _updateButtons() {
		// Back and forward are enabled only when the WebView has history in that direction; on the
		// first page both canGoBack and canGoForward are false, so both buttons are disabled.
		if (uiWebView != null) {
			if (uiBackButton != null) {
				UIHelper.makeEnabled(uiBackButton, uiWebView.canGoBack());
			}
			if (uiForwardButton != null) {
				UIHelper.makeEnabled(uiForwardButton, uiWebView.canGoForward());
			}
		}
	}
	

	//////////////////////////////////////////////////
	// button callbacks
	//////////////////////////////////////////////////
	
	public void uiReloadButton_onClick(ImageButton _button) {
		if (uiWebView != null) {
			uiWebView.reload();
		}
	}
	
	public void uiBackButton_onClick(ImageButton _button) {
		if (uiWebView != null) {
			uiWebView.goBack();
		}
	}
	
	public void uiForwardButton_onClick(ImageButton _button) {
		if (uiWebView != null) {
			uiWebView.goForward();
		}
	}
	
	
	//////////////////////////////////////////////////
	// uiWebView callback
	//////////////////////////////////////////////////
	
	public void uiWebView_onChange(WebView _webView) {
		// Keeps the button states in step with navigation inside the page.
		_updateButtons();
	}


	//////////////////////////////////////////////////
	// UI variables and outlets
	//////////////////////////////////////////////////
	
	public ImageButton uiReloadButton;
	public ImageButton uiBackButton;
	public ImageButton uiForwardButton;
	public WebView uiWebView;
	
	
}
