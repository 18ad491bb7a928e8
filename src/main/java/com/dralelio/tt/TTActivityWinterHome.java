/*
 * Shows a winter menu with three image buttons, each opening a winter page through TT, under a
 * navigation bar with a logo and a back control. onCreate sets the global context first, then
 * inflates the layout and binds views before configuring the bar. Pause and resume are passed on
 * to TTProviderLL, and no state is saved or restored.
 */
package com.dralelio.tt;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageButton;

import com.bravavik.misc.UIHelper;

////////////////////////////////////////////////
// class TTActivityWinterHome
////////////////////////////////////////////////

public class TTActivityWinterHome
extends Activity
{

	//////////////////////////////////////////////////
	// instance variables
	//////////////////////////////////////////////////
	
	public static String lActivityTitle = "Torontoland";
	
	
	//////////////////////////////////////////////////
	// Activity methods
	//////////////////////////////////////////////////
	
	@Override
	public void onCreate(Bundle _bundle) {
		// Set before anything else, so code that runs during creation sees this activity as the
		// global context.
		TTDAB.instance().setGlobalContext(this);
		
		UIHelper.activityRequestFeatureNoWindow(this);
		super.onCreate(_bundle);
		this.setContentView(R.layout.tt_winter_activity_home);
		UIHelper.bindViews(this);
		UIHelper.hookupButtons(this);
		UIHelper.hookupImageButtons(this);
		UIHelper.hookupWebView(this);
		
		_configureNavigationBar();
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
	
	
	//////////////////////////////////////////////////
	// _configureNavigationBar() method
	//////////////////////////////////////////////////
	
	protected void _configureNavigationBar() {
		TTUI.configureNavigationBarLogo(this, true);
		TTUI.configureNavigationBarBack(this, true);
	}

	// callbacks /////////////////////////////////////

	
	public void uiWinterSnowmenButton_onClick(ImageButton _button) {
		// Buttons match these callbacks by name, for example uiWinterSnowmenButton with
		// uiWinterSnowmenButton_onClick.
		TT.doGoWinterSnowmen(this);
	}
	

	public void uiWinterWristbandsButton_onClick(ImageButton _button) {
		TT.doGoWinterWristbands(this);
	}
	

	public void uiWinterParticipantsButton_onClick(ImageButton _button) {
		TT.doGoWinterParticipants(this);
	}
	

	//////////////////////////////////////////////////
	// UI variables and outlets
	//////////////////////////////////////////////////
	
	public ImageButton uiWinterSnowmenButton;
	public ImageButton uiWinterWristbandsButton;
	public ImageButton uiWinterParticipantsButton;

}

// end of file
