/*
 * Static navigation and utility entry points used across the app's screens. Most methods build an
 * Intent carrying string or boolean extras keyed by the IKEY_ constants and hand it to
 * startActivity, which adds the caller's title and the target class before launching. Launches
 * that need the network or a phone call are wrapped in TTConfirmInternet or TTConfirmPhone
 * subclasses, and the launch happens only from their onConfirmed callback. Detail navigation picks
 * between dialing, a map and a detail screen from the location's stored action. Beside navigation
 * the class keeps the selected hotel GUID in static state, toggles favorites, formats distances
 * and durations, reads the package version and logs errors.
 */
package com.dralelio.tt;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.Gravity;
import android.widget.Toast;

import com.syvito.common.Location;
import com.syvito.common.Theme;
import com.syvito.helper.FieldHelper;
import com.syvito.helper.LogHelper;
import com.syvito.helper.NumberHelper;
import com.syvito.helper.StringHelper;
import com.bravavik.misc.UIHelper;

import java.util.regex.Pattern;

/** Global entry points. */
public class TT {
    
    /**
     * Boolean extra key that marks a launch as part of the winter campaign; every winter launcher
     * in this class puts true under it.
     */
    public final static String IKEY_CAMPAIGN_WINTER = "IKEY_CAMPAIGN_WINTER";
    
    /**
     * Extra keys for the theme GUID, location GUID, caller title and web URL carried to the
     * launched activity.
     */
    public final static String IKEY_THEME_GUID = "IKEY_THEME_GUID";
    public final static String IKEY_LOCATION_GUID = "IKEY_LOCATION_GUID";
    public final static String IKEY_PARENT_TITLE = "IKEY_PARENT_TITLE";
    public final static String IKEY_URL = "IKEY_URL";
    
    /**
     * Common launch path for the navigation methods here. A null context is logged and aborts the
     * launch, and a null intent is replaced by an empty one, so callers without extras can pass
     * null. The caller's title is looked up through FieldHelper under the name lActivityTitle,
     * with "Back" as the fallback passed in, and added as IKEY_PARENT_TITLE. A null class leaves
     * whatever target the intent already had.
     */
    static void startActivity(final Context _currentContext, Intent _intent, final Class _nextClass) {
        if (_currentContext == null) {
            errorNullValue("TT.startActivity", "_currentContext");
            return;
        }
        if (_intent == null) {
            _intent = new Intent();
        }
        
        final String lActivityTitle = FieldHelper.getString(_currentContext, "lActivityTitle", "Back");
        _intent.putExtra(IKEY_PARENT_TITLE, lActivityTitle);
        
        if (_nextClass != null) {
            _intent.setClass(_currentContext, _nextClass);
        }
        _currentContext.startActivity(_intent);
    }
    
    // doFilter
    
    public static void doFilter(final Context _currentContext, final String _themeGUID) {
        // All three doFilter overloads end here: the theme GUID, which may be null, goes into
        // IKEY_THEME_GUID and TTActivityLocations is opened.
        Intent intent = new Intent();
        intent.putExtra(IKEY_THEME_GUID, _themeGUID);
        TT.startActivity(_currentContext, intent, TTActivityLocations.class);
    }

    public static void doFilter(final Context _currentContext, final Theme _theme) {
        // A null theme, or a null filter in the overload below, returns silently without logging,
        // unlike the null checks that call errorNullValue.
        if (_theme == null) return;
        doFilter(_currentContext, _theme.getGUID());
    }

    public static void doFilter(final Context _currentContext, final TTFilter _filter) {
        if (_filter == null) return;
        doFilter(_currentContext, _filter.getThemeGUID());
    }


    // menu plus doFilter
    
    public static void doTopDining(final Context _currentContext) {
        // The four doTop filter actions differ only in which TTDB theme they pass; a null theme
        // from TTDB ends in the silent return in doFilter.
        doFilter(_currentContext, TTDB.instance().themeDining());
    }
    
    public static void doTopAttractions(final Context _currentContext) {
        doFilter(_currentContext, TTDB.instance().themeAttractions());
    }
    
    public static void doTopEvents(final Context _currentContext) {
        doFilter(_currentContext, TTDB.instance().themeEvents());
    }
    
    public static void doTopShopping(final Context _currentContext) {
        doFilter(_currentContext, TTDB.instance().themeShopping());
    }
    
    
    // (menu)

