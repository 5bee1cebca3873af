// Stand-in for the Google Play services Analytics class com.google.android.gms.analytics.Tracker.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Records each hit sent, with the tracker's ID ("&tid") and current screen name ("&cd"). */
public final class Tracker {

    private final String mTrackingId;
    private final List<Map<String, String>> mSentHits = new ArrayList<>();
    private String mScreenName;
    private boolean mExceptionReporting;

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public void enableExceptionReporting(boolean enable) {
        mExceptionReporting = enable;
    }

    public boolean isExceptionReportingEnabled() {
        return mExceptionReporting;
    }

    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>();
        hit.put("&tid", mTrackingId);
        if (mScreenName != null)
            hit.put("&cd", mScreenName);
        hit.putAll(params);
        mSentHits.add(hit);
    }

    /** The hits sent so far, oldest first. */
    public synchronized List<Map<String, String>> getSentHits() {
        return new ArrayList<>(mSentHits);
    }
}
