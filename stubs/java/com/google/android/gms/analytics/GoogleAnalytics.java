// Stand-in for the Google Play services Analytics class com.google.android.gms.analytics.GoogleAnalytics.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/** Keeps the trackers it made and the dry-run flag; nothing is sent anywhere. */
public final class GoogleAnalytics {

    private static GoogleAnalytics sInstance;

    private final List<Tracker> mTrackers = new ArrayList<>();
    private boolean mDryRun;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null)
            sInstance = new GoogleAnalytics();
        return sInstance;
    }

    public void setDryRun(boolean dryRun) {
        mDryRun = dryRun;
    }

    public boolean isDryRun() {
        return mDryRun;
    }

    public synchronized Tracker newTracker(String trackingId) {
        Tracker tracker = new Tracker(trackingId);
        mTrackers.add(tracker);
        return tracker;
    }

    /** The trackers made so far, oldest first. */
    public synchronized List<Tracker> getTrackers() {
        return new ArrayList<>(mTrackers);
    }
}
