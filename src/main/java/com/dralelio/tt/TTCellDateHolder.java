/*
 * Holds the date button of one date cell. configure finds and styles the button once per inflated
 * view, and update writes a date and its selected state each time the cell is shown.
 */
package com.dralelio.tt;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.syvito.helper.DateHelper;

import java.util.Date;

////////////////////////////////////////////////
// class TTCellDateHolder
////////////////////////////////////////////////

public class TTCellDateHolder
{

	//////////////////////////////////////////////////
	// instance variables
	//////////////////////////////////////////////////
	
	Button uiDateButton;
	
	
	//////////////////////////////////////////////////
	// cell holder methods
	//////////////////////////////////////////////////
	
	public void configure(Context _context, View _view) {
		uiDateButton = (Button)_view.findViewById(R.id.uiDateButton);
		TTUI.configureSmallText(_context, uiDateButton);
	}
	

	public void update(Context _context, Date _date, boolean _isSelectedDate) {
		if (_date != null) {
			// Two-line label: a short weekday, then the day of month and a short month. A null
			// date leaves the recycled button's previous text and selection unchanged.
			uiDateButton.setText(String.format("%s\n%d %s", DateHelper.formatWeekday3(_date), DateHelper.getDayOfMonth(_date), DateHelper.formatMonth3(_date)));
			uiDateButton.setSelected(_isSelectedDate);
		}
		
	}
	

	public int layoutID() {
		return R.layout.tt_cell_date;
	}
	
	
}
