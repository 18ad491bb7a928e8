/*
 * Guards and sequences one update cycle and schedules later ones. run returns early if a cycle is
 * already running, updates are disabled, or the shared instance says to ignore or skip them;
 * otherwise it calls the subclass's _run, then runComplete, and always clears the running flag and
 * status. runComplete records when and on which date the cycle ended and calls
 * markApplicationForReset when the date differs from the previous cycle's. recheckForUpdates
 * starts runUpdater on a new thread only after a completed cycle and once the minimum interval has
 * passed.
 */
package com.syvito.common;

import com.syvito.helper.LogHelper;
import com.syvito.helper.StringHelper;

abstract public class AbstractDABUpdate {
	
	abstract public void _run();
	
	/**
	 * Zero means no cycle has completed yet.
	 */
	public static long lastCompletedUpdateTMS = 0;
	/**
	 * 10*60*1000 = 600000 milliseconds.
	 */
	public static long MIN_UPDATE_INTERVAL_TMS = 10*60*1000; // 10 minutes
	static boolean running = false;
	public static String lastDateChecked = null;
	
	boolean ENABLED = true;
	
	public void run() {
		// The flag is static, so a cycle started from any instance blocks the others until it
		// finishes.
		if (running) return;
		running = true;
		try {
			if (!ENABLED) {
				LogHelper.error(true,this ,"run","updates are NOT enabled -- skipping");
				return;
			} 
			if (AbstractDAB.instance.isIgnoreUpdates()) {
				LogHelper.debug(true,this ,"run","not running becase AbstractDAB.ignoreUpdates");
				return;
			} 
			if (!AbstractDAB.instance.isCheckForUpdates()) {
				LogHelper.debug(true,this ,"run","not running becase !AbstractDAB.checkForUpdates");
				return;
			} 

			// a recent check is only logged; the update still runs
			long delta = System.currentTimeMillis() - lastCompletedUpdateTMS;
			if ((lastCompletedUpdateTMS != 0)&&((delta) < MIN_UPDATE_INTERVAL_TMS)) {
				LogHelper.debug(true,this ,"run","not running because last check was recent","delta=",delta);
			} 

			// If _run throws, runComplete is skipped and the completion time and date keep their
			// earlier values.
			_run();
			runComplete();
			
		} finally {
			running = false;
			AbstractDAB.instance.clearUpdateStatus();
		}
	
	}
	
	public void markApplicationForReset() {
		AbstractDAB.instance.reset();
		has_reset = false;
	}
	
	private boolean has_reset = false;
	
	public void runComplete() {
		
		// at the end of each cycle, collect the garbage
		
		System.gc();

		// this is triggered by a change in date (for any reason) 
			
		if ((!has_reset)&&(lastDateChecked != null) && (!StringHelper.isSame(lastDateChecked, AbstractDAB.nowAsDate()))) {
			// lastDateChecked is null until a cycle completes, so the first cycle never triggers a
			// reset.
			LogHelper.debug(true,AbstractDABUpdate.class,"resetApplicationForDayChange","FORCE UPDATE - day has changed");
			markApplicationForReset();
		} 
		
		lastCompletedUpdateTMS = System.currentTimeMillis();
		// Stored after the comparison above so the next cycle compares against this cycle's date.
		lastDateChecked = AbstractDAB.nowAsDate();

	}

	public static void recheckForUpdates() {
		if (lastCompletedUpdateTMS==0) {
			LogHelper.debug(true,AbstractDABUpdate.class, "recheckForUpdates","NO - because never run yet");
		} else {
			long nowTMS = System.currentTimeMillis();
			long delta = nowTMS - lastCompletedUpdateTMS;
			LogHelper.debug(true,AbstractDABUpdate.class, "recheckForUpdates",
					"lastCompletedUpdateTMS=",lastCompletedUpdateTMS,
					"delta-from-last-reset=",delta,
					"MIN_UPDATE_INTERVAL_TMS=",MIN_UPDATE_INTERVAL_TMS
            );
			// Example: 5 minutes after completion delta is 300000 < 600000, so nothing starts;
			// after 12 minutes it is 720000 and the updater starts.
			if ((delta) >= MIN_UPDATE_INTERVAL_TMS) {
				// A separate thread keeps the caller from blocking on the update.
				new Thread() {
					public void run() {
						AbstractDAB.instance.runUpdater();
					}
				}.start();
			}
		}
	}
	
	
}
