/*
 * Starts the app from its launch intent and checks the home screen. One button opens the planner.
 * The find-stop search then takes a stop ID to the tracker, or shows a warning for a number that
 * no system has. Searches finish off the main thread, so waitFor repeatedly idles the main looper
 * until a started activity or a dialog appears.
 */
package trek.lib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SearchView;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.StandIns;
import trek.lib.R;
import trek.lib.Trek;
import trek.lib.TrekTrackerActivity;

/**
 * The app's start: the application and the launcher, the home screen's buttons and the find stop
 * by ID search.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	@Test
	public void startsHomeOpensAScreenAndFindsAStopById() throws Exception {
		StandIns.start();
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Built from the package's launch intent, as the launcher would build it.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(home.findViewById(R.id.hb_my_treks).isShown());

		home.findViewById(R.id.hb_trek_planner).performClick();
		// getNextStartedActivity removes the intent, so later checks see only later starts.
		assertEquals(TrekPlannerActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

		// The options menu is inflated into a MenuBuilder made here, so the search item's action
		// view can be reached.
		MenuBuilder menu = new MenuBuilder(home);
		home.onCreateOptionsMenu(menu);
		SearchView search = (SearchView)menu.findItem(R.id.mi_home_find_stop_by_id).getActionView();
		// true submits the query, as pressing search on the keyboard does.
		search.setQuery("1550", true);
		// peek leaves the intent queued, so it can be taken on the next line.
		waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
		Intent tracker = shadowOf(home).getNextStartedActivity();
		assertEquals(TrekTrackerActivity.class.getName(), tracker.getComponent().getClassName());
		// The tracker's Trek bundle starts at the stop that was searched for.
		assertEquals("1550", new Trek(tracker.getBundleExtra("Trek")).getStartingStop().getID());
		TrekTrackerActivity opened = Robolectric.buildActivity(TrekTrackerActivity.class, tracker).setup().get();
		waitFor(() -> opened.findViewById(R.id.ll_predictions) != null
				&& ((LinearLayout)opened.findViewById(R.id.ll_predictions)).getChildCount() > 0);
		assertTrue(((TextView)opened.findViewById(R.id.tv_trek_name)).getText().toString().contains("Union Station"));
		assertTrue(((LinearLayout)opened.findViewById(R.id.ll_predictions)).getChildCount() > 0);

		// A number no system knows shows the warning instead.
		Dialog before = ShadowDialog.getLatestDialog();
		search.setQuery("99999", true);
		waitFor(() -> ShadowDialog.getLatestDialog() != before
				&& home.getString(R.string.home_dlg_find_stop_failed_title).equals(shadowOf(ShadowDialog.getLatestDialog()).getTitle()));
		assertEquals(home.getString(R.string.home_dlg_find_stop_failed_title), shadowOf(ShadowDialog.getLatestDialog()).getTitle());
		// No activity is started for an unknown number.
		assertEquals(null, shadowOf(home).getNextStartedActivity());
	}

	/** Runs the main looper until the condition holds, while the app's tasks work in the background. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Up to 400 rounds of 25 ms, about ten seconds. On timeout it returns without failing, and
		// the assertion after it reports the failure.
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
	}
}
