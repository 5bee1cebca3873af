package trek.lib.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import core.lib.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import trek.lib.R;
import trek.lib.activities.MapActivity;

@RunWith(RobolectricTestRunner.class)
public class TreKingAppSettingsTest {

	private final SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	private static String key(int id) {
		return App.I().getString(id);
	}

	@Test
	public void xmlRoundTripWithAndWithoutStartScreen() {
		TreKingAppSettings settings = TreKingAppSettings.I();

		// No start screen set (the default): the export has no HS, every other setting comes back.
		mPrefs.edit().putString(key(R.string.settings_key_predictions_number_shown), "5")
			.putString(key(R.string.settings_key_quick_treks_distance), "2")
			.putBoolean(key(R.string.settings_key_map_pan_to_ride), false).commit();
		assertTrue(settings.save(false));
		mPrefs.edit().putString(key(R.string.settings_key_predictions_number_shown), "1")
			.putString(key(R.string.settings_key_quick_treks_distance), "0.25")
			.putBoolean(key(R.string.settings_key_map_pan_to_ride), true).commit();
		assertTrue(settings.load(false, true));
		assertEquals(5, settings.getNumberOfPredictionsToShow());
		assertEquals(2f, settings.getQuickTreksDistance(), 0f);
		assertFalse(settings.shouldMapPanToRide());

		// With a start screen it travels as its entry label and comes back as the class.
		mPrefs.edit().putString(key(R.string.settings_key_general_start_screen), MapActivity.class.getName()).commit();
		assertTrue(settings.save(false));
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
		TreKingAppSettings.I().resetDoNotShowAgainDialogs();
	}
}
