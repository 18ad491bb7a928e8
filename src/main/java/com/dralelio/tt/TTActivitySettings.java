/*
 * Shows three on/off settings and the app version. onCreate styles the labels and toggles once.
 * Each onResume copies every flag from TTProviderSettings into its toggle and rewrites the version
 * line. Each toggle's _onCheckedChanged handler writes the new checked state straight back to
 * TTProviderSettings.
 */
package com.dralelio.tt;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.syvito.helper.LogHelper;
import com.bravavik.misc.UIBundleHelper;
import com.bravavik.misc.UIHelper;

public class TTActivitySettings extends Activity {

  static String lActivityTitle = "Settings";

  public TextView uiOptionsHeaderTextView;
  public TextView uiMetricImperialTextView;
  public ToggleButton uiMetricImperialToggleButton;
  public TextView uiWifiUpdatesOnlyTextView;
  public ToggleButton uiWifiUpdatesOnlyToggleButton;
  public TextView uiConfirm3GTextView;
  public ToggleButton uiConfirm3GToggleButton;
  public TextView uiVersionHeaderTextView;
  public TextView uiStatusTextView;

  @Override
  protected void onCreate(Bundle _bundle) {
    // Registered before super.onCreate and the window-feature request, as in the other activities
    // here.
    TTDAB.instance().setGlobalContext(this);
    UIHelper.activityRequestFeatureNoWindow(this);

    super.onCreate(_bundle);

    setContentView(R.layout.tt_activity_settings);

    UIHelper.bindViews(this);
    UIHelper.hookupButtons(this);
    UIHelper.hookupToggleButtons(this);

    this._configureNavigationBar();
    this._configureHeaders();
    this._configureMetricImperial();
    this._configureWifiUpdatesOnly();
    this._configureConfirm3G();
    this._configureStatus();

    // Restored only on recreation; on a fresh start the toggles are set in onResume.
    if (_bundle != null) {
      UIBundleHelper.restoreActivityStateFromBundle(this, _bundle);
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

    // Paired with the TTProviderLL onResume call in onResume.
    TTProviderLL.instance().onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();

    TTProviderLL.instance().onResume();

    // Toggles are synced from the stored settings on every resume, so a change made while the
    // screen was hidden shows when it returns.
    this._updateMetricImperial();
    this._updateWifiUpdatesOnly();
    this._updateConfirm3G();
    this._updateStatus();
    
    TTOmniture.omniture("Settings", null, null, null, null);
  }

  @Override
  protected void onSaveInstanceState(Bundle _bundle) {
    super.onSaveInstanceState(_bundle);
    UIBundleHelper.saveActivityStateToBundle(this, _bundle);
  }

  protected void _configureNavigationBar() {
    TTUI.configureNavigationBarTitle(this, lActivityTitle);
    TTUI.configureNavigationBarBack(this, true);
  }

  protected void _configureHeaders() {
    this._configureSmallText(this.uiOptionsHeaderTextView);
    this._configureSmallText(this.uiVersionHeaderTextView);
  }

  protected void _configureStatus() {
    this._configureSmallText(this.uiStatusTextView);
  }

  protected void _updateStatus() {
    if (this.uiStatusTextView != null) {
      // Produces text of the form Version: name (code); %d requires the version code to be an
      // integer type.
      this.uiStatusTextView.setText(String.format("Version: %s (%d)", TT.getPackageVersionName(), TT.getPackageVersionCode()));
    }
  }

  /*
  ** Metric/Imperial
  */

  public void _configureMetricImperial() {
    this._configureSmallText(this.uiMetricImperialTextView);
    this._configureSmallText(this.uiMetricImperialToggleButton);
  }

  public void _updateMetricImperial() {
    // If the toggle was not bound, the missing view is reported and the setting is not read.
    if (this.uiMetricImperialToggleButton == null) {
      TT.errorNullValue("TTActivitySettings.MetricImperial", "uiMetricImperialToggleButton");
    }
    else {
      final TTProviderSettings tsp = TTProviderSettings.instance();
      this.uiMetricImperialToggleButton.setChecked(tsp.isMetricImperial());
    }
  }

  public void uiMetricImperialToggleButton_onCheckedChanged(ToggleButton _button) {
    LogHelper.debug(true, this, "confirm3GToggleButton_onCheckedChanged");

    final TTProviderSettings tsp = TTProviderSettings.instance();
    // The new checked state is saved at once; there is no confirm step.
    tsp.setMetricImperial(_button.isChecked());
  }

  /*
  ** Wifi Updates Only
  */

  public void _configureWifiUpdatesOnly() {
    this._configureSmallText(this.uiWifiUpdatesOnlyTextView);
    this._configureSmallText(this.uiWifiUpdatesOnlyToggleButton);
  }

  public void _updateWifiUpdatesOnly() {
    if (this.uiWifiUpdatesOnlyToggleButton == null) {
      TT.errorNullValue("TTActivitySettings.WifiUpdatesOnly", "uiWifiUpdatesOnlyToggleButton");
    }
    else {
      final TTProviderSettings tsp = TTProviderSettings.instance();
      this.uiWifiUpdatesOnlyToggleButton.setChecked(tsp.isWifiUpdatesOnly());
    }
  }

  public void uiWifiUpdatesOnlyToggleButton_onCheckedChanged(ToggleButton _button) {
    LogHelper.debug(true, this, "confirm3GToggleButton_onCheckedChanged");

    final TTProviderSettings tsp = TTProviderSettings.instance();
    tsp.setWifiUpdatesOnly(_button.isChecked());
  }

  /*
  ** Confirm 3G
  */

  public void _configureConfirm3G() {
    this._configureSmallText(this.uiConfirm3GTextView);
    this._configureSmallText(this.uiConfirm3GToggleButton);
  }

  public void _updateConfirm3G() {
    if (this.uiConfirm3GToggleButton == null) {
      TT.errorNullValue("TTActivitySettings.Confirm3G", "uiConfirm3GToggleButton");
    }
    else {
      final TTProviderSettings tsp = TTProviderSettings.instance();
      this.uiConfirm3GToggleButton.setChecked(tsp.isConfirm3G());
    }
  }

  public void uiConfirm3GToggleButton_onCheckedChanged(ToggleButton _button) {
    LogHelper.debug(true, this, "confirm3GToggleButton_onCheckedChanged");

    final TTProviderSettings tsp = TTProviderSettings.instance();
    tsp.setConfirm3G(_button.isChecked());
  }

  /*
  ** Utils
  */

  private void _configureSmallText(final TextView _textView) {
    // Saves the view's color state list, lets the helper apply its small-text style, then puts the
    // colors back, so the text keeps its original colors, including per-state ones. ToggleButton
    // is a TextView, so the toggles pass through here too.
    ColorStateList colors = _textView.getTextColors();
    TTUI.configureSmallText(this, _textView);
    _textView.setTextColor(colors);
  }
}
