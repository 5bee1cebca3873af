/*
 * Collects a snapshot of app state and reports each item as a custom value keyed by an int ID, and
 * declares those IDs along with the category and action strings that go with them. trackAppState
 * first runs the base class's reporting, then loads four saved-data stores and reports their
 * sizes, then reads one settings object and reports selected settings, and last reports the
 * platform SDK level. The two converter subclasses use these int IDs as case labels and turn each
 * ID into the key their analytics service expects. An ID declared here gets a key only once a case
 * is added to both converters; until then they log a warning and return null.
 */
package trek.lib.analytics;

import android.os.Build;

import core.lib.analytics.Analytics;

import trek.lib.TreKing;
import trek.lib.data.TreKingAppSettings;
import trek.lib.hack.FavoriteRoutes;
import trek.lib.hack.MyTreks;
import trek.lib.hack.SavedDirections;
import trek.lib.hack.SavedQueries;

/**
 * Adds app-specific state reporting on top of Analytics. The nested constant classes extend the
 * base classes of the same name, so base constants stay reachable through them, e.g.
 * TreKingAnalytics.CustomVariableID.DROPBOX_ENABLED.
 */
public class TreKingAnalytics extends Analytics {

    @Override
    public void trackAppState() {
        // Without this call the override would replace, rather than extend, whatever the base
        // trackAppState reports.
        super.trackAppState();

        // MyTreks is reached through a field on the TreKing instance, while saved queries and
        // saved directions are reached through their own I() accessors.
        MyTreks myTreks = TreKing.I().mMyTreks;
        // loadOrImport(true) runs before mLabels is read, so the size reported below reflects what
        // this call has loaded.
        myTreks.loadOrImport(true);
        // The value is the size of the label list, e.g. 3 labels report 3 under ID 2.
        trackAppCustomValue(CustomVariableID.NUMBER_OF_MY_TREKS_LABELS, myTreks.mLabels.size());

        // Saved queries
        SavedQueries.I().load(true, false);
        // count() is read only after load(true, false) has returned, so the reported number
        // reflects that load's result.
        trackAppCustomValue(CustomVariableID.NUMBER_OF_SAVED_QUERIES, SavedQueries.I().count());

        // Saved directions
        SavedDirections.I().load(true, false);
        // Follows the same load-then-count order as the saved queries and is reported under ID 4.
        trackAppCustomValue(CustomVariableID.NUMBER_OF_SAVED_DIRECTIONS, SavedDirections.I().count());

        // Favorite routes
        FavoriteRoutes favoriteRoutes = TreKing.I().getFavoriteRoutes();
        favoriteRoutes.load(true, false);
        // Favorite routes are counted through the size of getRoutes() rather than through a
        // count() method.
        trackAppCustomValue(CustomVariableID.NUMBER_OF_FAVORITE_ROUTES, favoriteRoutes.getRoutes().size());

        // Settings

        TreKingAppSettings settings = TreKingAppSettings.I();

        // General
        trackAppCustomValue(CustomVariableID.SETTINGS_GENERAL_START_SCREEN, settings.getStartScreen().getSimpleName());
        // The start screen above is sent as its simple name, a String, while this value and those
        // below are passed as whatever type each settings getter returns, so trackAppCustomValue
        // must accept each of those types for this to compile.
        trackAppCustomValue(CustomVariableID.SETTINGS_GENERAL_SHOW_WHATS_NEW, settings.showWhatsNew());
        // The SD card path is sent as the settings string itself, so the reported value is the
        // path text.
        trackAppCustomValue(CustomVariableID.SETTINGS_GENERAL_SD_CARD_PATH, settings.getSDCardPath());

        // Predictions
        trackAppCustomValue(CustomVariableID.SETTINGS_PREDICTIONS_NUMBER_OF_PREDICTIONS, settings.getNumberOfPredictionsToShow());
        // Offset, font size and display format go straight from the getters with no conversion, so
        // their units and encodings are whatever TreKingAppSettings returns.
        trackAppCustomValue(CustomVariableID.SETTINGS_PREDICTIONS_PREDICTION_OFFSET, settings.getPredictionsOffset());
        trackAppCustomValue(CustomVariableID.SETTINGS_PREDICTIONS_FONT_SIZE, settings.getPredictionsFontSize());
        trackAppCustomValue(CustomVariableID.SETTINGS_PREDICTIONS_DISPLAY_FORMAT, settings.getPredictionsTimeFormat());
        // Reported under the Show Vehicle Info ID although the getter is showRideInfo; the
        // converters turn it into "Settings / Predictions / Show Vehicle Info" and "17".
        trackAppCustomValue(CustomVariableID.SETTINGS_PREDICTIONS_SHOW_VEHICLE_INFO, settings.showRideInfo());

        // My Treks
        trackAppCustomValue(CustomVariableID.SETTINGS_MY_TREKS_AUTO_START_TREKS, settings.shouldMyTreksAutoExpand());

        // Quick Treks
        trackAppCustomValue(CustomVariableID.SETTINGS_QUICK_TREKS_SEARCH_RADIUS, settings.getQuickTreksDistance());
        // Search radius and max stops shown go under IDs 16 and 17, which the Google converter
        // maps to "7" and "8".
        trackAppCustomValue(CustomVariableID.SETTINGS_QUICK_TREKS_MAX_STOPS_SHOWN, settings.getQuickTreksNumberShown());

        // Reports the device's Android SDK integer under ID 18, e.g. 23 on an Android 6.0 device.
        trackAppCustomValue(CustomVariableID.PLATFORM_API_LEVEL, android.os.Build.VERSION.SDK_INT);
    }

