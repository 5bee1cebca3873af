/*
 * Keeps app-wide settings in the app's default SharedPreferences: each getter reads one key with a
 * fallback, and each setter writes it in a single edit committed with apply. As a UserData
 * subclass it saves only the bug report email to XML and reads it back, and its wipe clears the
 * whole preference file. migrateSettings copies values from old keys to their current names, so it
 * has to run before the current keys are read if the old values should be seen. The preference
 * source, the migration map and the per-value copy are protected so a subclass can replace them.
 */
package core.lib.data;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.annotation.Nullable;

import core.lib.App;
import core.lib.VersionInfo;
import core.lib.Xml;
import core.lib.analytics.Analytics;
import core.lib.xml.XmlData;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

@SuppressWarnings("WeakerAccess")
public class AppSettings extends UserData
{
    //region Dropbox Support
    private static final String DROP_BOX_AUTH_TOKEN = "CoreDropboxAuthToken";
    /**
     * Null when no token has been saved.
     */
    @Nullable
    public String getDropboxAuthToken() { return getPrefs().getString(DROP_BOX_AUTH_TOKEN, null); }
    /**
     * Under SharedPreferences rules, putString with null acts as remove, so passing null unlinks
     * by deleting the key.
     */
    public void setDropBoxAuthToken(@Nullable String authToken) { getPrefs().edit().putString(DROP_BOX_AUTH_TOKEN, authToken).apply(); }
    //endregion

    public AppSettings() { }
    /**
     * Returns the instance held by App, not a new object, so all callers share one settings
     * object.
     */
    public static AppSettings I() { return App.I().getAppSettings(); }

    // region XML Data
    private static final String XML_BUG_REPORT_EMAIL = "BRE";
    @Override
    public Element toXmlElement(Document doc)
    {
        Element rootElement = doc.createElement("ASs");

        // Only the bug report email goes into XML; every other setting is left out of the export.
        Xml.addChild(doc, rootElement, XML_BUG_REPORT_EMAIL, getBugReportEmail());

        return rootElement;
    }

    @Override
    public void fromXmlData(XmlData xmlData)
    {
        // Reads the same child tag that toXmlElement writes, so export and import round-trip the
        // email.
        setBugReportEmail(xmlData.getValue(XML_BUG_REPORT_EMAIL));
    }
    // endregion

    // region Preference Migration
    public void migrateSettings()
    {
        // The editor buffers every change until apply, so prefs still shows the old values while
        // the loop runs.
        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<String, String> entry : getSettingsToMigrate().entrySet())
        {
            // Keys missing from the stored preferences are skipped, so running the migration again
            // finds nothing and does nothing.
            if (prefs.contains(entry.getKey()))
            {
                String oldName = entry.getKey();
                String newName = entry.getValue();
                // The value is read before the remove is queued. The remove does not touch prefs
                // until apply in any case.
                Object value = prefs.getAll().get(oldName);
                // The old key is removed even when migrateSetting does not recognise the value
                // type, so such a value is dropped. An obsolete key (mapped to null) is only
                // removed.
                editor.remove(oldName);
                // A null new name marks an obsolete key, which is removed without being copied.
                if (newName != null)
                    migrateSetting(editor, oldName, newName, value);
                // For example "version -> LocalVersionCode", which is both tracked and logged.
                String migration = oldName + " -> " + newName;
                Analytics.I().trackEvent("Migration", "Preference Key", migration);

                mLog.I("Migrated " + migration);
            }
        }

