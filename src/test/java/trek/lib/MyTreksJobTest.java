package trek.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.server.StandIns;
import trek.lib.activities.HomeActivity;
import trek.lib.hack.MyTreks;

/**
 * My Treks from the home screen: a label is added, a trek from the Trek Tracker is saved under it
 * with the label picker, and the label's screen shows the trek with its predictions; its "edit"
 * changes it in the Trek Tracker.
 */
@RunWith(RobolectricTestRunner.class)
public class MyTreksJobTest {

	@Test
	public void labelledTrekShowsPredictions() {
		StandIns.start();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		idle();

		home.findViewById(R.id.hb_my_treks).performClick();
		ActivityController<LabelsActivity> labelsCtl = Robolectric.buildActivity(LabelsActivity.class, shadowOf(home).getNextStartedActivity()).setup();
		LabelsActivity labels = labelsCtl.get();
		menu(labels, R.id.mi_labels_add_label);
		AlertDialog add = (AlertDialog)ShadowDialog.getLatestDialog();
		((EditText)add.findViewById(android.R.id.edit)).setText("Work");
		add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		labelsCtl.pause();

		home.findViewById(R.id.hb_trek_tracker).performClick();
		ActivityController<TrekTrackerActivity> trackerCtl = Robolectric.buildActivity(TrekTrackerActivity.class, shadowOf(home).getNextStartedActivity()).setup();
		TrekTrackerActivity tracker = trackerCtl.get();
		idle();
		AlertDialog disclaimer = (AlertDialog)ShadowDialog.getLatestDialog();
		if (disclaimer != null && disclaimer.isShowing())
			disclaimer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		pick(tracker, 1, "124");
		pick(tracker, 2, "Michigan & Washington");
		menu(tracker, R.id.mi_trek_tracker_labels);
		AlertDialog picker = (AlertDialog)ShadowDialog.getLatestDialog();
		shadowOf(picker.getListView()).populateItems();
		shadowOf(picker.getListView()).performItemClick(0);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		trackerCtl.pause();

		labelsCtl.resume();
		ListView list = labels.findViewById(android.R.id.list);
		assertEquals("Work", list.getAdapter().getItem(0));
		shadowOf(list).performItemClick(0);
		MyTreksActivity myTreks = Robolectric.buildActivity(MyTreksActivity.class, shadowOf(labels).getNextStartedActivity()).setup().get();
		idle();

		ExpandableListView treks = myTreks.findViewById(R.id.elv_my_treks);
		assertEquals(1, treks.getExpandableListAdapter().getGroupCount());
		assertTrue(treks.isGroupExpanded(0));
		ViewGroup group = (ViewGroup)treks.getChildAt(0);
		assertEquals("124 @ Michigan & Washington", ((TextView)group.findViewById(R.id.trek_name_tv)).getText().toString());
		assertTrue(treks.getExpandableListAdapter().getChildrenCount(0) > 0);
		assertTrue(treks.getChildAt(1) instanceof PredictionView);

		// The trek's "edit" opens the tracker on it; another destination and Accept Changes update the saved trek.
		group.performLongClick();
		idle();
		AlertDialog context = (AlertDialog)ShadowDialog.getLatestDialog();
		shadowOf(context.getListView()).populateItems();
		for (int i = 0; i < context.getListView().getCount(); i++)
			if (myTreks.getString(R.string.lyt_edit).equals(context.getListView().getItemAtPosition(i).toString()))
				shadowOf(context.getListView()).performItemClick(i);
		ActivityController<TrekTrackerActivity> editCtl = Robolectric.buildActivity(TrekTrackerActivity.class, shadowOf(myTreks).getNextStartedActivity()).setup();
		idle();
		assertEquals("124 @ Michigan & Washington", ((TextView)editCtl.get().findViewById(R.id.tv_trek_name)).getText().toString());
		pick(editCtl.get(), 3, "Navy Pier");
		TextView accept = editCtl.get().findViewById(R.id.btn_confirm_edit);
		assertEquals("Accept Changes", accept.getText().toString());
		accept.performClick();
		editCtl.pause().stop().destroy();
		idle();
		assertEquals(1, treks.getExpandableListAdapter().getGroupCount());
		Trek saved = ((TrekTracker)treks.getExpandableListAdapter().getGroup(0)).getTrek();
		assertEquals("1051", saved.getDestinationStop().getID());
		assertEquals("124 @ Michigan & Washington To Navy Pier", ((TextView)treks.getChildAt(0).findViewById(R.id.trek_name_tv)).getText().toString());
		MyTreks file = new MyTreks();
		assertTrue(file.load(false, true));
		assertEquals(1, file.getTreksForLabel("Work").size());
		assertEquals("1051", file.getTreksForLabel("Work").get(0).getDestinationStop().getID());
	}

