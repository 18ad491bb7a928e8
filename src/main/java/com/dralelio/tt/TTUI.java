/*
 * Static helpers that style and wire the app's screens: they load drawables by name or by a
 * location's classification, build the paints for map routes, and apply fonts, sizes, colors and
 * click handlers to views. Methods that set a typeface load it from the assets "fonts/" folder on
 * every call, and no state is kept between calls. The navigation bar methods find their view by id
 * in the given activity and do nothing when the activity or the view is absent, so a layout needs
 * only the bar items it uses. Most text styling methods report a null view through
 * TT.errorNullValue or LogHelper rather than throwing.
 */
package com.dralelio.tt;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvito.common.Location;
import com.syvito.helper.LogHelper;
import com.syvito.helper.StringHelper;
import com.bravavik.misc.UIHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class TTUI
{
	/**
	 * Opaque color with channels alpha 255, red 255, green 243, blue 251, a very pale pink.
	 */
	public static int colorMemberBackgroundColor()
	{
		return Color.argb(255, 255, 243, 251);
	}

	/**
	 * Resolves an icon name to a drawable at run time by reading the matching static field of
	 * R.drawable through reflection, so names held as data can map to resources. Returns null when
	 * the name is null or no field matches. When no context is passed, it falls back to TTDAB's
	 * global context.
	 */
	public static Bitmap bitmapForIconName(Context _context, String _iconName)
	{
		Bitmap result = null;
		if (_iconName != null)
		{
			if (_context == null)
				_context = TTDAB.instance().getGlobalContext();
			try
			{
				// Resource field names carry no file extension, so a trailing ".png" is removed
				// first.
				if (_iconName.endsWith(".png"))
					_iconName = _iconName.substring(0, _iconName.length() - 4);
				Class<R.drawable> res = R.drawable.class;
				// Hyphens and plus signs cannot appear in Java field names, so both become
				// underscores; for example "arrow-left.png" is looked up as arrow_left.
				String fieldName = _iconName.replaceAll("[-+]", "_");
				Field field = res.getField(fieldName);
				// The field is static, so the object argument to getInt is ignored.
				int value = field.getInt(R.drawable.class);
				// Zero is never a valid resource id, so it is treated as no drawable and null is
				// returned.
				if (value != 0)
					result = BitmapFactory.decodeResource(_context.getResources(), value);
			}
			catch (NoSuchFieldException e)
			{
			} // It is ok we do not error here
			catch (IllegalAccessException e)
			{
			} // It is ok we do not error here
		}
		// A missing field or a denied access ends up here with result still null; callers must
		// handle a null bitmap.
		return result;
	}

	/**
	 * Returns a list holding a single paint, which draws thin red strokes at alpha 64 of 255
	 * (about a quarter opaque) so a route does not hide the map, with rounded caps on segment
	 * ends.
	 */
	public static List<Paint> makeMapRoutePaints()
	{
		List<Paint> result = new ArrayList<Paint>();

		Paint routePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		routePaint.setColor(Color.argb(64, 255, 0, 0));
		routePaint.setStyle(Paint.Style.STROKE);
		routePaint.setStrokeWidth(5);
		routePaint.setStrokeCap(Paint.Cap.ROUND);
		result.add(routePaint);
		return result;
	}

	/**
	 * Sets the title text in the bar's title view and styles it as Ubuntu Bold at size 20, the
	 * same look as configureBigText.
	 */
	public static void configureNavigationBarTitle(Activity _activity, String _title)
	{
		if (_activity != null)
		{
			TextView uiTitleTextView = (TextView) _activity.findViewById(R.id.uiTitleTextView);
			if (uiTitleTextView != null)
			{
				uiTitleTextView.setText(StringHelper.unnulled(_title));
				Typeface font = Typeface.createFromAsset(_activity.getAssets(), "fonts/" + "Ubuntu-Bold.ttf");
				uiTitleTextView.setTypeface(font);
				uiTitleTextView.setTextSize(20);
			}
		}
	} // configureNavigationBarTitle

	/**
	 * Shows or hides the bar's logo; does nothing if the layout has no logo view.
	 */
	public static void configureNavigationBarLogo(Activity _activity, boolean _isOn)
	{
		if (_activity != null)
		{
			ImageView uiLogoImageView = (ImageView) _activity.findViewById(R.id.uiLogoImageView);
			if (uiLogoImageView != null)
				UIHelper.makeVisible(uiLogoImageView, _isOn);
		}
	} // configureNavigationBarLogo

	/**
	 * Shows or hides the info button, and only when it is shown attaches a listener that opens the
	 * info screen through TT.doGoInfo.
	 */
	public static void configureNavigationBarInfo(final Activity _activity, final boolean _isOn)
	{
		if (_activity != null)
		{
			ImageButton uiNavigationInfo = (ImageButton) _activity.findViewById(R.id.uiNavigationInfo);
			if (uiNavigationInfo != null)
			{
				UIHelper.makeVisible(uiNavigationInfo, _isOn);
				if (_isOn)
				{
					uiNavigationInfo.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							TT.doGoInfo(_activity);
						}
					});
				}
			}
		}
	} // configureNavigationBarInfo

	/**
	 * Same pattern as the info button, opening the settings screen through TT.doGoSettings.
	 */
	public static void configureNavigationBarSettings(final Activity _activity, final boolean _isOn)
	{
		if (_activity != null)
		{
			ImageButton uiNavigationSettings = (ImageButton) _activity.findViewById(R.id.uiNavigationSettings);
			if (uiNavigationSettings != null)
			{
				UIHelper.makeVisible(uiNavigationSettings, _isOn);
				if (_isOn)
				{
					uiNavigationSettings.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							TT.doGoSettings(_activity);
						}
					});
				}
			}
		}
	} // configureNavigationBarSettings

	/**
	 * Two kinds of back control are supported. If the layout has the image button
	 * uiWinterNavigationBack, it is wired to finish the activity whatever _isOn says, and its
	 * visibility is left as the layout sets it. Only when that view is missing is the text button
	 * uiNavigationBack used, shown or hidden by _isOn.
	 */
	public static void configureNavigationBarBack(final Activity _activity, final boolean _isOn)
	{

		if (_activity != null)
		{
			ImageButton uiWinterNavigationBack = (ImageButton) _activity.findViewById(R.id.uiWinterNavigationBack);
			if (uiWinterNavigationBack != null)
			{

				uiWinterNavigationBack.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						_activity.finish();
					}
				});
			}
			else
			{
				Button uiNavigationBack = (Button) _activity.findViewById(R.id.uiNavigationBack);
				if (uiNavigationBack != null)
				{
					UIHelper.makeVisible(uiNavigationBack, _isOn);
					if (_isOn)
					{
						Typeface font = Typeface.createFromAsset(_activity.getAssets(), "fonts/" + "MavenPro-Regular.ttf");
						uiNavigationBack.setTypeface(font);
						uiNavigationBack.setTextSize(12);
						uiNavigationBack.setTextColor(Color.WHITE);

						String parentTitle = null;
						Intent intent = _activity.getIntent();
						if (intent != null)
							parentTitle = intent.getStringExtra(TT.IKEY_PARENT_TITLE);
						// Titles longer than 8 characters are cut to 8 plus an ellipsis so they
						// fit the small button; for example "Attractions" (11 characters) becomes
						// "Attracti…".
						if (StringHelper.isNotEmpty(parentTitle) && parentTitle.length() > 8)
							parentTitle = parentTitle.substring(0, 8) + "\u2026";

						// "Back" is the fallback text when no parent title came with the intent.
						uiNavigationBack.setText(StringHelper.unnulled(parentTitle, "Back"));
						uiNavigationBack.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								_activity.finish();
							}
						});
					}
				}
			}

		}
	} // configureNavigationBarBack

	/**
	 * Same pattern as the info button, opening the bookmarks screen through TT.doGoBookmarks.
	 */
	public static void configureNavigationBarBookmarks(final Activity _activity, final boolean _isOn)
	{
		if (_activity != null)
		{
			ImageButton uiNavigationBookmarks = (ImageButton) _activity.findViewById(R.id.uiNavigationBookmarks);
			if (uiNavigationBookmarks != null)
			{
				UIHelper.makeVisible(uiNavigationBookmarks, _isOn);
				if (_isOn)
				{
					uiNavigationBookmarks.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							TT.doGoBookmarks(_activity);
						}
					});
				}
			}
		}
	} // configureNavigationBarBookmarks

	/**
	 * White MavenPro Regular text at size 14. Only the view is checked for null, so _context must
	 * not be null.
	 */
	public static void configureSmallText(Context _context, TextView _view)
	{
		if (_view == null)
			TT.errorNullValue("TTUI.configureSmallText", "_view");
		else
		{
			Typeface font = Typeface.createFromAsset(_context.getAssets(), "fonts/" + "MavenPro-Regular.ttf");
			_view.setTypeface(font);
			_view.setTextSize(14);
			_view.setTextColor(Color.WHITE);
		}
	} // configureSmallText

	/**
	 * Same as configureSmallText but with the bold MavenPro face.
	 */
	public static void configureSmallBoldText(Context _context, TextView _view)
	{
		if (_view == null)
			TT.errorNullValue("TTUI.configureSmallText", "_view");
		else
		{
			Typeface font = Typeface.createFromAsset(_context.getAssets(), "fonts/" + "MavenPro-Bold.ttf");
			_view.setTypeface(font);
			_view.setTextSize(14);
			_view.setTextColor(Color.WHITE);
		}
	} // configureSmallBoldText

	/**
	 * Ubuntu Bold at size 16. The text color is left unchanged; _activity must not be null.
	 */
	public static void configureMediumText(Activity _activity, TextView _view)
	{
		if (_view == null)
			TT.errorNullValue("TTUI.configureMediumText", "_view");
		else
		{
			Typeface font = Typeface.createFromAsset(_activity.getAssets(), "fonts/" + "Ubuntu-Bold.ttf");
			_view.setTypeface(font);
			_view.setTextSize(16);
		}
	} // configureMediumText

	/**
	 * Ubuntu Bold at size 20, matching the navigation bar title. The color is left unchanged.
	 */
	public static void configureBigText(Activity _activity, TextView _view)
	{
		if (_view == null)
			TT.errorNullValue("TTUI.configureBigText", "_view");
		else
		{
			Typeface font = Typeface.createFromAsset(_activity.getAssets(), "fonts/" + "Ubuntu-Bold.ttf");
			_view.setTypeface(font);
			_view.setTextSize(20);
		}
	} // configureBigText

	/**
	 * Styles the button and keeps whatever text it already has.
	 */
	public static void configureBlueButton(Activity _context, Button _button)
	{
		configureBlueButton(_context, _button, null);
	}

	/**
	 * Checks the activity first, then the button, and logs the first null it finds. A null title
	 * leaves the button's current text.
	 */
	public static void configureBlueButton(Activity _context, Button _button, String _title)
	{
		if (_context == null)
			LogHelper.error(_context, "TTUI.configureBlueButton: _activity is NULL");
		else if (_button == null)
			LogHelper.error(_context, "TTUI.configureBlueButton: _button is NULL");
		else
		{
			Typeface font = Typeface.createFromAsset(_context.getAssets(), "fonts/" + "MavenPro-Regular.ttf");
			_button.setTypeface(font);
			_button.setTextSize(14);
			_button.setTextColor(Color.WHITE);
			if (_title != null)
				_button.setText(_title);
		}
	} // configureBlueButton

	/**
	 * Ubuntu Bold, white, at size 16. A null title leaves the current text.
	 */
	public static void configureTopButtonText(Activity _activity, TextView _textView, String _title)
	{
		if (_activity == null)
			LogHelper.error(_activity, "TTUI.configureTopButtonText: _activity is NULL");
		else if (_textView == null)
			LogHelper.error(_textView, "TTUI.configureTopButtonText: _textView is NULL");
		else
		{
			Typeface font = Typeface.createFromAsset(_activity.getAssets(), "fonts/" + "Ubuntu-Bold.ttf");
			_textView.setTypeface(font);
			_textView.setTextSize(16);
			_textView.setTextColor(Color.WHITE);
			if (_title != null)
				_textView.setText(_title);
		}
	} // configureTopButtonText

	/**
	 * Table title, table subtitle and header title share MavenPro Regular at size 14 and differ
	 * only in color: black here, gray for the subtitle and white for the header.
	 */
	public static void configureTableTitle(Context _context, TextView _textView)
	{
		if (_context == null)
			LogHelper.error(_context, "TTUI.configureTableTitle: _activity is NULL");
		else if (_textView == null)
			LogHelper.error(_context, "TTUI.configureTableTitle: _textView is NULL");
		else
		{
			Typeface font = Typeface.createFromAsset(_context.getAssets(), "fonts/" + "MavenPro-Regular.ttf");
			_textView.setTypeface(font);
			_textView.setTextSize(14);
			_textView.setTextColor(Color.BLACK);
		}
	} // configureTableTitle

	public static void configureTableSubtitle(Context _context, TextView _textView)
	{
		if (_context == null)
			LogHelper.error(_context, "TTUI.configureTableSubtitle: _activity is NULL");
		else if (_textView == null)
			LogHelper.error(_context, "TTUI.configureTableSubtitle: _textView is NULL");
		else
		{
			Typeface font = Typeface.createFromAsset(_context.getAssets(), "fonts/" + "MavenPro-Regular.ttf");
			_textView.setTypeface(font);
			_textView.setTextSize(14);
			_textView.setTextColor(Color.GRAY);
		}
	} // configureTableSubtitle

	public static void configureHeaderTitle(Context _context, TextView _textView)
	{
		if (_context == null)
			LogHelper.error(_context, "TTUI.configureTableSubtitle: _activity is NULL");
		else if (_textView == null)
			LogHelper.error(_context, "TTUI.configureTableSubtitle: _textView is NULL");
		else
		{
			Typeface font = Typeface.createFromAsset(_context.getAssets(), "fonts/" + "MavenPro-Regular.ttf");
			_textView.setTypeface(font);
			_textView.setTextSize(14);
			_textView.setTextColor(Color.WHITE);
		}
	}

	/**
	 * Picks a list icon from the theme that TTDB.classify gives for the location. Each of the five
	 * known themes maps to one drawable; any other classification, including null, leaves resID at
	 * 0 and returns null. _context is needed only when a theme matches.
	 */
	public static Bitmap imageForList(Context _context, Location _l)
	{
		Bitmap result = null;
		int resID = 0;
		TTDB ttdb = TTDB.instance();
		String classification = ttdb.classify(_l);
		if (StringHelper.isSame(classification, TTDB.THEME_DINING))
			resID = R.drawable.icon_home_dining;
		else if (StringHelper.isSame(classification, TTDB.THEME_SHOPPING))
			resID = R.drawable.icon_home_shopping;
		else if (StringHelper.isSame(classification, TTDB.THEME_ATTRACTIONS))
			resID = R.drawable.icon_home_attractions;
		else if (StringHelper.isSame(classification, TTDB.THEME_EVENTS))
			resID = R.drawable.icon_home_events;
		else if (StringHelper.isSame(classification, TTDB.THEME_NEIGHBOURHOODS))
			resID = R.drawable.icon_neighbourhoods;
		if (resID != 0)
			result = BitmapFactory.decodeResource(_context.getResources(), resID);
		return result;
	}

	/**
	 * Styles the calendar month label as MavenPro Black at size 16. Neither argument is checked,
	 * so both must be non-null.
	 */
	public static void configureCalendarMonthLabel(Context _context, TextView _textView)
	{
		Typeface font = Typeface.createFromAsset(_context.getAssets(), "fonts/" + "MavenPro-Black.ttf");
		_textView.setTypeface(font);
		_textView.setTextSize(16);
	}


	/**
	 * Day numbers use the same MavenPro Black face at the larger size 24. As with the month label,
	 * both arguments must be non-null.
	 */
	public static void configureCalendarDayLabel(Context _context, TextView _textView)
	{
		Typeface font = Typeface.createFromAsset(_context.getAssets(), "fonts/" + "MavenPro-Black.ttf");
		_textView.setTypeface(font);
		_textView.setTextSize(24);
	}
} // TTUI
