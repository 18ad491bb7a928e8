/*
 * Reports whether the device is connected over Wi-Fi, mobile data or WiMAX by asking
 * ConnectivityManager through the app's global context. Every query goes through _check, which
 * returns false and reports an error when the context, the service or the network info for the
 * requested type is missing.
 */
package com.dralelio.tt;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.syvito.helper.StringHelper;

public class TTProviderInternet {
    private static TTProviderInternet singleton;
    
    public static TTProviderInternet instance() {
        if (singleton == null) {
            singleton = new TTProviderInternet();
        }
        return singleton;
    }

    /**
     * _type is a ConnectivityManager.TYPE_ constant; for a type the device lacks, such as WiMAX,
     * getNetworkInfo returns null, which ends as false plus an error report.
     */
    protected boolean _check(int _type) {
        boolean r = false;
        Context context = TTDAB.instance().getGlobalContext();

        if (context == null) {
            TT.errorNullValue("TTProviderInternet._check", "TTDAB.instance().getGlobalContext()");
        } else {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService (
              Context.CONNECTIVITY_SERVICE
            );

            if (connectivityManager == null) {
                TT.errorNullValue (
                  "TTProviderInternet._check"
                , "getSystemService(Context.CONNECTIVITY_SERVICE)"
                );
            } else {
                NetworkInfo networkInfo = connectivityManager.getNetworkInfo(_type);
    
                if (networkInfo == null) {
                    TT.errorNullValue (
                      "TTProviderInternet._check"
                    , "connectivityManager.getNetworkInfo(_type=" + _type + ")"
                    );
                } else {
                    r = networkInfo.isConnected();
                }
            }
        }
        return r;
    }
    public boolean isWifiAvailable() {
        return _check(ConnectivityManager.TYPE_WIFI);
    }
    public boolean isWwanAvailable() {
        return _check(ConnectivityManager.TYPE_MOBILE);
    }
    public boolean isWiMaxAvailable() {
        return _check(ConnectivityManager.TYPE_WIMAX);
    }
    public boolean isInternetAvailable() {
        // Short-circuits, so the checks stop at the first connected type.
        return (isWifiAvailable() || isWwanAvailable() || isWiMaxAvailable());
    }
    @Override
    public String toString() {
        // Queries each type again at call time; for example, with Wi-Fi and mobile data connected,
        // the parts are {"wifi", "wwan", null}.
        String[] parts = new String[] {
          isWifiAvailable() ? "wifi" : null
        , isWwanAvailable() ? "wwan" : null
        , isWiMaxAvailable() ? "wimax" : null
        };

        return StringHelper.join(parts, ",");
    }
}
