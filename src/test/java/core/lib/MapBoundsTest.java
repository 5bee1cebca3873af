package core.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The conversions the map's stop search goes through: visible region to MapBounds to the server's Mn/Mx. */
@RunWith(RobolectricTestRunner.class)
public class MapBoundsTest {

	@Test
	public void boundsFromEitherCornerOrderAndBack() {
		LatLng northEast = new LatLng(41.89, -87.62), southWest = new LatLng(41.87, -87.64);
		// The map passes the north-east corner first.
		MapBounds bounds = new MapBounds(northEast, southWest);
		assertEquals(41.87, bounds.getMinPoint().getLat(), 0);
		assertEquals(-87.64, bounds.getMinPoint().getLon(), 0);
		assertEquals(41.89, bounds.getMaxPoint().getLat(), 0);
		assertEquals(-87.62, bounds.getMaxPoint().getLon(), 0);
		LatLngBounds back = bounds.toLatLngBounds();
		assertEquals(southWest, back.southwest);
		assertEquals(northEast, back.northeast);

		assertTrue(bounds.contains(new MapPoint(41.87, -87.62)));  // edges count
		assertFalse(bounds.contains(new MapPoint(41.86, -87.63)));
		assertTrue(bounds.intersects(new MapBounds(41.89, -87.62, 42.0, -87.5))); // touching
		assertFalse(bounds.intersects(new MapBounds(41.90, -87.63, 42.0, -87.5)));

		// A list of stops: a box from the first grown over the others.
		MapPoint first = new MapPoint(41.88, -87.63);
		MapBounds stops = new MapBounds(first, first);
		stops.expandToCover(new MapPoint(41.90, -87.65));
		assertEquals(new LatLng(41.88, -87.65), stops.toLatLngBounds().southwest);
		assertEquals(new LatLng(41.90, -87.63), stops.toLatLngBounds().northeast);

		MapPoint copy = new MapPoint(first.toBundle());
		assertEquals(first.getPoint(), copy.getPoint());
		assertTrue(new MapPoint().isEmpty());
		assertFalse(copy.isEmpty());
	}
}
