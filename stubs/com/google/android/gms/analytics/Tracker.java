// Stand-in for Google Analytics' Tracker (Google Play services), which no registry serves here:
// only the members the app calls. A hit is written to the log (tag "Analytics"), not sent.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private String screenName;

    Tracker() {
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    // hits come from HitBuilders: "&t" is the hit type, "&ec", "&ea", "&el" an event's category,
    // action and label
    public void send(Map<String, String> params) {
        if ("event".equals(params.get("&t"))) {
            Log.i("Analytics", "event " + params.get("&ec") + " / " + params.get("&ea") + " / " + params.get("&el")
                    + " (screen " + screenName + ")");
        } else {
            Log.i("Analytics", "screen " + screenName);
        }
    }
}
