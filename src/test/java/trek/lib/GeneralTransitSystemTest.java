package trek.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import core.lib.CacheDirectory;
import core.lib.FileHelper;
import core.lib.hack.Result;
import core.lib.xml.XmlData;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StandIns;

/** CTA systems through the app's server: what the parsing gives, and the cache before the web. */
@RunWith(RobolectricTestRunner.class)
public class GeneralTransitSystemTest {

	private City mCity;

	@Before
	public void setUp() {
		StandIns.start();
		mCity = TreKing.I().getSelectedCity();
	}

	@Test
	public void parsesRoutesStopsAndPredictionsToADestination() {
		TransitSystem buses = mCity.getSystem("CTA Buses");
		List<Route> routes = buses.getRoutes().getData();
		assertEquals("[124 - Navy Pier, 66 - Chicago]", routes.toString());
		Route chicago = routes.get(1);

		List<Stop> stops = buses.getStops(chicago, null).getData();
		Stop state = stop(stops, "662"), pier = stop(stops, "1051");
		assertEquals("Chicago & State", state.toString());
		assertEquals(41.8966, state.getLocation().getLat(), 1e-9);
		assertEquals("[Eastbound]", state.getDirectionsForRoute(chicago).toString());

		List<Prediction> predictions = buses.getPredictions(chicago, state, pier, 3, 0, false).getData();
		assertEquals(3, predictions.size());
		for (int i = 0; i < 3; i++) {
			Prediction p = predictions.get(i);
			assertEquals("66", p.getRoute().getShortName());
			assertTrue(p.getTripID(), p.getTripID().startsWith("66_E"));
			assertEquals("Train #" + p.getTripID().substring(4), p.getBus().getDisplayString());
			// 662 to Navy Pier is 9 minutes of the eastbound schedule; buses come every 10.
			assertEquals(pier, p.getDestinationPrediction().getStop());
			assertEquals(9 * 60000, p.getDestinationPrediction().getETA() - p.getETA());
			if (i > 0)
				assertEquals(10 * 60000, p.getETA() - predictions.get(i - 1).getETA());
		}
	}

	@Test
	public void routesComeFromTheCacheBeforeTheWeb() throws Exception {
		TransitSystem trains = mCity.getSystem("CTA Trains");
		// Nothing cached: the server's list, then kept in the cache.
		assertEquals("[Red - Red Line]", trains.getRoutes().getData().toString());
		assertTrue(CacheDirectory.I().getFile("CTA Trains-Routes.xml").exists());

		// Cached: the cache's list, the server is not asked.
		FileHelper.saveToFile(new StringBuilder("<Routes><Rt TS=\"2\" ID=\"Blue\" SN=\"Blue\" LN=\"Blue Line\" /></Routes>"),
				CacheDirectory.I().getFile("CTA Trains-Routes.xml"));
		assertEquals("[Blue - Blue Line]", trains.getRoutes().getData().toString());

		// A failed fetch gives the error and is not cached, so the next call asks again.
		XmlData xml = XmlData.fromStringBuilder(new StringBuilder("<TS Cl=\"GeneralTransitSystem\" ID=\"9\" Nm=\"Nowhere\" SL=\"Stops\" />"));
		xml.skipToElement("TS");
		Result<List<Route>> none = new GeneralTransitSystem(mCity, xml).getRoutes();
		assertFalse(none.isValid());
		assertFalse(CacheDirectory.I().getFile("Nowhere-Routes.xml").exists());
	}

	private static Stop stop(List<Stop> stops, String id) {
		for (Stop s : stops)
			if (s.getID().equals(id)) return s;
		throw new AssertionError("no stop " + id + " in " + stops);
	}
}
