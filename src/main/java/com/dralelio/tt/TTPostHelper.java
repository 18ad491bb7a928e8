/*
 * Sends app-wide event broadcasts and routes received ones to handler methods found by reflection.
 * Each post method builds an Intent with action INTENT_TT and puts the event name under
 * IKEY_BROADCAST, sometimes with one GUID extra, then sends it. When the given context is null it
 * uses the global context from TTDAB, and if that is null too it reports an error and sends
 * nothing. An activity registers the single shared receiver in onCreate and must unregister it in
 * onDestroy. While registered, the receiver turns each known event name into a call of the
 * receiving context's public "onTT<name>(Intent)" method.
 */
package com.dralelio.tt;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.syvito.helper.LogHelper;
import com.syvito.helper.StringHelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class TTPostHelper {
    public static final String INTENT_TT = "TT_BROADCAST";
    public static final String IKEY_BROADCAST = "IKEY_BROADCAST";

    public static final String IVALUE_BROADCAST_HOTEL_CHANGED = "HotelChanged";
    public static final String IVALUE_BROADCAST_FAVORITES_CHANGED = "FavoritesChanged";
    public static final String IVALUE_BROADCAST_ROUTE_CHANGED = "RouteChanged";
    public static final String IVALUE_BROADCAST_FILTER_CHANGED = "FilterChanged";
    public static final String IVALUE_BROADCAST_DB_READY = "DBReady";
    public static final String IVALUE_BROADCAST_QUERY_UPDATED = "QueryUpdated";
    public static final String IVALUE_BROADCAST_ADDRESS_CHANGED = "AddressChanged";
    public static final String IVALUE_BROADCAST_LL_CHANGED = "LLChanged";
    public static final String IVALUE_BROADCAST_ITEM_TAPPED = "ItemTapped";

    /**
     * Whitelist checked by the receiver before dispatch; a new event constant must be added here
     * as well, or its onTT handler is never called.
     */
    private static final String[] IVALUES_BROADCAST = new String[] {
      IVALUE_BROADCAST_HOTEL_CHANGED
    , IVALUE_BROADCAST_FAVORITES_CHANGED
    , IVALUE_BROADCAST_ROUTE_CHANGED
    , IVALUE_BROADCAST_FILTER_CHANGED
    , IVALUE_BROADCAST_DB_READY
    , IVALUE_BROADCAST_QUERY_UPDATED
    , IVALUE_BROADCAST_ADDRESS_CHANGED
    , IVALUE_BROADCAST_LL_CHANGED
    , IVALUE_BROADCAST_ITEM_TAPPED
    };

    /**
     * Linear scan over the whitelist; a null value matches nothing, because known.equals(null) is
     * false.
     */
    private static boolean isKnownBroadcast(String _value) {
        for (String known : IVALUES_BROADCAST) {
            if (known.equals(_value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Must be paired with onDestroy on the same activity, because Android throws
     * IllegalArgumentException when unregistering a receiver that is not registered.
     */
    public static void onCreate(Activity _activity) {
        _activity.registerReceiver(ttBroadcastReceiver, new IntentFilter(INTENT_TT));
    }

    public static void onDestroy(Activity _activity) {
        _activity.unregisterReceiver(ttBroadcastReceiver);
    }

    //  Dispatches each of the broadcasts above to the receiving context's "onTT<value>(Intent)" method, if it has one.
    private static BroadcastReceiver ttBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context _context, Intent _intent) {
            // Null when the intent carries no IKEY_BROADCAST extra; the empty check below then
            // skips dispatch.
            String value = _intent.getStringExtra(IKEY_BROADCAST);

            if (!StringHelper.isEmpty(value) && isKnownBroadcast(value)) {
                // For example, "FilterChanged" becomes "onTTFilterChanged".
                String callback_name = "onTT" + value;

                try {
                    // getMethod finds only public methods, including inherited ones, whose single
                    // parameter is exactly Intent; a context without one lands in the
                    // NoSuchMethodException branch and the event is silently ignored.
                    Method callback = _context.getClass().getMethod(callback_name, Intent.class);
                    // An exception thrown inside the handler arrives wrapped in
                    // InvocationTargetException and is only logged, so one failing handler does
                    // not propagate out of onReceive.
                    callback.invoke(_context, _intent);
                } catch (NoSuchMethodException x) {
                    //  the context doesn't handle this broadcast
                } catch (IllegalAccessException x) {
                    LogHelper.debug (
                    true
                    , _context
                    , "Couldn't invoke callback"
                    , "callback=", callback_name
                    , x
                    );
                } catch (InvocationTargetException x) {
                    LogHelper.debug (
                    true
                    , _context
                    , "Couldn't invoke callback"
                    , "callback=", callback_name
                    , x
                    );
                } catch (Exception x) {
                    // Catch-all for any other failure, such as a runtime exception raised by the
                    // reflection lookup itself.
                    LogHelper.debug (
                    true
                    , _context
                    , "Couldn't invoke callback"
                    , "callback=", callback_name
                    , x
                    );
                }
            }
        }
    };
    /**
     * Besides the event name, carries the filter's theme GUID under TT.IKEY_THEME_GUID so that
     * handlers can tell which theme changed.
     */
    public static void postFilterChanged(Context _currentContext, TTFilter _filter) {
        if (_currentContext == null) {
            // Lets callers that hold no context, such as background providers, post by passing
            // null.
            _currentContext = TTDAB.instance().getGlobalContext();
        }
        if (_currentContext == null) {
            TT.errorNullValue ("postFilterChanged", "_currentContext");
        } else if (_filter == null) {
            TT.errorNullValue ("postFilterChanged", "_filter");
        } else {
            Intent intent = new Intent(INTENT_TT);

            intent.putExtra(IKEY_BROADCAST, IVALUE_BROADCAST_FILTER_CHANGED);
            intent.putExtra(TT.IKEY_THEME_GUID, _filter.getThemeGUID());
            _currentContext.sendBroadcast(intent);
        }
    }
    public static void postMyHotelChanged(Context _currentContext) {
        if (_currentContext == null) {
            _currentContext = TTDAB.instance().getGlobalContext();
        }
        if (_currentContext == null) {
            TT.errorNullValue ("postMyHotelChanged", "_currentContext");
        } else {
            Intent intent = new Intent(INTENT_TT);
    
            intent.putExtra(IKEY_BROADCAST, IVALUE_BROADCAST_HOTEL_CHANGED);
            _currentContext.sendBroadcast(intent);
        }
    }
    /**
     * The location GUID is attached only when it is non-empty, so handlers of FavoritesChanged
     * must cope with the extra being absent.
     */
    public static void postFavoritesChanged(Context _currentContext, String _locationGUID) {
        if (_currentContext == null) {
            _currentContext = TTDAB.instance().getGlobalContext();
        }
        if (_currentContext == null) {
            TT.errorNullValue ("postFavoritesChanged", "_currentContext");
        } else {
            Intent intent = new Intent(INTENT_TT);
    
            intent.putExtra(IKEY_BROADCAST, IVALUE_BROADCAST_FAVORITES_CHANGED);
    
            if (StringHelper.isNotEmpty(_locationGUID)) {
                intent.putExtra(TT.IKEY_LOCATION_GUID, _locationGUID);
            }
            _currentContext.sendBroadcast(intent);
        }
    }
    public static void postRouteChanged(Context _currentContext) {
        if (_currentContext == null) {
            _currentContext = TTDAB.instance().getGlobalContext();
        }
        if (_currentContext == null) {
            TT.errorNullValue ("postRouteChanged", "_currentContext");
        } else {
            Intent intent = new Intent(INTENT_TT);
    
            intent.putExtra(IKEY_BROADCAST, IVALUE_BROADCAST_ROUTE_CHANGED);
            _currentContext.sendBroadcast(intent);
        }
    }
    public static void postDBReady(Context _currentContext) {
        if (_currentContext == null) {
            _currentContext = TTDAB.instance().getGlobalContext();
        }
        if (_currentContext == null) {
            TT.errorNullValue ("postDBReady", "_currentContext");
        } else {
            Intent intent = new Intent(INTENT_TT);
    
            intent.putExtra(IKEY_BROADCAST, IVALUE_BROADCAST_DB_READY);
            _currentContext.sendBroadcast(intent);
        }
    }
    public static void postQueryUpdated(Context _currentContext) {
        if (_currentContext == null) {
            _currentContext = TTDAB.instance().getGlobalContext();
        }
        if (_currentContext == null) {
            TT.errorNullValue ("postQueryUpdated", "_currentContext");
        } else {
            Intent intent = new Intent(INTENT_TT);
    
            intent.putExtra(IKEY_BROADCAST, IVALUE_BROADCAST_QUERY_UPDATED);
            _currentContext.sendBroadcast(intent);
        }
    }
    public static void postAddressChanged(Context _currentContext) {
        if (_currentContext == null) {
            _currentContext = TTDAB.instance().getGlobalContext();
        }
        if (_currentContext == null) {
            TT.errorNullValue ("postAddressChanged", "_currentContext");
        } else {
            Intent intent = new Intent(INTENT_TT);
    
            intent.putExtra(IKEY_BROADCAST, IVALUE_BROADCAST_ADDRESS_CHANGED);
            _currentContext.sendBroadcast(intent);
        }
    }
    /**
     * Posted by TTProviderLL after every location update, with a null context so that the global
     * context is used.
     */
    public static void postLLChanged(Context _currentContext) {
        if (_currentContext == null) {
            _currentContext = TTDAB.instance().getGlobalContext();
        }
        if (_currentContext == null) {
            TT.errorNullValue ("postDBReady", "_currentContext");
        } else {
            Intent intent = new Intent(INTENT_TT);
    
            intent.putExtra(IKEY_BROADCAST, IVALUE_BROADCAST_LL_CHANGED);
            _currentContext.sendBroadcast(intent);
        }
    }
    /**
     * Sends an ItemTapped event; like postFavoritesChanged, it attaches TT.IKEY_LOCATION_GUID only
     * when the GUID is non-empty.
     */
    public static void postMapItemTapped(Context _currentContext, String _locationGUID) {
        if (_currentContext == null) {
            _currentContext = TTDAB.instance().getGlobalContext();
        }
        if (_currentContext == null) {
            TT.errorNullValue ("postFavoritesChanged", "_currentContext");
        } else {
            Intent intent = new Intent(INTENT_TT);

            intent.putExtra(IKEY_BROADCAST, IVALUE_BROADCAST_ITEM_TAPPED);
    
            if (StringHelper.isNotEmpty(_locationGUID)) {
                intent.putExtra(TT.IKEY_LOCATION_GUID, _locationGUID);
            }
            _currentContext.sendBroadcast(intent);
        }
    }
}
