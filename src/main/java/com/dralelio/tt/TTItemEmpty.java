/*
 * A list item that carries only a message, shown as its title. Every other accessor returns null,
 * and getString returns null too, ignoring its fallback.
 */
package com.dralelio.tt;

import com.syvito.common.AbstractItem;
import com.syvito.common.LL;

public class TTItemEmpty implements AbstractItem {
	String message;
	
	public TTItemEmpty(String _message) {
		message = _message;
	}
	
	@Override public String getTitle() {
		return message;
	}

	@Override public Object getIconBitmap() {
		return null;
	}

	@Override public String getSummary() {
		return null;
	}

	@Override public String getContent() {
		return null;
	}

	@Override public String getDistance() {
		return null;
	}

	@Override public String getGUID() {
		return null;
	}

	@Override public String getString(String key, String otherwise) {
		return null;
	}

	@Override public LL getLL() {
		return null;
	}

}
