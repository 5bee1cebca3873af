// Stand-in for the Google Play services Maps class com.google.android.gms.maps.CameraUpdateFactory.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate(map -> position);
    }

    public static CameraUpdate newLatLng(final LatLng target) {
        return new CameraUpdate(map -> {
            CameraPosition c = map.getCameraPosition();
            return new CameraPosition(target, c.zoom, c.tilt, c.bearing);
        });
    }

    public static CameraUpdate newLatLngZoom(final LatLng target, final float zoom) {
        return new CameraUpdate(map -> {
            CameraPosition c = map.getCameraPosition();
            return new CameraPosition(target, zoom, c.tilt, c.bearing);
        });
    }

    /**
     * North-up and untilted, centred on the bounds (in Mercator terms), at the largest zoom at
     * which the bounds fit in the map's view less padding (in pixels) on each side.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate(map -> {
            double west = GoogleMap.worldX(bounds.southwest.longitude);
            double dx = GoogleMap.worldX(bounds.northeast.longitude) - west;
            if (dx < 0)
                dx += 1;
            double south = GoogleMap.worldY(bounds.southwest.latitude);
            double north = GoogleMap.worldY(bounds.northeast.latitude);
            double dy = Math.abs(south - north);
            float paddingDp = padding / map.density();
            // When the map's view is not laid out yet, widthDp and heightDp fall back to a fixed
            // size, where the library throws instead.
            double width = Math.max(1, map.widthDp() - 2 * paddingDp);
            double height = Math.max(1, map.heightDp() - 2 * paddingDp);
            double scale = Math.min(dx > 0 ? width / dx : Double.MAX_VALUE, dy > 0 ? height / dy : Double.MAX_VALUE);
            float zoom = (float) (Math.log(scale / GoogleMap.TILE_SIZE_DP) / Math.log(2));
            LatLng target = new LatLng(GoogleMap.latitude((south + north) / 2), GoogleMap.longitude(west + dx / 2));
            return new CameraPosition(target, zoom, 0, 0);
        });
    }
}