    public static void doTopServices(final Context _currentContext) {
        // The Services screen opens only from onConfirmed, so nothing launches until
        // TTConfirmInternet calls it; with a null intent the parent title is the only extra.
        new TTConfirmInternet(_currentContext) {
            void onConfirmed() {
                TT.startActivity(_currentContext, null, TTActivityServices.class);
            }
        };
    }
    
    public static void doTopExploreToronto(final Context _currentContext) {
        new TTConfirmInternet(_currentContext) {
            void onConfirmed() {
                TT.startActivity(_currentContext, null, TTActivityExplore.class);
            }
        };
    }

    public static void doGoInfo(final Context _currentContext) {
        TT.startActivity(_currentContext, null, TTActivityInfo.class);
    }
    
    public static void doGoSettings(final Context _currentContext) {
        TT.startActivity(_currentContext, null, TTActivitySettings.class);
    }
    
    
    public static void doGoInternational(final Context _currentContext) {
        TT.startActivity(_currentContext, null, TTActivityInternational.class);
    }
    
    public static void doGoBookmarks(final Context _currentContext) {
        Intent intent = new Intent();
        // FLAG_ACTIVITY_CLEAR_TOP makes Android finish the activities above an existing Bookmarks
        // instance in the task instead of stacking another copy on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        TT.startActivity(_currentContext, intent, TTActivityBookmarks.class);
    }    
    
    /**
     * Routes a tapped location by its stored XKEY_ACTION, checked in this order: a phone action
     * dials, a map action or a nonzero skip-detail value opens the map after the internet check,
     * and anything else opens TTActivityDetail. A null GUID, or a GUID TTDB no longer finds, shows
     * an internal-issue toast and launches nothing.
     */
    public static void doGoDetail(final Activity _currentActivity, final String _guid) {
        if (_guid == null) {
            UIHelper.showInternalIssueToast(_currentActivity, "doGoDetail: _guid is null");
            return;
        }
        
        Location l = TTDB.instance().locationByGUID(_guid);
        if (l == null) {
            // this shouldn't happen, but if does, add a toast to indicate that
            UIHelper.showInternalIssueToast(_currentActivity, "doGoDetail: location does not exist any more");
            return;
        }

        Intent intent = new Intent();
        // Both the map and the detail branch launch this intent; the phone branch does not use it.
        intent.putExtra(IKEY_LOCATION_GUID, _guid);
        
        // A missing action reads as the empty string, which matches neither action constant and so
        // falls through to the map-or-detail checks.
        final String action = l.getString(TTDB.XKEY_ACTION, "");

        if (StringHelper.isSame(action, TTDB.XKEY_ACTION_PHONE)) {
            final String phone = l.getPhone(); 
            if (StringHelper.isEmpty(phone)) {
                UIHelper.showInternalIssueToast(_currentActivity, "doGoDetail: sorry no phone number");
                return;
            }
            doActionPhone(_currentActivity, phone);
            return;
        }
        
        // check if the action is map, so next step is to go map
        
        if (StringHelper.isSame(action, TTDB.XKEY_ACTION_MAP) || TT.isDirectToMap(l)) {
            // The anonymous class captures this intent and launches it later from onConfirmed, so
            // the variable must stay unassigned afterwards for Java to allow the capture.
            new TTConfirmInternet(_currentActivity) {
                void onConfirmed() {
                    TT.startActivity(_currentActivity, intent, TTActivityMap.class);
                }
            };
            return;
        }
        
        // default action is to go to a detail
        
        TT.startActivity(_currentActivity, intent, TTActivityDetail.class);
    }
    
    /**
     * Unlike doGoDetail, the intent is built only inside onConfirmed, so nothing is created until
     * that callback runs.
     */
    public static void doLocationActionMap(final Context _currentContext, final String _guid) {
        if (_guid == null) {
            UIHelper.showInternalIssueToast(_currentContext, "doLocationActionMap: _guid is null");
            return;
        }
        new TTConfirmInternet(_currentContext) {
            void onConfirmed() {
                Intent intent = new Intent();
                intent.putExtra(IKEY_LOCATION_GUID, _guid);
                TT.startActivity(_currentContext, intent, TTActivityMap.class);
            }
        };
    }
    
    /**
     * If location has a non-zero "_skip_detail", then go directly to the map.
     */
    static boolean isDirectToMap(final Location _l) {
        // For example, an XKEY_SKIP_DETAIL value of 1 or -1 sends doGoDetail to the map, while 0,
        // or no value since the default is 0, keeps the detail screen.
        return _l != null && _l.getInt(TTDB.XKEY_SKIP_DETAIL, 0) != 0;
    }
    
