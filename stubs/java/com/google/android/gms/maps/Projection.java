// Stand-in for the Google Play services Maps class com.google.android.gms.maps.Projection.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/** The map's projection when it was asked for: Web Mercator, 256 dp tiles, north up. */
public final class Projection {

    private final VisibleRegion mVisibleRegion;

    /**
     * Ignores tilt and bearing, which the library's projection accounts for, so the region is a
     * north-up box around the target.
     */
    Projection(GoogleMap map) {
        CameraPosition camera = map.getCameraPosition();
        double scale = GoogleMap.TILE_SIZE_DP * Math.pow(2, camera.zoom);
        double halfWidth = map.widthDp() / scale / 2;
        double halfHeight = map.heightDp() / scale / 2;
        double x = GoogleMap.worldX(camera.target.longitude);
        double y = GoogleMap.worldY(camera.target.latitude);
        double west = -180;
        double east = 180;
        if (halfWidth < 0.5) {
            west = GoogleMap.longitude(x - halfWidth);
            east = GoogleMap.longitude(x + halfWidth);
        }
        LatLng southwest = new LatLng(GoogleMap.latitude(Math.min(1, y + halfHeight)), west);
        LatLng northeast = new LatLng(GoogleMap.latitude(Math.max(0, y - halfHeight)), east);
        mVisibleRegion = new VisibleRegion(new LatLngBounds(southwest, northeast));
    }

    public VisibleRegion getVisibleRegion() {
        return mVisibleRegion;
    }
}
