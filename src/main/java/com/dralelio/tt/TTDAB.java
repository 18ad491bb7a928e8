/*
 * A lazily created singleton extending AbstractDAB, whose reset and run hooks do nothing. Its
 * working methods choose a storage directory and check whether a file exists.
 */
package com.dralelio.tt;

import com.syvito.common.AbstractDAB;

import java.io.File;

public class TTDAB extends AbstractDAB {
	
	static private TTDAB singleton = null;
	
	static public TTDAB instance () {
		if (singleton == null) {
			singleton = new TTDAB();
		}
		return singleton;
	}
	
	private TTDAB () {
	}
	
	public void reset () {
	}
	
	public void doReset () {
	}
	
	public void run () {
	}

	public void runUpdater () {
	}

	public File getOriginalDir () {
		File dir = null;
		try {
			dir = getGlobalContext().getExternalFilesDir(null);
		} catch (NoSuchMethodError x) {
			dir = getGlobalContext().getFilesDir();
		}
		return dir;
	}
	
	/**
	 * A null file counts as not existing.
	 */
	public boolean exists (File _file) {
		boolean _exists = false;
		if (_file != null) {
			_exists = _file.exists();
		}
		return _exists;
	}
	public Object loadImagePath (File path) {
		return null;
	}
	
}
