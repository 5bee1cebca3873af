package trek.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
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

@RunWith(RobolectricTestRunner.class)
public class TrekTrackerJobTest {

	@Before
	public void setUp() {
		StandIns.start();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void dump(View v, String ind) {
		if (v.getVisibility() != View.VISIBLE) return;
		String t = v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : "";
		System.out.println(ind + v.getClass().getSimpleName() + t);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + " ");
	}

	@Test
	public void tracksStop() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		idle();
		home.findViewById(R.id.hb_trek_tracker).performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		TrekTrackerActivity a = Robolectric.buildActivity(TrekTrackerActivity.class, intent).setup().get();
		idle();
		for (Fragment f : a.getSupportFragmentManager().getFragments()) System.out.println("FRAG " + f);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		System.out.println("DIALOG " + d);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		pick(a, R.id.trek_tracker_main_layout, 1, "66");
		pick(a, R.id.trek_tracker_main_layout, 2, "Chicago & State");
		pick(a, R.id.trek_tracker_main_layout, 3, "Navy Pier");
		idle();
		dump(a.getWindow().getDecorView(), "");
	}

	static int spinnerIdx = 0;
	static void pick(TrekTrackerActivity a, int layout, int nth, String text) {
		ViewGroup vg = a.findViewById(layout);
		int n = 0;
		FilterableSpinner<?> fs = null;
		for (int i = 0; i < vg.getChildCount(); i++)
			if (vg.getChildAt(i) instanceof FilterableSpinner && ++n == nth) fs = (FilterableSpinner<?>) vg.getChildAt(i);
		System.out.println("SPINNER " + nth + " count " + fs.getAdapter().getCount());
		fs.performClick();
		idle();
		android.app.Dialog d = ShadowDialog.getLatestDialog();
		ListView lv = d.findViewById(R.id.lv_filterable);
		shadowOf(lv).populateItems();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {}
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			if (lv.getAdapter().getItem(i).toString().contains(text)) {
				System.out.println("PICK " + lv.getAdapter().getItem(i));
				shadowOf(lv).performItemClick(i);
				break;
			}
		}
		idle();
	}
}