    /*========== CustomVariableID ==========*/

    public static class CustomVariableID extends Analytics.CustomVariableID {
        /**
         * Each ID must be a distinct compile-time int, because both converters use these as switch
         * case labels. A value shared by two IDs, or shared with a base class ID, fails to compile
         * there. No constant here uses 14. The numbers are only lookup keys, and each converter
         * maps them to its own key: ID 5 becomes "Number of Favorite Routes" in one and "11" in
         * the other.
         */
        public static final int NUMBER_OF_MY_TREKS_LABELS = 2;

        public static final int NUMBER_OF_SAVED_QUERIES = 3;
        public static final int NUMBER_OF_SAVED_DIRECTIONS = 4;
        public static final int NUMBER_OF_FAVORITE_ROUTES = 5;

        public static final int SETTINGS_GENERAL_START_SCREEN = 6;
        public static final int SETTINGS_GENERAL_SHOW_WHATS_NEW = 7;
        public static final int SETTINGS_GENERAL_SD_CARD_PATH = 8;

        public static final int SETTINGS_PREDICTIONS_NUMBER_OF_PREDICTIONS = 9;
        public static final int SETTINGS_PREDICTIONS_PREDICTION_OFFSET = 10;
        public static final int SETTINGS_PREDICTIONS_FONT_SIZE = 11;
        public static final int SETTINGS_PREDICTIONS_DISPLAY_FORMAT = 12;
        public static final int SETTINGS_PREDICTIONS_SHOW_VEHICLE_INFO = 13;

        public static final int SETTINGS_MY_TREKS_AUTO_START_TREKS = 15;

        public static final int SETTINGS_QUICK_TREKS_SEARCH_RADIUS = 16;
        public static final int SETTINGS_QUICK_TREKS_MAX_STOPS_SHOWN = 17;

        public static final int PLATFORM_API_LEVEL = 18;
    }

    /*========== Category ==========*/

