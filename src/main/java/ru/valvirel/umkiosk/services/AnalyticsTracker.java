/*
 * Sends analytics events to one of two backends, picked once at construction from the use_firebase
 * boolean resource: Firebase Analytics when it is true, and otherwise a Google Analytics tracker
 * configured from an XML resource. Each track method checks the same flag. It then maps its event
 * onto the chosen backend: a Firebase SELECT_CONTENT event with an item id and content type, or a
 * Google Analytics event whose category and action are the event name and whose label is the item.
 * All state is static, so a constructor call must come before any track call, and a later
 * construction replaces the state for every instance.
 */
package ru.valvirel.umkiosk.services;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

import kz.almurzieva.letsmeet.R;

import ru.valvirel.umkiosk.UMApplication;

public class AnalyticsTracker {

    private static FirebaseAnalytics firebaseAnalytics;

    private static Tracker tracker;
    /**
     * Only the backend this flag selects is initialized and the other field stays null, so every
     * track method must branch on this flag before touching either field.
     */
    private static boolean enabled;

    /**
     * Rereads the resource and reassigns the static fields on each call, so the most recent
     * construction decides the backend for all callers.
     */
    public AnalyticsTracker(UMApplication application) {
        enabled = application.getResources().getBoolean(R.bool.use_firebase);

        if (enabled) {
            firebaseAnalytics = FirebaseAnalytics.getInstance(application);
        } else {
            tracker = GoogleAnalytics.getInstance(application).newTracker(R.xml.tracker);
        }

    }

    public void trackScreen(Activity activity, String screenName) {
        if(enabled) {
            // Passing null as the screen class override leaves Firebase to record the activity's
            // own class name alongside the given screen name.
            firebaseAnalytics.setCurrentScreen(activity,screenName,null);

        } else {
            // The screen name is set on the tracker itself, so later hits from this tracker also
            // carry it until it is changed.
            tracker.setScreenName(screenName);
            tracker.send((new HitBuilders.ScreenViewBuilder()).build());
        }
    }

    public void trackFollowLink(Uri uri) {
        if(enabled) {
            Bundle b = new Bundle();
            // The full URI string becomes the item id, so each distinct link is reported as a
            // separate item.
            b.putString(FirebaseAnalytics.Param.ITEM_ID, uri.toString());
            b.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "FollowLink");
            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, b);
        } else {
            tracker.send(new HitBuilders.EventBuilder().setCategory("FollowLink").setAction("FollowLink").setLabel(uri.toString()).build());
        }
    }

    /**
     * Like the other download and removal events, the issue string is the item id in Firebase and
     * the label in Google Analytics, while the event name fills the content type or the category
     * and action.
     */
    public void trackDownloadStart(String issue) {
        if(enabled) {
            Bundle b = new Bundle();
            b.putString(FirebaseAnalytics.Param.ITEM_ID, issue);
            b.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "DownloadStart");
            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, b);

        } else {
            tracker.send(new HitBuilders.EventBuilder().setCategory("DownloadStart").setAction("DownloadStart").setLabel(issue).build());
        }
    }

    public void trackDownloadCancel(String issue) {
        if(enabled) {
            Bundle b = new Bundle();
            b.putString(FirebaseAnalytics.Param.ITEM_ID, issue);
            b.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "DownloadCancel");
            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, b);

        } else {
            tracker.send(new HitBuilders.EventBuilder().setCategory("DownloadCancel").setAction("DownloadCancel").setLabel(issue).build());
        }
    }

    public void trackDownloadComplete(String issue) {
        if(enabled) {
            Bundle b = new Bundle();
            b.putString(FirebaseAnalytics.Param.ITEM_ID, issue);
            b.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "DownloadComplete");
            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, b);

        } else {
            tracker.send(new HitBuilders.EventBuilder().setCategory("DownloadComplete").setAction("DownloadComplete").setLabel(issue).build());
        }
    }

    public void trackRemoveIssue(String issue) {
        if(enabled) {
            Bundle b = new Bundle();
            b.putString(FirebaseAnalytics.Param.ITEM_ID, issue);
            b.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "RemoveIssue");
            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, b);

        } else {
            tracker.send(new HitBuilders.EventBuilder().setCategory("RemoveIssue").setAction("RemoveIssue").setLabel(issue).build());
        }
    }
}
