/*
 * Models a transit stop: its ID, owning transit system, display name, location, the set of
 * directions served per route, and an optional list of sub-stops that makes it a station. Every
 * loader (Bundle, current XML and old XML) records routes through addRouteDirection, so a missing
 * direction is kept as a null member of that route's set. toBundle/fromBundle and
 * toXmlElement/fromXmlData write and read the same keys in the same order. A stop whose system
 * attribute is not an integer is read by loadXmlOldFormat. needsUpdate reports missing data, and
 * copyFrom takes in a freshly fetched stop's location, routes and sub-stops.
 */
package trek.lib;

import android.os.Bundle;
import android.os.Parcelable;

import core.lib.Bundleable;
import core.lib.Convert;
import core.lib.MapPoint;
import core.lib.log.Logger;
import core.lib.xml.XmlData;
import core.lib.xml.Xmlable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Two stops are equal when their IDs and systems are equal; name, location and routes play no
 * part.
 */
public class Stop implements Xmlable, Bundleable
{
    private static final Logger      mLog         = Logger.getLogger();

    /**
     * Element name this class writes; XML_NAME_OLD is used only when reading the old format.
     */
    public final static String       XML_NAME     = "St";

    public final static String       XML_NAME_OLD = "Stop";

    private String                   mID          = null;

    /**
     * Public and dereferenced by most methods, so it must be set before they are called. Both
     * constructors that load data set it.
     */
    public TransitSystem             mSystem      = null;

    private String                   mName        = null;
    private MapPoint                 mLocation    = new MapPoint();
    /**
     * The LinkedHashMap keeps routes in the order they were added, and output follows that order.
     * Each route's directions are kept in a HashSet, which has no fixed order and may hold null.
     */
    private LinkedHashMap<Route, Set<Direction>> mRouteDirections = new LinkedHashMap<Route, Set<Direction>>();
    /**
     * Null means a plain stop. Any non-null list, even an empty one, makes the stop a station.
     */
    private List<Stop>               mSubStops    = null;

    public Stop(Bundle bundle)
    {
        this.fromBundle(bundle);
    }

    public Stop(XmlData data)
    {
        this.fromXmlData(data);
    }

    /**
     * Location starts as an empty MapPoint and no routes are set.
     */
    public Stop(TransitSystem system, String id, String name)
    {
        mSystem = system;
        mID = id;
        // "&amp;" is replaced before single '&' so the entity becomes one '+', e.g. "A &amp; B"
        // gives "A + B", not "A +amp; B".
        mName = name.replace("&amp;", "+").replace('&', '+');
    }

    /** Get the ID used by this stop's Transit System */
    public String getID()
    {
        return mID;
    }

    /** Get the location of this stop */
    public MapPoint getLocation()
    {
        return mLocation;
    }

    /**
     * For a plain stop this returns the map's live key set rather than a copy. For a station it
     * returns a new union of the sub-stops' routes, built recursively, and the station's own map
     * is not consulted.
     */
    public Set<Route> getRoutes()
    {
        if (mSubStops == null) {
            return mRouteDirections.keySet();
        }
        else {
            Set<Route> ret = new HashSet<Route>();
            for (Stop st : mSubStops) {
                ret.addAll(st.getRoutes());
            }
            return ret;
        }
    }

    /**
     * Removes duplicates that come from directions shared by several routes and keeps the
     * first-seen order. For example, route A {N,S} and route B {N} give N and S.
     */
    public Set<Direction> getDirectionsUnique()
    {
        return new LinkedHashSet<Direction>(getAllDirections());
    }

    /**
     * Only the stop's own map is read, not its sub-stops, and duplicates are kept. The example
     * above yields three entries here.
     */
    public Collection<Direction> getAllDirections()
    {
        Collection<Direction> ret = new ArrayList<Direction>();
        for (Set<Direction> directions : mRouteDirections.values()) {
            ret.addAll(directions);
        }
        return ret;
    }

    /**
     * Returns null for a route that is not in this stop's own map.
     */
    public Set<Direction> getDirectionsForRoute(Route route)
    {
        return mRouteDirections.get(route);
    }

    /**
     * Gets a comma separated summary of all the stop's non-ambiguous directions.
     */
    public String getDirectionSummary()
    {
        StringBuilder ret = new StringBuilder();
        boolean first = true;

        // Missing (null) and ambiguous directions are skipped and commas go only between the ones
        // written. The result is "" when none remain.
        for (Direction dir : getDirectionsUnique()) {
            if (dir == null || dir.isAmbiguous()) {
                continue;
            }

            if (first) {
                first = false;
            }
            else {
                ret.append(',');
            }

            ret.append(dir.toShortString());
        }

        return ret.toString();
    }

