// Stand-in for the Google Play services Ads class com.google.android.gms.ads.AdView.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/** An empty view that records the requests it is given and whether it is paused or destroyed. */
public final class AdView extends View {

    private final List<AdRequest> mRequests = new ArrayList<>();
    private boolean mPaused;
    private boolean mDestroyed;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        mRequests.add(request);
    }

    public void pause() {
        mPaused = true;
    }

    public void resume() {
        mPaused = false;
    }

    public void destroy() {
        mDestroyed = true;
    }

    /** The requests loaded so far, oldest first. */
    public List<AdRequest> getLoadedRequests() {
        return new ArrayList<>(mRequests);
    }

    public boolean isPaused() {
        return mPaused;
    }

    public boolean isDestroyed() {
        return mDestroyed;
    }
}
