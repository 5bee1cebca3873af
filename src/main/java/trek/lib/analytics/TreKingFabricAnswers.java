/*
 * Turns each int custom value ID from Analytics and TreKingAnalytics into the readable text key
 * used when that value is sent through FabricAnswers, one key per ID.
 */
package trek.lib.analytics;

import core.lib.analytics.Analytics;
import core.lib.analytics.FabricAnswers;
import core.lib.log.Logger;

public class TreKingFabricAnswers extends FabricAnswers {
    /**
     * Shared by all instances; only the unknown-ID branch writes to it.
     */
    private static final Logger sLog = Logger.getLogger();

    /**
     * Each key spells out its constant's name in words, and settings are written as a "Settings /
     * Section / Name" path, e.g. ID 9 gives "Settings / Predictions / Number of Predictions".
     */
    @Override
    protected String convertAppCustomValueToApiCustomEventKey(int customValueID) {
        // IDs 0 and 1 are the base class IDs. All other cases use the
        // TreKingAnalytics constants, so renumbering a constant moves its case along with it.
        switch (customValueID) {
            // Analytics.CustomVariableID
            case Analytics.CustomVariableID.DROPBOX_ENABLED:
                return "Dropbox Enabled";
            case Analytics.CustomVariableID.GOOGLE_DRIVE_ENABLED:
                return "Google Drive Enabled";
            // TreKingAnalytics.CustomVariableID
            case TreKingAnalytics.CustomVariableID.NUMBER_OF_MY_TREKS_LABELS:
                return "Number of My Treks Labels";
            case TreKingAnalytics.CustomVariableID.NUMBER_OF_SAVED_QUERIES:
                return "Number of Saved Queries";
            case TreKingAnalytics.CustomVariableID.NUMBER_OF_SAVED_DIRECTIONS:
                return "Number of Saved Directions";
            case TreKingAnalytics.CustomVariableID.NUMBER_OF_FAVORITE_ROUTES:
                return "Number of Favorite Routes";
            case TreKingAnalytics.CustomVariableID.SETTINGS_GENERAL_START_SCREEN:
                return "Settings / General / Start Screen";
            case TreKingAnalytics.CustomVariableID.SETTINGS_GENERAL_SHOW_WHATS_NEW:
                return "Settings / General / Show What's New";
            case TreKingAnalytics.CustomVariableID.SETTINGS_GENERAL_SD_CARD_PATH:
                return "Settings / General / SD Card Path";
            case TreKingAnalytics.CustomVariableID.SETTINGS_PREDICTIONS_NUMBER_OF_PREDICTIONS:
                return "Settings / Predictions / Number of Predictions";
            case TreKingAnalytics.CustomVariableID.SETTINGS_PREDICTIONS_PREDICTION_OFFSET:
                return "Settings / Predictions / Prediction Offset";
            case TreKingAnalytics.CustomVariableID.SETTINGS_PREDICTIONS_FONT_SIZE:
                return "Settings / Predictions / Font Size";
            case TreKingAnalytics.CustomVariableID.SETTINGS_PREDICTIONS_DISPLAY_FORMAT:
                return "Settings / Predictions / Display Format";
            case TreKingAnalytics.CustomVariableID.SETTINGS_PREDICTIONS_SHOW_VEHICLE_INFO:
                return "Settings / Predictions / Show Vehicle Info";
            case TreKingAnalytics.CustomVariableID.SETTINGS_MY_TREKS_AUTO_START_TREKS:
                return "Settings / My Treks / Auto Start Treks";
            case TreKingAnalytics.CustomVariableID.SETTINGS_QUICK_TREKS_SEARCH_RADIUS:
                return "Settings / Quick Treks / Search Radius";
            case TreKingAnalytics.CustomVariableID.SETTINGS_QUICK_TREKS_MAX_STOPS_SHOWN:
                return "Settings / Quick Treks / Max Stops Shown";
            case TreKingAnalytics.CustomVariableID.PLATFORM_API_LEVEL:
                // This is the one key that does not follow its constant's name, reading "Android
                // API Level" for PLATFORM_API_LEVEL.
                return "Android API Level";

            default:
                // An ID with no case here, such as one added later to TreKingAnalytics, is logged
                // as a warning and yields null instead of a key; what happens with that null is
                // left to the caller.
                sLog.W("Invalid custom value ID " + customValueID);
                return null;
        }
    }
}
