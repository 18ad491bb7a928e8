/*
 * Renders one location row in one of three forms: a placeholder for TTItemEmpty, a full row for
 * Location, and a title-only row for any other item. For a Location, update picks a background,
 * builds the address line, shows a distance unless editing, and picks an icon through a chain of
 * fallbacks. It also sets the bookmark, delete and pick images from the item and the flags.
 * configure must run once per view before update. Each branch sets the visibility of every view,
 * so a recycled row carries nothing over.
 */
package com.dralelio.tt;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvito.common.AbstractItem;
import com.syvito.common.Location;
import com.syvito.common.Theme;
import com.syvito.helper.StringHelper;
import com.bravavik.misc.UIHelper;

import java.util.ArrayList;
import java.util.List;

public class TTCellLocationHolder extends TTAbstractHolder {
	
	View uiBackgroundView;
	TextView uiTitleTextView;
	TextView uiAddressTextView;
	TextView uiDistanceTextView;
	ImageView uiBookmarkImageView;
	ImageView uiThemeImageView;
	ImageView uiPickImageView;
	ImageButton uiDeleteButton;
	
	public void configure (final Context _context, View _view) {
		uiBackgroundView = _view.findViewById(R.id.uiBackgroundView);
		uiTitleTextView = (TextView)_view.findViewById(R.id.uiTitleTextView);
		TTUI.configureTableTitle(_context, uiTitleTextView);
		uiAddressTextView = (TextView)_view.findViewById(R.id.uiAddressTextView);
		TTUI.configureTableSubtitle(_context, uiAddressTextView);
		uiDistanceTextView = (TextView)_view.findViewById(R.id.uiDistanceTextView);
		TTUI.configureTableSubtitle(_context, uiDistanceTextView);
		uiBookmarkImageView = (ImageView)_view.findViewById(R.id.uiBookmarkImageView);
		uiThemeImageView = (ImageView)_view.findViewById(R.id.uiThemeImageView);
		uiPickImageView = (ImageView)_view.findViewById(R.id.uiPickImageView);
		uiDeleteButton = (ImageButton)_view.findViewById(R.id.uiDeleteButton);
	}
	
	public int layoutID () {
		return R.layout.tt_cell_location;
	}
	
