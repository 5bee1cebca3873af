/*
 * Robolectric tests for TreKingAppSettings: a save and load round trip through its export, the
 * move of old preference keys to new ones, and the settings screen opened from the home menu. The
 * tests write the default SharedPreferences directly and read the result back through the
 * TreKingAppSettings getters. Shared state lives in singletons (TreKingAppSettings.I(),
 * TreKing.I(), SDCard.I(), CacheDirectory.I()), so each test sets every value it asserts on.
 * Analytics is checked through the last Answers custom event. After each click, idle() drains the
 * main looper so that posted dialogs and results run before the assertions.
 */
package trek.lib.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceFragmentCompat;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import core.lib.App;
import core.lib.CacheDirectory;
import core.lib.PreferenceFragmentActivity;
import core.lib.SDCard;
import core.lib.dialogs.ConfirmationDialog;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.server.StandIns;

import trek.lib.R;
import trek.lib.TreKing;
import trek.lib.activities.HomeActivity;
import trek.lib.activities.MapActivity;
import trek.lib.core.notifications.TreKingNotificationChannel;
import trek.lib.hack.MyTreks;

@RunWith(RobolectricTestRunner.class)
public class TreKingAppSettingsTest {

	/**
	 * The application's default preferences. The tests write raw values here and read them back
	 * through TreKingAppSettings, which uses the same keys.
	 */
	private final SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	/**
	 * Resolves a preference key from its string resource, so the tests use exactly the keys the
	 * settings code reads.
	 */
	private static String key(int id) {
		return App.I().getString(id);
	}

	@Test
	public void xmlRoundTripWithAndWithoutStartScreen() {
		// Each phase saves one set of values, overwrites them with different ones, then loads. An
		// assertion can pass only if load restores the saved values.
		TreKingAppSettings settings = TreKingAppSettings.I();

		// No start screen set (the default): the export has no HS, every other setting comes back.
		mPrefs.edit().putString(key(R.string.settings_key_predictions_number_shown), "5")
			.putString(key(R.string.settings_key_quick_treks_distance), "2")
			.putBoolean(key(R.string.settings_key_map_pan_to_ride), false).commit();
		// save returns true once the export is written. The values stored are "5", "2" and false.
		assertTrue(settings.save(false));
		mPrefs.edit().putString(key(R.string.settings_key_predictions_number_shown), "1")
			.putString(key(R.string.settings_key_quick_treks_distance), "0.25")
			.putBoolean(key(R.string.settings_key_map_pan_to_ride), true).commit();
		// The preferences now hold "1", "0.25" and true. Load must turn them back into 5, 2f and
		// false, and the number shown, stored as a string, is read as an int.
		assertTrue(settings.load(false, true));
		assertEquals(5, settings.getNumberOfPredictionsToShow());
		assertEquals(2f, settings.getQuickTreksDistance(), 0f);
		assertFalse(settings.shouldMapPanToRide());

		// With a start screen it travels as its entry label and comes back as the class.
		mPrefs.edit().putString(key(R.string.settings_key_general_start_screen), MapActivity.class.getName()).commit();
		assertTrue(settings.save(false));
		// The start screen is cleared and the number is set back to "1". After load, the class and
		// the 5 from the second export both have to return.
		mPrefs.edit().putString(key(R.string.settings_key_general_start_screen), null)
			.putString(key(R.string.settings_key_predictions_number_shown), "1").commit();
		assertTrue(settings.load(false, true));
		assertEquals(MapActivity.class, settings.getStartScreen());
		assertEquals(5, settings.getNumberOfPredictionsToShow());
	}

