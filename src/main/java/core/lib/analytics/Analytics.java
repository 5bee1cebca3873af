package core.lib.analytics;

import core.lib.App;
import core.lib.R;
import core.lib.data.CloudStore;
import core.lib.data.CloudStoreFactory;
import core.lib.data.Dropbox;
import core.lib.data.GoogleDrive;
import core.lib.log.Logger;
import core.lib.util.ReflectionUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * @class Analytics
 * @brief Serves as a wrapper for many different analytics apis (Fabric Answers, Google Analytics).
 *
 * An Analytics instance is the single point of entry for all different analytics services app will use.
 * Each analytic service by convenience should implement AnalyticsApi if it doesn't already support what's
 * available in AnalyticsApi.
 */
public abstract class Analytics extends AnalyticsApi {
    private static final Logger sLog = Logger.getLogger();

    /**
     * Created lazily by I(). The class named in app_analytics_class_name must extend Analytics, or
     * the cast throws ClassCastException.
     */
    private static volatile Analytics sAnalytics = null;

    /**
     * @brief Categories that collate similar events.
     */
    public static class Category {
        /** Category for all migration related data. */
        public static final String MIGRATION = "Migration";

        /** Category for bug report related data. */
        public static final String BUG_REPORT = "Bug Report";

        /** Category for beta / release version check related data. */
        public static final String VERSION_CHECK = "Version Check";

        /** Category for import / export related data. */
        public static final String IMPORT_EXPORT = "Import / Export";
    }

    /**
     * @brief Actions that can be taken for each event category.
     *
     * An action always should be associated with an event category.
     */
    public static class Action {
        public static final String SHOWED_BETA_EXPIRED_WARNING = "Showed Beta Expired Warning";

        /** Shown when VersionChecker found the app is out of date. */
        public static final String RELEASE_OUT_OF_DATE = "Release Out Of Date";

        /** Shown when VersionChecker found the app is no longer valid. */
        public static final String BETA_EXPIRED = "Beta Expired";

        /** Shown when VersionChecker found the current beta is out of date. */
        public static final String BETA_NEEDS_UPDATING = "Beta Needs Updating";

        /** Shown when VersionChecker tested the current beta and all was good. */
        public static final String BETA_SILL_VALID = "Beta Still Valid";

        /** Shown when VersionChecker found the current release is still up to date. */
        public static final String RELEASE_VALID = "Release Valid";

        public static final String SHOWED_RELEASE_OUT_OF_DATE_WARNING = "Showed Release Out Of Date Warning";

        public static final String SHOWED_BETA_UPDATE_DIALOG = "Showed Beta Update Dialog";

        public static final String CLICKED_BUY = "Clicked Buy";

        /** Shown when VersionChecker fails / returns null for the version check. */
        public static final String VERSION_CHECK_FAILED = "Version Check Failed";

        public static final String FAILED_TO_SUBMIT_BUG_REPORT = "Failed to Submit Bug Report";

        public static final String SHOWED_BETA_VALIDITY_NOTICE = "Showed Beta Validity Notice";

        public static final String CLICKED_UPDATE_BETA = "Clicked Update Beta";

        public static final String SHOWED_BETA_VERIFICATION_ERROR = "Showed Beta Verification Error";

        public static final String CLICKED_MENU_ITEM = "Clicked Menu Item";

        public static final String COMPLETED_EXPORT = "Completed Export";

        public static final String CLICKED_CLOUD_PROVIDER = "Clicked Cloud Provider";

        /** Shown when the disable dialog is shown, and the user hits confirm. */
        public static final String CONFIRMED_DISABLE = "Confirmed Disable";

        /** Shown when the disable dialog is shown, and the user hits cancel. */
        public static final String CANCELED_DISABLE = "Canceled Disable";

        /** Shown when the disable button is clicked. */
        public static final String CLICKED_DISABLE = "Clicked Disable";

        /** Shown when the export button is clicked. */
        public static final String CLICKED_EXPORT = "Clicked Export";

        /** Shown when the import button is clicked. */
        public static final String CLICKED_IMPORT = "Clicked Import";

        /** Shown when the export dialog is shown, and the user hits confirm. */
        public static final String CONFIRMED_EXPORT = "Confirmed Export";

        /** Shown when the export dialog is shown, and the user hits cancel. */
        public static final String CANCELED_EXPORT = "Canceled Export";

        /** Shown when the confirm dialog is shown, and the user hits confirm. */
        public static final String CONFIRMED_IMPORT = "Confirmed Import";

        /** Shown when the confirm dialog is shown, and the user hits cancel. */
        public static final String CANCELED_IMPORT = "Canceled Import";

        public static final String COMPLETED_IMPORT = "Completed Import";

        public static final String CLICKED_EXPORT_DATA = "Clicked Export Data";

        public static final String SUBMITTED_BUG_REPORT = "Submitted Bug Report";

        public static final String SUBMITTING_BUG_REPORT = "Submitting Bug Report";

        /** Shown when a cloud store has been enabled. */
        public static final String ENABLED_CLOUD_PROVIDER = "Enabled Cloud Provider";
    }

    /**
     * @brief List of Custom Variable IDs for each of the passed in IDs for apps to use.
     */
    public static class CustomVariableID {
        /** Enum for tracking if Dropbox was enabled. */
        public static final int DROPBOX_ENABLED = 0;

        /** Enum for tracking if Google drive is enabled. */
        public static final int GOOGLE_DRIVE_ENABLED = 1;

