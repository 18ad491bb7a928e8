/*
 * Asks the user to confirm a phone number, formatted with lConfirmPhoneFormat, in a non-cancelable
 * dialog. onConfirmed is called only when OK is pressed, and Cancel just closes the dialog.
 */
package com.dralelio.tt;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

abstract public class TTConfirmPhone {
	
	public static String lConfirmPhoneFormat = "Phone: %s?";
	public static String lConfirmPhoneOK = "OK";
	public static String lConfirmPhoneCancel = "Cancel";
	
	private static boolean is_confirmed;
	
	abstract void onConfirmed ();
	
	/**
	 * The dialog is shown on every construction, with no remembered consent.
	 */
	public TTConfirmPhone (final Context _context, String _phone) {
		AlertDialog.Builder builder = new AlertDialog.Builder(_context);
		builder.setMessage(String.format(lConfirmPhoneFormat, _phone)).setCancelable(false).setPositiveButton(lConfirmPhoneOK, new DialogInterface.OnClickListener() {
				public void onClick (DialogInterface dialog, int id) {
					onConfirmed();
				}
			}).setNegativeButton(lConfirmPhoneCancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
}