    // (direct and such)
    
    public static void doGoWinter(final Context _currentContext) {
        Intent intent = new Intent();
        // The winter flag is set so that isWinterCampaign(Intent) on the opened screen returns
        // true.
        intent.putExtra(IKEY_CAMPAIGN_WINTER, true);
        TT.startActivity(_currentContext, intent, TTActivityWinterHome.class);
    }
    
    public static void doGoWinterSnowmen(final Context _currentContext) {
        doGoWinterTheme(_currentContext, TTDB.instance().themeWinterSnowmen());
    }
    
    public static void doGoWinterParticipants(final Context _currentContext) {
        doGoWinterTheme(_currentContext, TTDB.instance().themeWinterParticipants());
    }
    
    /**
     * Shared by the snowmen and participants launchers: opens TTActivityLocations as doFilter
     * does, but with the winter flag added; a null theme returns without logging.
     */
    static void doGoWinterTheme(final Context _currentContext, final Theme _theme) {
        if (_theme == null) return;
        Intent intent = new Intent();
        intent.putExtra(IKEY_CAMPAIGN_WINTER, true);
        intent.putExtra(IKEY_THEME_GUID, _theme.getGUID());
        TT.startActivity(_currentContext, intent, TTActivityLocations.class);
    }
    
    public static void doGoWinterWristbands(final Context _currentContext) {
        Intent intent = new Intent();
        intent.putExtra(IKEY_CAMPAIGN_WINTER, true);
        TT.startActivity(_currentContext, intent, TTActivityWinterWristbands.class);
    }
    
    
    // ------------------------------------------------------------------------
    //
    // winter campaign
    //
    // ------------------------------------------------------------------------
    
    static boolean isWinterCampaign(final Activity _activity) {
        // Delegates to the Intent overload with the activity's launching intent; a null activity
        // is logged and reads as false rather than throwing.
        boolean ret = false;
            
        if (_activity == null) {                
            errorNullValue("TT.isWinterCampaign", "_activity");
        }
        else {
            ret = isWinterCampaign(_activity.getIntent());
        }
        
        return ret;
    }
    
    static boolean isWinterCampaign(final Intent _intent) {
        boolean ret = false;
        
        if (_intent == null) {
            errorNullValue("TT.isWinterCampaign", "_intent");
        }
        else {
            // Only the doGoWinter* calls set this extra. Any other launch reads false.
            ret = _intent.getBooleanExtra(IKEY_CAMPAIGN_WINTER, false);
        }
    
        return ret;
    }
    
    static boolean isWinterCampaign(final Location _location) {
        boolean ret = false;
    
        if (_location == null) {
            errorNullValue("TT.isWinterCampaign", "_location");
        }
        else {
            // A location counts as winter campaign only when TTDB classifies it as one of the two
            // winter theme constants; any other classification gives false.
            final String classification = TTDB.instance().classify(_location);
            if (StringHelper.isSame(classification, TTDB.THEME_WINTER_PARTICIPANTS) || StringHelper.isSame(classification, TTDB.THEME_WINTER_SNOWMEN)) {
                ret = true;
            }
        }
    
        return ret;
    }
    
