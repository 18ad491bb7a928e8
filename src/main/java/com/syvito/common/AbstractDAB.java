/*
 * Resolves content files by preferring an updated copy over the original bundle, loads images
 * through a subclass hook, and notifies registered listeners when data changes. The first object
 * constructed becomes the shared static instance, and every file lookup goes through that
 * instance's exists check. Directory and JSON paths, the update status and the Android context are
 * static, so all instances share them. Subclasses supply the directory check, reset handling,
 * image loading and the run and runUpdater work.
 */
package com.syvito.common;

import android.content.Context;

import com.syvito.helper.LogHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

abstract public class AbstractDAB implements Runnable {
	
	public String today;
	
	public boolean IF_LOG = true, ready = false, checkForUpdates = true, unpacked = false, unpacking = true;
	
	public abstract boolean exists(File f);
	
	public abstract File getOriginalDir();
	
	public abstract void reset();
	
	public abstract void doReset();
	
	private boolean pendingReset = false;
	
	public static AbstractDAB instance;
	
	public boolean isReady() {
		return ready;
	}
	
	public boolean isUnpacked() {
		return unpacked;
	}
	
	public boolean isUnpacking() {
		return unpacking;
	}
	
	public static void recheckForUpdates() {
		AbstractDABUpdate.recheckForUpdates();	
	}
	
	/**
	 * Returns null when the file is absent; the check uses the shared instance's exists, not this
	 * object's.
	 */
	public File getOriginalFile(String path_or_file) {
		File f = new File(getOriginalDir(),path_or_file);
		if (!instance.exists(f)) f = null;
		return f;
	}

	public File getUpdatedFile(String path_or_file) {
		// UPDATED_PATH is static and must be assigned before lookups; with a null parent, File
		// treats the child as a relative path.
		File f = new File(UPDATED_PATH,path_or_file);
		if (!instance.exists(f)) f = null;
		return f;
	}

	/**
	 * Example: "x.png" is tried first as UPDATED_PATH/x.png, then as bundle/D/x.png under the
	 * original directory; null if neither exists.
	 */
	public File getCurrentFile(String path_or_file) {
		File f = getUpdatedFile(path_or_file);
		if (f==null) {
			f = getOriginalFile("bundle/D/"+path_or_file);
		}
		return f;
	}
	
	abstract public Object loadImagePath(File file);

	/**
	 * Example: guid "g1" and "a.jpg" resolve l/g1/a.jpg by the same updated-then-original order.
	 */
	public String getPath(String guid, String filename) {
		File f = getCurrentFile("l/"+guid+"/"+filename); // only for filenames where you need a path
		return f != null ? f.toString() : null;
	}

	public Object loadImage(String filename) {
		// loadImagePath receives null when the file exists in neither place.
		return loadImagePath(getCurrentFile(filename));
	}

	public Object loadImage(String guid, String filename) {
		// Runs before the lookup so that content unpacked late exists when it is resolved.
		lateUnpack(guid,false); // if it has not yet been unpacked, unpack it now
		return loadImagePath(getCurrentFile("l/"+guid+"/"+filename));
	}
	
	public void lateUnpack(String guid, boolean divertThumbNails) {
		// override if you are unpacking late and that's what you need to do...
	}

	static SimpleDateFormat ymdFormatter;
	
	/**
	 * The formatter is built on first use and reused; the year-month-day string in the default
	 * time zone lets the update cycle detect a change of day.
	 */
	public static String nowAsDate() {
		if (ymdFormatter == null) ymdFormatter = new SimpleDateFormat("yyyy-MM-dd");
		return ymdFormatter.format(new Date());
	}
	
	protected AbstractDAB() {
		// Later constructions leave the first instance in place.
		if (instance==null) instance = this;
	}

	/**
	 * These stay null until assigned outside this class.
	 */
	public static String
 	  ANNOTATIONS_PATH,
 	  ORIGINAL_PATH, 
 	  UPDATING_PATH, 
 	  UPDATED_PATH,
 	  ORIGINAL_LOCATIONS_PATH,
 	  UPDATING_LOCATIONS_PATH,
 	  UPDATED_LOCATIONS_PATH,
 	  APP_JSON_ORIGINAL,
 	  LOCATIONS_JSON_ORIGINAL,
 	  THEMES_JSON_ORIGINAL,
 	  THEMES_JSON_UPDATING,
 	  THEMES_JSON_UPDATED,
 	  CHECKSUM_JSON_UPDATING,
 	  CHECKSUM_JSON_UPDATED,
 	  CHECKSUM_JSON_ORIGINAL,
 	  LOCATIONS_JSON_UPDATED;

	abstract public void run();

	abstract public void runUpdater();
	
	public void updateLocationAndEventDistance() {
		// Requires LocationManager.instance to be set before this is called.
		for (Location l: LocationManager.instance.getLocations()) {
			l.updateDistanceUser();
		}
	}
	
	public static final String 
	  DESTINATION_FLORIDAKEYS = "floridakeys",
	  DESTINATION_TORONTO = "toronto";
	
	public static final String 
	  TTYPE_COUPON = "coupon",
	  TTYPE_TOUR = "tour",
	  TTYPE_REGION = "region";

	public static final String 
	  LTYPE_LISTING = "listing",
	  LTYPE_PAGE = "page",
	  LTYPE_COUPON = "coupon",
	  LTYPE_EVENT = "event";
	
	static final String DIR_UPDATE = "../SyviTo.update/";
	static final String FILE_AGGREGATE = "aggregate.json";
	
	public boolean isIgnoreUpdates() {
		return false;
	}

	public boolean isCheckForUpdates() {
		return true;
	}
	
	static final String KEY_APP = "app";
	static final String KEY_THEMES = "themes";
	static final String KEY_LOCATIONS = "locations";
	
	static final String GROUP_SPONSORED = "sponsored";
	static final String GROUP_TRAVELLER = "traveller";
	static final String GROUP_TOURISM = "tourism";
	static final String GROUP_HIDDEN = "hidden";

	public boolean isTerminating() {
		return false;
	}
	
	/**
	 * Static, so every instance reads and writes one shared status; it is null after
	 * clearUpdateStatus.
	 */
	private static String updateStatus = "Starting";

	public String getUpdateStatus() {
		return updateStatus;
	}
	
	public void setUpdateStatus(String _updateStatus) {
		LogHelper.debug(true,this,"updateStatus=",_updateStatus);
		updateStatus = _updateStatus;
	}
	
	public void clearUpdateStatus() {
		updateStatus = null;
	}
	
	private static Context globalContext;
	
	public void setGlobalContext(Context c) {
		globalContext = c;
	}
	
	public Context getGlobalContext() {
		return globalContext;
	}
	
	public static interface DataChangedListener {
		public void onDataChanged();
	}
	
	private Vector<DataChangedListener> dataChangedListeners = new Vector<DataChangedListener>();
	
	public void addDataReadyListener(DataChangedListener _listener) {
		dataChangedListeners.add(_listener);
	}
	
	public void notifyDataChangedListeners() {
		// Iterates over a copy so a listener that registers another during its callback does not
		// trigger the Vector iterator's ConcurrentModificationException.
		Vector<DataChangedListener> ls = new Vector<DataChangedListener>();
		ls.addAll(dataChangedListeners);
		for (DataChangedListener l:ls) {
			l.onDataChanged();
		}
	}
	
}