        /** Next ID users of this enum can use when extending this. */
        protected static final int NEXT_ID = 2;
    }

    private List<AnalyticsApi> mApis = new ArrayList<AnalyticsApi>();

    /**
     * @brief Returns a version of the analytics object.
     */
    public static Analytics I() {
        // The outer check avoids locking once the instance exists. The inner check stops two
        // threads that both saw null from each building an instance.
        if (sAnalytics == null) {
            synchronized (Analytics.class) {
                if (sAnalytics == null) {
                    // The class name comes from app resources, so App must be available before the
                    // first I() call.
                    String className = App.I().getString(R.string.app_analytics_class_name);

                    sAnalytics = ReflectionUtil.newInstance(className);

                    sLog.D("Initialize analytics instance from " + className);
                }
            }
        }
        return sAnalytics;
    }

    /**
     * @brief Creates an analytics object, adding any analytics services found in string xml arrays.
     */
    public Analytics() {
        // Each entry in analytics_apis names an AnalyticsApi subclass. Calls are forwarded to them
        // in array order, and an empty array gives an instance that only logs.
        String[] apiNames = App.I().getResources().getStringArray(R.array.analytics_apis);

        for(String apiName : apiNames) {
            // A class that is not an AnalyticsApi fails here with ClassCastException, aborting
            // construction.
            AnalyticsApi api = ReflectionUtil.newInstance(apiName);

            mApis.add(api);

            sLog.D("Added api " + api + " from " + apiName);
        }
    }

    /**
     * @brief Interface function to track a screen view event.
     *
     * @param screenName Name of the screen.
     */
    @Override
    public void trackScreenView(String screenName) {
        sLog.D("Tracking screen view " + screenName);

        // Forwarding is synchronous and in list order, so an exception from one service stops the
        // services after it.
        for(AnalyticsApi api : mApis) {
            sLog.V("-> " + api.getClass().getSimpleName() + " tracking screen view " + screenName);

            api.trackScreenView(screenName);
        }
    }

    /**
     * Interface function to pass through to analytics services' recording of an event.
     *
     * @param category      Category of the event.
     * @param action        Action taken for the event.
     * @param label         Additional information about the event.
     * @param milliseconds  Time the event took (to measure event duration).
     */
    @Override
    public void trackEvent(String category, String action, String label, long milliseconds) {
        // Only this four-argument form needs overriding. The shorter trackEvent overloads in
        // AnalyticsApi route here with a null label or a time of 0.
        sLog.D("Tracking event: Category=" + category + " / Action=" + action + " / Label=" + label + " / Time=" + milliseconds);

        for(AnalyticsApi api : mApis) {
            sLog.V("-> " + api.getClass().getSimpleName());

            api.trackEvent(category, action, label, milliseconds);
        }
    }

    /**
     * @brief Interface function to pass through to analytics services' recording of an event with custom value.
     *
     * @param key   Key of the event.
     * @param value Custom value of the event.
     */
    @Override
    public void trackCustomValue(String key, String value) {
        sLog.D("Tracking custom value: Key=" + key + ", Value=" + value);

        for(AnalyticsApi api : mApis) {
            sLog.V("-> "+api.getClass().getSimpleName());

            api.trackCustomValue(key, value);
        }
    }

    /**
     * @brief Tracks an event with an associated App level id.
     *
     * @param customVariableID  ID to represent the custom value.
     * @param value             App custom value.
     */
    @Override
    public void trackAppCustomValue(int customVariableID, String value) {
        // The boolean, int and float overloads in AnalyticsApi convert their values and land here.
        // Each service's own trackAppCustomValue then applies that service's key conversion, so
        // this class's default conversion is not used for these calls.
        sLog.D("Tracking custom value for ID=" + customVariableID + ", Value=" + value);

        for(AnalyticsApi api : mApis) {
            sLog.V("-> "+api.getClass().getSimpleName());

            api.trackAppCustomValue(customVariableID, value);
        }
    }

    /**
     * @brief Track information about what cloud stores are enabled (if any).
     *
     * This is used to find out how many users are choosing which providers.
     */
    public void trackAppState() {
        // Collect / pass on if any cloud stores are enabled.
        List<CloudStore> cloudStores = CloudStoreFactory.loadFromConfig();

        // Record whether or not they are enabled.
        for (CloudStore cloudStore : cloudStores) {
            // Only Dropbox and GoogleDrive have IDs. Any other store gets -1 and is skipped.
            int customVariableID = getAnalyticsIDForCloudStore(cloudStore);

            // The enabled state goes through the boolean overload, so services receive "True" or
            // "False".
            if (customVariableID != -1)
                trackAppCustomValue(customVariableID, cloudStore.isEnabled());
        }
    }

    /**
     * @brief Converts the current cloud store to an analytics custom variable ID.
     *
     * @param cloudStore    Cloud store to convert to a custom variable ID.
     *
     * @return ID that represents the cloud store.
     */
    private int getAnalyticsIDForCloudStore(CloudStore cloudStore) {
        // The class match is exact, so a subclass of Dropbox or GoogleDrive gets -1.
        if (cloudStore.getClass() == Dropbox.class)
            return CustomVariableID.DROPBOX_ENABLED;
        else if (cloudStore.getClass() == GoogleDrive.class)
            return CustomVariableID.GOOGLE_DRIVE_ENABLED;

        sLog.W("No analytics ID for for " + cloudStore);

        return -1;
    }
}
