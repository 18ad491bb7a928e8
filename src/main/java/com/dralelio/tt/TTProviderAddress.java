/*
 * Reverse-geocodes the user's current position into a postal address on a background thread and
 * caches the result in a static field. findCurrentAddress starts an AsyncTask that reads the
 * position from LL.getUserLocation, asks a Geocoder for one address, and in onPostExecute stores
 * the result and posts an AddressChanged broadcast. Until a lookup finishes, and after a failed
 * one, the getters return null.
 */
package com.dralelio.tt;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

import com.syvito.common.LL;
import com.syvito.helper.LogHelper;
import com.syvito.helper.StringHelper;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class TTProviderAddress {
    private static TTProviderAddress singleton;

    /**
     * Created on first call and reused afterwards.
     */
    public static TTProviderAddress instance() {
        if (singleton == null) {
            singleton = new TTProviderAddress();
        }
        return singleton;
    }

    private TTProviderAddress() {
    }
    /**
     * Shared by every lookup and overwritten by each finished task, with null whenever the lookup
     * failed.
     */
    private static Address address;
    public void findCurrentAddress() {
        // A new task is made for each call, because an AsyncTask instance can be executed only
        // once.
        Downloader downloader = new Downloader();
        downloader.execute();
    }

    public Address getAddress() {
        return address;
    }
    public String getShortAddress() {
        String r;

        if (address == null) {
            r = null;
        } else {
            String[] parts = new String[] {
              getStreetAddress()
            , getLocality()
            };
            // Joins the street part and the locality part with ", ".
            r = StringHelper.join(parts, ", ");
        }
        return r;
    }
    public String getStreetAddress() {
        return address == null
          ? null
          : StringHelper.unnulled(
              new String[] {
                address.getAddressLine(0)
              , address.getThoroughfare()
              }
            )
          ;
    }

    public String getLocality() {
        return address == null
          ? null
          : StringHelper.unnulled(
              new String[] {
                address.getLocality()
              , address.getSubLocality()
              , address.getSubAdminArea()
              }
            )
          ;
    }

    private static class Downloader extends AsyncTask<Void, Void, Address> {
        @Override
        protected Address doInBackground(Void... nothing) {
            // The position comes from LL.setUserLocation, which TTProviderLL calls on each
            // non-null fix; with no fix yet, the task yields null.
            LL ll = LL.getUserLocation();

            if (ll != null) {
                Context context = TTDAB.instance().getGlobalContext();

                if (context == null) {
                    return null;
                }

                Geocoder geocoder = new Geocoder(context, Locale.getDefault());

                try {
                    // Asks for at most one match; a network or geocoder-service failure raises
                    // IOException, which is logged, and the task then yields null.
                    List<Address> addresses = geocoder.getFromLocation(ll.latitude, ll.longitude, 1);

                    if (addresses != null && addresses.size() > 0)
                        return addresses.get(0);

                } catch (IOException x) {
                    LogHelper.error(true, this, "x=", x, "ll=", ll);
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... progress) {
        }

        @Override
        protected void onPostExecute(Address _address) {
            // AsyncTask runs this on the main thread, so the field is written and the broadcast is
            // sent from the UI thread.
            address = _address;

            TTPostHelper.postAddressChanged(null);
        }
    }
}