	@Test
	public void oldKeysMigrate() {
		mPrefs.edit().putString(key(R.string.settings_key_predictions_number_shown_old), "All")
			.putString(key(R.string.settings_key_quick_treks_number_shown_old), "20")
			.putBoolean(key(R.string.settings_key_map_start_at_my_location_old), false)
			.putBoolean("check_version", true).commit();

		TreKingAppSettings.I().migrateSettings();

		assertEquals(0, TreKingAppSettings.I().getNumberOfPredictionsToShow());
		assertEquals(20, TreKingAppSettings.I().getQuickTreksNumberShown());
		assertFalse(TreKingAppSettings.I().shouldMapStartAtMyLocation());
		// Old keys are gone; an obsolete one leaves nothing behind, not even under a null key.
		assertFalse(mPrefs.contains(key(R.string.settings_key_predictions_number_shown_old)));
		assertFalse(mPrefs.contains(key(R.string.settings_key_map_start_at_my_location_old)));
		assertFalse(mPrefs.contains("check_version"));
		assertFalse(mPrefs.getAll().containsKey(null));
		// Runs against the migrated store. The test asks only that it completes.
		TreKingAppSettings.I().resetDoNotShowAgainDialogs();
	}

	/**
	 * Home menu → Settings: a list, an edit text and a check box change what TreKingAppSettings reads,
	 * each tracked; the SD path is checked and moves the SD root; the rows act; the home screen's
	 * manual backup loads back (free edition: My Treks) after a confirmation, and is deleted.
	 */
	@Test
	public void settingsScreen() {
		StandIns.start();
		// Runs AsyncTasks inline on the calling thread, so backup and load work finishes before
		// the next assertion.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		idle();
		MyTreks myTreks = TreKing.I().mMyTreks;
		myTreks.addLabel("Work");
		myTreks.save(true);
		TreKing.I().createManualBackup(home);
		myTreks.deleteLabel(myTreks.mLabels.indexOf("Work"));
		myTreks.save(true);
		// The current SD root, kept to compare against after the path changes and the reset.
		File sdRoot = SDCard.I().getRoot();

		home.onOptionsItemSelected(shadowOf(home).getOptionsMenu().findItem(R.id.mi_settings));
		// Robolectric records the started intent but does not launch it, so the settings screen is
		// built from that intent.
		PreferenceFragmentActivity screen = Robolectric.buildActivity(PreferenceFragmentActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		idle();
		PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)screen.getSupportFragmentManager().getFragments().get(0);
		TreKingAppSettings settings = TreKingAppSettings.I();
		// SharedPreferences holds its listeners weakly: a collection must not end the tracking.
		System.gc();

		// The list preference opens its dialog. Row 5 stores 5 shown predictions, and the event is
		// sent with label "5".
		fragment.findPreference(key(R.string.settings_key_predictions_number_shown)).performClick();
		idle();
		shadowOf(prefDialog(screen).getListView()).performItemClick(5);
		idle();
		assertEquals(5, settings.getNumberOfPredictionsToShow());
		assertEquals("{Action=Changed Number Of Predictions, Label=5}", lastEvent());

		// The check box starts unchecked. One click makes the getter true and sends label "True".
		fragment.findPreference(key(R.string.settings_key_my_treks_auto_expand)).performClick();
		assertTrue(settings.shouldMyTreksAutoExpand());
		assertEquals("{Action=Toggled Auto Start Treks, Label=True}", lastEvent());

		// SD card path: a missing folder is refused, an existing one moves the root; reset moves it back.
		File folder = RuntimeEnvironment.getApplication().getFilesDir();
		// First a missing folder: it is refused and the root stays sdRoot. Then an existing
		// folder: the root becomes folder/TreKing.
		for (File path : new File[] { new File(folder, "missing"), folder }) {
			fragment.findPreference(key(R.string.settings_key_general_sd_card_path)).performClick();
			idle();
			androidx.appcompat.app.AlertDialog edit = prefDialog(screen);
			((EditText)edit.findViewById(android.R.id.edit)).setText(path.getPath());
			edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
			assertEquals(path == folder ? new File(folder, "TreKing") : sdRoot, SDCard.I().getRoot());
		}
		// The stored path is the chosen folder itself, not the TreKing subfolder under it.
		assertEquals(folder.getPath(), settings.getSDCardPath());
		fragment.findPreference("pref_reset_sd_card_path").performClick();
		assertEquals(sdRoot, SDCard.I().getRoot());

		// Hides the "Tip" dialog, so the reset row has something to undo.
		settings.setDoNotShowAgainDialogState("Tip", true);
		fragment.findPreference("pref_reset_dialogs").performClick();
		assertFalse(settings.isDoNotShowAgainDialogHidden("Tip"));
		// Writes a cache file so that clearing the cache can be checked by its absence.
		CacheDirectory.I().saveToFile(new StringBuilder("x"), "c.txt");
		fragment.findPreference("clear_cache").performClick();
		assertFalse(CacheDirectory.I().getFile("c.txt").exists());

		// Ringtones: the picker's result is kept under each tone.
		int[] tones = { R.string.settings_key_alert_ringtone_arrival, R.string.settings_key_alert_ringtone_destination };
		// Tone i gets a URI ending in i: arrival gets 0 and destination gets 1. The destination
		// tone is picked last, so its event is the last one sent.
		for (int i = 0; i < tones.length; i++) {
			fragment.findPreference(key(tones[i])).performClick();
			Intent picker = shadowOf(screen).getNextStartedActivity();
			assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
			shadowOf(screen).receiveResult(picker, Activity.RESULT_OK,
				new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri.parse("content://media/internal/audio/media/" + i)));
			idle();
		}
		assertEquals("content://media/internal/audio/media/0", settings.getAlertArrivalRingtone().toString());
		assertEquals("content://media/internal/audio/media/1", settings.getAlertDestinationRingtone().toString());
		assertEquals("{Action=Changed Destination Alert Tone, Label=content://media/internal/audio/media/1}", lastEvent());

