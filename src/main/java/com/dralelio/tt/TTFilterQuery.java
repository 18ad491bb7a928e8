/*
 * Builds the list of service queries once from a bundled JSON asset and serves the selected
 * query's locations around a chosen centre point. The centre is the hotel if it resolves, else the
 * neighbourhood, else the user's position, else a fixed point. The query list is kept in a static
 * field shared by all callers. The selected query and the `where` setting are inherited, not set
 * here.
 */
package com.dralelio.tt;

import android.content.res.AssetManager;

import com.syvito.common.AbstractDAB;
import com.syvito.common.DABIO;
import com.syvito.common.ItemJSON;
import com.syvito.common.LL;
import com.syvito.common.Location;
import com.syvito.helper.LogHelper;
import com.syvito.helper.StringHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TTFilterQuery extends TTFilter {
	/**
	 * Created by the first call to instance() and returned unchanged by every later call.
	 */
	private static TTFilterQuery singleton;
	/**
	 * Null means not yet loaded. Once assigned it is never rebuilt, even if loading stopped early
	 * and left the list partial or empty.
	 */
	private static List<TTItemQuery> queries=null;
	
	public static TTFilterQuery instance() {
		if (singleton == null) {
			singleton = new TTFilterQuery();
		}
		return singleton;
	}
	
	/**
	 * Passes null to the base filter. Callers obtain the shared object through instance().
	 */
	protected TTFilterQuery() {
		super(null);
	}

	@Override public List<Location> getLocations() {
		// With no query selected the result is an empty list, not null.
		if (query == null) return Collections.emptyList();
		switch (where) {
		// If the hotel GUID does not resolve, control falls into the neighbourhood case, then to
		// the user's position, then to the fixed point.
		case NearbyMyHotel:
			{
				Location l = TTDB.instance().locationByGUID(TT.getMyHotel());
				if (l != null) {
					return query.locations(l.getLL());
				}
			}
			// FALL THROUGH
		case Neighbourhood:
			{
				Location l = getWhereNeighbourhood();
				if (l != null) {
					return query.locations(l.getLL());
				}
			}
			break;
		}
		// Reached for any other `where` value, or when neither the hotel nor the neighbourhood
		// produced a location.
		if (LL.hasUserLL()) {
			return query.locations(LL.getUserLocation());
		}
		// fixed fallback position when the user's position is unknown
		return query.locations(new LL(43.65323, -79.38318));
	}
	
	@Override public boolean isQuery() {
		return true;
	}

	@Override
	public boolean isQuerying() {
		return query == null ? false : query.isQuerying();
	}
	
	@Override public List<TTItemQuery> queries() {
		// The list is assigned before loading, so a second call during or after a failed load
		// returns that same list rather than retrying.
		if (queries == null) {
			queries = new ArrayList<TTItemQuery>();
			AbstractDAB dab = AbstractDAB.instance;
			if (dab == null) {
				LogHelper.error(true, this, "TTFilterQuery.queries", "dab == null: SERIOUS PROBLEM");
				// The empty list stays cached, so later calls return it too and do not retry.
				return queries;
			}
			AssetManager assetManager = dab.getGlobalContext().getAssets();
			try {
				InputStream dbsrc = assetManager.open("D/tourismtoronto/l/data/services.json");
				JSONArray services = DABIO.loadJSONArrayFromInputStream(dbsrc);
				for (int idx = 0; idx < services.length(); idx++) {
					TTItemQuery query=null;
					JSONObject service = services.getJSONObject(idx);
					String title=ItemJSON.getString(service, "title", "");
					String src=ItemJSON.getString(service, "src", "");
					String action=ItemJSON.getString(service, "action", "");
					// An entry whose src is neither google nor db creates no query and is skipped
					// silently.
					if (StringHelper.isSame(src, "google")) {
						String keyword = ItemJSON.getString(service, "keyword", null);
						String googleType = ItemJSON.getString(service, "googleType", null);
						query = new TTItemQueryGoogle(title, action, keyword, googleType);
					} else if (StringHelper.isSame(src, "db")) {
						String themeTitle = ItemJSON.getString(service, "theme", null);
						query = new TTItemQueryDB(title, action, themeTitle);
					}
					if (query != null) {
						query.setMapless(ItemJSON.getBoolean(service, "mapless", false));
						query.setIconName(ItemJSON.getString(service, "icon", ""));
						// The bitmap is looked up from the same icon name that was stored just
						// above.
						query.setIcon(TTUI.bitmapForIconName(null, ItemJSON.getString(service, "icon", "")));
						queries.add(query);
					}
				}
			} catch (JSONException ex) {
				// A parse or read error keeps the queries added before it and drops the rest of
				// the file.
				TT.errorIgnorableException("TTFilterQuery.queries", ex);
			} catch (IOException ex) {
				TT.errorIgnorableException("TTFilterQuery.queries", ex);
			}
		}
		return queries;
	}
	
	@Override public String omnitureSection() {
		return "Services";
	}
	
	@Override public String omnitureTheme() {
		return query == null ? null : query.getTitle();
	}
	
	@Override public String omnitureFilter() {
		return null;
	}
}
