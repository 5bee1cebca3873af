// Stand-in for the Google Play services Maps class com.google.android.gms.maps.SupportMapFragment.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment whose view is a plain, empty View standing where the map would be drawn. Its
 * GoogleMap is handed to getMapAsync callbacks on the main thread once the view exists. The
 * camera is kept across re-creation, as the real fragment does.
 */
public class SupportMapFragment extends Fragment {

    private static final String KEY_CAMERA = "com.google.android.gms.maps.camera";

    private final GoogleMap mMap = new GoogleMap(this);
    private final List<OnMapReadyCallback> mPendingCallbacks = new ArrayList<>();

    public SupportMapFragment() {
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (getView() != null)
            deliver(callback);
        else
            mPendingCallbacks.add(callback);
    }

    private void deliver(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(mMap));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        double[] c = savedInstanceState == null ? null : savedInstanceState.getDoubleArray(KEY_CAMERA);
        if (c != null) {
            CameraPosition camera = new CameraPosition(new LatLng(c[0], c[1]), (float) c[2], (float) c[3], (float) c[4]);
            mMap.moveCamera(CameraUpdateFactory.newCameraPosition(camera));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new View(inflater.getContext());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        for (OnMapReadyCallback callback : mPendingCallbacks)
            deliver(callback);
        mPendingCallbacks.clear();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        CameraPosition c = mMap.getCameraPosition();
        outState.putDoubleArray(KEY_CAMERA, new double[] { c.target.latitude, c.target.longitude, c.zoom, c.tilt, c.bearing });
    }
}