		// Opens the system notification settings for the Alert channel, identified by its channel
		// id extra.
		fragment.findPreference(key(R.string.settings_key_alert_notification_settings)).performClick();
		Intent channel = shadowOf(screen).getNextStartedActivity();
		assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, channel.getAction());
		assertEquals(TreKingNotificationChannel.Alert.getId(), channel.getStringExtra(Settings.EXTRA_CHANNEL_ID));

		// Load backup, once confirmed: My Treks comes back and the screen restarts.
		fragment.findPreference("pref_data_backup_load").performClick();
		idle();
		// The confirmation dialog belongs to the preference fragment's child fragment manager, not
		// to the activity's.
		ConfirmationDialog confirm = (ConfirmationDialog)fragment.getChildFragmentManager().getFragments().get(0);
		((android.app.AlertDialog)confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("[Work]", myTreks.mLabels.toString());
		// After loading, the settings screen finishes itself to restart.
		assertTrue(screen.isFinishing());
		// The manual backup is kept on the SD card as the My Treks file name plus ".bak".
		File backup = SDCard.I().getFile(myTreks.getAppUniqueFileName() + ".bak");
		assertTrue(backup.exists());
		fragment.findPreference("pref_data_backup_delete").performClick();
		assertFalse(backup.exists());
	}

	/**
	 * Attributes of the most recent Answers custom event, printed as a map such as {Action=...,
	 * Label=...}. Throws when no event was sent.
	 */
	private static String lastEvent() {
		List<CustomEvent> events = Answers.getInstance().mCustomEvents;
		return events.get(events.size() - 1).mAttributes.toString();
	}

	/**
	 * androidx.preference shows list and edit-text dialogs in a DialogFragment under this tag in
	 * the activity's fragment manager.
	 */
	private static androidx.appcompat.app.AlertDialog prefDialog(FragmentActivity activity) {
		return (androidx.appcompat.app.AlertDialog)((DialogFragment)activity.getSupportFragmentManager()
			.findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG")).getDialog();
	}

	/**
	 * Runs every task queued on the main looper.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
