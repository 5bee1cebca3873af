package trek.lib.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceFragmentCompat;

import core.lib.AppDirectory;
import core.lib.SDCard;
import core.lib.PreferenceFragmentActivity;
import core.lib.data.CloudStore;
import core.lib.data.Dropbox;
import core.lib.data.GoogleDriveService;
import core.lib.data.ImportExportActivity;
import core.lib.data.ImportExportResultDialog;
import core.lib.dialogs.ConfirmationDialog;
import core.lib.hack.Result;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.server.StandIns;
import trek.lib.Direction;
import trek.lib.R;
import trek.lib.Route;
import trek.lib.Stop;
import trek.lib.TreKing;
import trek.lib.Trek;
import trek.lib.activities.HomeActivity;
import trek.lib.hack.MyTreks;

/**
 * Settings → Import / Export with the Dropbox and Google Drive stand-ins, and the import's per-file
 * result codes.
 */
@RunWith(RobolectricTestRunner.class)
public class TreKingImportExportActivityTest {

	/**
	 * The Robolectric application, set before each test.
	 */
	private Application mApp;

	@Before
	public void setUp() throws Exception {
		StandIns.start();
		// AsyncTasks run inline, so exports and imports finish within the click that starts them.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		mApp = RuntimeEnvironment.getApplication();
		File dropbox = new File(mApp.getCacheDir(), "dropbox");
		System.setProperty("stubs.dropbox.dir", dropbox.getPath());
		System.setProperty("stubs.drive.dir", new File(mApp.getCacheDir(), "drive").getPath());
		// The OS binds the screen's Google Drive service; Robolectric needs its binder given.
		shadowOf(mApp).setComponentNameAndServiceForBindService(new ComponentName(mApp, GoogleDriveService.class),
			Robolectric.setupService(GoogleDriveService.class).onBind(null));
	}

	@Test
	public void exportChangeImportRestartsSettings() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		idle();
		MyTreks myTreks = TreKing.I().mMyTreks;
		Trek trek = new Trek("Home stop", new Route(1, "124", "124", "Navy Pier"), new Direction("Eastbound"),
			new Stop(TreKing.I().getSelectedCity().getSystem(1), "1001", "Washington & LaSalle"), false);
		myTreks.addLabel("Work");
		trek.addLabel("Work");
		myTreks.updateSavedTrekLabels(trek);
		myTreks.save(true);
		// The number shown is "5" at export and "1" before import. Reading 5 afterwards shows that
		// the settings were imported.
		String numberShown = mApp.getString(R.string.settings_key_predictions_number_shown);
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString(numberShown, "5").commit();

		home.onOptionsItemSelected(shadowOf(home).getOptionsMenu().findItem(R.id.mi_settings));
		ActivityController<PreferenceFragmentActivity> settingsCtl = Robolectric.buildActivity(PreferenceFragmentActivity.class, shadowOf(home).getNextStartedActivity()).setup();
		PreferenceFragmentActivity settings = settingsCtl.get();
		idle();
		PreferenceFragmentCompat settingsFragment = (PreferenceFragmentCompat)settings.getSupportFragmentManager().getFragments().get(0);
		settingsFragment.findPreference("pref_import_export").performClick();
		Intent importExport = shadowOf(settings).getNextStartedActivity();
		ActivityController<TreKingImportExportActivity> ctl = Robolectric.buildActivity(TreKingImportExportActivity.class, importExport).setup();
		TreKingImportExportActivity screen = ctl.get();
		idle();

		// Link Dropbox: its sign-in screen comes and goes.
		ViewGroup dropboxView = (ViewGroup)((ViewGroup)screen.findViewById(R.id.ll_import_export_cloud_store_providers)).getChildAt(0);
		// Starts linking Dropbox. The lifecycle steps that follow act out leaving for the sign-in
		// screen and coming back, after which the export button is shown.
		dropboxView.findViewById(R.id.ll_import_export_provider_root).performClick();
		ctl.pause().stop().restart().start().resume();
		idle();
		assertTrue(dropboxView.findViewById(R.id.btn_export).isShown());

		dropboxView.findViewById(R.id.btn_export).performClick();
		confirm(screen);
		// Result code 0 on the first entry marks a successful export.
		assertEquals(0, entries(screen, "Export Complete").get(0).getInt("ResultCode"));

		myTreks.deleteLabel(0);
		myTreks.save(true);
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString(numberShown, "1").commit();

		dropboxView.findViewById(R.id.btn_import).performClick();
		confirm(screen);
		List<Bundle> imported = entries(screen, "Import Complete");
		assertEquals(6, imported.size());
		assertEquals(0, imported.get(0).getInt("ResultCode"));   // My Treks
		assertEquals(0, imported.get(4).getInt("ResultCode"));   // App Settings
		assertEquals("[Work]", myTreks.mLabels.toString());
		assertEquals(1, myTreks.getTreksForLabel("Work").size());
		assertEquals(5, TreKingAppSettings.I().getNumberOfPredictionsToShow());

