/*
 * Runs an action that needs network access, asking the user first when on mobile data. The
 * constructor calls onConfirmed at once if the confirm setting is off, Wi-Fi is available, or the
 * user already agreed. Otherwise it shows a non-cancelable dialog whose OK button records consent
 * and then calls onConfirmed.
 */
package com.dralelio.tt;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

abstract public class TTConfirmInternet {
	
	public static String lConfirmInternetTitle = "Internet Required\nRoaming Charges May Apply";
	public static String lConfirmInternetOK = "OK";
	public static String lConfirmInternetCancel = "Cancel";
	
	/**
	 * Static, so one OK covers every later instance for the life of the process.
	 */
	private static boolean is_confirmed;
	
	abstract void onConfirmed ();
	
	/**
	 * onConfirmed may run inside this constructor, before a subclass's own field initializers have
	 * run.
	 */
	public TTConfirmInternet (final Context _context) {
		if (!TTProviderSettings.instance().isConfirm3G()) {
			onConfirmed();
		} else if (TTProviderInternet.instance().isWifiAvailable()) {
			onConfirmed();
		} else if (is_confirmed) {
			onConfirmed();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(_context);
			builder.setMessage(lConfirmInternetTitle).setCancelable(false).setPositiveButton(lConfirmInternetOK, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   is_confirmed = true;
			        	   onConfirmed();
			               TTOmniture.omnitureLogEvent("3G Confirm");
			           }
			       }).setNegativeButton(lConfirmInternetCancel, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   TTOmniture.omnitureLogEvent("3G Deny");
			           }
			       });
			AlertDialog alert = builder.create();
			alert.show();
		}
	}
	
}
