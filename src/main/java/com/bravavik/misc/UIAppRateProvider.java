package com.bravavik.misc;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Asks the user to rate the app after a number of launches. Launches are counted in
 * SharedPreferences. Rating or declining ends the asking for good; a cancelled dialog asks
 * again after the same number of launches.
 */
public class UIAppRateProvider {
  static final int LAUNCHES_UNTIL_PROMPT = 5;

  static final String PREFS = "UIAppRateProvider";
  static final String KEY_LAUNCHES = "launches";
  static final String KEY_DONE = "done";

  static UIAppRateProvider singleton;

  String appTitle;
  String packageName;

  UIAppRateProvider(String _appTitle, String _packageName) {
    this.appTitle = _appTitle;
    this.packageName = _packageName;
  }

  public static UIAppRateProvider instance(String _appTitle, String _packageName) {
    if (singleton == null)
      singleton = new UIAppRateProvider(_appTitle, _packageName);
    return singleton;
  }

  /**
   * Counts one launch and shows the prompt when the count is reached. _context must be able to
   * show a dialog (an Activity).
   */
  public void launched(final Context _context) {
    final SharedPreferences prefs = _context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    if (prefs.getBoolean(KEY_DONE, false))
      return;
    int launches = prefs.getInt(KEY_LAUNCHES, 0) + 1;
    if (launches < LAUNCHES_UNTIL_PROMPT) {
      prefs.edit().putInt(KEY_LAUNCHES, launches).commit();
      return;
    }
    // The count starts over now, so a cancelled prompt comes back after as many launches.
    prefs.edit().putInt(KEY_LAUNCHES, 0).commit();
    new AlertDialog.Builder(_context)
        .setTitle("Rate " + this.appTitle)
        .setMessage("If you enjoy using " + this.appTitle + ", please take a moment to rate it.")
        .setPositiveButton("Rate " + this.appTitle, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface _dialog, int _which) {
            prefs.edit().putBoolean(KEY_DONE, true).commit();
            _context.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + packageName)));
          }
        })
        .setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface _dialog, int _which) {
            prefs.edit().putBoolean(KEY_DONE, true).commit();
          }
        })
        .show();
  }
}
