package trek.lib.data;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import core.lib.PreferenceFragmentActivity;
import stubs.server.StandIns;
import trek.lib.*;
import trek.lib.activities.HomeActivity;

@RunWith(RobolectricTestRunner.class)
public class TreKingImportExportActivityTest {

	@Before
	public void setUp() {
		StandIns.start();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@Test
	public void explore() throws Exception {
		System.setProperty("stubs.dropbox.dir", "/tmp/work-15/dropbox");
		org.robolectric.shadows.ShadowLog.stream = System.out;
		android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindService(new android.content.ComponentName(app, core.lib.data.GoogleDriveService.class),
			Robolectric.setupService(core.lib.data.GoogleDriveService.class).onBind(null));
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		idle();
		Trek trek = new Trek("Home stop", new Route(1, "124", "124", "Navy Pier"), new trek.lib.Direction("Eastbound"), new Stop(TreKing.I().getSelectedCity().getSystem(1), "1001", "Washington & LaSalle"), false);
		TreKing.I().mMyTreks.load(true, true);
		TreKing.I().mMyTreks.addLabel("Work");
		trek.addLabel("Work");
		TreKing.I().mMyTreks.updateSavedTrekLabels(trek);
		TreKing.I().mMyTreks.save(true);
		home.onOptionsItemSelected(shadowOf(home).getOptionsMenu().findItem(R.id.mi_settings));
		ActivityController<PreferenceFragmentActivity> sc = Robolectric.buildActivity(PreferenceFragmentActivity.class, shadowOf(home).getNextStartedActivity()).setup();
		idle();
		PreferenceFragmentCompat sf = (PreferenceFragmentCompat)sc.get().getSupportFragmentManager().getFragments().get(0);
		System.out.println("SF " + sf);
		sf.findPreference("pref_import_export").performClick();
		Intent ie = shadowOf(sc.get()).getNextStartedActivity();
		System.out.println("IE " + ie);
		ActivityController<TreKingImportExportActivity> iec = Robolectric.buildActivity(TreKingImportExportActivity.class, ie).setup();
		TreKingImportExportActivity act = iec.get();
		idle();
		print(act.getWindow().getDecorView());
		ViewGroup providers = act.findViewById(R.id.ll_import_export_cloud_store_providers);
		providers.getChildAt(0).findViewById(R.id.ll_import_export_provider_root).performClick();
		iec.pause().stop().restart().start().resume();
		idle();
		print(act.getWindow().getDecorView());
		providers.getChildAt(0).findViewById(R.id.btn_export).performClick();
		idle();
		confirm(act);
		print(act.getWindow().getDecorView());
		dialogs(act);
		TreKing.I().mMyTreks.deleteLabel(0);
		TreKing.I().mMyTreks.save(true);
		providers.getChildAt(0).findViewById(R.id.btn_import).performClick();
		idle();
		confirm(act);
		dialogs(act);
		System.out.println("labels " + TreKing.I().mMyTreks.mLabels + " " + TreKing.I().mMyTreks.mLabelToTreksMap);
		act.onBackPressed();
		System.out.println("result " + shadowOf(act).getResultCode());
	}

	static void confirm(FragmentActivity act) {
		for (Fragment f : act.getSupportFragmentManager().getFragments()) {
			if (f instanceof core.lib.dialogs.ConfirmationDialog) {
				AlertDialog d = (AlertDialog)((DialogFragment)f).getDialog();
				d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				idle();
				return;
			}
		}
		System.out.println("no confirmation");
	}
	static void dialogs(FragmentActivity act) {
		for (Fragment f : act.getSupportFragmentManager().getFragments()) {
			System.out.println("FRAG " + f);
			if (f instanceof DialogFragment && ((DialogFragment)f).getDialog() != null) print(((DialogFragment)f).getDialog().getWindow().getDecorView());
		}
	}
	static void idle() { shadowOf(Looper.getMainLooper()).idle(); }
	static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView)view).getText().length() > 0)
			System.out.println(view.getClass().getSimpleName() + ": " + ((TextView)view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
				print(((ViewGroup)view).getChildAt(i));
	}
}
