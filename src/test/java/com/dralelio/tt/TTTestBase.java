package com.dralelio.tt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.syvito.common.AbstractItem;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.web.WebServices;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;

/**
 * Each test starts as a fresh process would: the app's singletons are cleared, the global context
 * is this test's application, the app's web-service settings point at the local stand-in, and the
 * bundled data is loaded on demand.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TTTestBase {

    /** Downtown Toronto, near the sample hotels. */
    static final double LAT = 43.6453, LON = -79.3806;

    protected Application app;

    @Before
    public void resetProcess() throws Exception {
        String[] classes = {
            "com.dralelio.tt.TTDB", "com.dralelio.tt.TTDAB", "com.dralelio.tt.TTTransientDB",
            "com.dralelio.tt.TTProviderLL", "com.dralelio.tt.TTMapRouteProvider", "com.dralelio.tt.TTFilterQuery",
            "com.dralelio.tt.TTFilterExplore", "com.dralelio.tt.TTProviderIcon", "com.dralelio.tt.TTConfirmPhone",
            "com.dralelio.tt.TTConfirmInternet", "com.dralelio.tt.TTProviderAddress", "com.dralelio.tt.TTProviderSettings",
            "com.dralelio.tt.TTProviderInternet", "com.dralelio.tt.TTMapOverlay", "com.dralelio.tt.TTOmniture",
            "com.dralelio.tt.TT", "com.dralelio.tt.TTFilter",
            "com.bravavik.db.DBThemeManager", "com.bravavik.db.DBLocationManager",
            "com.bravavik.db.DBLocationManager$DatabaseHelper", "com.bravavik.db.DBBannerProvider",
            "com.bravavik.misc.UIAppRateProvider",
            "com.syvito.common.ThemeManager", "com.syvito.common.LocationManager", "com.syvito.common.AbstractDAB",
            "com.syvito.common.LL",
        };
        for (String name : classes) {
            for (Field f : Class.forName(name).getDeclaredFields()) {
                int m = f.getModifiers();
                if (!Modifier.isStatic(m) || Modifier.isFinal(m) || f.getName().matches("l[A-Z].*")
                        || f.getName().equals(f.getName().toUpperCase()) || f.isSynthetic())
                    continue;
                f.setAccessible(true);
                Class<?> t = f.getType();
                f.set(null, t == boolean.class ? (Object) false : t == int.class ? (Object) 0 : t == long.class ? (Object) 0L : null);
            }
        }
        TTFilter.filterd = new HashMap<String, TTFilter>();
        TTActivityBookmarks.editing = false;
        app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        String base = WebServices.start();
        TTItemQueryGoogle.PLACES_URI_REQUEST = base + WebServices.PLACE_SEARCH;
        TTItemQueryGoogle.PLACES_URI_DETAIL = base + WebServices.PLACE_DETAILS;
        TTMapRouteProvider.DIRECTIONS_URI = base + WebServices.DIRECTIONS;
        TTJumpTap.CONVERSION_URL = base + WebServices.CONVERSION;
        TTDAB.instance().setGlobalContext(app);
    }

    @After
    public void stopServices() {
        WebServices.stop();
    }

    /**
     * Loads the bundled data and waits for it, with one loader thread: a second one, started while
     * the first loads, could reach its state check only after a later reset and load with no context.
     */
    protected void loadData() {
        TTDB.instance();
        idle();
    }

    /** A GPS fix at the given point, as the device would report it. */
    protected void fix(double _lat, double _lon) {
        android.location.Location l = new android.location.Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(_lat);
        l.setLongitude(_lon);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected <T extends Activity> T start(Class<T> _class, Intent _intent) {
        T a = Robolectric.buildActivity(_class, _intent).setup().get();
        idle();
        return a;
    }

    /** The next activity the given one started, or null. */
    protected static Intent next(Activity _activity) {
        return shadowOf(_activity).getNextStartedActivity();
    }

    protected static String className(Intent _intent) {
        return _intent == null ? null : _intent.getComponent().getClassName();
    }

    /** Every text shown under the view, one per line. */
    protected static String texts(View _view) {
        StringBuilder sb = new StringBuilder();
        collect(_view, sb);
        return sb.toString();
    }

    private static void collect(View _view, StringBuilder _sb) {
        if (_view.getVisibility() != View.VISIBLE) return;
        if (_view instanceof TextView && ((TextView) _view).getText().length() > 0)
            _sb.append(((TextView) _view).getText()).append('\n');
        if (_view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) _view).getChildCount(); i++)
                collect(((ViewGroup) _view).getChildAt(i), _sb);
    }

    /** Clicks the list row that holds the given item, as a finger would. */
    protected static void clickItem(ListView _list, Object _item) {
        for (int i = 0; i < _list.getAdapter().getCount(); i++) {
            if (_list.getAdapter().getItem(i) == _item) {
                _list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no row for " + _item);
    }

    /** The titles of the list's rows (a header row as its text), one per line. */
    protected static String titles(ListView _list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < _list.getAdapter().getCount(); i++) {
            Object o = _list.getAdapter().getItem(i);
            sb.append(o instanceof AbstractItem ? ((AbstractItem) o).getTitle() : o).append('\n');
        }
        return sb.toString();
    }

    /** The item shown in the list under the given title. */
    protected static Object row(ListView _list, String _title) {
        for (int i = 0; i < _list.getAdapter().getCount(); i++) {
            Object item = _list.getAdapter().getItem(i);
            if (item instanceof AbstractItem && _title.equals(((AbstractItem) item).getTitle()))
                return item;
        }
        throw new AssertionError("no row " + _title);
    }
}