    /**
     * Returns null both when the system does not use directions and when no direction was written.
     * getDirectionSummary returns "" instead. The route is expected to be one of this stop's own
     * routes, because its set is iterated directly.
     */
    public String getDirectionSummaryForRoute(Route route)
    {
        if (!mSystem.usesDirectionsToLoadStops()) {
            return null;
        }

        String ret = new String();
        boolean first = true;
        Set<Direction> dirsForRoute = getDirectionsForRoute(route);

        for (Direction dir : dirsForRoute) {
            if (dir == null || dir.isAmbiguous()) {
                continue;
            }

            if (first) {
                first = false;
            }
            else {
                ret += ",";
            }

            ret += dir.toShortString();
        }

        // An empty summary becomes null, so callers can tell that there is nothing to show.
        if (ret.length() == 0) {
            ret = null;
        }

        return ret;
    }

    @Override
    public String toString()
    {
        return mName;
    }

    // ///////////////////////////////////
    // EDITING

    public void addRouteDirection(Route route, Direction dir)
    {
        // A null direction is reported but still stored below. The XML loaders pass null on
        // purpose when a route has no direction, and isMissingRouteDirection looks for those
        // nulls.
        if (dir == null) {
            TreKingBugReportInfo report = new TreKingBugReportInfo();
            report.Description = "Direction is NULL\n";
            report.Description += "Transit System: " + mSystem.mName + "\n";
            report.Description += "Stop: " + this + "(" + mID + ") ";
            report.Description += "Route: " + route;
            report.Description += Logger.printStackTrace();
            report.IncludeMyTreks = true;

            mLog.E(report.Description);
            TreKing.I().submitBugReport(report);
        }

        // The set is created the first time a route is seen. Adding the same direction again has
        // no effect.
        Set<Direction> dirs = mRouteDirections.get(route);
        if (dirs == null) {
            dirs = new HashSet<Direction>();
            mRouteDirections.put(route, dirs);
        }

        dirs.add(dir);
    }

    // ///////////////////////////////////
    // SERIALIZATION

    // / Bundle

    @Override
    public Bundle toBundle()
    {
        Bundle ret = new Bundle();

        // The system is written as its toString() value, and fromBundle looks it up by that
        // string. The XML format uses the numeric ID instead.
        ret.putString("Type", mSystem.toString());
        ret.putString("ID", mID);
        ret.putString("Nm", mName);
        ret.putDouble("Lt", mLocation.getLat());
        ret.putDouble("Ln", mLocation.getLon());
        ret.putBoolean("IS", isStation());

        // The stop's own routes, as fromBundle reads them back; a station's sub-stops keep theirs in
        // "SSs". A missing (null) direction has no bundle and is left out.
        List<Route> routes = new ArrayList<Route>(mRouteDirections.keySet());
        ret.putParcelableArrayList("Routes", Convert.toBundleList(routes));
        for (Route route : routes) {
            List<Direction> directions = new ArrayList<Direction>(getDirectionsForRoute(route));
            directions.remove(null);
            ArrayList<Bundle> dirValues = Convert.toBundleList(directions);
            // The key is the route ID plus "Directions", so route IDs must be distinct within a
            // stop. A route whose only direction was null is written with an empty list and is not
            // restored by fromBundle.
            ret.putParcelableArrayList(route.getID() + "Directions", dirValues);
        }

        if (isStation()) {
            ret.putParcelableArrayList("SSs", Convert.toBundleList(mSubStops));
        }

        return ret;
    }

    @Override
    public void fromBundle(Bundle bundle)
    {
        // The system is resolved against the currently selected city, so that city must hold the
        // system at the time of the call.
        mSystem = TreKing.I().getSelectedCity().getSystem(bundle.getString("Type"));
        mID = bundle.getString("ID");
        mName = bundle.getString("Nm");
        mLocation = new MapPoint(bundle.getDouble("Lt"), bundle.getDouble("Ln"));

        ArrayList<Parcelable> routes = bundle.getParcelableArrayList("Routes");
        // Expects "Routes" and every "<routeID>Directions" list that toBundle always writes.
        // Routes are rebuilt only through their directions, so a route with an empty list gets no
        // entry in the map.
        for (Parcelable r : routes) {
            Route route = new Route((Bundle) r);
            ArrayList<Parcelable> dirs = bundle.getParcelableArrayList(route.getID() + "Directions");

            for (Parcelable d : dirs) {
                addRouteDirection(route, new Direction((Bundle) d));
            }
        }

        // Sub Stops
        {
            ArrayList<Parcelable> data = bundle.getParcelableArrayList("SSs");
            // A missing "SSs" list leaves mSubStops null, so the restored stop is a plain stop.
            // Each sub-stop is restored recursively through the Bundle constructor.
            if (data != null) {
                mSubStops = new ArrayList<Stop>();
                for (Parcelable elem : data) {
                    mSubStops.add(new Stop((Bundle) elem));
                }
            }
        }
    }

