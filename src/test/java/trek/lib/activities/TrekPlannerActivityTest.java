package trek.lib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.GoogleAnalytics;

import core.lib.dialogs.EditTextDialog;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import stubs.server.StandIns;
import trek.lib.R;
import trek.lib.dialogs.FreeVersionDialog;
import trek.lib.hack.SavedDirections;
import trek.lib.hack.TrekPlan;
import trek.lib.hack.TrekPlanner;
import trek.lib.hack.TrekPlannerQuery;

/**
 * The planner from the home screen, as the free edition runs it: a demo query from the user's
 * location, its results, one opened and saved.
 */
@RunWith(RobolectricTestRunner.class)
public class TrekPlannerActivityTest {

	@Test
	public void demoQueryResultsOpenedAndSaved() throws Exception {
		Intent results = planNavyPier();
		assertNotNull(results);

		ActivityController<TrekPlannerResultsActivity> resultsCtl = Robolectric.buildActivity(TrekPlannerResultsActivity.class, results).setup();
		TrekPlannerResultsActivity resultsScreen = resultsCtl.get();
		idle();
		assertEquals("600 E Grand Ave, Chicago, IL", ((TextView)resultsScreen.findViewById(R.id.tv_point_B)).getText().toString());
		ListView plans = resultsScreen.findViewById(android.R.id.list);
		shadowOf(plans).populateItems();
		assertTrue(plans.getAdapter().getCount() > 0);
		assertTrue(((TextView)plans.getChildAt(0).findViewById(R.id.tv_trip_duration)).getText().toString().startsWith("Duration: "));

		shadowOf(plans).performItemClick(0);
		ActivityController<DirectionsActivity> directionsCtl = Robolectric.buildActivity(DirectionsActivity.class, shadowOf(resultsScreen).getNextStartedActivity()).setup();
		DirectionsActivity directions = directionsCtl.get();
		idle();
		assertTrue(directions.getIntent().getDataString().contains("600 E Grand Ave, Chicago, IL"));

		// A tapped link that no installed app opens (a phone number on a device with no dialer).
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		WebView web = directions.findViewById(R.id.web_view);
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:3128367000"));

		directions.onOptionsItemSelected(shadowOf(directions).getOptionsMenu().findItem(R.id.mi_directions_save));
		idle();
		AlertDialog nameDialog = (AlertDialog)((EditTextDialog)directions.getSupportFragmentManager().getFragments().get(0)).getDialog();
		((EditText)nameDialog.findViewById(android.R.id.edit)).setText("To the pier");
		nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		directionsCtl.pause();

		int last = SavedDirections.I().count() - 1;
		assertEquals("To the pier", SavedDirections.I().get(last).mName);
		// Saved once: the rebuilt menu no longer offers Save.
		assertEquals(null, shadowOf(directions).getOptionsMenu().findItem(R.id.mi_directions_save));
	}

	/** A device whose Geocoder has no backend service: the planner goes on from the coordinates. */
	@Test
	@Config(shadows = NoGeocoderBackend.class)
	public void demoQueryRunsWithoutAGeocoderBackend() throws Exception {
		assertNotNull(planNavyPier());
	}

	@Implements(Geocoder.class)
	public static class NoGeocoderBackend {
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			return null;
		}
	}

	/** Runs "(Demo Query) Navy Pier" from the home screen; returns the results screen's intent. */
	private static Intent planNavyPier() throws Exception {
		StandIns.start();
		Context app = RuntimeEnvironment.getApplication();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		idle();
		home.findViewById(R.id.hb_trek_planner).performClick();
		ActivityController<TrekPlannerActivity> plannerCtl = Robolectric.buildActivity(TrekPlannerActivity.class, shadowOf(home).getNextStartedActivity()).setup();
		TrekPlannerActivity planner = plannerCtl.get();
		idle();

		SavedQueriesFragment queries = null;
		boolean demoDialog = false;
		for (Fragment f : planner.getSupportFragmentManager().getFragments()) {
			demoDialog |= f instanceof FreeVersionDialog;
			if (f instanceof SavedQueriesFragment)
				queries = (SavedQueriesFragment)f;
		}
		assertTrue(demoDialog);
		ListView list = queries.getListView();
		assertEquals(2, list.getAdapter().getCount());

		// "(Demo Query) Navy Pier": My Location to 600 E Grand Ave. The location permission is
		// asked for; an interrupted request comes back empty and changes nothing.
		shadowOf(list).performItemClick(1);
		shadowOf(planner).receiveResult(shadowOf(planner).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		idle();
		// Allowed and picked again, the screen rotates while the device reports where it is: the
		// query still departs at the time picked.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf(list).performItemClick(1);
		long departing = searches("Departing");
		planner = plannerCtl.recreate().get();
		LocationManager lm = (LocationManager)app.getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(41.8830);
		here.setLongitude(-87.6320);
		here.setTime(System.currentTimeMillis());
		Intent results = null;
		for (int i = 0; i < 200 && results == null; i++) {
			shadowOf(lm).simulateLocation(here);
			idle();
			Thread.sleep(50);
			results = shadowOf(planner).getNextStartedActivity();
		}
		assertNotNull(results);
		assertEquals(departing + 1, searches("Departing"));
		return results;
	}

	@Test
	public void resultRowRecycledFromAWalkShowsBothTimes() throws Exception {
		StandIns.start();
		// Willis Tower to Union Station: a short walk (no times) first, then rides.
		TrekPlannerQuery query = new TrekPlannerQuery("Willis Tower", "Union Station");
		List<TrekPlan> plans = new TrekPlanner().getDirections("Willis Tower", "Union Station", true, System.currentTimeMillis()).getData();
		TrekPlannerActivity planner = Robolectric.buildActivity(TrekPlannerActivity.class).setup().get();
		TrekPlannerResultsActivity.start(planner, query, plans);
		TrekPlannerResultsActivity results = Robolectric.buildActivity(TrekPlannerResultsActivity.class, shadowOf(planner).getNextStartedActivity()).setup().get();
		idle();
		ListView list = results.findViewById(android.R.id.list);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(View.GONE, row.findViewById(R.id.tv_to).getVisibility());
		row = list.getAdapter().getView(1, row, list);
		assertEquals(View.VISIBLE, row.findViewById(R.id.tv_to).getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.id.tv_arrive_time).getVisibility());
	}

	/** Directions searches counted by Analytics with the label. */
	private static long searches(String label) {
		return GoogleAnalytics.getInstance(null).getTrackers().stream().flatMap(t -> t.getSentHits().stream())
			.filter(hit -> "Searched For Directions".equals(hit.get("&ea")) && label.equals(hit.get("&el"))).count();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
