/*
 * Builds the settings screen from an XML preference resource and attaches behavior to individual
 * entries. These cover validating and resetting a storage root path, clearing the cache and hidden
 * dialogs, picking alert tones, opening per-channel notification settings, and launching
 * import/export or manual backup load and delete. Results from the tone pickers and the
 * import/export screen come back through onActivityResult, told apart by the request codes.
 * Loading a backup goes through a ConfirmationDialog whose onConfirmed restores data and then
 * restarts the host activity. A shared-preference listener registered during onCreatePreferences
 * reports changed settings to analytics, reading each new value back through TreKingAppSettings.
 */
package trek.lib;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import core.lib.AndroidUtil;
import core.lib.App;
import core.lib.CacheDirectory;
import core.lib.SDCard;
import core.lib.analytics.Analytics;
import core.lib.data.AppSettings;
import core.lib.data.ImportExportActivity;
import core.lib.dialogs.ConfirmationDialog;
import core.lib.xml.XmlData;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import trek.lib.activities.HomeActivity;
import trek.lib.core.notifications.TreKingNotificationChannel;
import trek.lib.data.TreKingAppSettings;
import trek.lib.data.TreKingImportExportActivity;
import trek.lib.hack.SavedQueries;
import trek.lib.hack.TrekPlannerQuery;

/**
 * Implements ConfirmationDialog.Listener so the load-backup prompt can report the user's answer
 * back to this fragment.
 */
