/*
 * Drives a map screen that pairs a list of locations with a map and three chooser lists: what to
 * query, where to look, and which hotel to use. A shared filter object holds the chosen query and
 * place; button and list taps either change that filter or change the integer state, and
 * _setListState keeps the four list views and the two button highlights in step with that state.
 * Intent callbacks such as onTTFilterChanged, onTTQueryUpdated and onTTLLChanged rebuild the
 * location list and push the same items to the map provider. onCreate must bind the views before
 * any _configure step runs, and onResume repeats the refreshes.
 */
package com.dralelio.tt;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.syvito.common.AbstractItem;
import com.syvito.common.ItemGeneric;
import com.syvito.common.Location;
import com.syvito.helper.LogHelper;
import com.syvito.helper.StringHelper;
import com.bravavik.misc.UIBundleHelper;
import com.bravavik.misc.UIHelper;
import com.google.android.maps.MapActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TTActivityServices extends MapActivity {

  /**
   * Values for state; exactly one of the four list views is visible per value, and any value
   * outside these falls to the locations-list layout through the default branches.
   */
  protected static final int STATE_LIST = 0;
  protected static final int STATE_QUERY = 1;
  protected static final int STATE_WHERE = 2;
  protected static final int STATE_HOTELS = 3;

  public static String lQueryHeader = "Select a service";
  public static String lMessageNoMatches = "No matches";
  public static String lMessageQuerying = "Querying...";
  static String lActivityTitle = "Services";

  public View uiMap;
  TTProviderMap mapProvider;

  /**
   * Passed to every map update once set; it stays null until onTTItemTapped receives a non-empty
   * GUID.
   */
  public String highlightedGUID = null;

  public Button uiWhereButton;
  public Button uiWhatButton;

  public RelativeLayout uiCalendarLayout;

  public ListView uiListView;
  TTCellLocationAdapter locationCellAdapter;

  public ListView uiWhatListView;

  /**
   * Placeholder rows for an empty location list: queryingItem while the filter reports a query in
   * progress, emptyItem otherwise.
   */
  TTItemEmpty emptyItem;
  TTItemEmpty queryingItem;

  TTFilter filter;
  /**
   * Holds one of the STATE_ values; change it through _setListState so the views and buttons are
   * refreshed together.
   */
  public int state;

  String lNeighbourhoodsHeader = "Neighbourhoods";
  String lNearbyTitle = "Nearby";
  String lHotelsTitle = "Hotels";
  String lMyHotelTitle = "All types";

  String lHotelsHeader = "Hotels";

  public ListView uiWhereListView;
  TTCellItemAdapter whereListViewAdapter;
  /**
   * Fixed action rows at the top of the where list; clicks are recognised by reference, not by
   * equality, so these exact instances must be the ones handed to the adapter.
   */
  ItemGeneric nearbyItem;
  ItemGeneric hotelsItem;

  public ListView uiHotelsListView;

  ItemGeneric allHotelsItem;

  @Override
  public void onCreate(Bundle _bundle) {
    // Runs first, so every later step of creation runs with this activity registered as the global
    // context.
    TTDAB.instance().setGlobalContext(this);

    // Called ahead of setContentView; Android accepts window feature requests only before content
    // is set.
    UIHelper.activityRequestFeatureNoWindow(this);

    super.onCreate(_bundle);

    this.filter = TTFilterQuery.instance();

    setContentView(R.layout.tt_activity_services);

    // The _configure calls below read the public ui* fields, so binding and the hookups come
    // first.
    UIHelper.bindViews(this);
    UIHelper.hookupButtons(this);
    UIHelper.hookupImageButtons(this);
    UIHelper.hookupListViews(this);

    this.mapProvider = new TTProviderMap();
    this.mapProvider.configure(this);

    // Order matters: the where and hotel data steps create the items that the matching list steps
    // put into their adapters.
    this._configureData();
    this._configureNavigationBar();
    this._configureLocationsListView();
    this._configureButtons();
    this._configureCalendar();
    this._configureQueryData();
    this._configureQueryList();
    this._configureWhereData();
    this._configureWhereList();
    this._configureHotelsData();
    this._configureHotelsList();

    if (_bundle == null) {
      // Fresh start: clear the global filter query
      // and show the query list.
      this.filter.setQuery(null);
      this.state = STATE_QUERY;
    }
    else {
      // On recreation the saved state is restored from the bundle instead, and the filter query is
      // not touched here.
      UIBundleHelper.restoreActivityStateFromBundle(this, _bundle);
    }
    
    // Paired with TTPostHelper.onDestroy in onDestroy.
    TTPostHelper.onCreate(this);
  }

  @Override
  protected void onPause() {
    super.onPause();

    // Paired with the TTProviderLL onResume call in onResume.
    TTProviderLL.instance().onPause();
  }

  @Override
  public void onResume() {
    super.onResume();

    TTProviderLL.instance().onResume();
    
    // The immediate map update with null arguments runs before the delayed update that
    // _updateLocationsListView posts when locations exist, so the location list is what the map
    // ends up with.
    this._updateButtons();
    this._updateLocationsListView();
    this._updateListState();
    this.mapProvider.update(this, null, null, false);
    
    TTOmniture.omnitureLogSection(this.filter);
  }
  
  @Override
  protected void onDestroy() {
    super.onDestroy();
    
    TTPostHelper.onDestroy(this);
  }

  @Override
  protected boolean isRouteDisplayed() {
    // MapActivity asks whether a route is shown; this screen reports none.
    return false;
  }

  @Override
  protected void onSaveInstanceState(Bundle _bundle) {
    super.onSaveInstanceState(_bundle);
    UIBundleHelper.saveActivityStateToBundle(this, _bundle);
  }

  protected void _configureData() {
    // Guarded so the placeholders are created only once per instance.
    if (this.emptyItem == null) {
      this.emptyItem = new TTItemEmpty(lMessageNoMatches);
      this.queryingItem = new TTItemEmpty(lMessageQuerying);
    }
  }
  
  protected void _configureCalendar() {
    // The calendar layout is hidden for this screen.
    UIHelper.makeVisible(uiCalendarLayout, false);
  }

  protected void _configureNavigationBar() {
    TTUI.configureNavigationBarTitle(this, lActivityTitle);
    TTUI.configureNavigationBarBookmarks(this, true);
    TTUI.configureNavigationBarBack(this, true);
  }

  protected void _updateListState() {
    switch (this.state) {
      case STATE_QUERY:
        UIHelper.makeVisible(this.uiListView, false);
        UIHelper.makeVisible(this.uiWhatListView, true);
        UIHelper.makeVisible(this.uiWhereListView, false);
        UIHelper.makeVisible(this.uiHotelsListView, false);
        break;

      case STATE_WHERE:
        UIHelper.makeVisible(this.uiListView, false);
        UIHelper.makeVisible(this.uiWhatListView, false);
        UIHelper.makeVisible(this.uiWhereListView, true);
        UIHelper.makeVisible(this.uiHotelsListView, false);
        break;

      case STATE_HOTELS:
        UIHelper.makeVisible(this.uiListView, false);
        UIHelper.makeVisible(this.uiWhatListView, false);
        UIHelper.makeVisible(this.uiWhereListView, false);
        UIHelper.makeVisible(this.uiHotelsListView, true);
        break;

      case STATE_LIST:
      default:
        UIHelper.makeVisible(this.uiListView, true);
        UIHelper.makeVisible(this.uiWhatListView, false);
        UIHelper.makeVisible(this.uiWhereListView, false);
        UIHelper.makeVisible(this.uiHotelsListView, false);
        break;
    }
  }

  protected void _setListState(int _state) {
    // Skips the refresh when the state is unchanged; for example, calling with STATE_LIST while
    // already in STATE_LIST does nothing.
    if (this.state != _state) {
      this.state = _state;
      this._updateListState();
      this._updateButtons();
    }
  }

  protected void _configureLocationsListView() {
  }

  protected void _updateLocationsListView() {
    // The adapter is rebuilt from the filter on each call rather than updated in place.
    final List<? extends AbstractItem> ls = this.filter.getLocations();

    // Null and empty lists are treated alike: the list gets a single placeholder row and the map
    // is given an empty list.
    if (ls == null || ls.size() == 0) {
      List<TTItemEmpty> nls = new ArrayList<TTItemEmpty>();
      if (this.filter.isQuerying()) {
        nls.add(this.queryingItem);
      }
      else {
        nls.add(this.emptyItem);
      }

      this.locationCellAdapter = new TTCellLocationAdapter(this, nls);

      this.mapProvider.update(this, Collections.EMPTY_LIST, this.highlightedGUID, false);
    }
    else {
      this.locationCellAdapter = new TTCellLocationAdapter(this, ls);

      // Update the map on a 1 ms delay rather than right away.
      new Handler() {
        @Override
        public void handleMessage(Message msg) {
          // The Handler binds to the current thread's looper, so this runs after the current call
          // returns, once the adapter below has been set; ls is final so the callback reads the
          // same list.
          mapProvider.update(TTActivityServices.this, (List) ls, highlightedGUID, true);
        }
      }.sendEmptyMessageDelayed(0, 1);
    }

    // A forced icon is applied only when a query is chosen; otherwise the adapter keeps its
    // default icons.
    final TTItemQuery query = this.filter.getQuery();
    if (query != null) {
    	this.locationCellAdapter.setForceIcon(query.getIcon());
    }

    this.uiListView.setAdapter(this.locationCellAdapter);

    // If the map is "mapless" then hide it.
    LogHelper.marker(true);
    LogHelper.debug(true, this, "query=", query);
    // Map visibility follows the query's mapless flag; with no query the map keeps whatever
    // visibility it already had.
    if (query != null) {
        LogHelper.debug(true, this, "uiMap=", this.uiMap, "isMapless=", query.isMapless());
        UIHelper.makeVisible(this.uiMap, !query.isMapless());	
    }
  }

  protected void _configureButtons() {
    TTUI.configureBlueButton(this, this.uiWhatButton);
  }

  protected void _updateButtons() {
    // If either button is unbound the error is logged and neither button is updated.
    if (this.uiWhereButton == null) {
      LogHelper.error(true, this, "_updateButtons", "uiWhereList is null");
    }
    else if (this.uiWhatButton == null) {
      LogHelper.error(true, this, "_updateButtons", "uiWhatButton is null");
    }
    else {
      this.uiWhereButton.setText(this.filter.whereText());
      this.uiWhatButton.setText(this.filter.queryText());

      // STATE_WHERE and STATE_HOTELS both highlight the where button, since the hotels list is
      // reached from the where list.
      switch (this.state) {
        case STATE_QUERY:
          this.uiWhereButton.setSelected(false);
          this.uiWhatButton.setSelected(true);
          break;

        case STATE_WHERE:
        case STATE_HOTELS:
          this.uiWhereButton.setSelected(true);
          this.uiWhatButton.setSelected(false);
          break;

        case STATE_LIST:
        default:
          this.uiWhereButton.setSelected(false);
          this.uiWhatButton.setSelected(false);
          break;
      }

      // Choosing where is possible only after a query has been chosen.
      this.uiWhereButton.setEnabled(this.filter.getQuery() != null);
    }
  }

  public void uiWhereButton_onClick(Button _button) {
    // Toggles: from the where or hotels list back to the locations list, and from any other state
    // to the where list.
    if (this.state == STATE_WHERE || this.state == STATE_HOTELS) {
      this._setListState(STATE_LIST);
    }
    else {
      this._setListState(STATE_WHERE);
    }
  }

  public void uiWhatButton_onClick(Button _button) {
    // With no query the what list is forced open; otherwise it toggles. Trace: in STATE_LIST with
    // a query set, a tap goes to STATE_QUERY and a second tap returns to STATE_LIST.
    final TTItemQuery query = this.filter.getQuery();
    if (query == null) {
      this._setListState(STATE_QUERY);
    }
    else {
      if (this.state == STATE_QUERY) {
        this._setListState(STATE_LIST);
      }
      else {
        this._setListState(STATE_QUERY);
      }
    }
  }

  public void uiListView_onItemClick(ListView _listView, Object _item) {
    // Only AbstractItem rows carry a GUID to open; any other row object is ignored.
    if (_item instanceof AbstractItem) {
      final AbstractItem ai = (AbstractItem)_item;
      TT.doGoDetail(this, ai.getGUID());
    }
  }

  public void onTTFilterChanged(Intent _intent) {
    LogHelper.debug(true, this, "TTActivityServices.onTTFilterChanged", "called");

    // A filter change can alter the button texts as well as the results, so both are refreshed;
    // onTTQueryUpdated refreshes only the results.
    this._updateButtons();
    this._updateLocationsListView();
    TTOmniture.omnitureLogSection(this.filter);
  }

  public void onTTQueryUpdated(Intent _intent) {
	  LogHelper.marker(true);
	  LogHelper.debug(true, this, "TTActivityServices.onTTQueryUpdated", "called");
	  
	  this._updateLocationsListView();
  }
  
  public void onTTAddressChanged(Intent _intent) {
    LogHelper.debug(true, this, "TTActivityServices.onTTAddressChanged", "called", "address=", TTProviderAddress.instance().getAddress());

    // Only the map reacts to an address change; the location list is not rebuilt here.
    this.mapProvider.onTTAddressChanged(this, _intent);
  }

  public void onTTLLChanged(Intent _intent) {
    LogHelper.debug(true, this, "TTActivityServices.onTTLLChanged", "called");
    // The map is told first; rebuilding the list then also schedules a map update with the current
    // locations.
    this.mapProvider.onTTLLChanged(this, _intent);

    this._updateLocationsListView();
  }

  public void onTTItemTapped(Intent _intent) {
    String guid = _intent.getStringExtra(TT.IKEY_LOCATION_GUID);
    // Null or empty GUIDs are ignored, leaving the current highlight in place.
    if (!StringHelper.isEmpty(guid)) {
      this.highlightedGUID = guid;

      // The map is redrawn with the new highlight before the list is scrolled.
      this.mapProvider.update(this, (List) this.locationCellAdapter.locations, this.highlightedGUID, false);

      // position starts at -1 and is incremented before the comparison, so it equals the index of
      // the current row; with rows a, b, c and a tap on b, the list scrolls to and highlights
      // position 1. If no row matches, the list is left as it was.
      int position = -1;
      for (AbstractItem ai: this.locationCellAdapter.locations) {
        position += 1;
        if (StringHelper.isSame(ai.getGUID(), this.highlightedGUID)) {
          this.uiListView.smoothScrollToPosition(position);
          this.locationCellAdapter.setHighlightPosition(position);
          break;
        }
      }
    }
  }

  public void uiWhatListView_onItemClick(ListView _listView, Object _item) {
    if (_item instanceof AbstractItem) {
      // Only an item found in the filter's own query list is accepted, which is what lets the cast
      // to TTItemQuery hold; anything else raises a toast. Either way the view returns to the
      // locations list.
      List<TTItemQuery> queries = this.filter.queries();
      if (queries.contains(_item)) {
        final TTItemQuery ai = (TTItemQuery) _item;
        this.filter.setQuery(ai);
      }
      else {
        UIHelper.showInternalIssueToast(this, "A glitch occurred");
      }

      this._setListState(STATE_LIST);
    }
  }

  private void _configureQueryData() {
  }

  private void _configureQueryList() {
    // A missing what list is reported in the log and by toast, and no adapter is set.
    if (this.uiWhatListView == null) {
      LogHelper.error(true, this, "TTActivityServices._configureQueryList", "uiWhatListView == null?");
      UIHelper.showInternalIssueToast(this, "uiWhatListView == null?");
    }
    else {
      // One header and one section, the filter's queries; headers and item lists are paired by
      // index, so the two lists must grow together.
      List<String> headers = new ArrayList<String>();
      headers.add(lQueryHeader);

      List<List<? extends AbstractItem>> itemss = new ArrayList<List<? extends AbstractItem>>();
      itemss.add(this.filter.queries());

      TTCellItemAdapter listAdapter = new TTCellItemAdapter(this, itemss, headers, TTCellItemHolder.class);
      // Set flags
      listAdapter.setFlags(TTAbstractHolder.FLAG_SHOW_THEME_ICON);
      this.uiWhatListView.setAdapter(listAdapter);
    }
  }

  public void uiWhereListView_onItemClick(ListView _listView, Object _item) {
    if (_item instanceof AbstractItem) {
      // The hotels row opens the hotel list without changing the filter; every other accepted row
      // changes where and returns to the locations list.
      if (_item == this.hotelsItem) {
        this._setListState(STATE_HOTELS);
      }
      else {
        if (_item == this.nearbyItem) {
          this.filter.setWhereNearbyMe();
        }
        else {
          // Any other row must be one of the database's neighbourhoods; its GUID becomes the where
          // setting.
          List<? extends AbstractItem> neighbourhoods = TTDB.instance().neighbourhoods();
          if (neighbourhoods.contains(_item)) {
            final AbstractItem ai = (AbstractItem) _item;
            this.filter.setWhereNeighbourhood(ai.getGUID());
          }
          else {
            UIHelper.showInternalIssueToast(this, "A glitch occurred");
          }
        }
        this._setListState(STATE_LIST);
      }
    }
  }

  private void _configureWhereData() {
    // Items are created once; _updateHotel needs hotelsItem to exist, so it runs after hotelsItem
    // is built.
    if (this.nearbyItem == null) {
      this.nearbyItem = new ItemGeneric();
      this.nearbyItem.title = lNearbyTitle;
      this.hotelsItem = new ItemGeneric();
      this.hotelsItem.title = lHotelsTitle;
      this._updateHotel();
    }
  }

  private void _configureWhereList() {
    // Two sections paired by index with these headers: the nearby and hotels actions, then the
    // neighbourhoods from the database.
    List<String> headers = new ArrayList<String>();
    headers.add("");
    headers.add(lNeighbourhoodsHeader);

    final List<AbstractItem> actions = new ArrayList<AbstractItem>();
    actions.add(this.nearbyItem);
    actions.add(this.hotelsItem);

    final List<List<? extends AbstractItem>> itemss = new ArrayList<List<? extends AbstractItem>>();
    itemss.add(actions);
    itemss.add(TTDB.instance().neighbourhoods());

    this.whereListViewAdapter = new TTCellItemAdapter(this, itemss, headers, TTCellItemHolder.class);
    this.uiWhereListView.setAdapter(this.whereListViewAdapter);
  }
  
  private void _updateHotel() {
    // Fills the hotels row summary with the stored hotel's title; if no matching location is
    // found, the previous summary is kept.
    if (this.hotelsItem != null) {
      String hotelGUID = TT.getMyHotel();
      Location hotel = TTDB.instance().locationByGUID(hotelGUID);
      if (hotel != null) {
        this.hotelsItem.summary = hotel.getTitle();
      }
    }
  }

  public void onTTHotelChanged(Intent _intent) {
    this._updateHotel();

    // Only the where list is refreshed; in this class the hotels list is built once, in onCreate,
    // so its pinned hotel section is not rebuilt here.
    if (this.whereListViewAdapter != null) {
      this.whereListViewAdapter.notifyDataSetChanged();
    }
  }

  public void uiHotelsListView_onItemClick(ListView _listView, Object _item) {
    if (_item instanceof AbstractItem) {
      AbstractItem item = (AbstractItem) _item;
      // The chosen hotel is stored before the filter is switched to nearby-my-hotel.
      TT.setMyHotel(this, item.getGUID());
      this.filter.setWhereNearbyMyHotel();

      this._setListState(STATE_LIST);
    }
  }

  private void _configureHotelsData() {
    if (this.allHotelsItem == null) {
      this.allHotelsItem = new ItemGeneric();
      this.allHotelsItem.title = lMyHotelTitle;
    }
  }

  private void _configureHotelsList() {
    // Headers and item lists stay the same length: one section of all hotels when no stored hotel
    // is found, or two when one is, the stored hotel alone first and then all hotels, so that
    // hotel appears in both sections.
    if (this.uiHotelsListView == null) {
      LogHelper.error(true, this, "TTActivityServices._configureHotelsList", "uiHotelsListView is NULL");
    }
    else {
      Location hotel = TTDB.instance().locationByGUID(TT.getMyHotel());
      List<String> headers = new ArrayList<String>();
      List<List<? extends AbstractItem>> itemss = new ArrayList<List<? extends AbstractItem>>();

      if (hotel == null) {
        headers.add("");
        itemss.add(TTDB.instance().hotels());
      }
      else {
        headers.add("");
        headers.add(lHotelsHeader);

        List<AbstractItem> myHotelList = new ArrayList<AbstractItem>();
        myHotelList.add(hotel);
        itemss.add(myHotelList);

        itemss.add(TTDB.instance().hotels());
      }

      this.uiHotelsListView.setAdapter(new TTCellItemAdapter(this, itemss, headers, TTCellItemHolder.class));
    }
  }
}
