/*
 * Shows the locations that a TTFilter selects, with panels to change the "what", the "where", the
 * saved hotel and a text search, plus a date slider when the filter is an event filter. onCreate
 * binds the views and builds the fixed items and panels once. onResume and the onTT...Changed
 * handlers then refresh the lists, buttons and date labels from the filter. The int state decides
 * which one list is visible and which toggle button is selected; after creation the shown code
 * changes it only through _setListState. Most panel clicks write into the filter and then return
 * to the main list state.
 */
package com.dralelio.tt;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.devsmart.android.ui.HorizontalListView;
import com.syvito.common.AbstractItem;
import com.syvito.common.ItemGeneric;
import com.syvito.common.Location;
import com.syvito.common.Theme;
import com.syvito.helper.DateHelper;
import com.syvito.helper.LogHelper;
import com.syvito.helper.StringHelper;
import com.bravavik.db.DBBannerProvider;
import com.bravavik.misc.UIBundleHelper;
import com.bravavik.misc.UIHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class TTActivityLocations extends Activity implements DatePickerDialog.OnDateSetListener, TextWatcher
{
	/**
	 * Replaced by the filter's title in _configureNavigationBar, so this initial text is never
	 * shown once onCreate has run.
	 */
	public String 					lActivityTitle											= "Locations";
	
	public static String 			lErrorBeforeToday 										= "Sorry - can't set date before today";

	public static String 			lNeighbourhoodsHeader 									= "Neighbourhoods";
	public static String 			lNearbyTitle 											= "Nearby";
	public static String 			lHotelsTitle 											= "Near my Hotel";
	public static String 			lAllTypesTitle 											= "All types";
	public static String 			lSubtypesHeaderFormat 									= "Type of %s"; // format = [WHAT]
	public static String 			lSubtypeInNeighbourhoodHeaderFormat 					= "Type of %s in %s";	// format = [WHAT] [WHERE]
	public static String 			lSubtypeNewHotelHeaderFormat 							= "Type of %s near your hotel";	// format = [WHAT]
	public static String 			lMessageNoMatches 										= "No matches";
	public static String 			lMyHotelTitle 											= "All types";
	public static String 			lHotelsHeader 											= "Hotels";
	
	/**
	 * Date slider adapter, created on the first _updateSlider call for an event filter; later
	 * calls only ask it to redraw.
	 */
	private TTCellDateAdapter 		adapter;
	/**
	 * Panel states: exactly one of the main list, what list, where list or hotels list is visible
	 * at a time, and STATE_SEARCH shows the main list together with the search box.
	 */
	protected static final int 		STATE_LIST 												= 0;
	protected static final int 		STATE_WHAT 												= 1;
	protected static final int 		STATE_WHERE 											= 2;
	protected static final int 		STATE_HOTELS 											= 3;
	protected static final int 		STATE_SEARCH 											= 4;
	/**
	 * Dialog id passed to showDialog and switched on in onCreateDialog.
	 */
	static final int 				DIALOG_DATE 											= 0;
	/**
	 * Placeholder row shown when no locations match; click handlers compare against it by identity
	 * so it never opens a detail screen.
	 */
	TTItemEmpty						emptyItem;
	TTItemEmpty						noSubtypesItem;
	ItemGeneric 					allTypesItem;
	ItemGeneric 					nearbyItem;
	ItemGeneric 					allHotelsItem;
	ItemGeneric 					hotelsItem;
	TTCellItemAdapter 				whereListViewAdapter;
	TTCellLocationAdapter 			locationCellAdapter;
	/**
	 * While true, the slider is used and the calendar block stays hidden, so _updateCalendar does
	 * nothing.
	 */
	static boolean 					USE_SLIDER 												= true;
	
	/**
	 * Set in onCreate (or by the bundle restore) and after that changed only by _setListState,
	 * which keeps the visible list and the button selection in step.
	 */
	public int 						state;

	public HorizontalListView 		uiSliderHorizontalListView;
	public View 					uiEventDateLayout;
	public TextView 				uiEventDateTextView;
	public TextView 				uiEventCountTextView;
	public ListView 				uiHotelsListView;
	public ListView 				uiWhatListView;
	public ListView 				uiWhereListView;
	public Button 					uiWhatButton;
	public Button 					uiWhereButton;
	public View 					uiSearchWrapper;
	public EditText 				uiSearchEditText;
	public ImageButton 				uiSearchButton;
	public ListView 				uiListView;
	public View 					uiButtonLayout;
	public View 					uiNavigationBar;
	public View 					uiWinterNavigationBar;
	public ImageButton 				uiDateNextButton;
	public ImageButton 				uiDatePrevButton;
	public RelativeLayout 			uiCalendarLayout;
	public TextView 				uiMonthTextView;
	public TextView 				uiDayTextView;
	public ImageButton 				uiCalendarButton;
	public ImageButton 				uiBannerCloseButton;
	public LinearLayout 			uiBannerLayout;
	public TextView 				uiBannerTitle;
	public TextView 				uiBannerSummary;
	
	public View 					uiSliderLayout;
	public Button 					uiSliderTodayButton;
	/**
	 * Shared source of every list, label and date on this screen; onCreate sets it before any
	 * _configure call because they all read it.
	 */
	TTFilter 						filter;
	
	/**
	 * Kept in a field so that the touch listener and the close button act on the banner chosen by
	 * the latest _configureBanner call.
	 */
	AbstractItem 					currentBanner;

	@Override
	public void onCreate(Bundle _bundle)
	{
		// The global context is set first, because the steps below may rely on it.
		TTDAB.instance()
				.setGlobalContext(this);

		// Window features must be requested before super.onCreate and setContentView, which is why
		// this call comes first.
		UIHelper.activityRequestFeatureNoWindow(this);
		super.onCreate(_bundle);
	
		filter = TTFilter.filterFromActivity(this);

		if (TT.isWinterCampaign(this))
			setContentView(R.layout.tt_winter_activity_locations);
		else
			setContentView(R.layout.tt_activity_locations);

		// Views are bound and their click handlers hooked up before the _configure calls, since
		// those calls read the ui fields.
		UIHelper.bindViews(this);
		UIHelper.hookupButtons(this);
		UIHelper.hookupImageButtons(this);
		UIHelper.hookupListViews(this);
	
		_configureData();
		_configureNavigationBar();
		_configureLocationsListView();
		_configureButtons();
		_configureCalendar();
		_configureSearch();

		_configureWhatData();
		_configureWhatList();
		// The where data must come before the where list, because the list holds nearbyItem and
		// hotelsItem.
		_configureWhereData();
		_configureWhereList();
		_configureHotelsData();
		_configureHotelsList();
		_configureSlider();
		_configureEventDate();
	
		if (TT.isWinterCampaign(this))
			_configureWinterCampaign();
	
		// A fresh start shows the main list; otherwise state is taken from the bundle written in
		// onSaveInstanceState.
		if (_bundle == null)
			state = STATE_LIST;
		else
			UIBundleHelper.restoreActivityStateFromBundle(this, _bundle);
		
		TTPostHelper.onCreate(this);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		TTProviderLL.instance()
				.onPause();
	}

	@Override
	public void onResume()
	{
		// The filter and the hotel may have changed while the activity was paused, so every
		// filter-driven view is rebuilt here, and _updateListState then applies the current
		// state's visibility.
		super.onResume();
		TTProviderLL.instance()
				.onResume();

		_updateButtons();
		_updateLocationsListView();
		_updateCalendar();
		_updateWhatList();
		_updateHotelsList();
		_updateSlider();
		_updateEventDate();
		_updateListState();
		
		// The banner is picked again on each resume, so a banner suppressed through the close
		// button can be replaced by another one.
		_configureBanner();
		
		TTOmniture.omnitureLogSection(filter);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		TTPostHelper.onDestroy(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle _bundle)
	{
		super.onSaveInstanceState(_bundle);
		UIBundleHelper.saveActivityStateToBundle(this, _bundle);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case DIALOG_DATE:
				// The picker opens on the filter's current date; onDateSet receives the user's
				// choice.
				Date d = filter.date();
				dialog = new DatePickerDialog(this, this, DateHelper.getYear(d), DateHelper.getMonth(d), DateHelper.getDayOfMonth(d));
				break;
			default:
				dialog = null;
		}
		return dialog;
	}

	protected void _configureBanner()
	{
		if (uiBannerLayout != null)
		{
			Display display = getWindowManager().getDefaultDisplay();
			// On displays shorter than 400 pixels the banner is hidden and no banner lookup is
			// made.
			if (display.getHeight() < 400)
			{
				uiBannerLayout.setVisibility(View.GONE);
			}
			else
			{
				// Up to two themes are collected, the filter's theme and its P theme, skipping
				// nulls; with no filter the lookup gets an empty list.
				ArrayList<Theme> bannerThemes = new ArrayList<Theme>();
				if (filter != null)
				{
					Theme theme = filter.getTheme();
					if (theme != null)
						bannerThemes.add(theme);
					theme = filter.getPTheme();
					if (theme != null)
						bannerThemes.add(theme);
				}
				currentBanner = DBBannerProvider.instance().bannerForThemes(bannerThemes);
				if (currentBanner == null)
				{
					uiBannerLayout.setVisibility(View.GONE);
				}
				else
				{
					uiBannerLayout.setVisibility(View.VISIBLE);
					uiBannerLayout.setOnTouchListener(new View.OnTouchListener()
					{

						@Override
						public boolean onTouch(View v, MotionEvent event)
						{
							boolean	done	= false;
							// The banner link opens on touch down and the event is consumed; touch
							// up restores the idle background; every other action returns false.
							if (event.getAction() == MotionEvent.ACTION_DOWN)
							{
								uiBannerLayout.setBackgroundColor(Color.rgb(16, 144, 181));
								if (currentBanner != null)
								{
									TTOmniture.omnitureLogEvent("Banner:" + currentBanner.getTitle());
									TT.doShowWeb(TTActivityLocations.this, currentBanner.getString("url", null));
								}
								done = true;
							}
							else if (event.getAction() == MotionEvent.ACTION_UP)
							{
								uiBannerLayout.setBackgroundColor(Color.rgb(21, 172, 217));
								done = true;
							}
							return done;
						}
					});
					uiBannerTitle.setText(StringHelper.unnulled(currentBanner.getTitle()));
					uiBannerSummary.setText(StringHelper.unnulled(currentBanner.getSummary()));
				}
			}
		}
	}
	
	protected void _configureWinterCampaign()
	{
		if (TT.isWinterCampaign(this))
		{
			// The check repeats the caller's condition, so this stays harmless if it is called
			// elsewhere.
			UIHelper.makeVisible(uiButtonLayout, false);
		}
	}

	protected void _configureData()
	{
		if (emptyItem == null)
			emptyItem = new TTItemEmpty(lMessageNoMatches);
	}

	protected void _configureNavigationBar()
	{
		lActivityTitle = filter.getTitle();
		TTUI.configureNavigationBarTitle(this, lActivityTitle);
		TTUI.configureNavigationBarBookmarks(this, true);
		TTUI.configureNavigationBarBack(this, true);
	}

	/**
	 * Sets the visibility of all five views on each call, so no earlier state leaves a stray list
	 * showing; unknown values fall back to the main list.
	 */
	protected void _updateListState()
	{
		switch (state)
		{
			case STATE_WHAT:
				UIHelper.makeVisible(uiListView, false);
				UIHelper.makeVisible(uiWhatListView, true);
				UIHelper.makeVisible(uiWhereListView, false);
				UIHelper.makeVisible(uiHotelsListView, false);
				UIHelper.makeVisible(uiSearchWrapper, false);
				break;
			case STATE_WHERE:
				UIHelper.makeVisible(uiListView, false);
				UIHelper.makeVisible(uiWhatListView, false);
				UIHelper.makeVisible(uiWhereListView, true);
				UIHelper.makeVisible(uiHotelsListView, false);
				UIHelper.makeVisible(uiSearchWrapper, false);
				break;
			case STATE_HOTELS:
				UIHelper.makeVisible(uiListView, false);
				UIHelper.makeVisible(uiWhatListView, false);
				UIHelper.makeVisible(uiWhereListView, false);
				UIHelper.makeVisible(uiHotelsListView, true);
				UIHelper.makeVisible(uiSearchWrapper, false);
				break;
			case STATE_SEARCH:
				UIHelper.makeVisible(uiListView, true);
				UIHelper.makeVisible(uiWhatListView, false);
				UIHelper.makeVisible(uiWhereListView, false);
				UIHelper.makeVisible(uiHotelsListView, false);
				UIHelper.makeVisible(uiSearchWrapper, true);
				break;
			default:
				UIHelper.makeVisible(uiListView, true);
				UIHelper.makeVisible(uiWhatListView, false);
				UIHelper.makeVisible(uiWhereListView, false);
				UIHelper.makeVisible(uiHotelsListView, false);
				UIHelper.makeVisible(uiSearchWrapper, false);
				break;
		}
	}
	
	protected void _setListState(int _state)
	{
		// Switching to the current state does nothing. When leaving search, the keyboard is hidden
		// before the switch. Focus is requested only after the search box has been made visible.
		if (state != _state)
		{
			if (state == STATE_SEARCH)
				UIHelper.keyboardHide(this, uiSearchEditText);
			state = _state;
			_updateListState();
			_updateButtons();
			if (state == STATE_SEARCH && uiSearchEditText != null)
				uiSearchEditText.requestFocus();
		}
	}

	protected void _configureLocationsListView()
	{
	}

	protected void _updateLocationsListView()
	{
		List<? extends AbstractItem> items = null;

		// The search text is used only in search state and only when it is not empty; otherwise
		// the full filter list is shown.
		if (state == STATE_SEARCH)
		{
			String search = uiSearchEditText.getText()
					.toString();

			if (StringHelper.isNotEmpty(search))
				items = filter.getLocationsSearch(search);
		}
	
		if (items == null)
			items = filter.getLocations();

		int flags = 0;
		if (TT.isWinterCampaign(this))
			flags |= TTAbstractHolder.FLAG_WINTER_CAMPAIGN;
	
		// Distance to the location is shown only when the filter is set to "near my hotel".
		if (filter.where() == TTFilter.Where.NearbyMyHotel)
			flags |= TTAbstractHolder.FLAG_DISTANCE_TO_LOCATION;
	
		if (locationCellAdapter == null)
		{
			// An empty result is swapped for a single emptyItem row so the list shows "No
			// matches". Flags are not applied in that case, so the last flags stay on the adapter.
			if (items.size() != 0)
			{
				locationCellAdapter = new TTCellLocationAdapter(this, items);
				locationCellAdapter.setFlags(flags);
			}
			else
			{
				ArrayList<TTItemEmpty> empties = new ArrayList<TTItemEmpty>();
				empties.add(emptyItem);
				locationCellAdapter = new TTCellLocationAdapter(this, empties);
			}
			uiListView.setAdapter(locationCellAdapter);
		}
		else
		{
			if (items.size() != 0)
			{
				locationCellAdapter.setLocations(items);
				locationCellAdapter.setFlags(flags);
			}
			else
			{
				ArrayList<TTItemEmpty> empties = new ArrayList<TTItemEmpty>();
				empties.add(emptyItem);
				locationCellAdapter.setLocations(empties);
			}
		}
		Bitmap icon = null;
		// The icon is taken from the "what" theme, falling back to the filter's main theme when
		// there is no what theme or it has no icon.
		Theme t = filter.getWhatTheme();
		if (t != null)
			icon = TTProviderIcon.instance()
					.iconForTheme(this, t);
		if (t == null || icon == null)
		{
			t = filter.getTheme();
			icon = TTProviderIcon.instance()
					.iconForTheme(this, t);
		}
		locationCellAdapter.setForceIcon(icon);
	
		// The count comes from the real result list, not the placeholder, e.g. 0 hides the label,
		// 1 gives "1 event" and 3 gives "3 events".
		if (uiEventCountTextView != null)
		{
			if (items.size() == 0)
				UIHelper.makeVisible(uiEventCountTextView, false);
			else
				if (items.size() == 1)
				{
					UIHelper.makeVisible(uiEventCountTextView, true);
					uiEventCountTextView.setText("1 event");
				}
				else
				{
					UIHelper.makeVisible(uiEventCountTextView, true);
					uiEventCountTextView.setText(String.format("%d events", items.size()));
				}
		}
	}

	protected void _configureCalendar()
	{
		if (USE_SLIDER)
		{
			UIHelper.makeVisible(uiCalendarLayout, false);
		}
		else
		{
			if (!filter.isEvent())
			{
				UIHelper.makeVisible(uiCalendarLayout, false);
			}
			else
			{
				UIHelper.makeVisible(uiCalendarLayout, true);
				if (uiMonthTextView != null)
					TTUI.configureCalendarMonthLabel(this, uiMonthTextView);
				if (uiDayTextView != null)
					TTUI.configureCalendarDayLabel(this, uiDayTextView);
			}
		}
	}

	protected void _updateCalendar()
	{
		if (!USE_SLIDER && filter.isEvent())
		{
			if (uiDatePrevButton != null)
				uiDatePrevButton.setEnabled(filter.canDatePrev());
	
			Date d = filter.date();
			if (uiMonthTextView != null)
			{
				// Inside the current year the month label is just "MMM"; in other years the year
				// is added as "MMM yyyy".
				if (filter.isThisYear())
					uiMonthTextView.setText(new SimpleDateFormat("MMM").format(d));
				else
					uiMonthTextView.setText(new SimpleDateFormat("MMM yyyy").format(d));
			}
			if (uiDayTextView != null)
				uiDayTextView.setText(new SimpleDateFormat("dd").format(d));
		}
	}

	protected void _configureButtons()
	{
		TTUI.configureBlueButton(this, uiWhatButton);
		TTUI.configureBlueButton(this, uiWhereButton);
	}

	protected void _updateButtons()
	{
		if (uiWhereButton == null)
			LogHelper.error(true, this, "_updateButtons", "uiWhereList is null");
		else
			if (uiWhatButton == null)
				LogHelper.error(true, this, "_updateButtons", "uiWhatButton is null");
			else
			{
				uiWhereButton.setText(filter.whereText());
				uiWhatButton.setText(filter.whatText());
				// The hotels state also selects the where button, because the hotels list is
				// opened from the where list.
				switch (state)
				{
					case STATE_WHAT:
						uiWhereButton.setSelected(false);
						uiWhatButton.setSelected(true);
						// uiSearchButton is used here without a null check, unlike the two buttons
						// checked above.
						uiSearchButton.setSelected(false);
						break;
					case STATE_WHERE:
					case STATE_HOTELS:
						uiWhereButton.setSelected(true);
						uiWhatButton.setSelected(false);
						uiSearchButton.setSelected(false);
						break;
					case STATE_SEARCH:
						uiWhereButton.setSelected(false);
						uiWhatButton.setSelected(false);
						uiSearchButton.setSelected(true);
						break;
					default:
						uiWhereButton.setSelected(false);
						uiWhatButton.setSelected(false);
						uiSearchButton.setSelected(false);
						break;
				}
			}
	}
	
	public void uiWhereButton_onClick(Button _button)
	{
		// Each toggle closes its own panel when it is already open; the where button also closes
		// the hotels panel reached from it.
		if (state == STATE_WHERE || state == STATE_HOTELS)
			_setListState(STATE_LIST);
		else
			_setListState(STATE_WHERE);
	}
	
	public void uiWhatButton_onClick(Button _button)
	{
		if (state == STATE_WHAT)
			_setListState(STATE_LIST);
		else
			_setListState(STATE_WHAT);
	}
	
	public void uiSearchButton_onClick(ImageButton _imageButton)
	{
		if (state == STATE_SEARCH)
		{
			// After leaving search the state is no longer STATE_SEARCH, so this refresh brings
			// back the full filter list.
			_setListState(STATE_LIST);
			_updateLocationsListView();
		}
		else
			if (uiSearchEditText != null)
			{
				// Clearing the text fires onTextChanged while still outside search state, which
				// resets the list to the full results before the search box opens.
				uiSearchEditText.setText("");
				_setListState(STATE_SEARCH);
				UIHelper.keyboardShow(this, uiSearchEditText);
			}
	}

	public void uiListView_onItemClick(ListView _listView, Object _item)
	{
		LogHelper.debug(false, this, "CLICKED", "_item=", _item);
		// The no-matches placeholder is an AbstractItem too, so it is excluded by identity.
		if (_item instanceof AbstractItem && _item != emptyItem)
		{
			TT.doGoDetail(this, ((AbstractItem) _item).getGUID());
		}
	}

	public void uiDateNextButton_onClick(ImageButton _imageButton)
	{
		LogHelper.debug(true, this, "CLICKED", "_item=", _imageButton);
	
		filter.doDateNext();
	}

	public void uiDatePrevButton_onClick(ImageButton _imageButton)
	{
		LogHelper.debug(true, this, "CLICKED", "_item=", _imageButton);
	
		filter.doDatePrev();
	}

	public void uiCalendarButton_onClick(ImageButton _imageButton)
	{
		LogHelper.debug(true, this, "CLICKED", "_item=", _imageButton);
	
		showDialog(DIALOG_DATE);
	}

	public void uiBannerCloseButton_onClick(ImageButton _imageButton)
	{
		LogHelper.debug(true, this, "CLICKED", "_item=", _imageButton);
	
		if (uiBannerLayout != null)
		{
			uiBannerLayout.setVisibility(View.GONE);
			DBBannerProvider.instance()
					.suppressBanner(currentBanner);
		}
	}

	public void onTTFilterChanged(Intent _intent)
	{
		LogHelper.debug(true, this, "TTActivityLocations.onTTFilterChanged", "called");
		
		// Refreshes everything that reads the filter but leaves state as it is, so whichever panel
		// is open stays open.
		_updateButtons();
		_updateCalendar();
		_updateLocationsListView();
		_updateWhatList();
		_updateHotelsList();
		_updateEventDate();
		_updateSlider();
		TTOmniture.omnitureLogSection(filter);
	}

	public void onTTHotelChanged(Intent _intent)
	{
		_updateHotel();
		// _updateHotel changes hotelsItem's summary in place, so the where adapter only needs to
		// redraw.
		if (whereListViewAdapter != null)
			whereListViewAdapter.notifyDataSetChanged();
		TTOmniture.omnitureLogSection(filter);
	}

	public void onTTLLChanged(Intent _intent)
	{
		LogHelper.debug(true, this, "TTActivityLocations.onTTLLChanged", "called");
		
		_updateWhatList();
		_updateLocationsListView();
		_updateButtons();
	}

	@Override
	public void onDateSet(DatePicker _datePicker, int _year, int _monthOfYear, int _dayOfMonth)
	{
		LogHelper.debug(true, this, "TTActivityLocations.onDateSet", "called");
		Date d = DateHelper.makeDate(_year, _monthOfYear, _dayOfMonth);
		// Dates for which compareDate against the filter's minimum returns zero or less are
		// refused with a toast, so the minimum date itself is refused too.
		if (DateHelper.compareDate(d, filter.minDate()) <= 0)
		{
			UIHelper.showMinorIssueToast(this, lErrorBeforeToday);
		}
		else
		{
			filter.setDate(d);
		}
	}

	public void _configureSearch()
	{
		if (uiSearchEditText != null)
			uiSearchEditText.addTextChangedListener(this);
	}

	@Override
	public void afterTextChanged(Editable e)
	{
		String s = e.toString();
		// Everything from the first newline to the end is cut, e.g. "pizza\nabc" becomes "pizza",
		// and the keyboard is hidden. The edit calls the watcher again, and that second pass finds
		// no newline.
		int nx = s.indexOf("\n");
		if (nx > -1)
		{
			e.replace(nx, s.length(), "", 0, 0);
			UIHelper.keyboardHide(this, uiSearchEditText);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		LogHelper.debug(true, this, "onTextChanged", "search=", s);
		// Runs on every keystroke and on programmatic setText, re-running the search each time.
		_updateLocationsListView();
	}

	public void uiWhatListView_onItemClick(ListView _listView, Object _item)
	{
		LogHelper.debug(true, this, "CLICKED", "_item=", _item);
		if (_item instanceof AbstractItem)
		{
			// The "no subtypes" row returns early, leaving the what panel open and the filter
			// unchanged.
			if (_item == allTypesItem)
				filter.setWhatAll();
			else
			{
				if (_item == noSubtypesItem)
					return;
				else
					filter.setWhatTheme(((AbstractItem) _item).getGUID());
			}
			_setListState(STATE_LIST);
		}
	}

	private void _configureWhatData()
	{
		if (allTypesItem == null)
		{
			allTypesItem = new ItemGeneric();
			allTypesItem.title = lAllTypesTitle;
			noSubtypesItem = new TTItemEmpty("No subtypes for this Neighbourhood");
		}
	}

	private void _configureWhatList()
	{
	}

	private void _updateWhatList()
	{
		if (uiWhatListView != null)
		{
			// headers[i] labels the section itemss[i]; the first section has an empty header and
			// only the "all types" item.
			List<String> headers = new ArrayList<String>();
			headers.add("");
			List<AbstractItem> actions = new ArrayList<AbstractItem>();
			actions.add(allTypesItem);
	
			List<List<? extends AbstractItem>> itemss = new ArrayList<List<? extends AbstractItem>>();
			itemss.add(actions);
	
			List<Theme> subthemes = filter.getSubthemesRestrictedByFilter();
			if (subthemes != null && subthemes.size() > 0)
			{
				TTProviderIcon tip = TTProviderIcon.instance();
				HashMap<String, List<Theme>> map = new HashMap<String, List<Theme>>();
				for (Theme subtheme : subthemes)
				{
					// Subthemes are grouped by the icon provider's group name, with null mapped to
					// "". For example, A in "Bars", B in null and C in "Bars" gives {"": [B],
					// "Bars": [A, C]}.
					String group = StringHelper.unnulled(tip.groupForTheme(subtheme));
					List<Theme> group_themes = map.get(group);
					if (group_themes == null)
					{
						group_themes = new ArrayList<Theme>();
						map.put(group, group_themes);
					}
					group_themes.add(subtheme);
				}

				List<String> groups = new ArrayList<String>();
				groups.addAll(map.keySet());
				// Sorting puts the "" group first. Its heading is then built from the filter's
				// title, and, for a neighbourhood filter, from the neighbourhood's name.
				Collections.sort(groups);

				for (String group : groups)
				{
					itemss.add(map.get(group));
					if (StringHelper.isEmpty(group))
						switch (filter.where())
						{
							case NearbyMyHotel:
								group = String.format(lSubtypeNewHotelHeaderFormat, filter.getTitle());
								break;
							case Neighbourhood:
								group = String.format(lSubtypeInNeighbourhoodHeaderFormat, filter.getTitle(), filter.getWhereNeighbourhoodName());
								break;
							default:
								group = String.format(lSubtypesHeaderFormat, filter.getTitle());
								break;
						}
					headers.add(group);
				}
			}
			// A new adapter is built on each call rather than updating the old one.
			TTCellItemAdapter adapter = new TTCellItemAdapter(this, itemss, headers, TTCellItemHolder.class);
			adapter.setFlags(TTAbstractHolder.FLAG_SHOW_THEME_ICON);
			uiWhatListView.setAdapter(adapter);
		}
	}

	public void uiWhereListView_onItemClick(ListView _listView, Object _item)
	{
		LogHelper.debug(false, this, "CLICKED", "_item=", _item);
		if (_item instanceof AbstractItem)
		{
			if (_item == hotelsItem)
			{
				// Opens the hotel picker without touching the filter; the filter changes only when
				// a hotel is chosen.
				_setListState(STATE_HOTELS);
			}
			else
			{
				if (_item == nearbyItem)
					filter.setWhereNearbyMe();
				else
				{
					List<? extends AbstractItem> neighbourhoods = TTDB.instance()
							.neighbourhoods();
					// Other rows must be one of the database's neighbourhoods. Anything else shows
					// a toast but still returns to the list.
					if (neighbourhoods.contains(_item))
					{
						AbstractItem item = (AbstractItem) _item;
						filter.setWhereNeighbourhood(item.getGUID());
					}
					else
						UIHelper.showInternalIssueToast(this, "A glitch occurred");
				}
				_setListState(STATE_LIST);
			}
		}
	}

	private void _configureWhereData()
	{
		if (nearbyItem == null)
		{
			nearbyItem = new ItemGeneric();
			nearbyItem.title = lNearbyTitle;
	
			hotelsItem = new ItemGeneric();
			hotelsItem.title = lHotelsTitle;
			// Fills the hotel row's summary with the saved hotel's title, if there is one.
			_updateHotel();
		}
	}
	
	private void _configureWhereList()
	{
		if (uiWhereListView != null)
		{
			// Event filters get only the nearby and hotel rows. Other filters also get a
			// neighbourhood section. This list is built once in onCreate and is not rebuilt on
			// resume.
			if (filter.isEvent())
			{
				List<String> headers = new ArrayList<String>();
				headers.add("");
		
				List<AbstractItem> actions = new ArrayList<AbstractItem>();
				actions.add(nearbyItem);
				actions.add(hotelsItem);
		
				List<List<? extends AbstractItem>> itemss = new ArrayList<List<? extends AbstractItem>>();
				itemss.add(actions);
		
				whereListViewAdapter = new TTCellItemAdapter(this, itemss, headers, TTCellItemHolder.class);
				uiWhereListView.setAdapter(whereListViewAdapter);
			}
			else
			{
				List<String> headers = new ArrayList<String>();
				headers.add("");
				headers.add(lNeighbourhoodsHeader);
	
				List<AbstractItem> actions = new ArrayList<AbstractItem>();
				actions.add(nearbyItem);
				actions.add(hotelsItem);
	
				List<List<? extends AbstractItem>> itemss = new ArrayList<List<? extends AbstractItem>>();
				itemss.add(actions);
				itemss.add(filter.getNeighbourhoodsInFilter());
	
				whereListViewAdapter = new TTCellItemAdapter(this, itemss, headers, TTCellItemHolder.class);
				uiWhereListView.setAdapter(whereListViewAdapter);
			}
		}
	}
	
	private void _updateHotel()
	{
		if (hotelsItem != null)
		{
			String hotelGUID = TT.getMyHotel();
			Location hotel = TTDB.instance().locationByGUID(hotelGUID);
			// When no saved hotel is found, the summary is left as it was.
			if (hotel != null)
			{
				hotelsItem.summary = hotel.getTitle();
			}
		}
	}

	public void uiHotelsListView_onItemClick(ListView _listView, Object _item)
	{
		if (_item instanceof AbstractItem)
		{
			AbstractItem item = (AbstractItem) _item;
			// The chosen hotel is saved before the filter switches to "near my hotel".
			TT.setMyHotel(this, item.getGUID());
			filter.setWhereNearbyMyHotel();
			_setListState(STATE_LIST);
		}
	}

	private void _configureHotelsData()
	{
		if (allHotelsItem == null)
		{
			allHotelsItem = new ItemGeneric();
			allHotelsItem.title = lMyHotelTitle;
		}
	}

	void _configureHotelsList()
	{
	}

	void _updateHotelsList()
	{
		if (uiHotelsListView != null)
		{
			Location hotel = TTDB.instance().locationByGUID(TT.getMyHotel());
			List<String> headers = new ArrayList<String>();
			List<List<? extends AbstractItem>> itemss = new ArrayList<List<? extends AbstractItem>>();
			// With no saved hotel the panel is one unnamed section of all hotels. Otherwise the
			// saved hotel gets its own first section and then appears again in the full hotels
			// list.
			if (hotel == null)
			{
				headers.add("");
				itemss.add(TTDB.instance().hotels());
			}
			else
			{
				headers.add("My Hotel");
				headers.add(lHotelsHeader);
				List<AbstractItem> myHotelList = new ArrayList<AbstractItem>();
				myHotelList.add(hotel);
				itemss.add(myHotelList);
		
				itemss.add(TTDB.instance().hotels());
			}
			uiHotelsListView.setAdapter(new TTCellItemAdapter(this, itemss, headers, TTCellItemHolder.class));
		}
	}

	public void uiSliderTodayButton_onClick(Button _button)
	{
		// Sets the filter date to the current moment, time of day included.
		filter.setDate(new Date());
	}

	protected void _configureEventDate()
	{
		if (uiEventDateTextView != null)
		{
			// The layout's text colors are saved and put back after configureSmallText, so that
			// call cannot change them.
			ColorStateList colors = uiEventDateTextView.getTextColors();
			TTUI.configureSmallText(this, uiEventDateTextView);
			uiEventDateTextView.setTextColor(colors);
		
			colors = uiEventCountTextView.getTextColors();
			TTUI.configureSmallText(this, uiEventCountTextView);
			uiEventCountTextView.setTextColor(colors);
		
			// The date row is visible only for event filters.
			UIHelper.makeVisible(uiEventDateLayout, filter.isEvent());
		}
	}

	protected void _updateEventDate()
	{
		if (uiEventDateTextView != null)
		{
			// Builds "<weekday>, <day> <month> <year>" from the filter's date using the DateHelper
			// formatters.
			String formatted = String.format("%s, %d %s %d", DateHelper.formatWeekday(filter.date()), DateHelper.getDayOfMonth(filter.date()),
					DateHelper.formatMonth(filter.date()), DateHelper.getYear(filter.date()));
			uiEventDateTextView.setText(formatted);
		}
	}

	protected void _configureSlider()
	{
		if (uiSliderLayout != null && uiSliderHorizontalListView != null)
		{
			if (!filter.isEvent())
			{
				UIHelper.makeVisible(uiSliderLayout, false);
				UIHelper.makeVisible(uiEventDateLayout, false);
			}
			else
			{
				UIHelper.makeVisible(uiSliderLayout, true);
				UIHelper.makeVisible(uiEventDateLayout, true);
				if (uiSliderTodayButton != null)
				{
					ColorStateList colors = uiSliderTodayButton.getTextColors();
					TTUI.configureSmallText(this, uiSliderTodayButton);
					uiSliderTodayButton.setTextColor(colors);
				}
			}
		}
	}

	protected void _updateSlider()
	{
		// Builds 180 consecutive days starting now: index 0 is the current time and index 179 is
		// 179 days later.
		if (filter.isEvent() && uiSliderLayout != null && uiSliderHorizontalListView != null)
		{
			final List<Date> dates = new ArrayList<Date>();
			Calendar current = Calendar.getInstance();
			for (int i = 0; i < 180; i++)
			{
				dates.add(current.getTime());
				current.add(Calendar.DAY_OF_YEAR, 1);
			}
			// Only the first call's list reaches the adapter and the click listener. Later lists
			// are built but not handed over, and the adapter is only asked to redraw.
			if (adapter == null)
			{
				adapter = new TTCellDateAdapter(this, dates, filter);
				uiSliderHorizontalListView.setAdapter(adapter);
				uiSliderHorizontalListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> adapterView, View view, int _position, long _id)
					{
						// The tapped position indexes the captured list. The adapter redraws so
						// that the new selected date is shown.
						Date date = dates.get(_position);
						filter.setDate(date);
						adapter.notifyDataSetChanged();
					}
				});
			}
			else
				adapter.notifyDataSetChanged();
		}
	}

}
