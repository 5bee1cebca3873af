package trek.lib.hack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import core.lib.hack.Result;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StandIns;

/**
 * TrekPlanner against the directions stand-in, TrekPlan read from its JSON and kept in
 * SavedDirections, and TrekPlannerQuery kept in SavedQueries.
 */
@RunWith(RobolectricTestRunner.class)
public class TrekPlannerTest {

	private static final long NOON = 1781024400000L; // a weekday noon in Chicago

	@Before
	public void setUp() {
		StandIns.start();
		// The lists are kept across tests of this JVM.
		while (SavedDirections.I().count() > 0) SavedDirections.I().remove(0);
		while (SavedQueries.I().count() > 0) SavedQueries.I().remove(0);
	}

	@Test
	public void statusCodes() {
		TrekPlanner planner = new TrekPlanner();

		Result<List<TrekPlan>> ok = planner.getDirections("Willis Tower", "Navy Pier", true, NOON);
		assertTrue(ok.isValid());
		assertFalse(ok.getData().isEmpty());

		Result<List<TrekPlan>> notFound = planner.getDirections("Nowhere In Particular", "Navy Pier", true, NOON);
		assertFalse(notFound.isValid());
		assertEquals(TrekPlanner.RESULT_CODE_NOT_FOUND, notFound.getResultCode());
		assertEquals("Address(es) Not Found", notFound.getErrorMessage().getSummary());

		// Two points far from any stop: both geocode, no route joins them.
		Result<List<TrekPlan>> none = planner.getDirections("41.0,-88.5", "41.1,-88.6", false, NOON);
		assertFalse(none.isValid());
		assertEquals(TrekPlanner.RESULT_CODE_ZERO_RESULTS, none.getResultCode());
	}

	@Test
	public void plansReadFromJsonSurviveSavedDirections() {
		// Willis Tower to Union Station is a short walk (no times), to Navy Pier a transit ride.
		List<TrekPlan> walk = new TrekPlanner().getDirections("Willis Tower", "Union Station", true, NOON).getData();
		List<TrekPlan> ride = new TrekPlanner().getDirections("Willis Tower", "Navy Pier", true, NOON).getData();
		TrekPlan walkPlan = walk.get(0), ridePlan = ride.get(ride.size() - 1);
		assertNull(walkPlan.mDepartTime);
		assertEquals("233 S Wacker Dr, Chicago, IL", ridePlan.mDepartLocation);
		assertTrue(ridePlan.mDepartTime.matches("\\d+:\\d\\d [AP]M"));
		String rideHtml = html(ridePlan);
		assertTrue(rideHtml, rideHtml.contains("Get on at") && rideHtml.contains("Walk to"));
		assertTrue(html(walkPlan).contains("Short Walk"));

		walkPlan.mName = "Walk";
		ridePlan.mName = "Ride";
		SavedDirections.I().add(walkPlan);
		SavedDirections.I().add(ridePlan);
		assertTrue(SavedDirections.I().save(true));
		assertTrue(SavedDirections.I().load(false, true));

		assertEquals(2, SavedDirections.I().count());
		TrekPlan walkBack = SavedDirections.I().get(0), rideBack = SavedDirections.I().get(1);
		assertEquals("Ride", rideBack.mName);
		assertEquals(rideHtml, html(rideBack));
		assertEquals(html(walkPlan), html(walkBack));
	}

	/** The plan's page without its step icons, which point at the cache once downloaded. */
	private static String html(TrekPlan plan) {
		return plan.getHtml().toString().replaceAll("<img src=\"[^\"]*\"", "<img");
	}

	@Test
	public void queriesSurviveSavedQueries() {
		SavedQueries.I().add(new TrekPlannerQuery("Pier", "My Location", "Navy Pier"));
		SavedQueries.I().add(new TrekPlannerQuery("Back", "Navy Pier", "Union Station"));
		assertTrue(SavedQueries.I().save(true));
		assertTrue(SavedQueries.I().load(false, true));

		assertEquals(2, SavedQueries.I().count());
		TrekPlannerQuery pier = SavedQueries.I().get(0), back = SavedQueries.I().get(1);
		assertEquals("Pier", pier.getName());
		assertTrue(pier.getInputA().isUserLocation());
		assertEquals("Navy Pier", pier.getInputB().getValue());
		assertFalse(pier.getInputB().isUserLocation());
		assertEquals(new TrekPlannerQuery("Navy Pier", "Union Station"), back);
		assertEquals("Back", back.getName());

		// The planner puts the device's address into a user-location input; it stays the same
		// query, in equals and in hashes.
		TrekPlannerQuery located = new TrekPlannerQuery("My Location", "Navy Pier");
		located.getInputA().setValue("233 S Wacker Dr, Chicago, IL");
		assertEquals(pier, located);
		assertEquals(pier.hashCode(), located.hashCode());
	}
}