    // / XML

    @Override
    public Element toXmlElement(Document doc)
    {
        Element ret = doc.createElement(XML_NAME);
        // Writes the numeric system ID, which fromXmlData parses with Integer.valueOf to choose
        // the current format.
        ret.setAttribute("TS", String.valueOf(mSystem.mID));
        ret.setAttribute("ID", mID);
        // Ampersands are escaped here and turned back by fromXmlData. For example, "A & B" is
        // stored as "A &amp; B".
        ret.setAttribute("Nm", mName.replace("&", "&amp;"));
        ret.setAttribute("Lt", String.valueOf(mLocation.getLat()));
        ret.setAttribute("Ln", String.valueOf(mLocation.getLon()));

        // Every stop writes one RI per route and direction pair of its own, so a route with three
        // directions appears three times; a missing (null) direction writes the route alone. A
        // station is marked IS and writes its sub-stops after its RIs, the order fromXmlData reads.
        {
            Element routesEl = doc.createElement("RIs");

            // The RIs element is added even when it is empty, so the reader can always find it
            // before any SSs.
            if (!mRouteDirections.isEmpty()) {
                for (Route route : mRouteDirections.keySet()) {
                    for (Direction dir : this.getDirectionsForRoute(route)) {
                        Element info = doc.createElement("RI");
                        info.appendChild(route.toXmlElement(doc));
                        if (dir != null) {
                            info.appendChild(dir.toXmlElement(doc));
                        }
                        routesEl.appendChild(info);
                    }
                }
            }

            ret.appendChild(routesEl);
        }

        if (this.isStation()) {
            ret.setAttribute("IS", "true");
            Element stopsEl = doc.createElement("SSs");

            for (Stop sub : mSubStops) {
                stopsEl.appendChild(sub.toXmlElement(doc));
            }

            ret.appendChild(stopsEl);
        }

        return ret;
    }

