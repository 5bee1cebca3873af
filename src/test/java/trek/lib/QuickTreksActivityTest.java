/*
 * Drives the Quick Treks screen under Robolectric: it is reached from the home screen, location
 * fixes are fed through the shadow LocationManager, and the tests check the nearby-stop list,
 * which fixes are taken, the dialogs after a refused permission, and that the free edition
 * searches only CTA systems. Each delivery and each screen start is followed by draining the main
 * looper, because callbacks and dialog fragments reach the views only through it. Stop searches
 * and prediction loads finish later, so tests poll for them with waitFor before asserting.
 */
package trek.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import core.lib.MapBounds;
import core.lib.MapPoint;
import core.lib.dialogs.MessageDialog;

import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StandIns;
import trek.lib.activities.HomeActivity;
import trek.lib.activities.MapActivity;
import trek.lib.dialogs.FreeVersionDialog;

@RunWith(RobolectricTestRunner.class)
public class QuickTreksActivityTest {

	/** Washington & LaSalle, a CTA bus stop in the Loop. */
	private static final double LAT = 41.8833, LON = -87.6323;

	/**
	 * The Robolectric application, used to reach the LocationManager and PackageManager shadows
	 * and to pass to the city's stop searches.
	 */
	private Context mApp;
	/**
	 * Number of fixes built so far in this test; JUnit makes a new instance for each test method,
	 * so the count starts at zero each time.
	 */
	private int mFixes;

	@Before
	public void setUp() {
		// Runs before any activity is built or the selected city is looked up.
		StandIns.start();
		mApp = RuntimeEnvironment.getApplication();
	}

	/**
	 * Polls up to 300 times, 50 ms apart (about 15 seconds), draining the main looper on each
	 * pass. It returns without failing when time runs out, so callers assert the condition again
	 * themselves. The last idle flushes work posted just as the condition turned true.
	 */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The locator asks for a fix a minute at most, so deliveries are spaced that far apart. */
	private Location fix(String provider, double lat, float accuracy, long time) {
		Location l = new Location(provider);
		// Fix n gets n × 61 s of elapsed realtime, for example 61 s, then 122 s, so each delivery
		// is more than a minute after the one before.
		l.setElapsedRealtimeNanos(++mFixes * 61_000_000_000L);
		l.setLatitude(lat);
		// Longitude is always LON, so the screen's label differs only in latitude and the tests
		// compare on that.
		l.setLongitude(LON);
		l.setAccuracy(accuracy);
		// Wall-clock time, which is separate from the elapsed realtime; takesOnlyABetterFix steps
		// it to test the "a minute newer" rule.
		l.setTime(time);
		return l;
	}

