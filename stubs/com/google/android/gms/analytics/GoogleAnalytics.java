// Stand-in for Google Analytics (com.google.android.gms.analytics of Google Play services), which
// no registry serves here: only the members the app calls. Its trackers write every hit to the log
// (tag "Analytics") instead of sending it.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    // configResId names the tracker's configuration xml (res/xml)
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
