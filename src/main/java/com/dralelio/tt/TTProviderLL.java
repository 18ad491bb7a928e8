/*
 * Tracks the device position through LocationManager and shares it app-wide through static fields.
 * Activities call onResume and onPause in pairs, and a counter turns location updates on at the
 * first resume and off when the last one pauses. Each fix, whether a last-known location or a live
 * update, is stored here, copied into LL.setUserLocation for TTProviderAddress, and announced with
 * an LLChanged broadcast.
 */
package com.dralelio.tt;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.syvito.common.LL;
import com.syvito.helper.LogHelper;

public class TTProviderLL implements LocationListener {
    /**
     * Number of unmatched onResume calls; onPause never takes it below zero.
     */
    private static int nlisteners;
    private static TTProviderLL singleton;
    public static TTProviderLL instance() {
        if (singleton == null) {
            singleton = new TTProviderLL();
        }
        return singleton;
    }
    private TTProviderLL() {
    }

    public void onResume () {
        // For example, two resumes take the count 0→1, which enables, then 1→2, which does
        // nothing; two pauses go 2→1, then 1→0, which disables.
        if (nlisteners++ == 0) {
            _enable();
        }
    }

    public void onPause () {
        if (nlisteners != 0 && --nlisteners == 0) {
            _disable();
        }
    }

    /**
     * Guards against enabling or disabling twice; the provider fields belong to the singleton,
     * while the fix itself is static.
     */
    private boolean is_enabled = false;
    private LocationManager locationManager;
    private String locationProvider = null;
    /**
     * Set true by any non-null fix and false when the provider is disabled, so it reflects having
     * a fix rather than having GPS hardware.
     */
    private static boolean gpsSupported = false;
    private static Location android_location = null;

    public static boolean hasGPS() {
        return gpsSupported;
    }

    public static Location getLocation() {
        return android_location;
    }

    public static boolean hasLocation() {
        return android_location != null;
    }

    @Override
    public String toString() {
        return "TTProviderLL(ll=" +  android_location + ")";
    }

    protected void _enable() {

        // Returns without enabling while the count has already been raised, so later resumes do
        // not retry until the count falls back to zero.
        if (TTDAB.instance().getGlobalContext() == null) {
            return;
        }

        if (is_enabled) {
            return;
        }
        is_enabled = true;

        // Looked up again while there is no provider, as location may have been turned on since.
        if (locationManager == null || locationProvider == null) {
            locationManager = (LocationManager) TTDAB.instance().getGlobalContext().getSystemService(Context.LOCATION_SERVICE);

            LogHelper.debug(true, this, "LLProvider", "locationManager=", locationManager);

            if (locationManager == null) {
                // Reset so that a later _enable call can try again.
                is_enabled = false;
                return;
            }
    
            /*  Initialize the location fields
             */
            Criteria criteria = new Criteria();
            // No accuracy, power, altitude, speed or bearing requirements; because of enabledOnly,
            // getBestProvider returns null when no provider is turned on.
            criteria.setAccuracy(Criteria.NO_REQUIREMENT);
            criteria.setPowerRequirement(Criteria.NO_REQUIREMENT);
            criteria.setAltitudeRequired(false);
            criteria.setSpeedRequired(false);
            criteria.setBearingRequired(false);
            locationProvider = locationManager.getBestProvider(criteria, true/*enabledOnly*/);
        
            LogHelper.debug (
              true    //  DEBUG
            , this
            , "LLProvider.enable"
            , "locationProvider=", locationProvider
            );
        }

        // Execution continues anyway; with a null provider, LocationManager throws
        // IllegalArgumentException in both calls below, and the try blocks catch and log it.
        if (locationProvider == null) {
            LogHelper.error(true, this, "LLProvider.enable", "LOCATION PROVIDER is not available -- sorry");
        }

        try {
            Location alocation = locationManager.getLastKnownLocation(locationProvider);
    
            if (alocation != null) {
                onLocationChanged(alocation);
            }

            LogHelper.marker(true);
            LogHelper.debug (
              true    //  DEBUG
            , this
            , "LLProvider.enable"
            , "last location=", alocation
            );
        } catch (Exception x) {
            LogHelper.error(true, this, "LLProvider.enable", "unexpected exception=", x);
        }

        try {
            // Requests updates at most every 60 000 ms (one minute) and only after a move of at
            // least 10 metres, delivered to onLocationChanged.
            locationManager.requestLocationUpdates(locationProvider, 60*1000, 10, this);
        } catch (Exception x) {
            LogHelper.error (
              this
            , "LLProvider.enable: unexpected exception could not requestLocationUpdates: "
            , x
            );
        }
    }
    
    protected void _disable() {
        if (is_enabled) {
            is_enabled = false;

            if (locationManager != null) {
                // The chosen provider is kept, so the next _enable reuses it without a new lookup.
                locationManager.removeUpdates(this);
            }
        }
    }

    @Override
    public void onLocationChanged(Location _alocation) {
        // A null fix clears the stored location, but LL keeps its previous user location, because
        // it is updated only for non-null fixes.
        if (_alocation == null) {
            gpsSupported = false;
            android_location = null;
        } else {
            gpsSupported = true;
            android_location = _alocation;
        }
        LogHelper.debug(true, this, "LLProvider.onLocationChanged", "android_location=", android_location);
        if (android_location != null) {
            LL.setUserLocation(new LL(android_location.getLatitude(), android_location.getLongitude()));
        }
        TTPostHelper.postLLChanged(null);
    }
    
    @Override
    public void onProviderDisabled(String provider) {
        LogHelper.marker(true);

        LogHelper.debug(this, "LLProvider.onProviderDisabled");
        // A disabled provider is treated as a lost fix, which also posts LLChanged.
        onLocationChanged((Location)null);
    }

    @Override
    public void onProviderEnabled(String provider) {
        // Re-reads the last known fix only when a provider was already chosen.
        if (locationProvider != null) {
            Location alocation = locationManager.getLastKnownLocation(locationProvider);
            if (alocation != null) {
                onLocationChanged(alocation);
            }
        }
        LogHelper.debug(this, "LLProvider.onProviderEnabled");
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        LogHelper.debug(this, "LLProvider.onStatusChanged");
    }
}
