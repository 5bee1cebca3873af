/*
 * Calls DeveloperAlertAsyncTask.doInBackground directly on the feeds listed in
 * R.xml.developer_alert_feeds with three cut-offs, collecting the returned titles. The two known
 * alerts show that an alert is kept only when its update time falls strictly after the cut-off.
 */
package core.lib.app.alerts.developer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import core.lib.App;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StandIns;
import trek.lib.R;

/**
 * The cut-off of the developer alerts fetched from the site's feed, whose entries include one
 * updated 2020-06-15 12:30 and one 14:00 UTC.
 */
@RunWith(RobolectricTestRunner.class)
public class DeveloperAlertAsyncTaskTest {

	private static final String NOON = "Server maintenance at noon";
	private static final String RELEASE = "Version 6.1.0 released";

	@Test
	public void keepsOnlyAlertsUpdatedAfterTheCutOff() {
		StandIns.start();
		List<String> titles = titlesAfter("2020-06-15T12:00:00Z");
		assertTrue(titles.contains(NOON) && titles.contains(RELEASE));

		// A cut-off equal to the earlier alert's update time drops it, so the comparison is
		// strictly after.
		titles = titlesAfter("2020-06-15T12:30:00Z");
		assertTrue(!titles.contains(NOON) && titles.contains(RELEASE));

		// At the later alert's own time both are gone.
		titles = titlesAfter("2020-06-15T14:00:00Z");
		assertFalse(titles.contains(NOON) || titles.contains(RELEASE));
	}

	private static List<String> titlesAfter(String cutOff) {
		List<String> titles = new ArrayList<>();
		// doInBackground is called on the test thread rather than through execute, so its list
		// comes back directly.
		for (DeveloperAlertInfo alert : new DeveloperAlertAsyncTask().doInBackground(App.I(),
				App.I().getXmlData(R.xml.developer_alert_feeds), Date.from(Instant.parse(cutOff))))
			titles.add(alert.getTitle());
		return titles;
	}
}
