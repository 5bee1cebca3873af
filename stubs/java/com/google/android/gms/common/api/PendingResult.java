// Stand-in for the Google Play services class com.google.android.gms.common.api.PendingResult.
package com.google.android.gms.common.api;

/** The stand-in APIs do their work when called, so the result is ready at once. */
public class PendingResult<R extends Result> {

    private final R mResult;

    public PendingResult(R result) {
        mResult = result;
    }

    public R await() {
        return mResult;
    }
}