    // ----------------------------------------------------------------------
    //
    // phone and web
    //
    // ----------------------------------------------------------------------
    
    
    public static void doActionPhone(final Activity _activity, final String _phone) {
        if (_activity == null) {
            errorNullValue("TT.doActionPhone", "_activity");
            return;
        }
        
        // Every non-digit is stripped, so "(123) 456-7890" becomes "1234567890" before it is
        // passed for confirmation and used in the tel: URI.
        Pattern nn_rex = Pattern.compile("[^0-9]");
        final String scrub_phone = nn_rex.matcher(_phone).replaceAll("");
        
        // The call starts with ACTION_CALL and request code 1 only inside onConfirmed, and the
        // "Phone" event is logged after the call is started.
        new TTConfirmPhone(_activity, scrub_phone) {
            void onConfirmed( ) {
                _activity.startActivityForResult(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + scrub_phone)), 1);
                TTOmniture.omnitureLogEvent("Phone");
            }
        };
    }
    
    public static void doShowWeb(final Context _currentContext, final String _url) {
        // A null URL is logged and nothing is shown; otherwise the URL travels as IKEY_URL to
        // TTActivityWeb once onConfirmed runs, with a "Web" event logged just before the launch.
        if (_url == null) {
            errorNullValue("TT.doShowWeb", "_url");
            return;
        }
        
        new TTConfirmInternet(_currentContext) {
            void onConfirmed() {
                Intent intent = new Intent();
                intent.putExtra(IKEY_URL, _url);
                TTOmniture.omnitureLogEvent("Web");
                TT.startActivity(_currentContext, intent, TTActivityWeb.class);
            }
        };
    }

    // favorites
    
    static void addLocationToFavorites(final Location _l, final boolean _is_favorite) {
        if (_l == null) {
            TT.errorNullValue("TT.addLocationToFavorites", "l");
            return;
        }
        
        // The flag is set first so that the favorites-changed post for this GUID and the following
        // persist both see the new value.
        _l.setFavorite(_is_favorite);
        
        TTPostHelper.postFavoritesChanged(null, _l.getGUID());
        TTTransientDB.instance().persist();
        
        if (_is_favorite) {
            // toast to confirm adding to bookmarks
            final Toast toast = Toast.makeText(TTDAB.instance().getGlobalContext(), "Added to Bookmarks", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
            toast.show();
        
            TTOmniture.omnitureLogEvent("Bookmarks Add");
        }
        else {
            TTOmniture.omnitureLogEvent("Bookmarks Remove");
        }
    }

    // (hotel)
    
    private static String hotelGUID = null;
    
    public static void setMyHotel(final Context _currentContext, final String _hotelGUID) {
        // Setting the same GUID again returns before posting, so postMyHotelChanged fires only on
        // a real change; the value lives only in this static field.
        if (StringHelper.isSame(hotelGUID, _hotelGUID)) {
            return;
        }
        hotelGUID = _hotelGUID;
        TTPostHelper.postMyHotelChanged(_currentContext);
    }
    
    public static String getMyHotel() {
        return hotelGUID;
    }
    
    // distance and time formatting
    
    public static String formatDistance(final double _distance) {
        // A true isMetricImperial selects the metric formatter, false the imperial one.
        return TTProviderSettings.instance().isMetricImperial()
            ? NumberHelper.formatTransitDistanceMetric(_distance)
            : NumberHelper.formatTransitDistanceImperial(_distance)
            ;
    }
    
    public static String formatDuration(final int _duration) {
        return NumberHelper.formatTransitTime(_duration);
    }
    
    
    // ----------------------------------------------------------------------
    //
    // version
    //
    // ----------------------------------------------------------------------

    public static int getPackageVersionCode() {
    
        // -1 stays the result when there is no global context or the package lookup throws; both
        // cases are logged.
        int ret = -1;
    
        final Context context = TTDAB.instance().getGlobalContext();
        if (context == null) {
            errorNullValue("TT.getPackageVersionCode", "TTDAB.instance().getGlobalContext()");
        }
        else {
            try {
                // The lookup uses the app's own package name, and a NameNotFoundException is only
                // logged as ignorable.
                PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                ret = pinfo.versionCode;
            } catch(PackageManager.NameNotFoundException x) {
                errorIgnorableException("TT.getPackageVersionCode", x);
            }
        }
    
        return ret;
    }
    
    public static String getPackageVersionName() {
    
        // The empty string stays the result under the same two failures as the version code.
        String ret = "";
    
        final Context context = TTDAB.instance().getGlobalContext();
        if (context == null) {
            errorNullValue("TT.getPackageVersionCode", "TTDAB.instance().getGlobalContext()");
        }
        else {
            try {
                PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                ret = pinfo.versionName;
            } catch(PackageManager.NameNotFoundException x) {
                errorIgnorableException("TT.getPackageVersionCode", x);
            }
        }
    
        return ret;
    }
    
    
    // ----------------------------------------------------------------------
    //
    // error
    //
    // ----------------------------------------------------------------------

    public static void errorNullValue(final String _function, final String _variable) {
        // Each error helper forwards to LogHelper.error with true and a null second argument,
        // passing the function name first and the detail after it.
        LogHelper.error(true, null, _function, "variable is NULL", "variable=", _variable);
    }
    
    public static void errorStringEmpty(final String _function, final String _variable) {
        LogHelper.error(true, null, _function, "string is EMPTY", "variable=", _variable);
    }
        
    public static void errorIgnorableException(final String _function, final Exception _x) {
        LogHelper.error(true, null, _function, "EXCEPTION (ignorable)", _x);
    }

}
