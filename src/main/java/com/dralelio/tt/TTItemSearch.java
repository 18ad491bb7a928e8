/*
 * A list item with an empty title. Every other accessor returns null, and getString returns null
 * as well, ignoring its fallback.
 */
package com.dralelio.tt;

import com.syvito.common.AbstractItem;
import com.syvito.common.LL;

public class TTItemSearch implements AbstractItem {

	@Override
	public String getTitle() {
		return "";
	}

	@Override
	public Object getIconBitmap() {
		return null;
	}

	@Override
	public String getSummary() {
		return null;
	}

	@Override
	public String getContent() {
		return null;
	}

	@Override
	public String getDistance() {
		return null;
	}

	@Override
	public String getGUID() {
		return null;
	}

	@Override
	public String getString(String key, String otherwise) {
		return null;
	}

	@Override
	public LL getLL() {
		return null;
	}

}