    public static class Category extends Analytics.Category {
        /**
         * Categories are plain String constants, not case labels, so two equal values compile
         * without complaint. Because static final String constants are inlined into the classes
         * that use them, a changed value reaches other classes only when those classes are
         * recompiled.
         */
        public static final String HOME = "Home";
        public static final String TREK_PLANNER = "Trek Planner";
        public static final String TREK_TRACKER = "Trek Tracker";
        public static final String TREK_SUPPORT = "Trek Support";
        public static final String MY_TREKS = "My Treks";
        public static final String WATCH = "Watch";
        public static final String QUICK_TREKS = "Quick Treks";
        public static final String TRANSIT_SYSTEM_API_REQUEST = "Transit System Api Request";
        public static final String LABELS = "Labels";
        public static final String MAP = "Map";
        public static final String ALERTS = "Alerts";
        public static final String SETTINGS = "Settings";
        public static final String FREE_VERSION = "Free Version";
        public static final String About = "About";
        public static final String SINGLE_TREK_WIDGET = "Single Trek Widget";
    }

    /*========== Action ==========*/

    public static class Action extends Analytics.Action {
        /**
         * Actions follow the same rules as the categories: the string value, not the field name,
         * is the text carried, and the values are grouped by feature only through blank lines.
         */
        public static final String PLOTTED_STOPS = "Plotted Stops";
        public static final String GET_STOPS = "Get Stops";
        public static final String FAILED_TO_FIND_LOCATION = "Failed To Find Location";
        public static final String CLICKED_MY_LOCATION = "Clicked My Location";

        public static final String GET_VEHICLES = "Get Vehicles";
        public static final String PLOTTED_RIDES = "Plotted Rides";
        public static final String SELECTED_RIDE = "Selected Ride";
        public static final String GET_VEHICLE_PREDICTIONS = "Get Vehicle Predictions";
        public static final String TOGGLED_RIDE_INFO = "Toggled Ride Info";
        public static final String TOGGLED_PAN_TO_RIDE = "Toggled Pan To Ride";

        public static final String SELECTED_STOP = "Selected Stop";
        public static final String GET_ROUTE_PATHS = "Get Route Paths";
        public static final String GET_PREDICTIONS = "Get Predictions";
        public static final String PLOTTED_ROUTE = "Plotted Route";
        public static final String CLEARED_ROUTE = "Cleared Route";
        public static final String COLLAPSED_TREK = "Collapsed Trek";
        public static final String EXPANDED_TREK = "Expanded Trek";
        public static final String LOADED_PREDICTIONS = "Loaded Predictions";
        public static final String CLICKED_DELETE_BACKUP = "Clicked Delete Backup";
        public static final String LOADED_WIDGET = "Loaded Widget";
        public static final String DELETED_WIDGET = "Deleted Widget";

        public static final String TOGGLED_SEARCH_FOR_STOPS = "Toggled Search For Stops";
        public static final String SELECTED_ON_STOP = "Selected On Stop";
        public static final String SELECTED_OFF_STOP = "Selected Off Stop";
        public static final String GET_DIRECTIONS_FOR_ROUTE = "Get Directions For Route";
        public static final String TOGGLED_ROUTE_ON = "Toggled Route On";
        public static final String TOGGLED_ROUTE_OFF = "Togged Route Off";

        public static final String GET_SERVICE_ALERTS = "Get Service Alerts";
        public static final String SHOWED_DEVELOPER_ALERTS = "Showed Developer Alerts";

        public static final String GET_NEARBY_STOPS = "Get Nearby Stops";
        public static final String CLICKED_FIND_STOPS = "Clicked Find Stops";
        public static final String CLICKED_GO = "Clicked Go";
        public static final String ACTIVATED_STOP = "Activated Stop";
        public static final String ACTIVATED_RIDE = "Activated Ride";

        public static final String CLICKED_HOME_BUTTON = "Clicked Home Button";
        public static final String TOGGLED_STOP_OFF = "Toggled Stop Off";
        public static final String TOGGLED_STOP_ON = "Toggled Stop On";
        public static final String DEACTIVATED_STOP = "Deactivated Stop";
        public static final String DEACTIVATED_RIDE = "Deactivated Ride";

