/*
 * Fills a generic list row from an AbstractItem: title and summary, each hidden when empty, plus
 * an optional icon. configure must run first to look up and style the views. update then rewrites
 * them from the item, and shows the icon only when the flags enable it.
 */
package com.dralelio.tt;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvito.common.AbstractItem;
import com.syvito.common.Theme;
import com.syvito.helper.StringHelper;
import com.bravavik.misc.UIHelper;

public class TTCellItemHolder extends TTAbstractHolder {
	
	TextView uiTitleTextView;
	TextView uiSummaryTextView;
	ImageView uiThemeImageView;

	public void configure (final Context _context, View _view) {
		uiTitleTextView = (TextView)_view.findViewById(R.id.uiTitleTextView);
		TTUI.configureTableTitle(_context, uiTitleTextView);
		uiSummaryTextView = (TextView)_view.findViewById(R.id.uiSummaryTextView);
		TTUI.configureTableSubtitle(_context, uiSummaryTextView);
		uiThemeImageView = (ImageView)_view.findViewById(R.id.uiThemeImageView);
	}
	
	public int layoutID () {
		return R.layout.tt_cell_item;
	}
	
	/**
	 * A null item leaves a recycled row showing its previous contents.
	 */
	public void update (final Context _context, final AbstractItem _item, int _flags, final Bitmap _forceIcon) {
		if (_item != null) {
			uiTitleTextView.setText(StringHelper.unnulled(_item.getTitle()));
			UIHelper.makeGoneIfEmpty(uiTitleTextView);
			uiSummaryTextView.setText(StringHelper.unnulled(_item.getSummary()));
			UIHelper.makeGoneIfEmpty(uiSummaryTextView);
			if (isShowThemeIcon(_flags)) {
				UIHelper.makeVisible(uiThemeImageView, true);
				// Themes take their icon from TTProviderIcon, queries carry their own bitmap, and
				// other items show none.
				if (_item instanceof Theme) {
					Theme theme = (Theme)_item;
					uiThemeImageView.setImageBitmap(TTProviderIcon.instance().iconForTheme(_context, theme));
				} else if (_item instanceof TTItemQuery) {
					uiThemeImageView.setImageBitmap(((TTItemQuery)_item).getIcon());
				} else {
					// Clearing the bitmap stops a recycled row from showing the last item's icon.
					uiThemeImageView.setImageBitmap(null);
				}
			} else {
				UIHelper.makeVisible(uiThemeImageView, false);
			}
		}
	}

}