        // A single apply commits every removal and copy together. It updates memory at once and
        // writes to disk asynchronously.
        editor.apply();
    }
    // endregion

    // region Platform Providers
    protected SharedPreferences getPrefs() { return PreferenceManager.getDefaultSharedPreferences(App.I()); }
    /**
     * Turns a string resource id into its text, so subclasses can use preference keys defined as
     * resources.
     */
    protected String getKey(int resID) { return App.I().getString(resID); }
    /**
     * Each entry maps an old key to its current key, and every entry here has a non-null target.
     */
    protected Map<String, String> getSettingsToMigrate()
    {
        // Maps old preference keys to their new keys
        Map<String, String> pairs = new HashMap<>();

        pairs.put(LOCAL_VERSION_CODE_OLD, LOCAL_VERSION_CODE);
        pairs.put(SERVER_VERSION_CODE_OLD, SERVER_VERSION_CODE);
        pairs.put(BUG_REPORT_EMAIL_OLD, BUG_REPORT_EMAIL);
        pairs.put(SERVER_VERSION_DATE_OLD, SERVER_VERSION_DATE);
        pairs.put(SERVER_VERSION_SAVE_TIME_OLD, SERVER_VERSION_SAVE_TIME);

        return pairs;
    }
    // endregion

    // region Preference Migration Support
    protected void migrateSetting(SharedPreferences.Editor editor, String oldKey, String newKey, Object value)
    {
        // Picks the typed put from the value's exact runtime class. A String set, which
        // SharedPreferences can also hold, falls to the last branch and is logged, not copied.
        Class<?> valueClass = value.getClass();
        if (valueClass.equals(String.class))
        {
            editor.putString(newKey, (String) value);
        }
        else if (valueClass.equals(Boolean.class))
        {
            editor.putBoolean(newKey, (Boolean) value);
        }
        else if (valueClass.equals(Integer.class))
        {
            editor.putInt(newKey, (Integer) value);
        }
        else if (valueClass.equals(Float.class))
        {
            editor.putFloat(newKey, (Float) value);
        }
        else if (valueClass.equals(Long.class))
        {
            editor.putLong(newKey, (Long) value);
        }
        else
        {
            mLog.E("Unknown class " + valueClass + " for preference " + oldKey + " (" + newKey + ")");
        }
    }

    // These settings were removed but if some one still has them it's useful to get the data from them and
    // migrate it to their corrisponding (or new) key.
    private static final String LOCAL_VERSION_CODE_OLD = "version";
    /**
     * These constants hold the stored names of the keys in use before migration.
     */
    private static final String SERVER_VERSION_CODE_OLD = "AVC";
    private static final String BUG_REPORT_EMAIL_OLD = "Email";
    private static final String SERVER_VERSION_DATE_OLD = "AVD";
    private static final String SERVER_VERSION_SAVE_TIME_OLD = "LTIWS";
    // endregion

    // region Application Lifecycle
	private static final String APP_CRASHED = "AppCrashed";

    /**
     * Sets the flag that didAppCrash reports and clears.
     */
    public void setAppCrashed() { getPrefs().edit().putBoolean(APP_CRASHED, true).apply(); }
    /**
     * Reads and resets in one call, so only the first call after setAppCrashed returns true. For
     * example setAppCrashed, then didAppCrash gives true, and calling didAppCrash again gives
     * false.
     */
    public boolean didAppCrash()
    {
        boolean appCrashed = getPrefs().getBoolean(APP_CRASHED, false);
        if (appCrashed) { getPrefs().edit().putBoolean(APP_CRASHED, false).apply(); }
        return appCrashed;
    }
    // endregion

    // region Version Information
    private static final String LOCAL_VERSION_CODE = "LocalVersionCode";
    /**
     * Returns -1 when no code has been saved yet, which tells a first run apart from any real
     * version code.
     */
    public int getLastVersionCode() { return getPrefs().getInt(LOCAL_VERSION_CODE, -1); }
    public void saveCurrentAppVersionCode() { getPrefs().edit().putInt(LOCAL_VERSION_CODE, App.I().getVersionCode()).apply(); }

    private static final String SERVER_VERSION_CODE = "ServerVersionCode";
    private static final String SERVER_VERSION_DATE = "ServerVersionDate";
    private static final String SERVER_VERSION_SAVE_TIME = "ServerVersionSaveTime";
    /**
     * Before any save, LastSaved is 0 and Code and Date fall back to local values. Callers can
     * tell whether server data was ever stored by checking LastSaved.
     */
    public VersionInfo getServerVersionInfo()
    {
        VersionInfo versionInfo = new VersionInfo();
        SharedPreferences prefs = getPrefs();
        versionInfo.Code = prefs.getInt(SERVER_VERSION_CODE, App.I().getVersionCode()); // Default to the local version code on first run
        versionInfo.Date = prefs.getLong(SERVER_VERSION_DATE, System.currentTimeMillis()); // Default to current date on first run
        versionInfo.LastSaved = prefs.getLong(SERVER_VERSION_SAVE_TIME, 0);
        return versionInfo;
    }

    /**
     * The save time comes from the clock at the moment of saving, and the LastSaved field of the
     * argument is ignored. All three values are committed in one apply.
     */
    public void saveServerVersionInfo(VersionInfo serverVersionInfo)
    {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt(SERVER_VERSION_CODE, serverVersionInfo.Code);
        editor.putLong(SERVER_VERSION_DATE, serverVersionInfo.Date);
        editor.putLong(SERVER_VERSION_SAVE_TIME, System.currentTimeMillis());
        editor.apply();
    }
    // endregion

    //region Do Not Show Again questions
    private static final String DO_NOT_SHOW_AGAIN_DIALOG_PREFIX = "DoNotShowAgainDialog";
    /**
     * The key is the prefix plus the control name. For example, a control named "Rate" is stored
     * under "DoNotShowAgainDialogRate".
     */
    public void setDoNotShowAgainDialogState(String controlName, boolean isHidden)
    {
        getPrefs().edit().putBoolean(DO_NOT_SHOW_AGAIN_DIALOG_PREFIX + controlName, isHidden).apply();
    }
    public boolean isDoNotShowAgainDialogHidden(String controlName)
    {
        return getPrefs().getBoolean(DO_NOT_SHOW_AGAIN_DIALOG_PREFIX + controlName, false);
    }

    /**
     * Removes every key that starts with the prefix, including keys of other settings whose names
     * happen to begin with it. Iterating over the getAll keys is unaffected by the removals,
     * because the editor changes nothing until apply.
     */
    public void resetDoNotShowAgainDialogs()
    {
        SharedPreferences prefs = getPrefs();
        Set<String> keys = prefs.getAll().keySet();
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : keys)
        {
            if (key.startsWith(DO_NOT_SHOW_AGAIN_DIALOG_PREFIX))
            {
                editor.remove(key);
            }
        }
        editor.apply();
    }
    // endregion

    // region Developer Alerts
    private static final String DEVELOPER_ALERTS_LAST_CHECK_TIME = "DeveloperAlertsLastCheckTime";
    /**
     * With no saved check time it returns the current time, so a first check sees no time as
     * having passed.
     */
    public Date getDeveloperAlertsLastCheckTime()
    {
        final long now = System.currentTimeMillis();
        return new Date(getPrefs().getLong(DEVELOPER_ALERTS_LAST_CHECK_TIME, now));
    }
    public void updateDeveloperAlertsLastCheckTimeToNow()
    {
        final long now = System.currentTimeMillis();
        getPrefs().edit().putLong(DEVELOPER_ALERTS_LAST_CHECK_TIME, now).apply();
    }
    // endregion

    // region Bug Report Email
    private static final String BUG_REPORT_EMAIL = "BugReportEmail";
    /**
     * Null when no email has been set or migrated.
     */
    public String getBugReportEmail() { return getPrefs().getString(BUG_REPORT_EMAIL, null); }
    public void setBugReportEmail(String email) { getPrefs().edit().putString(BUG_REPORT_EMAIL, email).apply(); }
    // endregion

    @Override
    protected String getFileName() { return "AppSettings.xml"; }

    /**
     * Clears every key in the default preferences, not only the ones this class defines, so the
     * Dropbox token and the dialog flags are removed too.
     */
    @Override
    protected void wipe() { getPrefs().edit().clear().apply(); }

    @Override
    public String getName() { return "App Settings"; }
}
