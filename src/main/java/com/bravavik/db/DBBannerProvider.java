/*
 * Picks a random promotional banner for a set of themes from a bundled JSON list, skipping any
 * banner the user has suppressed. The singleton constructor reads the banners from the app assets,
 * then restores the suppressed banner IDs from a JSON file in the app's directory. bannerForThemes
 * filters on the shared suppressed-ID set, the event date window and theme membership.
 * suppressBanner adds to that set and rewrites the file through persist. AbstractDAB.instance must
 * exist before the first instance() call; otherwise no banners load and no file path can be
 * resolved.
 */
package com.bravavik.db;

import android.content.res.AssetManager;

import com.syvito.common.AbstractDAB;
import com.syvito.common.AbstractItem;
import com.syvito.common.DABIO;
import com.syvito.common.ItemJSON;
import com.syvito.common.Theme;
import com.syvito.helper.DateHelper;
import com.syvito.helper.LogHelper;
import com.syvito.helper.StringHelper;
import com.dralelio.tt.TT;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DBBannerProvider
{
    public static DBBannerProvider singleton = null;

    /**
     * The first call does the asset read and the file read, so later calls only return the cached
     * object.
     */
    public static DBBannerProvider instance()
    {
        if (singleton == null)
            singleton = new DBBannerProvider();

        return singleton;
    }

    /**
     * Both steps must finish before bannerForThemes or suppressBanner is used: the first fills
     * items and the second creates sset.
     */
    private DBBannerProvider()
    {
        // load banners from JSON
        loadBanners();

        // restore the list of banners the user has suppressed
        restore();
    }

    /**
     * Static cache of the suppression file path; it is set only once a path is resolved, and a
     * null result is retried on the next call.
     */
    static String dbPath = null;

    List<BannerItem> items;
    HashSet<String> sset;
    Random random = new Random();

    /**
     * Test switches: when true, each one bypasses the matching filter in bannerForThemes.
     */
    private static Boolean TEST_IGNORE_DATES = false;
    private static Boolean TEST_IGNORE_THEMES = false;
    private static Boolean TEST_IGNORE_SUPPRESSED = false;
    
    public static class BannerItem extends ItemJSON
    {
        /**
         * Stays null when the JSON has no "in_themes" key or an empty array; bannerForThemes
         * treats a null list as "show under any theme".
         */
        List<String> in_themes;

        public BannerItem(JSONObject _d)
        {
            super(_d);

            // A missing key makes getJSONArray throw, and the catch leaves in_themes null, which
            // makes the banner unrestricted rather than dropping it.
            try {
                JSONArray b_in_themes = _d.getJSONArray("in_themes");
                if (b_in_themes != null && b_in_themes.length() > 0)
                {
                    in_themes = new ArrayList<String>();
                    for (int i = 0; i < b_in_themes.length(); i++)
                    {
                        String in_theme = b_in_themes.getString(i);
                        in_themes.add(in_theme);
                    }
                }
            } catch (JSONException x) {
                // no themes, too bad
            }
        }
    }
    
    private void loadBanners()
    {
        // Set before the asset is opened, so a load failure leaves an empty list rather than null;
        // a JSON error partway through keeps the banners already added.
        items = new ArrayList<BannerItem>();

        AbstractDAB dab = AbstractDAB.instance;
        if (dab == null)
            LogHelper.error(true, this, "loadBanners", "dab == null: SERIOUS PROBLEM");
        else
        {
            AssetManager assets = dab.getGlobalContext().getAssets();
            try {
                InputStream dbsrc = assets.open("D/tourismtoronto/l/data/banners.json");
                JSONArray raws = DABIO.loadJSONArrayFromInputStream(dbsrc);
                for (int ri = 0; ri < raws.length(); ri++) {
                    BannerItem banner = new BannerItem(raws.getJSONObject(ri));
                    items.add(banner);
                }
            } catch (JSONException x) {
                TT.errorIgnorableException("DBBannerProvider.loadBanners", x);
            } catch (IOException x) {
                TT.errorIgnorableException("DBBannerProvider.loadBanners", x);
            }
        }
    }

    /**
     * Returns one banner chosen uniformly at random from those that pass the suppression, date and
     * theme filters, or null when none pass or nothing loaded.
     */
    public AbstractItem bannerForThemes(ArrayList<Theme> themes)
    {
        if (items == null || items.size() == 0)
            return null;

        ArrayList<BannerItem> candidates = new ArrayList<BannerItem>();

        String today = DateHelper.isoFormatDate(null);
        LogHelper.marker(true);
        // Holds the titleID of each given theme plus its supertheme's, so a banner listing a
        // parent theme also matches its child themes.
        HashSet<String> theme_set = new HashSet<String>();
        if (themes != null)
        {
            for (Theme theme : themes)
            {
                if (theme != null)
                {
                    theme_set.add(theme.titleID);
                    Theme supertheme;
                    if ((supertheme = theme.getSupertheme()) != null)
                        theme_set.add(supertheme.titleID);
                }
            }
        }

        for (BannerItem banner : items)
        {
            if (this.TEST_IGNORE_SUPPRESSED == false) {
                // check to see if the user has already clicked on this banner, in which
                // case we don't show them (again)
                String id = banner.getString("id", null);
                // A banner without an id is looked up as null and so is never filtered out by
                // suppression.
                if (sset != null && sset.contains(id))
                    continue;
            }

            // any date filters?
            if (TEST_IGNORE_DATES == false) {
                String eventStart, eventEnd;
                if (StringHelper.isNotEmpty((eventStart = banner.getString("event_start", null)))) {
                    // Dates are compared as strings, which orders them correctly only for
                    // ISO-formatted values such as those isoFormatDate produces; a banner whose
                    // start is later than today is skipped.
                    if (StringHelper.compareTo(eventStart, today) > 0) {
                        LogHelper.debug(true, this, "eventStart=", eventStart, "today=", today);
                        continue;
                    }
                }
                if (StringHelper.isNotEmpty((eventEnd = banner.getString("event_end", null)))) {
                    // A banner whose end is earlier than today is skipped; an empty bound imposes
                    // no limit, so a banner shows while start <= today <= end.
                    if (StringHelper.compareTo(eventEnd, today) < 0) {
                        LogHelper.debug(true, this, "eventEnd=", eventEnd, "today=", today);
                        continue;
                    }
                }
            }

            // any theme filters?
            if (TEST_IGNORE_THEMES == false) {
                LogHelper.debug(true, this, "in_themes=", banner.in_themes, "themes=", theme_set);
                if (banner.in_themes != null) {
                    boolean found = false;
                    // With a null themes argument, found stays false, so every theme-restricted
                    // banner is dropped and only unrestricted ones remain.
                    if (themes != null) {
                        for (String in_theme : banner.in_themes) {
                            if (theme_set.contains(in_theme)) {
                                found = true;
                                break;
                            }
                        }
                    }
                    // did we find a matching theme?
                    if (!found)
                        continue;
                }
            }

            candidates.add(banner);
        }

        LogHelper.debug(true, this, "candidates=", candidates);
        if (candidates.size() == 0)
            return null;

        int x = random.nextInt(candidates.size());
        LogHelper.debug(true,  this, "x=", x);
        return candidates.get(x);
    }

    /**
     * Only an id not already in the set is added and persisted, so the file is rewritten only when
     * the set changes; a null banner or null id does nothing.
     */
    public void suppressBanner(AbstractItem _banner)
    {
        if (_banner == null)
            return;

        LogHelper.debug(true, this, "surpress=", _banner.getString("id", null));

        String id = _banner.getString("id", null);
        if (id == null)
            return;

        // sset is created in restore during construction, so this branch is reached only if that
        // step did not run.
        if (sset == null) {
            LogHelper.error(true, this, "DBBannerProvider.suppressBanner", "sset == null: SERIOUS PROBLEM");
            return;
        }

        if (sset.contains(id))
            return;

        sset.add(id);
        persist();
        LogHelper.debug(true, this, "DBBannerProvider.dbPath", "sset=", sset);
    }

    /**
     * Resolves the suppression file inside the app directory that getOriginalDir returns.
     */
    private String dbPath()
    {
        if (dbPath == null)
        {
            AbstractDAB dab = AbstractDAB.instance;
            if (dab == null)
            {
                LogHelper.error(true, this, "DBBannerProvider.dbPath", "dab == null: SERIOUS PROBLEM");
                return null;
            }

            File root = dab.getOriginalDir();
            if (root == null)
            {
                LogHelper.error(true, this, "DBBannerProvider.dbPath", "root == null: SERIOUS PROBLEM");
                return null;
            }

            dbPath = new File(root, "ads-suppressed.json").getAbsolutePath();
        }

        return dbPath;
    }

    /**
     * Rewrites the whole set as one JSON array; any failure is logged and swallowed, so the
     * suppression still holds in memory for this session.
     */
    private void persist()
    {
        if (sset == null)
            return;

        try {
            JSONArray ss = new JSONArray();
            for (String s : sset)
                ss.put(s);
            DABIO.writeToFile(dbPath(), ss);
            LogHelper.debug(true, this, "DBBannerProvider.persist", "saved annotations", "ss=", ss);
        } catch (Exception x) {
            // not a big deal, is non-critical
            LogHelper.error(true, this, "DBBannerProvider.persist", "unexpected exception", x);
        }
    }

    private void restore()
    {
        // Created before any file access, so sset is non-null even when the read below fails or
        // returns null.
        sset = new HashSet<String>();

        try {
            JSONArray ss = DABIO.loadJSONArrayFromFile(dbPath());
            if (ss == null) {
                TT.errorNullValue("DBBannerProvider.restore", "DABIO.loadJSONArrayFromFile(dbPath())");
                return;
            }

            if (ss.length() == 0)
                return;

            // Each entry is read on its own, so one bad element is logged and skipped while the
            // rest still load.
            for (int si = 0; si < ss.length(); si++) {
                try {
                    String s = ss.getString(si);
                    if (s != null)
                        sset.add(s);
                } catch (JSONException x) {
                    LogHelper.error(true, this, "DBBannerProvider.restore", "ldi=", si, "unexpected exception", x);
                }
            }
        } catch (Exception x) {
            LogHelper.error(true, this, "DBBannerProvider.persist", "unexpected exception", x);
        }
    }
}
