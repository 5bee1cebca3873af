/*
 * Reports when treks, favorites, maps and alerts are shown to the user, through the ElriMex SDK.
 * Each public method first resolves the owning transit system to an agency ID with getAgencyID.
 * When that returns null, the event is dropped without logging. Otherwise it is logged at debug
 * level and forwarded with its route and stop IDs.
 */
package trek.lib.util;

import com.elrimex.sdk.ElriMex;

import core.lib.log.Logger;

import trek.lib.Route;
import trek.lib.Stop;
import trek.lib.TransitSystem;
import trek.lib.TreKing;
import trek.lib.Trek;

/**
 * Static helpers that report trek, map and alert views to ElriMex, only for systems with an
 * agency ID.
 */
public class ElriMexUtil {
    private static final Logger             sLog        = Logger.getLogger();

    /**
     * The private constructor keeps this helper static-only.
     */
    private ElriMexUtil() {

    }

    /**
     * Uses the trek's route and its starting stop as the reported pair, the same as favoriteAdded
     * and alertDisplayed.
     */
    public static void trackingDisplayed(Trek trek) {
        String agencyID = getAgencyID(trek.getTransitSystem());
        if (agencyID != null) {
            String routeID = trek.getRoute().getID();
            String stopID = trek.getStartingStop().getID();
            sLog.D("Tracking Display: " + agencyID + ", " + routeID + ", " + stopID);
            ElriMex.trackingDisplayed(agencyID, routeID, stopID);
        }
    }

    public static void favoriteAdded(Trek trek) {
        String agencyID = getAgencyID(trek.getTransitSystem());
        if (agencyID != null) {
            String routeID = trek.getRoute().getID();
            String stopID = trek.getStartingStop().getID();
            sLog.D("Tracking Favorite: " + agencyID + ", " + routeID + ", " + stopID);
            ElriMex.favoriteAdded(agencyID, routeID, stopID);
        }
    }

    public static void mapDisplayed(Stop stop) {
        String agencyID = getAgencyID(stop.mSystem);
        if (agencyID != null) {
            sLog.D("Mapping stop " + agencyID + ", " + stop.getID());
            // A stop map reports null as the route ID, while the route overload below reports null
            // as the stop ID.
            ElriMex.mapDisplayed(agencyID, null, stop.getID());
        }
    }

    public static void mapDisplayed(Route route) {
        // A route carries only a system ID, so the system is looked up through the currently
        // selected city.
        String agencyID = getAgencyID(TreKing.I().getSelectedCity().getSystem(route.mTransitSystemID));
        if (agencyID != null) {
            sLog.D("Mapping route " + agencyID + ", " + route.getID());
            ElriMex.mapDisplayed(agencyID, route.getID(), null);
        }
    }

    public static void alertDisplayed(Trek trek) {
        String agencyID = getAgencyID(trek.getTransitSystem());
        if (agencyID != null) {
            String routeID = trek.getRoute().getID();
            String stopID = trek.getStartingStop().getID();
            sLog.D("Tracking Alert " + agencyID + ", " + routeID + ", " + stopID);
            ElriMex.alertDisplayed(agencyID, routeID, stopID);
        }
    }

    // Maps a transit system ID to its ElriMex agency ID, or null if unsupported.
    private static String getAgencyID(TransitSystem system) {
        // IDs 1 and 2 return the same agency string. Any other ID, such as 5, falls through to
        // null, which turns off reporting for that system.
        switch (system.getID()) {
        case 1: {
            return "cta";
        }
        case 2: {
            return "cta";
        }
        case 3: {
            return "METRA";
        }
        case 4: {
            return "PACE";
        }
        }
        return null;
    }
}
