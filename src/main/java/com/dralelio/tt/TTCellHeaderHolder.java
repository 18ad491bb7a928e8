/*
 * Binds a section header row: configure finds the title view and applies the header style, then
 * update sets the text and hides the view when it is empty.
 */
package com.dralelio.tt;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.syvito.helper.StringHelper;
import com.bravavik.misc.UIHelper;

public class TTCellHeaderHolder {
	
	TextView uiTitleTextView;

	public void configure (final Context _context, View _view) {
		uiTitleTextView = (TextView)_view.findViewById(R.id.uiTitleTextView);
		TTUI.configureHeaderTitle(_context, uiTitleTextView);
	}
	
	/**
	 * A null text leaves the previous title in place.
	 */
	public void update (final Context _context, final String _text, boolean _editing) {
		if (_text != null) {
			uiTitleTextView.setText(StringHelper.unnulled(_text));
			UIHelper.makeGoneIfEmpty(uiTitleTextView);
		}
	}
	
}
