// A plain stand-in for the analytics library's AppMeasurement: nothing is sent. Each hit is logged and
// kept in HITS (the page name for track(), the link name for trackLink()) so it can be read back.
package com.omniture;

import android.app.Application;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class AppMeasurement {
    public static final List<String> HITS = new ArrayList<String>();

    public String account;
    public String channel;
    public String currencyCode;
    public String eVar1;
    public String eVar5;
    public String eVar6;
    public String eVar7;
    public String events;
    public String pageName;
    public String pageURL;
    public String prop1;
    public String prop3;
    public String prop4;
    public String prop5;
    public String prop6;
    public String prop7;
    public String prop8;
    public String prop9;
    public String prop10;
    public String trackingServer;
    public String trackingServerSecure;
    public boolean debugTracking;
    public boolean trackOffline;

    /** True after forceOffline(), false after forceOnline(). */
    public boolean offline;

    public AppMeasurement(Application application) {
    }

    public void track() {
        record("track", pageName);
    }

    public void trackLink(String url, String linkType, String linkName) {
        record("trackLink " + linkType, linkName);
    }

    public void forceOnline() {
        offline = false;
    }

    public void forceOffline() {
        offline = true;
    }

    private void record(String kind, String name) {
        HITS.add(name);
        Log.d("AppMeasurement", kind + " " + name + (offline ? " (offline)" : "") + " account=" + account + " channel=" + channel + " events=" + events);
    }
}
