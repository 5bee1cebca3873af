package trek.lib.hack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.time.Instant;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StandIns;
import trek.lib.Prediction;
import trek.lib.Route;
import trek.lib.ServiceAlert;
import trek.lib.Stop;
import trek.lib.TreKing;
import trek.lib.TreKingCache;

/**
 * Metra: the app server's schedule merged with the GTFS trip updates, and the GTFS alerts. The
 * stand-ins' clock is held at 12:05 UTC (6:05 in Chicago), so the feed's times are in the 12 o'clock
 * hour, and the app's zone is Chicago while the feed speaks UTC.
 */
@RunWith(RobolectricTestRunner.class)
public class MetraTest {

	private TimeZone mZone;

	@Before
	public void setUp() {
		StandIns.start();
		System.setProperty("stubs.clock", "2026-12-17T12:05:00Z");
		mZone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("America/Chicago"));
	}

	@After
	public void tearDown() {
		System.clearProperty("stubs.clock");
		TimeZone.setDefault(mZone);
	}

	@Test
	public void liveTimesReplaceTheirScheduledTripsAndAlertsReadUtc() {
		Metra metra = (Metra) TreKing.I().getSelectedCity().getSystem("Metra");
		Route upn = metra.getRoutes().getData().get(0);
		Stop ogilvie = metra.getStops(upn, null).getData().get(0);

		List<Prediction> merged = metra.getPredictions(upn, ogilvie, null, 5, 0).getData();
		// The scheduled list the merge started from, as the server gave it (kept in the cache).
		List<Prediction> scheduled = TreKingCache.getPredictions("Pre-UP-N-OTC");

		// Outbound trains leave at 6:30, 7:00, ... Chicago time; each is in the feed, live, at its
		// scheduled place in the list, up to 5 minutes late, with the scheduled heading.
		for (int i = 0; i < 5; i++) {
			Prediction live = merged.get(i), plan = scheduled.get(i);
			assertEquals(plan.getTripID(), live.getTripID());
			long late = live.getETA() - plan.getETA();
			assertTrue(live.getTripID() + " late by " + late, late >= 0 && late <= 5 * 60000);
			assertEquals("Kenosha", live.getHeading());
			assertTrue(live.isRealTime());
		}
		assertEquals(Instant.parse("2026-12-17T12:30:00Z").toEpochMilli(), scheduled.get(0).getETA());
		// Live trips the schedule list doesn't hold (inbound trains ending here) come after it.
		assertTrue(merged.size() > 5);
		for (Prediction extra : merged.subList(5, merged.size()))
			assertTrue(extra.getTripID(), extra.isRealTime() && extra.getBus() != null);

		// The day's track work runs from midnight to midnight in Chicago.
		List<ServiceAlert> alerts = metra.getServiceAlerts(upn);
		ServiceAlert work = alerts.get(alerts.size() - 1);
		assertTrue(work.getTitle(), work.getTitle().startsWith("Track work near"));
		assertEquals(Instant.parse("2026-12-17T06:00:00Z").toEpochMilli(), work.getStartDateTime());
		assertEquals(Instant.parse("2026-12-18T06:00:00Z").toEpochMilli(), work.getEndDateTime());
	}
}
