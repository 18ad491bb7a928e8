/*
 * Maps theme titles to icon bitmaps and group names using the JSON table in the asset
 * "icons-explore.json". The table is read once, when the singleton is first created, into a map
 * keyed by each entry's title. Lookups key by the theme's titleID or title, and iconForTheme
 * retries with a shortened title before giving up.
 */
package com.dralelio.tt;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;

import com.syvito.common.AbstractDAB;
import com.syvito.common.DABIO;
import com.syvito.common.ItemJSON;
import com.syvito.common.Theme;
import com.syvito.helper.LogHelper;
import com.syvito.helper.StringHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class TTProviderIcon {
    private static TTProviderIcon singleton;
    /**
     * Title to entry; when two entries share a title, the later one replaces the earlier one.
     */
    HashMap<String, ItemJSON> dd;
    public static TTProviderIcon instance() {
        if (singleton == null) {
            singleton = new TTProviderIcon();
        }
        return singleton;
    }
    
    private TTProviderIcon() {
        dd = new HashMap<String,ItemJSON>();

        // AbstractDAB.instance must exist at the first instance() call; otherwise the map stays
        // empty for the life of the singleton.
        AbstractDAB dab = AbstractDAB.instance;
        if (dab == null) {
            LogHelper.error(true, this, "TTProviderIcon", "dab == null: SERIOUS PROBLEM");
        } else {
            AssetManager assets = dab.getGlobalContext().getAssets();
    
            try {
                InputStream dbsrc = assets.open("D/tourismtoronto/l/data/icons-explore.json");
                
                JSONArray is = DABIO.loadJSONArrayFromInputStream(dbsrc);
    
                // Entries with an empty title are reported and skipped, so they can never be
                // found.
                for (int ii = 0 ; ii < is.length(); ++ii) {
                    ItemJSON item = new ItemJSON(is.getJSONObject(ii));
    
                    String title = item.getTitle();
    
                    if (StringHelper.isEmpty(title)) {
                        TT.errorStringEmpty("TTProviderIcon", "title");
                    } else {
                        dd.put(title, item);
                    }
                }
            } catch (JSONException x) {
                // A parse error partway through stops the loop, but the entries already stored are
                // kept.
                TT.errorIgnorableException("TTProviderIcon", x);
            } catch (IOException x) {
                TT.errorIgnorableException("TTProviderIcon", x);
            }
        }
    }
    public Bitmap iconForTheme(Context _context, Theme _t) {
        return iconForTheme (
          _context
        , StringHelper.unnulled(
            new String[] {
              _t.titleID
            , _t.getTitle()
            }
          )
        );
    }

    public Bitmap iconForTheme(Context _context, String _title) {
        Bitmap r = null;
        ItemJSON item = dd.get(_title);

        if (item == null) {
            //  fall back to "<name> (<qualifier>)" with the " - ..." part removed
            String s = _title.replaceAll("^(.*?) - .*([(].*[)])$", "$1 $2");

            item = dd.get(s);

            if (item == null) {
                return r;
            }
        }

        // The entry's "icon" value names the image that TTUI turns into a bitmap.
        r = TTUI.bitmapForIconName(_context, item.getString("icon", null));

        return r;
    }
    public String groupForTheme(Theme _t) {
        // Uses the same key as iconForTheme but without its shortened-title fallback.
        ItemJSON item = dd.get(StringHelper.unnulled(new String[] {_t.titleID, _t.getTitle()}));

        return item == null
          ? null
          : item.getString("group", null)
          ;
    }
}
