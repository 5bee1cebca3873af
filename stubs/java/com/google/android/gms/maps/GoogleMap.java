// Stand-in for the Google Play services Maps class com.google.android.gms.maps.GoogleMap.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps what the app puts on the map (markers, polylines, camera, my-location flag, listeners).
 * Nothing is drawn. Camera moves take effect at once; an animation's callback finishes on the
 * main looper unless another move comes first, which cancels it.
 */
public final class GoogleMap {

    static final double TILE_SIZE_DP = 256;
    private static final float MIN_ZOOM = 2;
    private static final float MAX_ZOOM = 21;
    // Used while the map's view has no size yet.
    private static final float DEFAULT_WIDTH_DP = 360;
    private static final float DEFAULT_HEIGHT_DP = 640;

    private final SupportMapFragment mFragment;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<Marker> mMarkers = new ArrayList<>();
    private final List<Polyline> mPolylines = new ArrayList<>();
    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
    private CancelableCallback mAnimationCallback;
    private boolean mMyLocationEnabled;
    private OnMarkerClickListener mMarkerClickListener;
    private OnInfoWindowClickListener mInfoWindowClickListener;
    private InfoWindowAdapter mInfoWindowAdapter;
    private OnMyLocationButtonClickListener mMyLocationButtonClickListener;

    GoogleMap(SupportMapFragment fragment) {
        mFragment = fragment;
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mMarkerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        mInfoWindowClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        mInfoWindowAdapter = adapter;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        mMyLocationButtonClickListener = listener;
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    public void moveCamera(CameraUpdate update) {
        cancelAnimation();
        CameraPosition c = update.mMove.from(this);
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, c.zoom));
        mCamera = new CameraPosition(c.target, zoom, c.tilt, c.bearing);
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void animateCamera(CameraUpdate update, final CancelableCallback callback) {
        moveCamera(update);
        mAnimationCallback = callback;
        mHandler.post(() -> {
            if (mAnimationCallback == callback) {
                mAnimationCallback = null;
                callback.onFinish();
            }
        });
    }

    private void cancelAnimation() {
        CancelableCallback callback = mAnimationCallback;
        mAnimationCallback = null;
        if (callback != null)
            callback.onCancel();
    }

    public boolean isMyLocationEnabled() {
        return mMyLocationEnabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
    }

    public Projection getProjection() {
        return new Projection(this);
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker(options, mMarkers);
    }

    public Polyline addPolyline(PolylineOptions options) {
        return new Polyline(options, mPolylines);
    }

    /** The markers now on the map, in the order they were added. */
    public List<Marker> getMarkers() {
        return new ArrayList<>(mMarkers);
    }

    /** The polylines now on the map, in the order they were added. */
    public List<Polyline> getPolylines() {
        return new ArrayList<>(mPolylines);
    }

    /**
     * A tap on a marker: the listener first; unless it returns true, the camera centres on the
     * marker and its info window opens.
     */
    public void clickMarker(Marker marker) {
        if (mMarkerClickListener != null && mMarkerClickListener.onMarkerClick(marker))
            return;
        animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
        marker.showInfoWindow();
    }

    /** A tap on the marker's info window, if it is open. */
    public void clickInfoWindow(Marker marker) {
        if (marker.isInfoWindowShown() && mInfoWindowClickListener != null)
            mInfoWindowClickListener.onInfoWindowClick(marker);
    }

    /**
     * The view the adapter gives for the open info window (getInfoWindow, else getInfoContents),
     * or null when none is open or the default title/snippet window would be used.
     */
    public View getInfoWindowView() {
        for (Marker marker : mMarkers) {
            if (marker.isInfoWindowShown() && mInfoWindowAdapter != null) {
                View view = mInfoWindowAdapter.getInfoWindow(marker);
                return view != null ? view : mInfoWindowAdapter.getInfoContents(marker);
            }
        }
        return null;
    }

    float density() {
        View view = mFragment.getView();
        return view != null ? view.getResources().getDisplayMetrics().density : 1;
    }

    float widthDp() {
        View view = mFragment.getView();
        return view != null && view.getWidth() > 0 ? view.getWidth() / density() : DEFAULT_WIDTH_DP;
    }

    float heightDp() {
        View view = mFragment.getView();
        return view != null && view.getHeight() > 0 ? view.getHeight() / density() : DEFAULT_HEIGHT_DP;
    }

    /** Web Mercator world coordinates, 0..1 west to east and north to south. */
    static double worldX(double longitude) {
        return (longitude + 180) / 360;
    }

    static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double longitude(double x) {
        double lon = (x * 360) % 360;
        return (lon < 0 ? lon + 360 : lon) - 180;
    }

    static double latitude(double y) {
        return 90 - Math.toDegrees(2 * Math.atan(Math.exp((y - 0.5) * 2 * Math.PI)));
    }
}