	/**
	 * The free edition's screens make no Metra trek, but a My Treks file imported from the cloud
	 * (its name is the same in both editions) may hold one: its alert icon opens the alerts.
	 */
	@Test
	public void importedMetraTrekShowsItsServiceAlerts() throws Exception {
		StandIns.start();
		TransitSystem metra = TreKing.I().getSelectedCity().getSystem("Metra");
		Route upn = metra.getRoutes().getData().get(0);
		ExpandableListView treks = openImported(new Trek("UP-N @ Ogilvie", upn, null, metra.getStops(upn, null).getData().get(0), false));
		for (int i = 0; i < 200 && !treks.getChildAt(0).findViewById(R.id.btn_service_alert).isShown(); i++) {
			idle();
			Thread.sleep(25);
		}
		List<ServiceAlert> alerts = ((TrekTracker)treks.getExpandableListAdapter().getGroup(0)).getServiceAlerts();
		assertTrue(alerts.get(alerts.size() - 1).getTitle().startsWith("Track work near"));

		treks.getChildAt(0).findViewById(R.id.btn_service_alert).performClick();
		idle();
		AlertDialog shown = (AlertDialog)ShadowDialog.getLatestDialog();
		assertEquals(alerts.size() + " Service Alert" + (alerts.size() > 1 ? "s" : ""), shadowOf(shown).getTitle().toString());
		ViewPager pages = shown.findViewById(R.id.vp_service_alerts_dialog);
		assertEquals(alerts.size(), pages.getAdapter().getCount());
		String page = shadowOf((WebView)pages.getChildAt(0)).getLastLoadDataWithBaseURL().data;
		assertTrue(page, page.contains(TextUtils.htmlEncode(alerts.get(0).getTitle())));
		assertTrue(shown.findViewById(R.id.cpi_service_alerts_dialog).isShown());
	}

	// Treks of an imported My Treks file: a Pace trek to a destination, and a trek whose load fails.

	/** Pace's stop times carry no vehicle to pair with the destination's, and the arrivals still show. */
	@Test
	public void importedPaceTrekToADestinationShowsArrivals() {
		StandIns.start();
		TransitSystem pace = TreKing.I().getSelectedCity().getSystem("Pace");
		Route golf = pace.getRoutes().getData().get(0);
		Direction east = pace.getDirections(golf).getData().get(0);
		List<Stop> stops = pace.getStops(golf, east).getData();
		Trek trek = new Trek("208 @ Golf Mill", golf, east, stops.get(0), false);
		trek.setDestinationStop(stops.get(2));
		ExpandableListView treks = openImported(trek);
		assertTrue(treks.getExpandableListAdapter().getChildrenCount(0) > 0);
	}

	/** A stop the server no longer knows: the load fails, and the trek no longer counts as refreshing. */
	@Test
	public void importedTrekWhoseLoadFailsEndsItsRefresh() {
		StandIns.start();
		TransitSystem buses = TreKing.I().getSelectedCity().getSystem("CTA Buses");
		Route chicago = buses.getRoutes().getData().get(1);
		TrekTracker tracker = (TrekTracker)openImported(new Trek("66 @ Gone", chicago, null, new Stop(buses, "999", "Gone"), false))
				.getExpandableListAdapter().getGroup(0);
		assertTrue(tracker.getStatus(), tracker.getStatus().endsWith("Last refresh failed"));
		assertFalse(tracker.isRefreshing());
	}

	/** Saves the trek under a label as an imported My Treks file would hold it, and opens the label in My Treks. */
	private static ExpandableListView openImported(Trek trek) {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		trek.addLabel("Imported");
		TreKing.I().mMyTreks.addLabel("Imported");
		TreKing.I().mMyTreks.updateSavedTrekLabels(trek);
		assertTrue(TreKing.I().mMyTreks.save(true));
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.hb_my_treks).performClick();
		LabelsActivity labels = Robolectric.buildActivity(LabelsActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		shadowOf((ListView)labels.findViewById(android.R.id.list)).performItemClick(0);
		MyTreksActivity myTreks = Robolectric.buildActivity(MyTreksActivity.class, shadowOf(labels).getNextStartedActivity()).setup().get();
		idle();
		return myTreks.findViewById(R.id.elv_my_treks);
	}

	/** Selects an item of the activity's own options menu, as a tap on it does. */
	private static void menu(Activity activity, int id) {
		activity.invalidateOptionsMenu();
		idle();
		shadowOf(activity).getOptionsMenu().performIdentifierAction(id, 0);
		idle();
	}

	/** Picks the entry holding the text from the tracker's nth filterable spinner. */
	private static void pick(Activity activity, int nth, String text) {
		ViewGroup layout = activity.findViewById(R.id.trek_tracker_main_layout);
		FilterableSpinner<?> spinner = null;
		for (int i = 0, n = 0; spinner == null && i < layout.getChildCount(); i++)
			if (layout.getChildAt(i) instanceof FilterableSpinner && ++n == nth)
				spinner = (FilterableSpinner<?>)layout.getChildAt(i);
		spinner.performClick();
		idle();
		ListView items = ShadowDialog.getLatestDialog().findViewById(R.id.lv_filterable);
		shadowOf(items).populateItems();
		for (int i = 0; i < items.getAdapter().getCount(); i++)
			if (items.getAdapter().getItem(i).toString().contains(text)) {
				shadowOf(items).performItemClick(i);
				break;
			}
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
