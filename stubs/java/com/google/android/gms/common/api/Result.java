// Stand-in for the Google Play services interface com.google.android.gms.common.api.Result.
package com.google.android.gms.common.api;

public interface Result {

    Status getStatus();
}
