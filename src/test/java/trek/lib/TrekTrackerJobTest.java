/*
 * Drives the tracker form as a user would. openFromHome taps the home screen's button, builds the
 * activity from the started intent and accepts the disclaimer. pick opens the nth
 * FilterableSpinner's list dialog and clicks one entry. After every tap, idle() runs the main
 * looper so results posted by loads reach the views before the next step. openFromHome and pick
 * are package-visible because TrekAlertsJobTest reuses them. Free-edition limits are checked by
 * counting FreeVersionDialog fragments in the activity's support manager.
 */
package trek.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.server.StandIns;
import trek.lib.activities.HomeActivity;
import trek.lib.dialogs.FreeVersionDialog;

/** Trek Tracker from the home screen: system, route, stop and destination, then the arrivals. */
@RunWith(RobolectricTestRunner.class)
public class TrekTrackerJobTest {

	@Before
	public void setUp() {
		// StandIns must be up before an activity loads its systems.
		StandIns.start();
		// The loads run where they are started, their results still reach the screen through the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@Test
	public void showsArrivalsOfThePickedStop() {
		TrekTrackerActivity tracker = openFromHome();
		// Spinners are counted among FilterableSpinner children only: 1 is the route, 2 the
		// starting stop, 3 the destination.
		pick(tracker, 1, "66 - Chicago");
		pick(tracker, 2, "Chicago & State");
		pick(tracker, 3, "Navy Pier");

		assertEquals("66 @ Chicago & State To Navy Pier",
				((TextView) tracker.findViewById(R.id.tv_trek_name)).getText().toString());
		LinearLayout rows = tracker.findViewById(R.id.ll_predictions);
		// One row per prediction. Each row's texts are joined by texts() and checked by substring.
		assertEquals(3, rows.getChildCount());
		for (int i = 0; i < rows.getChildCount(); i++) {
			String row = texts(rows.getChildAt(i));
			assertTrue(row, row.contains("Route 66") && row.contains("MIN (") && row.contains("To Navy Pier")
					&& row.contains("MIN Trip") && row.contains("Train #30"));
		}
	}

	@Test
	public void freeEditionOffersOnlyTheFirstTwoSystems() {
		// Built directly rather than from home, so no disclaimer is answered here.
		TrekTrackerActivity tracker = Robolectric.buildActivity(TrekTrackerActivity.class).setup().get();
		idle();
		Spinner systems = tracker.findViewById(R.id.drop_down_spinner);
		assertEquals("CTA Trains", systems.getItemAtPosition(1).toString());

		// Position 2, the third entry, lies beyond the free edition's limit.
		systems.setSelection(2);
		idle();
		FreeVersionDialog limit = null;
		for (Fragment f : tracker.getSupportFragmentManager().getFragments())
			if (f instanceof FreeVersionDialog) limit = (FreeVersionDialog) f;
		assertNotNull("free-version dialog for Metra", limit);

		limit.dismiss();
		idle();
		// Dismissing the limit dialog puts the selection back to entry 0.
		assertEquals(0, systems.getSelectedItemPosition());
	}

	/** The route list's filter box narrows the routes; its star and favourites-only toggle show the free-version dialog. */
	@Test
	public void routeListFiltersAndFreeEditionRefusesFavourites() throws Exception {
		TrekTrackerActivity tracker = openFromHome();
		ViewGroup form = tracker.findViewById(R.id.trek_tracker_main_layout);
		View routes = null;
		// The first FilterableSpinner in the form is the route list.
		for (int i = 0; i < form.getChildCount() && routes == null; i++)
			if (form.getChildAt(i) instanceof FilterableSpinner) routes = form.getChildAt(i);
		routes.performClick();
		idle();
		Dialog list = ShadowDialog.getLatestDialog();
		ListView items = list.findViewById(R.id.lv_filterable);
		((TextView) list.findViewById(R.id.et_filter)).setText("chic");
		// The filter's results arrive asynchronously. This polls up to 200 times, idling the
		// looper and sleeping 10 ms, until two entries are left.
		for (int i = 0; i < 200 && items.getAdapter().getCount() != 2; i++) {
			idle();
			Thread.sleep(10);
		}
		assertEquals(2, items.getAdapter().getCount());
		assertEquals("66 - Chicago", items.getAdapter().getItem(1).toString());

		// Builds the list's child views, without which getChildAt returns nothing to tap.
		shadowOf(items).populateItems();
		items.getChildAt(1).findViewById(R.id.tb_is_favorite).performClick();
		idle();
		assertEquals(1, freeVersionDialogs(tracker));
		// The header's second child is the favourites-only toggle.
		ToggleButton favouritesOnly = (ToggleButton) ((ViewGroup) list.findViewById(R.id.ll_header)).getChildAt(1);
		favouritesOnly.performClick();
		idle();
		assertEquals(2, freeVersionDialogs(tracker));
		// Both refusals leave the toggles unchecked and no favourite route saved.
		assertTrue(!favouritesOnly.isChecked() && !((ToggleButton) items.getChildAt(1).findViewById(R.id.tb_is_favorite)).isChecked());
		assertTrue(TreKing.I().getFavoriteRoutes().getRoutes().isEmpty());
	}

	private static int freeVersionDialogs(TrekTrackerActivity tracker) {
		int n = 0;
		// Each refusal adds its own fragment, so the count rises by one per refused action.
		for (Fragment f : tracker.getSupportFragmentManager().getFragments())
			if (f instanceof FreeVersionDialog) n++;
		return n;
	}

	/** The Trek Tracker from the home screen, past the disclaimer of CTA Buses (no live data). */
	static TrekTrackerActivity openFromHome() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.hb_trek_tracker).performClick();
		// Built from the intent that the home button started, as Android would launch it.
		TrekTrackerActivity tracker = Robolectric.buildActivity(TrekTrackerActivity.class,
				shadowOf(home).getNextStartedActivity()).setup().get();
		idle();
		// The disclaimer shows once the system's data is loaded; it is the latest dialog after
		// idle().
		AlertDialog disclaimer = (AlertDialog) ShadowDialog.getLatestDialog();
		TextView text = disclaimer.findViewById(core.lib.R.id.tv_content);
		assertTrue(text.getText().toString().contains("no live data"));
		disclaimer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		return tracker;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the nth filterable spinner of the form and taps this entry (or the one with this text) in its list. */
	static void pick(TrekTrackerActivity activity, int nth, Object entry) {
		ViewGroup form = activity.findViewById(R.id.trek_tracker_main_layout);
		View spinner = null;
		for (int i = 0, n = 0; i < form.getChildCount() && spinner == null; i++)
			if (form.getChildAt(i) instanceof FilterableSpinner && ++n == nth) spinner = form.getChildAt(i);
		spinner.performClick();
		idle();
		Dialog list = ShadowDialog.getLatestDialog();
		ListView items = list.findViewById(R.id.lv_filterable);
		// Creates the row views that performItemClick needs.
		shadowOf(items).populateItems();
		int position = -1;
		for (int i = 0; i < items.getAdapter().getCount() && position < 0; i++)
			if (items.getAdapter().getItem(i).equals(entry) || items.getAdapter().getItem(i).toString().equals(entry)) position = i;
		// position stays -1 when nothing matches. Because the check is > 0, a match at entry 0
		// fails as well.
		assertTrue(entry.toString(), position > 0);
		shadowOf(items).performItemClick(position);
		idle();
	}

	private static String texts(View view) {
		// Each TextView adds its text and a "|", so a group holding TextViews "A" and "B" gives
		// "A|B|". Other views add nothing unless they hold children.
		if (view instanceof TextView) return ((TextView) view).getText() + "|";
		StringBuilder s = new StringBuilder();
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) s.append(texts(((ViewGroup) view).getChildAt(i)));
		return s.toString();
	}
}