	private QuickTreksActivity startFromHome() throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// Goes through the home screen's button so the real navigation is used. The assertion
		// checks that the button targets QuickTreksActivity before the activity is built from that
		// intent.
		home.findViewById(R.id.hb_quick_treks).performClick();
		Intent started = shadowOf(home).getNextStartedActivity();
		assertEquals(QuickTreksActivity.class.getName(), started.getComponent().getClassName());
		QuickTreksActivity qt = Robolectric.buildActivity(QuickTreksActivity.class, started).setup().get();
		// Lets dialog fragments posted during setup, such as FreeVersionDialog, attach before the
		// caller inspects them.
		shadowOf(Looper.getMainLooper()).idle();
		return qt;
	}

	private void locate(Location location) {
		LocationManager lm = (LocationManager)mApp.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void listsStopsNearTheUserNearestFirst() throws Exception {
		// Granted before the screen starts, so it goes on to locating instead of asking for the
		// permission.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		QuickTreksActivity qt = startFromHome();
		boolean freeDialog = false;
		for (Fragment f : qt.getSupportFragmentManager().getFragments())
			freeDialog |= f instanceof FreeVersionDialog;
		assertTrue("free edition dialog", freeDialog);

		locate(fix(LocationManager.GPS_PROVIDER, LAT, 10, System.currentTimeMillis()));
		ExpandableListView list = qt.getExpandableListView();
		QuickTreksAdapter adapter = (QuickTreksAdapter)list.getExpandableListAdapter();
		// The search for the fix completes later, so the test waits until the adapter holds at
		// least one group.
		waitFor(() -> adapter.getGroupCount() > 0);

		List<TrekTracker> trackers = adapter.getTrekTrackers();
		// More than one tracker and at most ten.
		assertTrue(trackers.size() > 1 && trackers.size() <= 10);
		assertEquals("Washington & LaSalle", trackers.get(0).getTrek().getStartingStop().toString());
		MapPoint user = new MapPoint(LAT, LON);
		float last = -1;
		for (TrekTracker t : trackers) {
			float d = t.getTrek().getStartingStop().getLocation().distanceTo(user);
			assertTrue("sorted by distance", d >= last);
			// 805 m is about half a mile.
			assertTrue("within half a mile", d < 805);
			assertTrue(t.getTrek().getTransitSystem().toString().startsWith("CTA"));
			last = d;
		}
		// The list has no window in this test, so it is measured and laid out at 480 × 2000 to
		// give getChildAt(0) a row.
		list.measure(0, 0);
		list.layout(0, 0, 480, 2000);
		TextView distance = list.getChildAt(0).findViewById(R.id.tv_distance);
		// The row shows distance in feet, for example "(~12.5 ft)".
		assertTrue(distance.getText().toString(), distance.getText().toString().matches("\\(~[0-9.]+ ft\\)"));

		list.expandGroup(0);
		// Expanding a group starts its prediction load, so the test waits for children.
		waitFor(() -> adapter.getChildrenCount(0) > 0);
		assertTrue(adapter.getChildrenCount(0) > 0);
		Prediction p = (Prediction)adapter.getChild(0, 0);
		assertEquals("Washington & LaSalle", p.getStop().toString());

		// The menu's map opens the map with the starting stop of every trek shown.
		RoboMenuItem item = new RoboMenuItem(R.id.mi_quick_treks_map);
		item.setTitle(R.string.lyt_map);
		qt.onOptionsItemSelected(item);
		Intent map = shadowOf(qt).getNextStartedActivity();
		assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
		// The "Stops" extra holds one entry per tracker.
		assertEquals(trackers.size(), map.getParcelableArrayListExtra("Stops").size());
	}

	@Test
	public void takesOnlyABetterFix() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		QuickTreksActivity qt = startFromHome();
		TextView label = qt.findViewById(R.id.tv_quick_treks_user_location);
		long t0 = System.currentTimeMillis();
		String net = LocationManager.NETWORK_PROVIDER, gps = LocationManager.GPS_PROVIDER;

		locate(fix(net, 41.881, 50, t0));          // any fix beats none
		// The label is the latitude and longitude joined by ", ".
		assertEquals(41.881 + ", " + LON, label.getText().toString());
		locate(fix(net, 41.882, 80, t0 + 30000));  // less accurate, not a minute newer
		assertEquals(41.881 + ", " + LON, label.getText().toString());
		locate(fix(gps, 41.883, 80, t0 + 30000));  // GPS beats a network fix
		assertEquals(41.883 + ", " + LON, label.getText().toString());
		// Compared with the GPS fix taken at t0 + 30000, this one is only 30 s newer and less
		// accurate (90 vs 80).
		locate(fix(net, 41.884, 90, t0 + 60000));  // network after GPS: neither better nor a minute newer
		assertEquals(41.883 + ", " + LON, label.getText().toString());
		locate(fix(gps, 41.885, 20, t0 + 40000));  // more accurate
		assertEquals(41.885 + ", " + LON, label.getText().toString());
		// The gap from the fix taken at t0 + 40000 is 60000 ms, exactly a minute, which is not
		// enough; in the next step 60001 ms is enough.
		locate(fix(gps, 41.886, 90, t0 + 100000)); // just a minute newer
		assertEquals(41.885 + ", " + LON, label.getText().toString());
		locate(fix(net, 41.887, 90, t0 + 100001)); // more than a minute newer
		assertEquals(41.887 + ", " + LON, label.getText().toString());
		// Each taken fix searched for stops once ("Showing n of m stops" toasts).
		waitFor(() -> ShadowToast.shownToastCount() == 4);
		assertEquals(4, ShadowToast.shownToastCount());
	}

	@Test
	public void refusedPermissionShowsRationaleOrSettings() throws Exception {
		// No permission is granted here, so setup requests ACCESS_FINE_LOCATION, and that is the
		// first permission checked.
		ActivityController<QuickTreksActivity> c = Robolectric.buildActivity(QuickTreksActivity.class).setup();
		QuickTreksActivity qt = c.get();
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(qt).getLastRequestedPermission().requestedPermissions[0]);
		String[] perms = { Manifest.permission.ACCESS_FINE_LOCATION };
		int[] denied = { PackageManager.PERMISSION_DENIED };

		// Denied with no rationale allowed: "Enable Now" opens the app's settings page.
		qt.onRequestPermissionsResult(0, perms, denied);
		// Lets the dialog fragment commit before it is looked up by its tag.
		shadowOf(Looper.getMainLooper()).idle();
		MessageDialog dialog = (MessageDialog)qt.getSupportFragmentManager().findFragmentByTag("LocationPermissionDeniedDialog");
		assertNotNull(dialog);
		// The test passes 1 to reach the denied dialog's "Enable Now" and 0 to reach the
		// rationale's cancel.
		qt.onPositiveButtonClicked(1);
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(qt).getNextStartedActivity().getAction());

		// Denied, but asking again is allowed: the rationale, whose cancel closes the screen.
		shadowOf(mApp.getPackageManager()).setShouldShowRequestPermissionRationale(perms[0], true);
		// The same denial, now with a rationale allowed, gives the rationale dialog instead of the
		// settings prompt.
		qt.onRequestPermissionsResult(0, perms, denied);
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(qt.getSupportFragmentManager().findFragmentByTag("LocationPermissionRationaleDialog"));
		assertFalse(qt.isFinishing());
		qt.onNegativeButtonClicked(0);
		assertTrue(qt.isFinishing());
	}

	@Test
	public void freeEditionFindsOnlyCtaStops() {
		City city = TreKing.I().getSelectedCity();
		// Ogilvie (Metra) is a few hundred metres from the CTA stops around Union Station.
		MapPoint ogilvie = new MapPoint(41.8827, -87.6406);
		// Radius search of 805 m around a Metra station; the loop asserts that every stop found is
		// from a CTA system and lies within the radius.
		Vector<Stop> near = city.findAllStops(mApp, ogilvie, 805);
		assertFalse(near.isEmpty());
		for (Stop s : near) {
			assertTrue(s.mSystem.toString(), s.mSystem.toString().startsWith("CTA"));
			assertTrue(s.getLocation().distanceTo(ogilvie) < 805);
		}

		// By bounds: the CTA systems only, one stop each.
		Map<TransitSystem, Vector<Stop>> loop = city.findAllStops(mApp, new MapBounds(41.87, -87.65, 41.90, -87.60));
		// Exactly two systems are searched within these bounds, and both are CTA.
		assertEquals(2, loop.size());
		for (Map.Entry<TransitSystem, Vector<Stop>> e : loop.entrySet()) {
			assertTrue(e.getKey().toString().startsWith("CTA"));
			assertEquals(1, e.getValue().size());
		}
		// Outside every system's bounds no system is searched.
		assertTrue(city.findAllStops(mApp, new MapBounds(10, 10, 11, 11)).isEmpty());
	}
}