		// Google Drive, linked once the screen binds its service, takes them there and back too.
		ViewGroup driveView = (ViewGroup)((ViewGroup)screen.findViewById(R.id.ll_import_export_cloud_store_providers)).getChildAt(1);
		// The Drive provider is the second row. Its export writes a file named by the My Treks
		// unique file name into the drive folder.
		driveView.findViewById(R.id.btn_export).performClick();
		confirm(screen);
		assertTrue(new File(System.getProperty("stubs.drive.dir"), myTreks.getAppUniqueFileName()).exists());
		myTreks.deleteLabel(0);
		myTreks.save(true);
		driveView.findViewById(R.id.btn_import).performClick();
		confirm(screen);
		assertEquals(0, entries(screen, "Import Complete").get(0).getInt("ResultCode"));
		assertEquals("[Work]", myTreks.mLabels.toString());

		// Back to the settings screen, which restarts.
		screen.onBackPressed();
		// Leaving after an import returns RESULT_IMPORTED. Passing that result to the settings
		// screen makes it finish and start its own component again.
		assertEquals(ImportExportActivity.RESULT_IMPORTED, shadowOf(screen).getResultCode());
		shadowOf(settings).receiveResult(importExport, shadowOf(screen).getResultCode(), null);
		assertTrue(settings.isFinishing());
		assertEquals(settings.getIntent().getComponent(), shadowOf(settings).getNextStartedActivity().getComponent());
	}

	@Test
	public void importResultCodes() throws Exception {
		TreKingImportExportActivity screen = Robolectric.buildActivity(TreKingImportExportActivity.class).setup().get();
		idle();
		Dropbox dropbox = new Dropbox();
		dropbox.onAccountLinkStarted(screen);
		dropbox.onActivityStarted(screen);

		// Not in the store: skipped, and the local file stays as it was.
		File local = AppDirectory.I().getFile("Nothing.xml");
		Files.writeString(local.toPath(), "<Kept/>");
		assertEquals(CloudStore.RESULT_SKIPPED, dropbox.importFile(new CloudStore.FileInfo(local, "Nothing.xml")).getResultCode());
		assertEquals("<Kept/>", Files.readString(local.toPath()));

		// Fetched (0) but not loadable (no file to reload): failed; skipped and failed stay.
		String myTreks = TreKing.I().mMyTreks.getAppUniqueFileName();
		// Removes both copies of My Treks, so reloading it after a fetch reported as 0 fails.
		AppDirectory.I().getFile(myTreks).delete();
		SDCard.I().getFile(myTreks).delete();
		// Six results, the same count as the import entries in the first test. Entry 0 becomes -1,
		// skipped keeps 1, and "Failed", built without a code, reads -1.
		List<Result<Void>> results = new ArrayList<>();
		results.add(new Result<Void>("Succeeded", "", 0));
		results.add(new Result<Void>("Skipped", "", CloudStore.RESULT_SKIPPED));
		results.add(new Result<Void>("Failed", ""));
		for (int i = 0; i < 3; i++)
			results.add(new Result<Void>("Skipped", "", CloudStore.RESULT_SKIPPED));
		screen.onImportCompleted(dropbox, results);
		idle();

		List<Bundle> entries = entries(screen, "Import Complete");
		assertEquals(-1, entries.get(0).getInt("ResultCode"));
		assertEquals(1, entries.get(1).getInt("ResultCode"));
		assertEquals(-1, entries.get(2).getInt("ResultCode"));
	}

	/** Left at once, before the Google Drive service that the screen binds has connected. */
	@Test
	public void leftBeforeTheDriveServiceIsBound() {
		// Passes if no exception is thrown. No idle() runs, so the screen stops before any queued
		// connection work.
		Robolectric.buildActivity(TreKingImportExportActivity.class).create().start().resume().pause().stop();
	}

	/**
	 * Drains the looper so the dialog is shown, presses positive on each ConfirmationDialog that
	 * has a live dialog, then drains again so the confirmed work runs.
	 */
	private static void confirm(FragmentActivity activity) {
		idle();
		for (Fragment f : activity.getSupportFragmentManager().getFragments())
			if (f instanceof ConfirmationDialog && ((DialogFragment)f).getDialog() != null)
				((AlertDialog)((DialogFragment)f).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/**
	 * Finds the result dialog by its tag, such as "Import Complete". Each bundle in its "Entries"
	 * argument holds one file's "ResultCode".
	 */
	private static List<Bundle> entries(FragmentActivity activity, String tag) {
		ImportExportResultDialog dialog = (ImportExportResultDialog)activity.getSupportFragmentManager().findFragmentByTag(tag);
		return dialog.getArguments().getParcelableArrayList("Entries");
	}

	/**
	 * Runs every task queued on the main looper.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
