/*
 * Holds a latitude/longitude box as two MapPoint corners, south-west and north-east, which each
 * constructor and expandToCover keep ordered per axis. Because min never exceeds max, spans are
 * not negative and contains and intersects compare fields directly. toLatLngBounds hands the
 * corners to the Maps library in its south-west, north-east order.
 */
package core.lib;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * A latitude/longitude box. The corners may be given in any order: the box keeps its own min
 * (south-west) and max (north-east) points.
 */
public class MapBounds
{
	private MapPoint mMin;
	private MapPoint mMax;

	public MapBounds(double lat1, double lon1, double lat2, double lon2)
	{
		// Each axis is sorted on its own, so corners (41.89, -87.62) and (41.87, -87.64) give min
		// (41.87, -87.64) and max (41.89, -87.62).
		mMin = new MapPoint(Math.min(lat1, lat2), Math.min(lon1, lon2));
		mMax = new MapPoint(Math.max(lat1, lat2), Math.max(lon1, lon2));
	}

	public MapBounds(MapPoint corner1, MapPoint corner2)
	{
		this(corner1.getLat(), corner1.getLon(), corner2.getLat(), corner2.getLon());
	}

	public MapBounds(LatLng corner1, LatLng corner2)
	{
		this(corner1.latitude, corner1.longitude, corner2.latitude, corner2.longitude);
	}

	public MapPoint getMinPoint()
	{
		return mMin;
	}

	public MapPoint getMaxPoint()
	{
		return mMax;
	}

	public double getLatitudeSpan()
	{
		return mMax.getLat() - mMin.getLat();
	}

	public double getLongitudeSpan()
	{
		return mMax.getLon() - mMin.getLon();
	}

	/**
	 * Edges count as inside.
	 */
	public boolean contains(MapPoint point)
	{
		return point.getLat() >= mMin.getLat() && point.getLat() <= mMax.getLat()
				&& point.getLon() >= mMin.getLon() && point.getLon() <= mMax.getLon();
	}

	/**
	 * True when the boxes overlap or touch.
	 */
	public boolean intersects(MapBounds other)
	{
		return other.mMin.getLat() <= mMax.getLat() && other.mMax.getLat() >= mMin.getLat()
				&& other.mMin.getLon() <= mMax.getLon() && other.mMax.getLon() >= mMin.getLon();
	}

	public void expandToCover(MapPoint point)
	{
		// Builds new corner points, widening only the axes the point lies outside.
		mMin = new MapPoint(Math.min(mMin.getLat(), point.getLat()), Math.min(mMin.getLon(), point.getLon()));
		mMax = new MapPoint(Math.max(mMax.getLat(), point.getLat()), Math.max(mMax.getLon(), point.getLon()));
	}

	public LatLngBounds toLatLngBounds()
	{
		return new LatLngBounds(mMin.getPoint(), mMax.getPoint());
	}
}
