package trek.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.server.StandIns;
import trek.lib.activities.HomeActivity;
import trek.lib.dialogs.LabelPickerDialog;

@RunWith(RobolectricTestRunner.class)
public class MyTreksJobTest {

	@Before
	public void setUp() {
		StandIns.start();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@Test
	public void labelTrekAndPredictions() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		idle();
		home.findViewById(R.id.hb_my_treks).performClick();
		ActivityController<LabelsActivity> labelsCtl = Robolectric.buildActivity(LabelsActivity.class, shadowOf(home).getNextStartedActivity()).setup();
		LabelsActivity labels = labelsCtl.get();
		idle();
		menu(labels, R.id.mi_labels_add_label);
		idle();
		AlertDialog dlg = (AlertDialog)ShadowDialog.getLatestDialog();
		((EditText)dlg.findViewById(android.R.id.edit)).setText("Work");
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		ListView list = labels.findViewById(android.R.id.list);
		System.out.println("labels " + list.getAdapter().getCount() + " " + list.getAdapter().getItem(0));
		labelsCtl.pause();

		home.findViewById(R.id.hb_trek_tracker).performClick();
		ActivityController<TrekTrackerActivity> ttCtl = Robolectric.buildActivity(TrekTrackerActivity.class, shadowOf(home).getNextStartedActivity()).setup();
		TrekTrackerActivity tt = ttCtl.get();
		idle();
		AlertDialog d = (AlertDialog)ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing()) {
			d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
		}
		pick(tt, 1, "124");
		pick(tt, 2, "Michigan & Washington");
		menu(tt, R.id.mi_trek_tracker_labels);
		idle();
		AlertDialog picker = (AlertDialog)ShadowDialog.getLatestDialog();
		shadowOf(picker.getListView()).populateItems();
		shadowOf(picker.getListView()).performItemClick(0);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		ttCtl.pause();
		System.out.println("treks " + TreKing.I().mMyTreks.getTreksForLabel("Work"));

		labelsCtl.resume();
		shadowOf(list).performItemClick(0);
		Intent open = shadowOf(labels).getNextStartedActivity();
		MyTreksActivity my = Robolectric.buildActivity(MyTreksActivity.class, open).setup().get();
		idle();
		ExpandableListView elv = my.findViewById(R.id.elv_my_treks);
		System.out.println("groups " + elv.getExpandableListAdapter().getGroupCount() + " children " + elv.getExpandableListAdapter().getChildrenCount(0));
		String f = TreKing.I().mMyTreks.getAppUniqueFileName();
		System.out.println("files " + core.lib.AppDirectory.I().getFile(f).exists() + " " + core.lib.SDCard.I().getFile(f) + " " + core.lib.SDCard.I().getFile(f).exists());
		my.openContextMenu(elv.getChildAt(0));
		idle();
		AlertDialog cm = (AlertDialog)ShadowDialog.getLatestDialog();
		for (int i = 0; i < cm.getListView().getAdapter().getCount(); i++) System.out.println("CM " + cm.getListView().getAdapter().getItem(i));
		shadowOf(cm).clickOnItem(5);
		idle();
		AlertDialog ren = (AlertDialog)ShadowDialog.getLatestDialog();
		((EditText)ren.findViewById(android.R.id.edit)).setText("Renamed");
		ren.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		dump(elv, "");

		labels.openContextMenu(list.getChildAt(0));
		idle();
		cm = (AlertDialog)ShadowDialog.getLatestDialog();
		for (int i = 0; i < cm.getListView().getAdapter().getCount(); i++) System.out.println("LCM " + cm.getListView().getAdapter().getItem(i));
		shadowOf(cm).clickOnItem(0);
		idle();
		ren = (AlertDialog)ShadowDialog.getLatestDialog();
		System.out.println("prefill " + ((EditText)ren.findViewById(android.R.id.edit)).getText());
		((EditText)ren.findViewById(android.R.id.edit)).setText("Home");
		ren.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		System.out.println("labels now " + TreKing.I().mMyTreks.mLabels + " " + TreKing.I().mMyTreks.getTreksForLabel("Home"));
		labels.openContextMenu(list.getChildAt(0));
		idle();
		cm = (AlertDialog)ShadowDialog.getLatestDialog();
		for (int i = 0; i < cm.getListView().getAdapter().getCount(); i++) System.out.println("LCM " + cm.getListView().getAdapter().getItem(i));
		shadowOf(cm).clickOnItem(cm.getListView().getAdapter().getCount() - 1);
		idle();
		AlertDialog del = (AlertDialog)ShadowDialog.getLatestDialog();
		del.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		System.out.println("labels after delete " + TreKing.I().mMyTreks.mLabels + " count " + list.getAdapter().getCount());
	}

	static void menu(Activity a, int id) {
		a.invalidateOptionsMenu();
		idle();
		shadowOf(a).getOptionsMenu().performIdentifierAction(id, 0);
		idle();
	}

	static void pick(Activity a, int nth, String text) {
		ViewGroup vg = a.findViewById(R.id.trek_tracker_main_layout);
		int n = 0;
		FilterableSpinner<?> fs = null;
		for (int i = 0; i < vg.getChildCount(); i++)
			if (vg.getChildAt(i) instanceof FilterableSpinner && ++n == nth) fs = (FilterableSpinner<?>) vg.getChildAt(i);
		fs.performClick();
		idle();
		Dialog d = ShadowDialog.getLatestDialog();
		ListView lv = d.findViewById(R.id.lv_filterable);
		shadowOf(lv).populateItems();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			System.out.println("ITEM " + lv.getAdapter().getItem(i));
			if (lv.getAdapter().getItem(i).toString().contains(text)) {
				shadowOf(lv).performItemClick(i);
				break;
			}
		}
		idle();
	}

	static void dump(View v, String ind) {
		if (v.getVisibility() != View.VISIBLE) return;
		String t = v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : "";
		System.out.println(ind + v.getClass().getSimpleName() + t);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + " ");
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