        public static final String CLICKED_ADD_ROUTE = "Clicked Add Route";
        public static final String DELETED_TREK = "Deleted Trek";
        public static final String RENAMED_TREK = "Renamed Trek";
        public static final String MOVED_TREK = "Moved Trek";
        public static final String SEARCHED_FOR_STOP = "Searched For Stop";
        public static final String TOGGLED_START_AT_MY_LOCATION = "Toggled Start At My Location";
        public static final String GET_STOP_BY_ID = "Get Stop By ID";
        public static final String ADDED_LABEL = "Added Label";
        public static final String RENAMED_LABEL = "Renamed Label";
        public static final String DELETED_LABEL = "Deleted Label";
        public static final String MOVED_LABEL = "Moved Label";
        public static final String CLICKED_EXISTING_TREK = "Clicked Existing Trek";
        public static final String SELECTED_LABEL = "Selected Label";
        public static final String TOGGLED_TRACK_ALL = "Toggled Track All";
        public static final String CLEARED_STOP = "Cleared Stop";
        public static final String CLEARED_ALL_STOPS = "Cleared All Stops";
        public static final String CLEARED_ALL_RIDES = "Cleared All Rides";
        public static final String CLEARED_ALL_ROUTES = "Cleared All Routes";
        public static final String SELECTED_QUERY = "Selected Query";
        public static final String SELECTED_TRANSIT_SYSTEM = "Selected Transit System";
        public static final String CLICKED_IMPORT_EXPORT = "Clicked Import Export";
        public static final String STARTED_WATCHING = "Started Watching";
        public static final String STOPPED_WATCHING = "Stopped Watching";
        public static final String RENAMED_QUERY = "Renamed Query";
        public static final String DELETED_QUERY = "Deleted Query";

        public static final String SAVED_QUERY = "Saved Query";
        public static final String SELECTED_STOP_FROM_LIST = "Selected Stop From List";
        public static final String SELECTED_RIDE_FROM_LIST = "Selected Ride From List";
        public static final String GET_ROUTES = "Get Routes";
        public static final String SELECTED_ROUTE = "Selected Route";

        public static final String TOGGLED_AUTO_START_TREKS = "Toggled Auto Start Treks";
        public static final String CLICKED_MANAGE_MY_TREKS = "Clicked Manage My Treks";

        public static final String TOGGLED_RIDE_ON = "Toggled Ride On";
        public static final String TOGGLED_RIDE_OFF = "Toggled Ride Off";

        public static final String SEARCHED_FOR_DIRECTIONS = "Searched For Directions";
        public static final String FAILED_TO_GET_DIRECTIONS = "Failed To Get Directions";
        public static final String SELECTED_DIRECTIONS = "Selected Directions";
        public static final String GET_TRANSIT_DIRECTIONS = "Get Transit Directions";
        public static final String SAVED_DIRECTIONS = "Saved Directions";
        public static final String TOGGLED_ALL_STOPS_ON = "Toggled All Stops On";
        public static final String TOGGLED_ALL_STOPS_OFF = "Toggled All Stops Off";
        public static final String TOGGLED_ALL_ROUTES_ON = "Toggled All Routes On";
        public static final String TOGGLED_ALL_ROUTES_OFF = "Toggled All Routes Off";
        public static final String TOGGLED_ALL_RIDES_ON = "Toggled All Rides On";
        public static final String TOGGLED_ALL_RIDES_OFF = "Toggled All Rides Off";
        public static final String SELECTED_DIRECTION = "Selected Direction";

        public static final String DISPLAYED_ARRIVAL_ALERT = "Displayed Arrival Alert";
        public static final String DISPLAYED_DESTINATION_ALERT = "Displayed Destination Alert";
        public static final String ARRIVAL_DEPARTURE_TOGGLED = "Arrival / Departure Toggled";
        public static final String DISMISSED_DEVELOPER_ALERTS = "Dismissed Developer Alerts";

