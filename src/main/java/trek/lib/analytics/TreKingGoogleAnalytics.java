/*
 * Turns each int custom value ID from Analytics and TreKingAnalytics into the numeric string key
 * used when that value is sent through GoogleAnalytics, one key per ID.
 */
package trek.lib.analytics;

import core.lib.analytics.Analytics;
import core.lib.analytics.GoogleAnalytics;
import core.lib.log.Logger;

public class TreKingGoogleAnalytics extends GoogleAnalytics {
    private static final Logger sLog = Logger.getLogger();

    /**
     * The key strings do not follow the IDs and are set by hand: ID 2 maps to "1", ID 5 to "11",
     * ID 18 to "19", and the two base IDs to "9" and "10". No two cases return the same string, so
     * each ID stays distinguishable after conversion.
     */
    @Override
    protected String convertAppCustomValueToApiCustomEventKey(int customValueID) {
        switch (customValueID) {
            // Analytics.CustomVariableID
            case Analytics.CustomVariableID.DROPBOX_ENABLED:
                return "9";
            case Analytics.CustomVariableID.GOOGLE_DRIVE_ENABLED:
                return "10";
            // TreKingAnalytics.CustomVariableID
            case TreKingAnalytics.CustomVariableID.NUMBER_OF_MY_TREKS_LABELS:
                return "1";
            case TreKingAnalytics.CustomVariableID.NUMBER_OF_SAVED_QUERIES:
                return "2";
            case TreKingAnalytics.CustomVariableID.NUMBER_OF_SAVED_DIRECTIONS:
                return "3";
            case TreKingAnalytics.CustomVariableID.NUMBER_OF_FAVORITE_ROUTES:
                return "11";
            case TreKingAnalytics.CustomVariableID.SETTINGS_GENERAL_START_SCREEN:
                return "4";
            case TreKingAnalytics.CustomVariableID.SETTINGS_GENERAL_SHOW_WHATS_NEW:
                return "5";
            case TreKingAnalytics.CustomVariableID.SETTINGS_GENERAL_SD_CARD_PATH:
                return "12";
            case TreKingAnalytics.CustomVariableID.SETTINGS_PREDICTIONS_NUMBER_OF_PREDICTIONS:
                return "13";
            case TreKingAnalytics.CustomVariableID.SETTINGS_PREDICTIONS_PREDICTION_OFFSET:
                return "14";
            case TreKingAnalytics.CustomVariableID.SETTINGS_PREDICTIONS_FONT_SIZE:
                return "15";
            case TreKingAnalytics.CustomVariableID.SETTINGS_PREDICTIONS_DISPLAY_FORMAT:
                return "16";
            case TreKingAnalytics.CustomVariableID.SETTINGS_PREDICTIONS_SHOW_VEHICLE_INFO:
                return "17";
            case TreKingAnalytics.CustomVariableID.SETTINGS_MY_TREKS_AUTO_START_TREKS:
                return "6";
            case TreKingAnalytics.CustomVariableID.SETTINGS_QUICK_TREKS_SEARCH_RADIUS:
                return "7";
            case TreKingAnalytics.CustomVariableID.SETTINGS_QUICK_TREKS_MAX_STOPS_SHOWN:
                return "8";
            case TreKingAnalytics.CustomVariableID.PLATFORM_API_LEVEL:
                return "19";

            default:
                // An unmapped ID logs a warning and returns null, the same as in the Fabric
                // converter.
                sLog.W("Invalid custom value ID " + customValueID);
                return null;
        }
    }
}