public class SettingsFragment
    extends PreferenceFragmentCompat
    implements ConfirmationDialog.Listener
{

    // Request codes
    private static final int REQUEST_CODE_ALERT_TONE_ARRIVAL =
        0;
    /**
     * The three request codes must stay distinct, because onActivityResult tells the two ringtone
     * pickers and the import/export screen apart only by this value.
     */
    private static final int REQUEST_CODE_ALERT_TONE_DESTINATION =
        1;
    private static final int REQUEST_CODE_IMPORT_EXPORT =
        2;

    // SharedPreferences holds its listeners weakly, so the screen keeps its own.
    private SharedPreferences.OnSharedPreferenceChangeListener mAnalyticsListener;

    /**
     * Every findPreference result below is used without a null check, so each looked-up key must
     * exist in the settings resource.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState,
                                    String rootKey)
    {
        // Must run first: the analytics listener and every findPreference lookup below work on the
        // preferences this inflates.
        addPreferencesFromResource(R.xml.settings);

        // Analytics
        initSettingsAnalyticsTracking();

        // SD Card path
        EditTextPreference pref = findPreference(getString(R.string.settings_key_general_sd_card_path));
        // A change listener runs before the new value is persisted, so returning false here
        // rejects the typed path and keeps the stored text as it was.
        pref.setOnPreferenceChangeListener
            (new Preference.OnPreferenceChangeListener()
            {
                @Override
                public boolean onPreferenceChange(Preference preference,
                                                  Object newValue)
                {
                    // The typed text is treated as a filesystem path. For example,
                    // "/storage/sdcard1" is accepted only if that directory already exists, and
                    // the data root then becomes "/storage/sdcard1/TreKing".
                    File f = new File(newValue.toString());
                    if (f.exists() && f.isDirectory())
                    {
                        // Save the update
                        Analytics.I().trackEvent("Settings",
                                                 "Changed SD Card Path",
                                                 f.toString());
                        // The storage root is a TreKing subfolder of the chosen directory, not the
                        // directory itself.
                        SDCard.I().setRoot(new File(f, "TreKing"));
                        return true;
                    }
                    else
                    {
                        // The toast is the only feedback on rejection; the edit field simply keeps
                        // its previous value.
                        AndroidUtil.toastS(getActivity(),
                                           R.string.settings_toast_invalid_path);

                        return false;
                    }
                }
            });

        findPreference("pref_reset_sd_card_path").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                Analytics.I().trackEvent("Settings", "Reset SD Card Path");

                // resetSDCardPath only rewrites the preference text and shows a toast. The root is
                // then set separately to a TreKing folder under the path reported by
                // TreKingAppSettings.
                resetSDCardPath();
                SDCard.I().setRoot(new File(TreKingAppSettings.I().getSDCardPath(), "TreKing"));
                return true;
            }

        });

        // An empty stored path is filled with the default external storage directory so the field
        // is not blank. Unlike the reset button, this path does not call setRoot.
        if (TextUtils.isEmpty(pref.getText()))
        {
            resetSDCardPath();
        }

        // Reset dialogs
        findPreference("pref_reset_dialogs").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                Analytics.I().trackEvent("Settings",
                                         "Reset Hidden Dialogs");

                // Clears the "do not show again" choices kept in AppSettings so those dialogs can
                // appear again.
                AppSettings.I().resetDoNotShowAgainDialogs();
                AndroidUtil.toastL(getActivity(),
                                   R.string.settings_toast_hidden_dialogs_reset);

                return true;
            }

        });

        // Clear cache
        findPreference("clear_cache").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {

            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                Analytics.I().trackEvent("Settings",
                                         "Cleared Cache");

                // The cache is deleted in one call with no confirmation; the toast follows whether
                // or not anything was removed.
                CacheDirectory.I().delete();

                AndroidUtil.toastS(getActivity(),
                                   R.string.settings_toast_cache_cleared);

                return true;
            }

        });

        // Arrival alert
        findPreference(getString(R.string.settings_key_alert_ringtone_arrival)).setOnPreferenceClickListener
            (new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    // The request code decides, in onActivityResult, which preference key receives
                    // the picked tone.
                    startRingtonePickerActivity(preference, REQUEST_CODE_ALERT_TONE_ARRIVAL);

                    return true;
                }

            });

        // Destination alert
        findPreference(getString(R.string.settings_key_alert_ringtone_destination)).setOnPreferenceClickListener
            (new Preference.OnPreferenceClickListener()
            {

                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    // Same flow as the arrival tone, but with its own request code so the result
                    // is saved under the destination key.
                    startRingtonePickerActivity(preference, REQUEST_CODE_ALERT_TONE_DESTINATION);
                    return true;
                }

            });

        // Alert notification channel
        Preference alertNotificationPreference = findPreference(getString(R.string.settings_key_alert_notification_settings));
        // Notification channels exist only from Android 8.0 (API 26). On older systems the entry
        // is hidden instead of pointing at a settings screen that does not exist there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            Intent alertSettingsIntent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
            // The channel ID and package name together tell the system which channel's settings
            // page to open.
            alertSettingsIntent.putExtra(Settings.EXTRA_CHANNEL_ID, TreKingNotificationChannel.Alert.getId());
            alertSettingsIntent.putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
            // Giving the preference an intent makes a click launch that screen directly, so no
            // click listener is needed.
            alertNotificationPreference.setIntent(alertSettingsIntent);
        }
        else
        {
            alertNotificationPreference.setVisible(false);
        }

        // Watch notification channel
        Preference watchNotificationPreference = findPreference(getString(R.string.settings_key_watch_notification_settings));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            Intent watchSettingsIntent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
            watchSettingsIntent.putExtra(Settings.EXTRA_CHANNEL_ID, TreKingNotificationChannel.WATCH.getId());
            watchSettingsIntent.putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
            watchNotificationPreference.setIntent(watchSettingsIntent);
        }
        else
        {
            // On older systems the "watch" category is hidden together with its notification
            // entry.
            Preference watchCategoryPreference = findPreference("watch");
            watchNotificationPreference.setVisible(false);
            watchCategoryPreference.setVisible(false);
        }

        // Import/Export
        findPreference("pref_import_export").setOnPreferenceClickListener
            (new Preference.OnPreferenceClickListener()
            {

                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    Analytics.I().trackEvent("Settings",
                                             "Clicked Import Export");

                    Intent importExportIntent = new Intent(getActivity(),
                                                           TreKingImportExportActivity.class);
                    // Started for a result so that a completed import can restart this screen in
                    // onActivityResult.
                    startActivityForResult(importExportIntent,
                                           REQUEST_CODE_IMPORT_EXPORT);

                    // Click handled
                    return true;
                }

            });

        // Load backup
        findPreference("pref_data_backup_load").setOnPreferenceClickListener
            (new Preference.OnPreferenceClickListener()
            {

                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    Analytics.I().trackEvent("Settings",
                                             "Clicked Load Backup");

                    // Prompt before overwriting
                    ConfirmationDialog dialog = new ConfirmationDialog();
                    dialog.setTitle(R.string.settings_dlg_load_title);
                    dialog.setMessage(R.string.settings_dlg_load_msg);
                    dialog.setIcon(android.R.drawable.ic_dialog_alert);
                    // The dialog is shown on the child fragment manager with no tag. onConfirmed
                    // below acts on any confirmation, whatever its request code, and cancelling
                    // does nothing.
                    dialog.show(getChildFragmentManager(),
                                null);

                    // Stop here
                    return true;
                }

            });

        // Delete backup
        findPreference("pref_data_backup_delete").setOnPreferenceClickListener
            (new Preference.OnPreferenceClickListener()
            {

                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    Analytics.I().trackEvent("Settings",
                                             "Clicked Delete Backup");

                    // Unlike loading, deleting the backup runs straight away with no confirmation
                    // prompt.
                    deleteManualBackup();

                    // Handle the click
                    return true;
                }

            });

        // Message for users of the free version
        if (App.I().isFreeVersion())
        {
            // Shown every time the settings screen is built in the free version.
            AndroidUtil.toastS(getActivity(),
                               R.string.preferences_message);
        }

        // Enable the options menu
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode,
                                 Intent data)
    {
        super.onActivityResult(requestCode,
                               resultCode,
                               data);

        switch (requestCode)
        {
            case REQUEST_CODE_ALERT_TONE_ARRIVAL:
                // If the picker is cancelled, no result is saved and the previously stored tone
                // stays in place.
                if (resultCode == Activity.RESULT_OK)
                {
                    saveRingtonePreference(data,
                                           R.string.settings_key_alert_ringtone_arrival);
                }
                break;

            case REQUEST_CODE_ALERT_TONE_DESTINATION:
                if (resultCode == Activity.RESULT_OK)
                {
                    saveRingtonePreference(data,
                                           R.string.settings_key_alert_ringtone_destination);
                }
                break;

            case REQUEST_CODE_IMPORT_EXPORT:
                // The import/export screen asks for a restart with result code 1
                if (resultCode == ImportExportActivity.RESULT_IMPORTED)
                {
                    restart();
                }
                break;
        }
    }

    @Override
    public void onConfirmed(int requestCode)
    {
        // Restore runs before restart, so the restored data is already marked for saving when the
        // activity is recreated.
        restoreManualBackup();
        restart();
    }

    @Override
    public void onCanceled(int requestCode)
    {
        // Nothing to do
    }

    /**
     * Finishes the host activity and starts it again with its own launching intent, which rebuilds
     * this screen from scratch. The fragment must still be attached when this is called.
     */
    private void restart()
    {
        getActivity().finish();
        getActivity().startActivity(getActivity().getIntent());
    }

    private void startRingtonePickerActivity(Preference preference,
                                             int requestCode)
    {
        // Find the existing ringtone
        SharedPreferences sharedPreferences = preference.getSharedPreferences();
        // The stored value is the picked URI as text. A missing key gives null, so the picker
        // receives a null existing URI and opens with no current selection.
        String existingRingtoneUriString = sharedPreferences.getString(preference.getKey(),
                                                                       null);
        Uri existingRingtoneUri = existingRingtoneUriString != null
                                  ? Uri.parse(existingRingtoneUriString)
                                  : null;

        // Create the alert tone activity
        Intent i = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        i.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
                   existingRingtoneUri);
        i.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE,
                   preference.getTitle());
        // TYPE_ALL lets the user choose from ringtones, notification sounds and alarm sounds
        // alike.
        i.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
                   RingtoneManager.TYPE_ALL);
        startActivityForResult(i,
                               requestCode);
    }

    /**
     * Stores the picked tone under the preference key named by the given string resource.
     */
    private void saveRingtonePreference(Intent data,
                                        int keyResId)
    {
        // Save the new ringtone
        Uri alertToneUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
        SharedPreferences.Editor editor = getPreferenceManager().getSharedPreferences().edit();
        editor.putString(getString(keyResId),
                         String.valueOf(alertToneUri));
        // apply saves asynchronously but still notifies change listeners, so the analytics
        // listener reports this tone change too.
        editor.apply();
    }

    /**
     * Registers on the same SharedPreferences that the screen's preferences and
     * saveRingtonePreference write to, so each saved change passes through this listener.
     */
    private void initSettingsAnalyticsTracking()
    {
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener
            (mAnalyticsListener = new SharedPreferences.OnSharedPreferenceChangeListener()
            {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                                      String key)
                {
                    // clear() (a settings import wipes them first) reports a null key from
                    // Android 11 on; no single setting changed then.
                    if (key == null)
                    {
                        return;
                    }

                    String eventName = null, label = null;
                    // When toggledOn is set, the event carries a boolean. Otherwise it carries the
                    // text label, which is the setting's new value.
                    Boolean toggledOn = null;

                    // Values are read through TreKingAppSettings, not from the SharedPreferences
                    // argument, so each label is whatever that accessor returns converted with
                    // String.valueOf.
                    TreKingAppSettings appSettings = TreKingAppSettings.I();
                    // Keys are compared with string resources one at a time. A key matching none
                    // of them leaves eventName null, so nothing is tracked.
                    if (key.equals(getString(R.string.settings_key_general_start_screen)))
                    {
                        eventName = "Changed Start Screen";
                        Class<?> c = appSettings.getStartScreen();
                        // A null start screen is reported as HomeActivity, using the simple class
                        // name as the label.
                        if (c == null)
                        {
                            c = HomeActivity.class;
                        }
                        label = c.getSimpleName();
                    }
                    else if (key.equals(getString(R.string.settings_key_general_show_whats_new)))
                    {
                        eventName = "Toggled What's New";
                        toggledOn = appSettings.showWhatsNew();
                    }
                    else if (key.equals(getString(R.string.settings_key_predictions_number_shown)))
                    {
                        eventName = "Changed Number Of Predictions";
                        label = String.valueOf(appSettings.getNumberOfPredictionsToShow());
                    }
                    else if (key.equals(getString(R.string.settings_key_predictions_offset)))
                    {
                        eventName = "Changed Prediction Offset";
                        label = String.valueOf(appSettings.getPredictionsOffset());
                    }
                    else if (key.equals(getString(R.string.settings_key_predictions_font_size)))
                    {
                        eventName = "Changed Font Size";
                        label = String.valueOf(appSettings.getPredictionsFontSize());
                    }
                    else if (key.equals(getString(R.string.settings_key_predictions_time_format)))
                    {
                        eventName = "Changed Display Format";
                        label = appSettings.getPredictionsTimeFormat();
                    }
                    else if (key.equals(getString(R.string.settings_key_predictions_show_ride_info)))
                    {
                        eventName = "Toggled Ride Info";
                        toggledOn = appSettings.showRideInfo();
                    }
                    else if (key.equals(getString(R.string.settings_key_my_treks_auto_expand)))
                    {
                        eventName = "Toggled Auto Start Treks";
                        toggledOn = appSettings.shouldMyTreksAutoExpand();
                    }
                    else if (key.equals(getString(R.string.settings_key_quick_treks_distance)))
                    {
                        eventName = "Changed Search Radius";
                        label = String.valueOf(appSettings.getQuickTreksDistance());
                    }
                    else if (key.equals(getString(R.string.settings_key_quick_treks_number_shown)))
                    {
                        eventName = "Changed Max Stops Shown";
                        label = String.valueOf(appSettings.getQuickTreksNumberShown());
                    }
                    else if (key.equals(getString(R.string.settings_key_map_start_at_my_location)))
                    {
                        eventName = "Toggled Start At My Location";
                        toggledOn = appSettings.shouldMapStartAtMyLocation();
                    }
                    else if (key.equals(getString(R.string.settings_key_map_auto_search_for_stops)))
                    {
                        eventName = "Toggled Search For Stops";
                        toggledOn = appSettings.shouldMapAutoSearchForStops();
                    }
                    else if (key.equals(getString(R.string.settings_key_map_pan_to_ride)))
                    {
                        eventName = "Toggled Pan To Ride";
                        toggledOn = appSettings.shouldMapPanToRide();
                    }
                    else if (key.equals(getString(R.string.settings_key_alert_ringtone_arrival)))
                    {
                        eventName = "Changed Arrival Alert Tone";
                        label = String.valueOf(appSettings.getAlertArrivalRingtone());
                    }
                    else if (key.equals(getString(R.string.settings_key_alert_ringtone_destination)))
                    {
                        eventName = "Changed Destination Alert Tone";
                        label = String.valueOf(appSettings.getAlertDestinationRingtone());
                    }

                    if (eventName != null)
                    {
                        // A toggle sends the boolean form of the event; every other matched key
                        // sends its text label.
                        if (toggledOn != null)
                        {
                            Analytics.I().trackEvent("Settings",
                                                     eventName,
                                                     toggledOn.booleanValue());
                        }
                        else
                        {
                            Analytics.I().trackEvent("Settings",
                                                     eventName,
                                                     label);
                        }
                    }
                }

            });
    }

    /**
     * Writes the device's primary external storage directory into the path preference and tells
     * the user which path was set. It does not change the SDCard root itself.
     */
    private void resetSDCardPath()
    {
        EditTextPreference pref = findPreference(getString(R.string.settings_key_general_sd_card_path));
        String defaultPath = Environment.getExternalStorageDirectory().toString();
        pref.setText(defaultPath);

        // The resource is formatted with the default path so the toast shows exactly what was
        // written.
        String toast = getString(R.string.settings_toast_sd_card_path_reset, defaultPath);
        AndroidUtil.toastL(getActivity(), toast);
    }

    /**
     * Restores each backup set on its own and shows one toast per set, so a failure in one set
     * does not stop the others. Settings, planner queries and favorite routes are restored only in
     * the paid version.
     */
    private void restoreManualBackup()
    {
        // My Treks
        if (TreKing.I().mMyTreks.restoreBackup())
        {
            AndroidUtil.toastS(getActivity(), "Back Up File Restored");
        }
        else
        {
            AndroidUtil.toastS(getActivity(), "Failed To Load Backup File");
        }

        // In the free version only My Treks is restored.
        if (App.I().isPaidVersion())
        {
            // Settings
            if (Data.restoreSettings(getActivity(),
                                     R.string.settings_manual_backup_file))
            {
                AndroidUtil.toastS(getActivity(), "Back Up Settings Restored");
            }
            else
            {
                AndroidUtil.toastS(getActivity(), "Failed To Restore Back Up Settings");
            }

            // Planner queries: fall back to the old query backup if the current one fails
            if (!SavedQueries.I().restoreBackup())
            {
                // Load queries from the old backup
                FileInputStream fInStream = SDCard.I().getFileInputStream("Queries_Manual_Backup.xml");
                // The old query file is used only if it could be opened; otherwise both query
                // sources have failed.
                if (fInStream != null)
                {
                    // Free the old ones
                    int numQueries = SavedQueries.I().count();
                    // The count is read once before the loop because removing shrinks the list.
                    // Removing index 0 that many times empties it, for example 3 removals for 3
                    // queries.
                    for (int i = 0; i < numQueries; i++)
                    {
                        SavedQueries.I().remove(0);
                    }

                    // Load the backup
                    XmlData xml = XmlData.fromInputStream(fInStream);
                    // Each Query element becomes one TrekPlannerQuery built from the reader
                    // positioned at it. The loop ends when skipToElement finds no further Query
                    // element.
                    while (xml.skipToElement("Query"))
                    {
                        SavedQueries.I().add(new TrekPlannerQuery(xml));
                    }
                    try
                    {
                        // A failed close is ignored because the queries have already been read
                        // into memory.
                        fInStream.close();
                    }
                    catch (IOException e)
                    {
                    }

                    // Prevent automatic loading
                    SavedQueries.I().mNeedsLoading = false;

                    // Clean up the old file
                    SDCard.I().delete("Queries_Manual_Backup.xml");

                    // After a successful load the old file is deleted, so this fallback applies
                    // only once.
                    AndroidUtil.toastS(getActivity(), "Back Up Queries Restored");
                }
                else
                {
                    AndroidUtil.toastS(getActivity(), "Failed To Restore Back Up Queries");
                }
            }
            else
            {
                // Queries restored from the current backup
                AndroidUtil.toastS(getActivity(), "Back Up Queries Restored");
            }

            // Favorite routes
            if (TreKing.I().getFavoriteRoutes().restoreBackup())
            {
                AndroidUtil.toastS(getActivity(), "Back Up Favorite Routes Restored");
            }
            else
            {
                AndroidUtil.toastS(getActivity(), "Failed To Restore Back Up Favorite Routes");
            }
        }

        // Mark the restored data for saving
        TreKing.I().mMyTreks.mNeedsSaving = true;
        // Both save markers are set even when every restore failed.
        DataEditor.markForSave();
    }

    /**
     * Deletes each backup set on its own and shows one toast per set. As with restore, only My
     * Treks is handled in the free version.
     */
    private void deleteManualBackup()
    {
        // My Treks
        String manualBackupFile = getString(R.string.backup_manual_file,
                                            App.I().getName());
        if (TreKing.I().mMyTreks.deleteBackup())
        {
            AndroidUtil.toastS(getActivity(),
                               "Back Up My Treks File Deleted");
        }
        else
        {
            AndroidUtil.toastS(getActivity(),
                               "Failed To Delete Back Up Data");
        }

        // Settings, queries and favorite routes backups exist only in the paid version, so only
        // that version deletes them.
        if (App.I().isPaidVersion())
        {
            // Settings
            if (SDCard.I().delete(getString(R.string.settings_manual_backup_file)))
            {
                AndroidUtil.toastS(getActivity(),
                                   "Back Up Settings File Deleted");
            }
            else
            {
                AndroidUtil.toastS(getActivity(),
                                   "Failed To Delete Back Up Settings");
            }

            // Queries
            if (SDCard.I().delete("Queries_Manual_Backup.xml") | SavedQueries.I().deleteBackup())
            {
                // The non-short-circuit | means both the old query file and the current query
                // backup are always deleted. Success means at least one of the two deletes
                // reported true.
                AndroidUtil.toastS(getActivity(),
                                   "Back Up Queries File Deleted");
            }
            else
            {
                AndroidUtil.toastS(getActivity(),
                                   "Failed To Delete Back Up Queries");
            }

            // Favorite routes
            if (TreKing.I().getFavoriteRoutes().deleteBackup())
            {
                AndroidUtil.toastS(getActivity(),
                                   "Back Up Favorite Routes File Deleted");
            }
            else
            {
                AndroidUtil.toastS(getActivity(),
                                   "Failed To Delete Back Up Favorite Routes");
            }
        }
    }

}
