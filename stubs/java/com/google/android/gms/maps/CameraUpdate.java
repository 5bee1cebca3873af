// Stand-in for the Google Play services Maps class com.google.android.gms.maps.CameraUpdate.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/** A camera move, worked out against the map it is applied to (its current camera and size). */
public final class CameraUpdate {

    interface Move {
        CameraPosition from(GoogleMap map);
    }

    final Move mMove;

    CameraUpdate(Move move) {
        mMove = move;
    }
}
