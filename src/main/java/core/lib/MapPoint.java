package core.lib;

import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.maps.model.LatLng;

/**
 * A latitude/longitude in degrees. A point at 0,0 counts as empty (no location set).
 */
public class MapPoint implements Bundleable
{
	private double mLat = 0;
	private double mLon = 0;

	public MapPoint()
	{
	}

	public MapPoint(double lat, double lon)
	{
		mLat = lat;
		mLon = lon;
	}

	/**
	 * The old integer format: degrees times a million.
	 */
	public MapPoint(int latE6, int lonE6)
	{
		this(latE6 / 1E6, lonE6 / 1E6);
	}

	public MapPoint(MapPoint other)
	{
		this(other.mLat, other.mLon);
	}

	public MapPoint(Bundle data)
	{
		fromBundle(data);
	}

	public double getLat()
	{
		return mLat;
	}

	public double getLon()
	{
		return mLon;
	}

	public boolean isEmpty()
	{
		return mLat == 0 && mLon == 0;
	}

	/**
	 * Distance in metres along the earth's surface.
	 */
	public float distanceTo(MapPoint other)
	{
		float[] results = new float[1];
		Location.distanceBetween(mLat, mLon, other.mLat, other.mLon, results);
		return results[0];
	}

	public LatLng getPoint()
	{
		return new LatLng(mLat, mLon);
	}

	@Override
	public void fromBundle(Bundle data)
	{
		mLat = data.getDouble("Lat");
		mLon = data.getDouble("Lon");
	}

	@Override
	public Bundle toBundle()
	{
		Bundle data = new Bundle();
		data.putDouble("Lat", mLat);
		data.putDouble("Lon", mLon);
		return data;
	}
}
