/*
 * Home screen with a grid of image buttons that each hand off to a TT method, plus a splash image
 * that is hidden once the database is ready. onCreate starts the database load in the background.
 * The splash is checked both in onResume and when onTTDBReady is called, which covers loading that
 * ends before the screen resumes as well as loading that ends afterwards.
 */
package com.dralelio.tt;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravavik.misc.UIHelper;

public class TTActivityTopGrid extends Activity {

  public static String lActivityTitle = "Home";

  public ImageButton uiButtonAttractions;
  public TextView uiTextViewAttractions;
  public ImageButton uiButtonDining;
  public TextView uiTextViewDining;
  public ImageButton uiButtonEvents;
  public TextView uiTextViewEvents;
  public ImageButton uiButtonShopping;
  public TextView uiTextViewShopping;
  public ImageButton uiButtonWinter;

  public ImageView uiSplashImageView;

  public ImageView uiLogoImageView;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    TTDAB.instance().setGlobalContext(this);
    // Started before the view is built, so loading overlaps the rest of creation.
    TTDB.dbLoadInBackground();
    UIHelper.activityRequestFeatureNoWindow(this);
    super.onCreate(savedInstanceState);

    setContentView(R.layout.tt_activity_top_grid);

    UIHelper.bindViews(this);
    UIHelper.hookupImageButtons(this);

    this._configureNavigationBar();
    this._configureButtons();

    TTPostHelper.onCreate(this);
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

    // Update the LL provider.
    TTProviderLL.instance().onResume();

    this._updateSplash();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    TTPostHelper.onDestroy(this);
  }

  void _configureNavigationBar() {
    TTUI.configureNavigationBarInfo(this, true);
    TTUI.configureNavigationBarBookmarks(this, true);
    TTUI.configureNavigationBarLogo(this, true);
  }

  void _configureButtons() {
    // Only four buttons get a text label; the winter button has no text view.
    TTUI.configureTopButtonText(this, this.uiTextViewDining, "Dining");
    TTUI.configureTopButtonText(this, this.uiTextViewEvents, "Events");
    TTUI.configureTopButtonText(this, this.uiTextViewAttractions, "Attractions");
    TTUI.configureTopButtonText(this, this.uiTextViewShopping, "Shopping");
  }

  void _updateSplash() {
    // If the database is not ready yet, the splash stays until onTTDBReady runs.
    if (TTDB.dbIsReady()) {
      UIHelper.makeVisible(this.uiSplashImageView, false);
    }
  }

  public void uiButtonAttractions_onClick(ImageButton _imageButton) {
    TT.doTopAttractions(this);
  }

  public void uiButtonDining_onClick(ImageButton _imageButton) {
    TT.doTopDining(this);
  }

  public void uiButtonEvents_onClick(ImageButton _imageButton) {
    TT.doTopEvents(this);
  }

  public void uiButtonShopping_onClick(ImageButton _imageButton) {
    TT.doTopShopping(this);
  }

  public void uiButtonWinter_onClick(ImageButton _imageButton) {
    TT.doGoWinter(this);
  }

  public void onTTDBReady(Intent _intent) {
    this._updateSplash();
  }
}
