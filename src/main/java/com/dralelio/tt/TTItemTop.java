/*
 * A row item with a message and an icon id. Its position flags choose the row's background
 * drawable.
 */
package com.dralelio.tt;

import com.syvito.common.AbstractItem;
import com.syvito.common.LL;

public class TTItemTop implements AbstractItem {
	static int TOP=1;
	static int BOTTOM=2;
	/**
	 * SINGLE has both bits set, so a row that is both first and last counts as single, while
	 * MIDDLE has no bits.
	 */
	static int SINGLE=TOP|BOTTOM;
	static int MIDDLE=0;
	String message;
	int iconID;
	int backgroundID;
	int flags;

	public TTItemTop(String _message, int _iconID, int _flags) {
		message = _message;
		iconID = _iconID;
		flags = _flags;
		// The SINGLE test must come first, because a SINGLE row also passes the TOP and BOTTOM
		// tests. For example, flags 2 selects the bottom background, 1 the top and 0 the middle.
		if ((flags&SINGLE) == SINGLE) {
			backgroundID = R.drawable.resize_btn_row_single_300_45_10_s;
		} else if ((flags&BOTTOM) != 0) {
			backgroundID = R.drawable.resize_btn_row_split_bottom_300_44_10_s;
		} else if ((flags&TOP) != 0) {
			backgroundID = R.drawable.resize_btn_row_split_top_300_44_10_s;
		} else {
			backgroundID = R.drawable.resize_btn_row_split_middle_300_44_10_s;
		}
	}
	
	public boolean isTop() {
		// Also true for SINGLE rows, which include the TOP bit.
		return (flags&TOP) != 0;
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