        public static final String SET_ARRIVAL_ALERT = "Set Arrival Alert";
        public static final String SET_DESTINATION_ALERT = "Set Destination Alert";

        public static final String FOUND_STOPS = "Found Stops";

        public static final String SELECTED_SAVED_DIRECTIONS = "Selected Saved Directions";
        public static final String DELETED_SAVED_DIRECTIONS = "Deleted Saved Directions";
        public static final String RENAMED_SAVED_DIRECTIONS = "Renamed Saved Directions";

        public static final String CHANGED_SEARCH_RADIUS = "Changed Search Radius";
        public static final String CHANGED_MAX_STOPS_SHOWN = "Changed Max Stops Shown";

        public static final String CHANGED_NUMBER_OF_PREDICTIONS = "Changed Number Of Predictions";
        public static final String CHANGED_PREDICTION_OFFSET = "Changed Prediction Offset";
        public static final String CHANGED_FONT_SIZE = "Changed Font Size";
        public static final String CHANGED_DISPLAY_FORMAT = "Changed Display Format";

        public static final String CHANGED_SD_CARD_PATH = "Changed SD Card Path";
        public static final String RESET_SD_CARD_PATH = "Reset SD Card Path";
        public static final String CLEARED_CACHE = "Cleared Cache";
        public static final String RESET_HIDDEN_DIALOGS = "Reset Hidden Dialogs";

        public static final String CHANGED_TRANSPARENCY = "Changed Transparency";
        public static final String TOGGLED_WHATS_NEW = "Toggled What's New";
        public static final String CHANGED_START_SCREEN = "Changed Start Screen";

        public static final String CHANGED_DESTINATION_ALERT_TONE = "Changed Destination Alert Tone";
        public static final String CHANGED_ARRIVAL_ALERT_TONE = "Changed Arrival Alert Tone";

        public static final String CHANGED_DATE_TIME = "Changed Date / Time";

        //Clicked Events
        public static final String CLICKED_ABOUT = "Clicked About";
        public static final String CLICKED_WEBSITE = "Clicked Website";
        public static final String CLICKED_EMAIL_DEVELOPER = "Clicked Email Developer";
        public static final String CLICKED_APP_STORE = "Clicked App Store";
        public static final String CLICKED_APP_ALERTS = "Clicked App Alerts";
        public static final String CLICKED_APP_HELP = "Clicked App Help";
        public static final String CLICKED_PRIVACY_POLICY = "Clicked Privacy Policy";
        public static final String CLICKED_FAQS = "Clicked FAQs";
        public static final String CLICKED_BUG_REPORT = "Clicked Bug Report";
        public static final String CLICKED_DEVELOPER_ALERT = "Clicked Developer Alert";
        public static final String CLICKED_VERSION_HISTORY = "Clicked Version History";
        public static final String CLICKED_DEVELOPER_RESPONSES = "Clicked Developer Responses";
        public static final String CLICKED_LOAD_BACKUP = "Clicked Load Backup";
        public static final String CLICKED_GOOGLE_PLAY_SERVICES = "Clicked Google Play Services";
        public static final String CLICKED_WHATS_NEW = "Clicked What's New";
        public static final String CLICKED_PERMISSIONS = "Clicked Permissions";
        public static final String CLICKED_SERVICE_ALERTS_ICON = "Clicked Service Alerts Icon";
        public static final String CLICKED_WELCOME_MESSAGE = "Clicked Welcome Message";
        public static final String CLICKED_UPGRADE_FROM_FREE_VERSION_DIALOG = "Clicked Upgrade From Free Version Dialog";
        public static final String CLICKED_CANCEL_FREE_VERSION_DIALOG = "Clicked Cancel Free Version Dialog";

        public static final String CLICKED_REVERSE = "Clicked Reverse";
        /**
         * CLICKED_REVERSE and CANCELED sit outside the clicked-events group but are plain Action
         * strings with no special handling in this class.
         */
        public static final String CANCELED = "Canceled";

    }
}