	public void update (final Context _context, final AbstractItem _item, int _flags, final Bitmap _forceIconBitmap) {
		if (_item != null) {
			if (_item instanceof TTItemEmpty) {
				uiBackgroundView.setBackgroundColor(Color.argb(0, 0, 0, 0));
				uiTitleTextView.setText(StringHelper.unnulled(_item.getTitle()));
				uiAddressTextView.setText("");
				uiDistanceTextView.setText("");
				uiThemeImageView.setImageBitmap(null);
				UIHelper.makeVisible(uiThemeImageView, false);
				UIHelper.makeVisible(uiBookmarkImageView, false);
				UIHelper.makeVisible(uiDeleteButton, false);
				uiPickImageView.setImageBitmap(null);
				UIHelper.makeVisible(uiPickImageView, false);
			} else if (_item instanceof Location) {
				final Location l = (Location)_item;
				// highlight flag
				if ((_flags & FLAG_HIGHLIGHT) != 0) {
					uiBackgroundView.setBackgroundColor(Color.argb(255, 216, 245, 252));
				} else if (l.isFeatured()) {
					uiBackgroundView.setBackgroundColor(Color.argb(12, 255, 21, 175));
				} else {
					uiBackgroundView.setBackgroundColor(Color.argb(0, 0, 0, 0));
				}
				uiTitleTextView.setText(StringHelper.unnulled(_item.getTitle()));
				ArrayList<String> items = new ArrayList<String>();
				items.add(l.getStreetAddress());
				items.add(StringHelper.unnulled(l.getNeighbourhood(), l.getLocality()));
				uiAddressTextView.setText(StringHelper.join(items, ", "));
				// Cleared first so that editing, a missing user position or a negative distance
				// all leave it blank.
				uiDistanceTextView.setText("");
				if (!isEditing(_flags)) {
					// The distance-to-location flag shows that value prefixed with "+". Otherwise
					// the distance to the user is shown, and only when TTProviderLL has a
					// position. Negative values show nothing.
					if (isDistanceToLocation(_flags)) {
						double distance = l.getDistanceToLocation();
						if (distance >= 0) {
							uiDistanceTextView.setText("+" + TT.formatDistance(distance));
						}
					} else {
						if (TTProviderLL.hasLocation()) {
							double distance = l.getDistanceToUser();
							if (distance >= 0) {
								uiDistanceTextView.setText(TT.formatDistance(distance));
							}
						}
					}
				}
				if (isEditing(_flags)) {
					UIHelper.makeVisible(uiThemeImageView, false);
				} else {
					// Icon fallbacks, in order: the adapter's forced bitmap, TTUI.imageForList,
					// the first theme with a supertheme whose icon loads, then the icon name
					// stored under TTDB.XKEY_ICON_NAME. If none yields a bitmap, the image is
					// hidden.
					Bitmap themeBitmap = null;
					if (_forceIconBitmap != null) {
						themeBitmap = _forceIconBitmap;
					}
					if (themeBitmap == null) {
						themeBitmap = TTUI.imageForList(_context, l);
					}
					if (themeBitmap == null) {
						List<Theme> themes = l.getThemes();
						// Themes without a supertheme are skipped, and a null icon lets the loop
						// try the next theme.
						if (themes != null) for (Theme t : themes) {
							if (t.hasSupertheme()) {
								themeBitmap = TTProviderIcon.instance().iconForTheme(_context, t);
								if (themeBitmap != null) {
									break;
								}
							}
						}
					}
					if (themeBitmap == null) {
						String iconName = l.getString(TTDB.XKEY_ICON_NAME, null);
						if (StringHelper.isNotEmpty(iconName)) {
							themeBitmap = TTUI.bitmapForIconName(_context, iconName);
						}
					}
					if (themeBitmap != null) {
						uiThemeImageView.setImageBitmap(themeBitmap);
						UIHelper.makeVisible(uiThemeImageView, true);
					} else {
						UIHelper.makeVisible(uiThemeImageView, false);
					}
				}
				UIHelper.makeVisible(uiBookmarkImageView, l.isFavorite());
				UIHelper.makeVisible(uiDeleteButton, isEditing(_flags));
				if (isEditing(_flags)) {
					// Set on every update while editing, capturing this row's location. A click
					// clears the favorite, posts a favorites change with its GUID and saves the web
					// results' favorites.
					uiDeleteButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							l.setFavorite(false);
							TTPostHelper.postFavoritesChanged(null, l.getGUID());
							TTTransientDB.instance().persist();
						}
					});
				}
				// Outside the winter campaign, the pick image marks featured locations. Inside it,
				// the strings "15" and "20" under client_3 select the matching badge, in its
				// member variant when the location is featured. Any other value hides the image.
				if (!isWinterCampaign(_flags)) {
					UIHelper.makeVisible(uiPickImageView, l.isFeatured());
					uiPickImageView.setImageResource(R.drawable.icon_member);
				} else {
					String client_3 = l.getString("client_3", "");
					if (StringHelper.isSame(client_3, "15")) {
						UIHelper.makeVisible(uiPickImageView, true);
						if (l.isFeatured()) {
							uiPickImageView.setImageResource(R.drawable.winter_icon_save_15_member);
						} else {
							uiPickImageView.setImageResource(R.drawable.winter_icon_save_15);
						}
					} else if (StringHelper.isSame(client_3, "20")) {
						UIHelper.makeVisible(uiPickImageView, true);
						if (l.isFeatured()) {
							uiPickImageView.setImageResource(R.drawable.winter_icon_save_20_member);
						} else {
							uiPickImageView.setImageResource(R.drawable.winter_icon_save_20);
						}
					} else {
						UIHelper.makeVisible(uiPickImageView, false);
					}
				}
			} else {
				// Any other item type shows only its title, laid out like the TTItemEmpty case.
				uiBackgroundView.setBackgroundColor(Color.argb(0, 0, 0, 0));
				uiTitleTextView.setText(StringHelper.unnulled(_item.getTitle()));
				uiAddressTextView.setText("");
				uiDistanceTextView.setText("");
				uiThemeImageView.setImageBitmap(null);
				UIHelper.makeVisible(uiThemeImageView, false);
				UIHelper.makeVisible(uiBookmarkImageView, false);
				uiPickImageView.setImageBitmap(null);
				UIHelper.makeVisible(uiPickImageView, false);
				UIHelper.makeVisible(uiDeleteButton, false);
			}
			// Runs after every branch for a non-null item, so empty text fields are hidden.
			UIHelper.makeGoneIfEmpty(uiTitleTextView);
			UIHelper.makeGoneIfEmpty(uiAddressTextView);
			UIHelper.makeGoneIfEmpty(uiDistanceTextView);
		}
	}

}
