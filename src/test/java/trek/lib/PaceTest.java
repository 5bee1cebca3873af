package trek.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StandIns;

/** Pace's stop times: clock times from TMWebWatch placed at their next coming, less the walk. */
@RunWith(RobolectricTestRunner.class)
public class PaceTest {

	@Before
	public void setUp() {
		StandIns.start();
	}

	@Test
	public void stopTimesAreTheNextArrivalsLessTheWalk() {
		Pace pace = (Pace) TreKing.I().getSelectedCity().getSystem("Pace");
		Route golf = pace.getRoutes().getData().get(0);
		assertEquals("208 - Golf Road", golf.toString());
		Direction east = pace.getDirections(golf).getData().get(0);
		assertEquals("East", east.toString());
		Stop golfMill = pace.getStops(golf, east).getData().get(0);
		assertEquals("20801", golfMill.getID());

		long now = System.currentTimeMillis();
		List<Prediction> times = pace.getPredictions(golf, east, golfMill, 4, 0).getData();
		List<Prediction> walked = pace.getPredictions(golf, east, golfMill, 4, 10).getData();
		assertEquals(4, times.size());
		// Buses leave Golf Mill at :00, :20 and :40, up to 4 minutes late: the next one is within
		// 24 minutes and the others follow in order.
		assertTrue(times.get(0).getETA() - now <= 25 * 60000);
		for (int i = 0; i < times.size(); i++) {
			Calendar at = Calendar.getInstance();
			at.setTimeInMillis(times.get(i).getETA());
			assertTrue(at.getTime().toString(), at.get(Calendar.MINUTE) % 20 <= 4);
			assertTrue(times.get(i).getETA() >= now - 60000);
			if (i > 0)
				assertTrue(times.get(i).getETA() > times.get(i - 1).getETA());
			// Ten minutes of walk take ten minutes off, never going before now.
			long expected = Math.max(times.get(i).getETA() - 10 * 60000, now - now % 60000);
			assertEquals(expected, walked.get(i).getETA(), 60000);
		}
	}
}
