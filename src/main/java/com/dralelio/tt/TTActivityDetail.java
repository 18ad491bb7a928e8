/*
 * Shows one location's detail screen: a button bar for map, phone, website and bookmark actions
 * above a WebView whose HTML page is built in code from that location's fields. onCreate creates
 * the location provider first, because both the choice of layout and every builder read its
 * location. It then binds the views, sets up the bar and the WebView, restores saved state and
 * renders the page. The builder methods share the content buffer and must run in the order
 * _loadWebView calls them, since the header opens the html, head and body tags that the footer
 * closes. Neighbourhoods get an About and Explore page with no button bar; other locations get
 * photos, address, description, event details and contact rows.
 */
package com.dralelio.tt;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.syvito.common.Location;
import com.syvito.common.Theme;
import com.syvito.helper.StringHelper;
import com.bravavik.misc.UIBundleHelper;
import com.bravavik.misc.UIHelper;
import com.bravavik.misc.UIWebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class TTActivityDetail extends Activity {
  /**
   * Image extensions tried for each photo index, in order of preference; the first one found in
   * the assets wins.
   */
  static final String[] extensions = { "jpg", "png", "gif" };

  /**
   * Stays "Detail" unless _configureNavigationBar finds a location, in which case it becomes that
   * location's title.
   */
  public String lActivityTitle = "Detail";

  public View uiRoot;

  public View uiButtonBarRelativeLayout;
  public View uiLocationSpacingView;
  public ImageButton uiLocationButton;
  public View uiPhoneSpacingView;
  public ImageButton uiPhoneButton;
  public View uiWebsiteSpacingView;
  public ImageButton uiWebsiteButton;
  public View uiAddBookmarkSpacingView;
  public ImageButton uiAddBookmarkButton;
  public View uiIsBookmarkSpacingView;
  public ImageButton uiIsBookmarkButton;

  public WebView uiWebView;

  /**
   * Supplies the location and its GUID that every builder, button check and click handler reads.
   */
  TTProviderLocation locationProvider;

  /**
   * Holds the HTML page being built; _loadWebView makes a new buffer on each call, so the page is
   * never appended to twice.
   */
  StringBuffer content;

  @Override
  public void onCreate(Bundle _bundle) {
    // Runs before super.onCreate so the global context already points at this activity while the
    // rest of onCreate runs.
    TTDAB.instance().setGlobalContext(this);

    // Window features must be requested before setContentView, so this step has to come before the
    // layout is set.
    UIHelper.activityRequestFeatureNoWindow(this);

    super.onCreate(_bundle);

    locationProvider = new TTProviderLocation(this);

    // The winter layout is used if either the activity or the location is flagged for the winter
    // campaign; _buildHTMLHeader makes the same check to add the winter CSS.
    if (TT.isWinterCampaign(this)
        || TT.isWinterCampaign(locationProvider.location)) {
      setContentView(R.layout.tt_winter_activity_detail);
    } else {
      setContentView(R.layout.tt_activity_detail);
    }

    // The views can only be bound once the layout has been set, and the configure calls below need
    // these fields filled in.
    UIHelper.bindViews(this);
    UIHelper.hookupButtons(this);
    UIHelper.hookupImageButtons(this);

    _configureNavigationBar();
    _configureButtons();
    _configureWebView();

    // Saved state is restored before _loadWebView, so the page is built from the restored values.
    UIBundleHelper.restoreActivityStateFromBundle(this, _bundle);

    _loadWebView();

    TTPostHelper.onCreate(this);
  }

  @Override
  protected void onSaveInstanceState(Bundle _bundle) {
    super.onSaveInstanceState(_bundle);
    UIBundleHelper.saveActivityStateToBundle(this, _bundle);
  }

  @Override
  protected void onPause() {
    super.onPause();
    TTProviderLL.instance().onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
    TTProviderLL.instance().onResume();
    // The bookmark buttons are refreshed on every resume instead of in _configureButtons, so a
    // favourite change made on another screen shows up when the user comes back.
    _updateButtons();
    TTOmniture.omnitureLogLocation(locationProvider.location);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    TTPostHelper.onDestroy(this);
  }

  protected boolean _isNeighbourhood() {
    // Neighbourhood mode decides both which buttons appear and which sections _loadWebView builds.
    return TTDB.instance().isNeighbourhood(locationProvider.location);
  }

  protected void _configureNavigationBar() {
    TTUI.configureNavigationBarBack(this, true);
    TTUI.configureNavigationBarBookmarks(this, true);

    // With no location, the title keeps its default and the navigation bar title is not set.
    if (locationProvider.location != null) {
      lActivityTitle = locationProvider.location.getTitle();
      TTUI.configureNavigationBarTitle(this, lActivityTitle);
    }
  }

  protected void _configureButtons() {
    if (_isNeighbourhood()) {
      // Neighbourhood pages hide the whole button bar, so none of the single buttons below are
      // touched.
      UIHelper.makeVisible(uiButtonBarRelativeLayout, false);
    } else {
      // Bookmark buttons are updated in onResume

      boolean hasMap = _hasMap();
      // Each button is shown or hidden together with its spacing view, so no gap is left where a
      // hidden button would be.
      UIHelper.makeVisible(uiLocationSpacingView, hasMap);
      UIHelper.makeVisible(uiLocationButton, hasMap);

      boolean hasPhone = _hasPhone();
      UIHelper.makeVisible(uiPhoneSpacingView, hasPhone);
      UIHelper.makeVisible(uiPhoneButton, hasPhone);

      boolean hasWeb = _hasWeb();
      UIHelper.makeVisible(uiWebsiteSpacingView, hasWeb);
      UIHelper.makeVisible(uiWebsiteButton, hasWeb);
    }
  }

  protected void _configureWebView() {
    if (uiWebView != null) {
      // These settings last only until _loadWebView, which turns JavaScript off and sets its own
      // WebViewClient after starting the load.
      uiWebView.getSettings().setJavaScriptEnabled(true);
      uiWebView.setWebViewClient(new UIWebViewClient(this, "uiWebView"));
    }
  }

  protected void _loadWebView() {
    content = new StringBuffer();

    // With no location, nothing is appended and the WebView loads an empty page.
    if (locationProvider.location != null) {
      _buildHTMLHeader(locationProvider.location);
      if (_isNeighbourhood()) {
        _addHeader("About this neighbourhood");
        _buildContent(locationProvider.location);
        _buildExplore(locationProvider.location);
      } else {
        _buildPhotos(locationProvider.location);
        _buildAddress(locationProvider.location);
        _buildContent(locationProvider.location);
        _buildTorstar(locationProvider.location);
        _buildEngagement(locationProvider.location);
        _buildPrices(locationProvider.location);
        _buildContact(locationProvider.location);
      }
      _buildHTMLFooter(locationProvider.location);
    }

    // The asset base URL lets relative paths in the page, such as fonts/ and D/tourismtoronto/,
    // resolve to files in the APK assets.
    uiWebView.loadDataWithBaseURL("file:///android_asset/",
        content.toString(), "text/html", "utf-8", null);

    uiWebView.getSettings().setJavaScriptEnabled(false);
    // This client replaces the one set in _configureWebView and handles the links the user taps in
    // the page.
    uiWebView.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView _view, String _url) {
        TTDB db = TTDB.instance();
        Theme theme = null;

        if (StringHelper.isSame(_url, "file:///android_asset/Attractions")) {
          theme = db.themeAttractions();
        } else if (StringHelper.isSame(_url, "file:///android_asset/Shopping")) {
          theme = db.themeShopping();
        } else if (StringHelper.isSame(_url, "file:///android_asset/Events")) {
          theme = db.themeEvents();
        } else if (StringHelper.isSame(_url, "file:///android_asset/Dining")) {
          theme = db.themeDining();
        } else {
          // any other URL is swallowed
          return true;
        }

        // Opens a filtered list of that theme limited to this neighbourhood, passing its GUID as
        // the neighbourhood filter.
        TTFilter filter = TTFilter.filterForTheme(theme.getGUID());
        filter.setWhereNeighbourhood(locationProvider.locationGUID);
        TT.doFilter(TTActivityDetail.this, filter);

        // Returning true stops the WebView from trying to load the asset URL itself.
        return true;
      }
    });
  }

  //
  // Buttons
  //

  protected void _updateButtons() {
    // Exactly one of the two bookmark buttons is visible at a time; when there is no location,
    // their visibility is left unchanged.
    if (locationProvider.location != null) {
      if (locationProvider.location.isFavorite()) {
        UIHelper.makeVisible(uiIsBookmarkSpacingView, true);
        UIHelper.makeVisible(uiIsBookmarkButton, true);
        UIHelper.makeVisible(uiAddBookmarkSpacingView, false);
        UIHelper.makeVisible(uiAddBookmarkButton, false);
      } else {
        UIHelper.makeVisible(uiIsBookmarkSpacingView, false);
        UIHelper.makeVisible(uiIsBookmarkButton, false);
        UIHelper.makeVisible(uiAddBookmarkSpacingView, true);
        UIHelper.makeVisible(uiAddBookmarkButton, true);
      }
    }
  }

  protected boolean _hasMap() {
    // A map is offered only for a location whose position is not marked inaccurate.
    return this.locationProvider.location != null
        && this.locationProvider.location.isInaccurate() == false;
  }

  protected boolean _hasPhone() {
    return this.locationProvider.location == null ? false : StringHelper
        .isNotEmpty(this.locationProvider.location.getPhone());
  }

  protected boolean _hasWeb() {
    return this.locationProvider.location == null ? false : StringHelper
        .isNotEmpty(this.locationProvider.location.getURL());
  }

  protected boolean _isTorstar() {
    return this.locationProvider.location == null ? false : StringHelper.isSame(
        this.locationProvider.location.getString("client_1", null), "torstar");
  }

  /**
   * Featured locations count as TT members no matter what client_1 holds; otherwise client_1 must
   * equal "tt", so the member badge in _buildContent appears.
   */
  protected boolean _isTT() {
    return this.locationProvider.location == null ? false
        : this.locationProvider.location.isFeatured() ? true
            : StringHelper.isSame(
                this.locationProvider.location.getString("client_1", null),
                "tt");
  }

  //
  // Actions
  //

  public void uiLocationButton_onClick(ImageButton b) {
    // The same null check guards all three action buttons; with no location the provider shows its
    // warning.
    if (this.locationProvider.location == null) {
      this.locationProvider.displayNoLocationWarning();
    } else {
      TT.doLocationActionMap(this, this.locationProvider.locationGUID);
    }
  }

  public void uiPhoneButton_onClick(ImageButton b) {
    if (this.locationProvider.location == null) {
      this.locationProvider.displayNoLocationWarning();
    } else {
      TT.doActionPhone(this, this.locationProvider.location.getPhone());
    }
  }

  public void uiWebsiteButton_onClick(ImageButton b) {
    if (this.locationProvider.location == null) {
      this.locationProvider.displayNoLocationWarning();
    } else {
      TT.doShowWeb(this, this.locationProvider.location.getURL());
    }
  }

  public void uiAddBookmarkButton_onClick(ImageButton b) {
    // Both bookmark buttons call the same method and differ only in the boolean flag they pass;
    // the buttons are refreshed later through onTTFavoritesChanged and onResume.
    TT.addLocationToFavorites(this.locationProvider.location, true);
  }

  public void uiIsBookmarkButton_onClick(ImageButton b) {
    TT.addLocationToFavorites(this.locationProvider.location, false);
  }

  public void onTTFavoritesChanged(Intent _intent) {
    // Re-runs the bookmark visibility check, so the bar stays in step with the current favourite
    // state.
    this._updateButtons();
  }

  //
  // HTML Setup
  //
  protected void _add(String _tag, String _class, String _value) {
    // Null class or value strings pass through unnulled, so the literal text null is never
    // written; for example ("span", "street", "1 Front St") gives <span class='street'>1 Front
    // St</span>.
    this.content.append("<" + _tag + " class='"
        + StringHelper.unnulled(_class) + "'>"
        + StringHelper.unnulled(_value) + "</" + _tag + ">");
  }

  protected void _addHeader(String _value) {
    this.content.append("<div class='header'>"
        + StringHelper.unnulled(_value) + "</div>");
  }

  /**
   * Always writes a row, even when every value is empty; for example ("Address", "100 Queen St",
   * null, "Suite 2") gives a value cell of 100 Queen St<br />Suite 2.
   */
  protected void _addRow(String _tag, String... _values) {
    this.content.append("<tr>");
    this.content.append("<td class='tag'>"
        + StringHelper.unnulled(_tag) + "</td>");
    this.content.append("<td class='value'>");

    String sep = "";
    for (String value : _values) {
      if (StringHelper.isNotEmpty(value)) {
        content.append(sep);
        content.append(StringHelper.unnulled(value));
        sep = "<br />";
      }
    }

    this.content.append("</td>");
    this.content.append("</tr>");
  }

  /**
   * Unlike _addRow, writes no row at all when the value is empty.
   */
  protected void _addRowIfNotEmpty(String _tag, String _value) {
    if (StringHelper.isEmpty(_value) == false) {
      this.content.append("<tr>");
      this.content.append("<td class='tag'>"
          + StringHelper.unnulled(_tag) + "</td>");
      this.content.append("<td class='value'>"
          + StringHelper.unnulled(_value) + "</td>");
      this.content.append("</tr>");
    }
  }

  /**
   * Opens html, head and body and writes the stylesheet; _buildHTMLFooter must run later to close
   * body and html.
   */
  protected void _buildHTMLHeader(Location _l) {
    this.content.append("<html>");
    this.content.append("<head>");
    this.content.append("<style type='text/css'>");
    this.content.append("@font-face {");
    this.content.append("font-family: 'Ubuntu-Bold';");
    this.content.append("src: url('fonts/Ubuntu-Bold.ttf');");
    this.content.append("}");
    this.content.append("@font-face {");
    this.content.append("font-family: 'MavenProRegular';");
    this.content.append("src: url('fonts/MavenPro-Regular.ttf');");
    this.content.append("}");
    this.content
        .append("* { font-family: MavenProRegular, Arial; font-size: 15px; color: black; }");
    this.content.append("body, table, tr, td {");
    this.content.append("border: 0; padding: 0; margin: 0");
    this.content.append("}");
    this.content.append(".header { ");
    this.content.append("border-top: 1px solid #999; ");
    this.content.append("}");
    this.content.append("#id_address { ");
    this.content.append("border-top: 1px solid #45bde1; ");
    this.content.append("}");

    // These rules come after the ones above with the same selectors, so where they clash, the
    // later border-top and other values win.
    this.content.append(".header { ");
    this.content.append("border-bottom: 1px solid #999; ");
    this.content.append("background: -webkit-gradient(linear, left top, left bottom, from(#4cc5ea), to(#17aedb));");
    this.content.append("padding: 2px 10px;");
    this.content.append("color: white;");
    this.content.append("}");
    this.content.append("#id_address { ");
    this.content.append("border-top: 1px solid #4cc5ea; ");
    this.content.append("border-bottom: 1px solid #999; ");
    this.content.append("background: #17aedb;");
    this.content.append("padding: 7px 10px;");
    this.content.append("color: white;");
    this.content.append("height: 32px;");
    this.content.append("}");

    // The page is fixed to the screen width in pixels, so on a 480 pixel display both html and the
    // photo strip get width 480px; with no display this width rule is left out.
    Display d = ((WindowManager) this.getSystemService(WINDOW_SERVICE))
        .getDefaultDisplay();
    if (d != null) {
      int width = d.getWidth();

      this.content.append("html {");
      this.content.append("\twidth: " + width + "px;");
      this.content.append("\tmax-width: " + width + "px;");
      this.content.append("}");

      this.content.append("#id_photos {");
      this.content.append("\twidth: " + width + "px;");
      this.content.append("\tmax-width: " + width + "px;");
      this.content.append("\tbackground: url(bkgr_photo.png) repeat;");
      this.content.append("    overflow: scroll;");
      this.content.append("}");
      this.content.append("#id_photos img {");
      this.content.append("\tvertical-align: top;");
      this.content.append("}");
    }
    this.content.append(".header {");
    this.content.append("\tmargin-bottom: 10px;");
    this.content.append("}");
    this.content.append("#id_address span {");
    this.content.append("\tcolor: white;");
    this.content.append("\tdisplay: block;");
    this.content.append("\tfont-family: Ubuntu-Bold, Arial;");
    this.content.append("}");
    this.content.append("#id_address span.street {");
    this.content.append("\tfont-size: 16px;");
    this.content.append("}");
    this.content.append("#id_address span.neighbourhood {");
    this.content.append("\tfont-size: 14px;");
    this.content.append("}");
    this.content.append("#id_address span.distance {");
    this.content.append("\tfloat: right;");
    this.content.append("\tfont-size: 14px;");
    this.content.append("}");
    this.content.append("#id_content {");
    this.content.append("\tpadding-left: 10px;");
    this.content.append("}");
    this.content.append("#id_engagement, #id_contact {");
    this.content.append("\tmargin-bottom: 10px;");
    this.content.append("\tpadding-left: 8px;");
    this.content.append("}");
    this.content.append("#id_contact td.tag {");
    this.content.append("\tcolor: #999;");
    this.content.append("\twidth: 80px;");
    this.content.append("}");
    this.content
        .append("img.tt { float: right; width: 102px; height: 64px; margin: 0 5px; }\n");

    // WINTER STYLES
    if (TT.isWinterCampaign(this)
        || TT.isWinterCampaign(this.locationProvider.location)) {
      this.content.append(".header { ");
      this.content.append("border-bottom: 1px solid #666 !important; ");
      this.content.append("background: #f6f4e8 !important;");
      this.content.append("padding: 2px 10px !important;");
      this.content.append("color: #666 !important;");
      this.content.append("}");
      this.content.append("#id_address { ");
      this.content.append("border-top: 1px solid #fffdf7 !important; ");
      this.content.append("border-bottom: 1px solid #666 !important; ");
      this.content.append("background: #f6f4e8 !important;");
      this.content.append("color: #666 !important;");
      this.content.append("}");
      this.content.append("#id_address span {");
      this.content.append("\tcolor: #666 !important;");
      this.content.append("}");
    }

    this.content
        .append("table#id_explore { width: 100%; border-collapse:collapse; margin-top: -5px }");
    this.content
        .append("#id_explore a { text-decoration: none; }");
    this.content
        .append("#id_explore td { border-bottom: 1px solid #CCC; }");
    this.content
        .append("#id_explore td.icon { width: 35px; padding: 2px 4px 4px 8px; }");
    this.content
        .append("#id_explore td.icon img { display: block; margin: auto; }");
    this.content.append("</style>");
    this.content.append("</head>");
    this.content.append("<body>");
  }

  protected void _buildPhotos(Location _l) {
    // Each index from 0 to nphotos minus 1 is checked; for GUID abc and index 0 the first
    // candidate is D/tourismtoronto/l/abc/i0.jpg, then .png, then .gif.
    int nphotos = _l.getInt("nphotos", 0);
    if (nphotos > 0) {
      boolean any = false;

      for (int i = 0; i < nphotos; ++i) {
        String path = null;
        for (String extension : extensions) {
          String candidate = String.format("D/tourismtoronto/l/%s/i%d.%s",
              _l.getGUID(), i, extension);
          if (fileExists(candidate)) { // file exists!
            path = candidate;
            break;
          }
        }

        if (path != null) { // file has an extension
          // The photo wrapper is opened only when the first existing image is found, so when no
          // file exists no empty container is written.
          if (any == false) {
            any = true;
            this.content
                .append("<div id='id_photos'><div class='inner'><center>");
          }
          this.content.append("<img src='" + path + "' />");
        }
      }
      // Closes the wrapper only if it was opened, keeping the open and close tags matched.
      if (any) {
        this.content.append("</center></div></div>");
      }
    }
  }

  /**
   * Checks that an asset exists by opening it; an IOException from open means the file is missing,
   * and the result stays false.
   */
  private boolean fileExists(String _path) {
    AssetManager am = this.getAssets();
    boolean result = false;
    try {
      InputStream in = am.open(_path);
      result = true;
      in.close();
    } catch (IOException e) {
    }
    return result;
  }

  protected void _buildAddress(Location _l) {
    this.content.append("<div id='id_address'>");
    this._add("span", "street", _l.getStreetAddress());
    // The distance is shown only when the user's position is known and the computed distance is
    // not negative.
    if (TTProviderLL.hasLocation()) {
      double distance = _l.getDistanceToUser();
      if (distance >= 0) {
        this._add("span", "distance", TT.formatDistance(distance));
      }
    }
    this._add("span", "neighbourhood", _l.getNeighbourhoodOrLocality());
    this.content.append("</div>");
  }

  /**
   * The location's content is added as raw HTML, not through _add.
   */
  protected void _buildContent(Location _l) {
    this.content.append("<div id='id_content'>");
    // member badge for TT locations
    if (_isTT()) {
      this.content
          .append("<img src='D/tourismtoronto/l/media/sprite_member.png' class='tt' />");
    }
    this.content.append(StringHelper.unnulled(_l.getContent()));
    // Without this clearing div, the floated member badge could stick out below the content block.
    this.content.append("<div style='clear: both'></div>"); // required for
    // floats to work
    this.content.append("</div>");
  }

  protected void _buildTorstar(Location _l) {
    if (_isTorstar()) {
      this.content
          .append("<img src='D/tourismtoronto/l/media/sprite_torontocom_footer.png' class='torstar' />");
    }
  }

  protected void _buildEngagement(Location _l) {
    // Only events get this section; all other locations add nothing here.
    if (_l.isEvent()) {
      this._addHeader("Engagement");
      this.content.append("<div id='id_engagement'>");
      this.content.append("<table>");

      this._addRowIfNotEmpty("Venue", _l.getExtendedAddress());
      this._addRowIfNotEmpty("From", _l.getEventStart());
      this._addRowIfNotEmpty("To", _l.getEventEnd());
      // Each digit 1 to 7 in event_days stands for a weekday from Mon to Sun; for example "531"
      // gives "Mon, Wed, Fri", because the output follows the order of these checks, not the
      // string, and repeated digits count once.
      String eventDays = _l.getString("event_days", null);
      if (StringHelper.isNotEmpty(eventDays)) {
        List<String> days = new ArrayList<String>();
        if (eventDays.indexOf("1") > -1) {
          days.add("Mon");
        }
        if (eventDays.indexOf("2") > -1) {
          days.add("Tue");
        }
        if (eventDays.indexOf("3") > -1) {
          days.add("Wed");
        }
        if (eventDays.indexOf("4") > -1) {
          days.add("Thu");
        }
        if (eventDays.indexOf("5") > -1) {
          days.add("Fri");
        }
        if (eventDays.indexOf("6") > -1) {
          days.add("Sat");
        }
        if (eventDays.indexOf("7") > -1) {
          days.add("Sun");
        }
        // If none of the digits 1 to 7 appear, no Days row is written.
        if (days.size() > 0) {
          this._addRowIfNotEmpty("Days", StringHelper.join(days, ", "));
        }
      }
      this._addRowIfNotEmpty("Times", _l.getString("event_times", null));
      this._addRowIfNotEmpty("Admission", _l.getString("event_admission", null));

      this.content.append("</table>");
      this.content.append("</div>");
    }
  }

  protected void _buildPrices(Location _l) {
  }

  protected void _buildContact(Location _l) {
    this._addHeader("Full Address");
    this.content.append("<div id='id_contact'>");
    this.content.append("<table width='100%'>");

    // The first row has an empty tag cell, so the title appears with no label beside it.
    this._addRow(/* tag */"", _l.getTitle());
    this._addRow(
        "Address",
        _l.getStreetAddress(),
        _l.getExtendedAddress());
    this._addRow("City", _l.getLocality());
    this._addRow("Postal", _l.getPostalCode());

    this.content.append("</table>");
    this.content.append("</div>");
  }

  protected void _buildHTMLFooter(Location _l) {
    // Closes the body and html tags that _buildHTMLHeader opened.
    this.content.append("<br /></body></html>");
  }

  protected void _buildExplore(Location _l) {
    TTDB db = TTDB.instance();

    Theme themeAttractions = db.themeAttractions();
    Theme themeDining = db.themeDining();
    Theme themeEvents = db.themeEvents();
    Theme themeShopping = db.themeShopping();

    // Only these three themes are checked for this neighbourhood, and the table lists them in this
    // order.
    Theme[] themes = { themeAttractions, themeDining, themeShopping };
    List<Theme> neighbourhoodThemes = new ArrayList<Theme>();

    String neighbourhood = _l.getTitle();

    // Check if this neighbourhood has any locations tagged in each theme.
    for (Theme theme : themes) {

      List<Location> locations = db.locationsInTheme(theme);

      for (Location location : locations) {

        // A theme is kept as soon as one of its locations has a neighbourhood equal to this
        // location's title; break then skips that theme's remaining locations.
        if (StringHelper.isSame(location.getNeighbourhood(), neighbourhood)) {
          neighbourhoodThemes.add(theme);
          break;
        }

      }
    }

    // With no matching theme, neither the Explore header nor the table is written.
    if (neighbourhoodThemes.size() == 0) {
      return;
    }
    this._addHeader("Explore this neighbourhood");
    this.content.append("<table id='id_explore'>");

    // Iterate through each theme of "explore this neighbourhood" themes
    // add html for each theme
    for (Theme theme : neighbourhoodThemes) {
      String image = null;
      // Themes are matched by reference against the objects fetched above to choose the icon shown
      // next to each link.
      if (theme == themeAttractions) {
        image = "icon_home_attractions.png";
      } else if (theme == themeDining) {
        image = "icon_home_dining.png";
      } else if (theme == themeEvents) {
        image = "icon_home_events.png";
      } else if (theme == themeShopping) {
        image = "icon_home_shopping.png";
      }

      content.append("<tr>");
      content.append(String.format(
          "<td class=\"icon\"><img src='icons/%s' /></td>", image));
      // The link href is the theme title, which the WebViewClient set in _loadWebView turns into a
      // filtered list when tapped.
      content.append(String.format(
          "<td class=\"theme\"><a href='%s'>%s</a></td>", theme.getTitle(),
          theme.getTitle()));
      content.append("</tr>");
    }

    this.content.append("</table>");
  }

}
