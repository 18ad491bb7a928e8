/*
 * Resolves the location named by the starting activity's TT.IKEY_LOCATION_GUID extra into a
 * Location from TTDB. When the GUID is empty or unknown, location stays null and an error is
 * reported, so callers must check it before use and can show displayNoLocationWarning instead.
 */
package com.dralelio.tt;

import android.app.Activity;

import com.syvito.common.Location;
import com.syvito.helper.StringHelper;
import com.bravavik.misc.UIHelper;

public class TTProviderLocation {
    Activity activity;
    public String locationGUID;
    public Location location;

    public TTProviderLocation(Activity _activity) {
        activity = _activity;
        locationGUID = _activity.getIntent().getStringExtra(TT.IKEY_LOCATION_GUID);

        if (StringHelper.isEmpty(locationGUID)) {
            TT.errorStringEmpty("TTProviderLocation", "locationGUID");
        } else {
            location = TTDB.instance().locationByGUID(locationGUID);

            if (location == null) {
                TT.errorNullValue("TTProviderLocation", "location");
            } else {
                location.updateDistanceUser();
            }
        }
    }

    public boolean isSnowman() {
        // Null-safe; true only when TTDB classifies the location as THEME_WINTER_SNOWMEN.
        return location != null && StringHelper.isSame(TTDB.instance().classify(location), TTDB.THEME_WINTER_SNOWMEN);
    }

    public void displayNoLocationWarning() {
        UIHelper.showInternalIssueToast(activity, "sorry - this location is gone");
    }
}
