/*
 * Lazily created singleton that stores three boolean preferences in the private SharedPreferences
 * file "TTSettings". Each one defaults to true when it was never set. Every read and write reaches
 * the file through TTDAB's global context; without that context a write is dropped and a read
 * returns false rather than the default.
 */
package com.dralelio.tt;

import android.content.Context;
import android.content.SharedPreferences;

public class TTProviderSettings {
	
	private static TTProviderSettings singleton;

	static public TTProviderSettings instance() {
		if (singleton == null) { singleton = new TTProviderSettings(); }
		return singleton;
	}
	
	// ---------- Accessors
	
	public void setMetricImperial(boolean _value) { _setBoolean("MetricImperial", _value); }
	
	public boolean isMetricImperial() { return _isBoolean("MetricImperial", true); }
	
	public void setWifiUpdatesOnly(boolean _value) { _setBoolean("WifiUpdatesOnly", _value); }
	
	public boolean isWifiUpdatesOnly() { return _isBoolean("WifiUpdatesOnly", true); }
	
	public void setConfirm3G(boolean _value) { _setBoolean("Confirm3G", _value); }
	
	public boolean isConfirm3G() { return _isBoolean("Confirm3G", true); }
	
	// ---------- Persistence 

	private static final String PREFERENCES = "TTSettings";
	
	private void _setBoolean(String _key, boolean _value) {
		Context context = TTDAB.instance().getGlobalContext();
		if (context == null) {
			TT.errorNullValue("TTProviderSettings._setBoolean", "getGlobalContext()");
		} else {
			SharedPreferences settings = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean(_key, _value);
			// commit writes synchronously and returns whether it succeeded, but that result is
			// ignored here.
			editor.commit();
		}
	}

	private boolean _isBoolean(String _key, boolean _otherwise) {
		// Starts as false, so a missing context yields false even when _otherwise is true.
		boolean result = false;
		Context context = TTDAB.instance().getGlobalContext();
		if (context == null) {
			TT.errorNullValue("TTProviderSettings._setBoolean", "getGlobalContext()");
		} else {
			SharedPreferences settings = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
			result = settings.getBoolean(_key, _otherwise);
		}
		return result;
	}

}
