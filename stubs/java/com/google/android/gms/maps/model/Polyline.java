// Stand-in for the Google Play services Maps class com.google.android.gms.maps.model.Polyline.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** A line on a GoogleMap stand-in, listed in its map's polylines until removed. */
public final class Polyline {

    private final List<Polyline> mMapPolylines;
    private final List<LatLng> mPoints;
    private final int mColor;

    /** Made by GoogleMap.addPolyline, which passes its own list of polylines. */
    public Polyline(PolylineOptions options, List<Polyline> mapPolylines) {
        mPoints = new ArrayList<>(options.mPoints);
        mColor = options.mColor;
        mMapPolylines = mapPolylines;
        mapPolylines.add(this);
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(mPoints);
    }

    public int getColor() {
        return mColor;
    }

    public void remove() {
        mMapPolylines.remove(this);
    }
}