    @Override
    public void fromXmlData(XmlData data)
    {
        String systemStr = data.getStringAtt("TS");

        // fall back to the older attribute name
        if (systemStr == null) {
            systemStr = data.getStringAtt("Type");
        }

        // A missing system is reported but loading goes on. Integer.valueOf(null) then throws
        // NumberFormatException, which sends the stop to loadXmlOldFormat with a null systemStr.
        if (systemStr == null) {
            mLog.E("Transit System is NULL - not good.");
            TreKingBugReportInfo report = new TreKingBugReportInfo();
            report.Description = "Stop's Transit System is NULL when loading from XML";
            report.IncludeMyTreks = true;
            TreKing.I().submitBugReport(report);
        }

        try {
            // A numeric value selects the current format. Anything else jumps to the catch and the
            // old-format loader.
            Integer systemID = Integer.valueOf(systemStr);
            mSystem = TreKing.I().getSelectedCity().getSystem(systemID.intValue());

            mID = data.getStringAtt("ID");
            mName = data.getStringAtt("Nm").replace("&amp;", "&");

            mLocation = new MapPoint(data.getDoubleAtt("Lt"), data.getDoubleAtt("Ln"));

            boolean isStation = data.getBoolAtt("IS");

            data.skipToElement("RIs", XML_NAME);

            // Each RI is read as an Rt followed by an optional Dr, which matches the order
            // toXmlElement writes them in.
            while (data.skipToElement("RI", "RIs")) {
                data.skipToElement("Rt", "RI");
                Route route = new Route(data);
                // A route stored without a system ID (0) takes this stop's parsed system ID.
                if (route.mTransitSystemID == 0) {
                    route.mTransitSystemID = systemID;
                }

                Direction dir = null;
                if (data.skipToElement("Dr", "RI")) {
                    dir = new Direction(data);
                }
                else {
                    mLog.E("No Direction found for stop " + this + " for Route " + route);
                }
                // When Dr is absent, null is recorded for the route. Besides the log entry above,
                // addRouteDirection also files a bug report for it.
                addRouteDirection(route, dir);
            }

            // Sub-stops follow the RIs, as toXmlElement writes them, and each is parsed
            // recursively by the XmlData constructor.
            if (isStation) {
                mSubStops = new ArrayList<Stop>();
                while (data.skipToElement(Stop.XML_NAME, "SSs")) {
                    mSubStops.add(new Stop(data));
                }
            }

        }
        catch (NumberFormatException ex) {
            // old format for transit system
            mLog.X("System " + systemStr + " using old naming convention", ex);
            this.loadXmlOldFormat(data, systemStr);
        }

    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof Stop)) {
            return false;
        }

        Stop otherStop = (Stop) obj;
        return mID.equals(otherStop.mID) && mSystem.equals(otherStop.mSystem);
    }

    @Override
    public int hashCode()
    {
        // Combines the system's numeric ID with the ID's hash by XOR, so stops that share an ID
        // but belong to systems with different numeric IDs usually hash apart.
        return mSystem.mID ^ mID.hashCode();
    }

    public boolean isStation()
    {
        return mSubStops != null;
    }

    public void setLocation(MapPoint location)
    {
        // Stores a new MapPoint built from the argument rather than the argument itself.
        mLocation = new MapPoint(location);
    }

    /** Determines if this stop needs to undergo an update. */
    public boolean needsUpdate()
    {
        mLog.D("Checking " + this + " for missing data...");

        boolean supportsLocation = mSystem.supports(TransitSystem.API_STOP_LOCATIONS);
        boolean needsLocation = supportsLocation && mLocation.isEmpty();

        // On a system that loads stops by direction, a stop with routes but no direction, or with
        // any null direction, needs an update. For a station, noRoutes is judged on its sub-stops
        // while the direction checks read only its own map.
        boolean needsDirections = mSystem.usesDirectionsToLoadStops();
        boolean noRoutes = getRoutes().isEmpty();

        boolean noDirections = getDirectionsUnique().isEmpty();
        boolean hasAllDirections = !isMissingRouteDirection();

        mLog.D("Supports Location:        " + supportsLocation);
        mLog.D("Valid Location:           " + ! needsLocation);
        mLog.D("Uses Direction:           " + needsDirections);
        mLog.D("Has Routes:               " + !noRoutes);
        mLog.D("Has Directions:           " + !noDirections);
        mLog.D("Has all route directions: " + hasAllDirections);

        if (needsLocation
                || (needsDirections && (noRoutes || noDirections || !hasAllDirections))) {
            return true;
        }

        // Look closer - check routes
        for (Route route : this.getRoutes()) {
            if (route.needsUpdate()) {
                mLog.D("Route " + route + " needs update");
                return true;
            }
        }

        return false;
    }

    /**
     * Copies location, route directions and sub stops from another stop; mID, mSystem and mName
     * are kept.
     */
    public void copyFrom(Stop other)
    {
        mLocation = new MapPoint(other.mLocation);
        // The map is new, but each route's direction set is the same object as in the other stop.
        // A later addRouteDirection on either stop changes both.
        mRouteDirections = new LinkedHashMap<Route, Set<Direction>>(other.mRouteDirections);

        // If the other stop is not a station, this stop's sub-stops are left as they were.
        if (other.isStation()) {
            mSubStops = new ArrayList<Stop>(other.mSubStops);
        }
    }

    /**
     * Checks if any of this object's routes has a 'null' direction associated.
     */
    private boolean isMissingRouteDirection()
    {
        // Systems that do not use directions never count as missing, so needsUpdate's
        // hasAllDirections is true for them.
        if (!mSystem.usesDirectionsToLoadStops()) {
            return false;
        }

        // search for a route of the stop's own map that has a null direction
        for (Route route : mRouteDirections.keySet()) {
            for (Direction dir : this.getDirectionsForRoute(route)) {
                if (dir == null) {
                    return true;
                }
            }
        }

        return false;
    }

    /** Fills the stop using the old data format */
    private void loadXmlOldFormat(XmlData data, String systemStr)
    {
        mLog.I("Loading stop with old format...");
        // The old format names the system by a string rather than a number, and stores location as
        // integer "lat"/"long" attributes.
        mSystem = TreKing.I().getSelectedCity().getSystem(systemStr);
        mID = data.getStringAtt("ID");
        mName = data.getStringAtt("Intersection").replace("&ammp;", "&");
        mLocation = new MapPoint(data.getIntAtt("lat"), data.getIntAtt("long"));

        if (data.skipToElement("RouteDirections", Stop.XML_NAME_OLD, true)) {
            while (data.skipToElement("RouteDirection", "RouteDirections")) {
                Direction dir = null;
                Route route;

                // The route element may be named either "RT" or "Route", so the reader tries "RT"
                // first.
                if (!data.skipToElement("RT", "RouteDirection", true)) {
                    data.skipToElement("Route");
                }

                route = new Route(data);
                // Old routes may lack an ID, in which case the system derives one from the route.
                if (route.mID == null) {
                    // old format doesn't have ids
                    route.mID = mSystem.getRouteID(route);
                }
                if (route.mTransitSystemID == 0) {
                    route.mTransitSystemID = mSystem.mID;
                }

                // A missing Direction element leaves dir null, which is stored like in the current
                // format.
                if (data.skipToElement("Direction", "RouteDirection")) {
                    dir = new Direction(data);
                }

                addRouteDirection(route, dir);
            }

        }
        else {
            mLog.W(" No RouteDirections for stop " + this);
        }
    }

}
