// Stand-in for the Google Play services Ads class com.google.android.gms.ads.MobileAds.
package com.google.android.gms.ads;

import android.content.Context;

/** Keeps the application ID it was initialised with; no ad network is reached. */
public final class MobileAds {

    private static String sApplicationId;

    private MobileAds() {
    }

    public static void initialize(Context context, String applicationId) {
        sApplicationId = applicationId;
    }

    /** The ID given to initialize, or null before it. */
    public static String getApplicationId() {
        return sApplicationId;
    }
}
