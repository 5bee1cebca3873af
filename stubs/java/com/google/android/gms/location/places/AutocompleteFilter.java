// Stand-in for the Google Play services Places class com.google.android.gms.location.places.AutocompleteFilter.
package com.google.android.gms.location.places;

/** The app passes no filter, so this stand-in has no settings. */
public final class AutocompleteFilter {

    private AutocompleteFilter() {
    }
}
