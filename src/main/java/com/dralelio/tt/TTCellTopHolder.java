/*
 * Fills a top-list row with a title. For TTItemTop items it also sets an icon, a background image,
 * and a spacer shown only for items marked top. configure looks up the views and must run before
 * update.
 */
package com.dralelio.tt;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvito.common.AbstractItem;
import com.syvito.helper.StringHelper;
import com.bravavik.misc.UIHelper;

public class TTCellTopHolder extends TTAbstractHolder {
	
	LinearLayout uiCell;
	View uiSpacer;
	TextView uiTitleTextView;
	ImageView uiIconImageView;
	ImageView uiBackgroundImageView;

	public void configure (final Context _context, View _view) {
		uiSpacer = _view.findViewById(R.id.uiSpacer);
		uiCell = (LinearLayout)_view.findViewById(R.id.uiCell);
		uiTitleTextView = (TextView)_view.findViewById(R.id.uiTitleTextView);
		TTUI.configureTableTitle(_context, uiTitleTextView);
		uiIconImageView = (ImageView)_view.findViewById(R.id.uiIconImageView);
		uiBackgroundImageView = (ImageView)_view.findViewById(R.id.uiBackgroundImageView);
	}
	
	public int layoutID () {
		return R.layout.tt_cell_top;
	}
	
	public void update (final Context _context, final AbstractItem _item, int _flags, final Bitmap _forceIcon) {
		if (_item != null) {
			// Spacer, icon and background are reset first, so a recycled row shows none of them
			// unless this item is a TTItemTop that sets them.
			UIHelper.makeVisible(uiSpacer, false);
			uiTitleTextView.setText(StringHelper.unnulled(_item.getTitle()));
			uiIconImageView.setImageBitmap(null);
			uiBackgroundImageView.setImageBitmap(null);
			if (_item instanceof TTItemTop) {
				final TTItemTop item = (TTItemTop)_item;
				// An ID of 0 is skipped, leaving the image cleared.
				if (item.iconID != 0) {
					uiIconImageView.setImageResource(item.iconID);
				}
				if (item.backgroundID != 0) {
					uiBackgroundImageView.setImageResource(item.backgroundID);
				}
				UIHelper.makeVisible(uiSpacer, item.isTop());
			}
		}
	}

}
