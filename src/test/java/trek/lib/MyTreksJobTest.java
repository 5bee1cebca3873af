package trek.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.server.StandIns;
import trek.lib.activities.HomeActivity;

/**
 * My Treks from the home screen: a label is added, a trek from the Trek Tracker is saved under it
 * with the label picker, and the label's screen shows the trek with its predictions.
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
