// Stand-in for the Google Play services Maps class com.google.android.gms.maps.model.Marker.
package com.google.android.gms.maps.model;

import java.util.List;

/**
 * A marker on a GoogleMap stand-in. It is listed in its map's markers until removed; at most one
 * marker of a map has its info window shown.
 */
public final class Marker {

    private final List<Marker> mMapMarkers;
    private final MarkerOptions mOptions;
    private LatLng mPosition;
    private float mRotation;
    private boolean mVisible = true;
    private boolean mInfoWindowShown;

    /** Made by GoogleMap.addMarker, which passes its own list of markers. */
    public Marker(MarkerOptions options, List<Marker> mapMarkers) {
        mOptions = options;
        mPosition = options.mPosition;
        mMapMarkers = mapMarkers;
        mapMarkers.add(this);
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
    }

    public float getRotation() {
        return mRotation;
    }

    public void setRotation(float rotation) {
        mRotation = rotation;
    }

    public String getTitle() {
        return mOptions.mTitle;
    }

    public String getSnippet() {
        return mOptions.mSnippet;
    }

    public boolean isVisible() {
        return mVisible;
    }

    /** Hiding a marker also closes its info window. */
    public void setVisible(boolean visible) {
        mVisible = visible;
        if (!visible)
            mInfoWindowShown = false;
    }

    public boolean isInfoWindowShown() {
        return mInfoWindowShown;
    }

    /** Closes any other info window of the map; a hidden or removed marker shows none. */
    public void showInfoWindow() {
        if (!mVisible || !mMapMarkers.contains(this))
            return;
        for (Marker other : mMapMarkers)
            other.mInfoWindowShown = false;
        mInfoWindowShown = true;
    }

    public void remove() {
        mInfoWindowShown = false;
        mMapMarkers.remove(this);
    }
}
