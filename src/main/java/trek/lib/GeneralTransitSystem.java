/*
 * Implements a transit system whose routes, stops, route paths and predictions are loaded as XML
 * from the app's server, with each request keyed by the system ID mID plus route or stop IDs. Each
 * loader opens a stream with Net, walks repeated child elements with XmlData.skipToElement, and
 * builds model objects from them. A missing stream becomes a null or network-error result. Single
 * stops and prediction lists are cached locally. updateDirectionsForRoutesAtStops is a maintenance
 * pass that reloads every route, direction and stop and posts each stop's direction back to the
 * server.
 */
package trek.lib;

import android.content.Context;
import android.view.View;

import androidx.collection.SimpleArrayMap;

import core.lib.App;
import core.lib.CacheDirectory;
import core.lib.DateTime;
import core.lib.FileHelper;
import core.lib.MapBounds;
import core.lib.MapPoint;
import core.lib.Net;
import core.lib.StopWatch;
import core.lib.Xml;
import core.lib.hack.Result;
import core.lib.log.Logger;
import core.lib.xml.XML;
import core.lib.xml.XmlData;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Document;
import org.xmlpull.v1.XmlPullParserException;

/**
 * An instance of this TransitSystem loads its data from the Trek King server.
 */

public class GeneralTransitSystem extends TransitSystem {

    private static final Logger mLog = Logger.getLogger();

    /** Cached route information so we don't have to load it every time we need it. */
    private SimpleArrayMap<String, Route> mCachedRoutes;


    public GeneralTransitSystem(City city, XmlData xml) {
        super(city, xml);
    }

    //---------------------------------------------------------------------------
    // Begin overriding interface methods
    //---------------------------------------------------------------------------


    @Override
    public boolean usesDirectionsToLoadStops() {
        // Stops are requested by route only, because getStopsFromWeb never sends its Direction, so
        // no direction is needed to load them.
        return false;
    }


    @Override
    public List<ServiceAlert> getServiceAlerts(Route route) {
        return null;
    }


    @Override
    public boolean hackSupportsDestinationAlerts() {
            return false;
        }


    /**
     * Advertises stop locations, route paths and directions; callers can test each flag of the
     * OR-ed value with a bitwise AND.
     */
    @Override
    public int getSupportedFeatures() {
        // Bit flags of the supported features
        return API_STOP_LOCATIONS | API_ROUTE_PATHS | API_DIRECTIONS;
    }


    @Override
	public String getSystemMapURL() {
		return null;
	}


    /**
     * Each RP element becomes one RoutePath with a single segment of its points in document order,
     * and its FS and LS attributes name the first and last stop. A failed connection or unreadable
     * XML gives null rather than an empty list, and the timing is reported through trackAction
     * only when parsing got that far.
     */
    @Override
	public List<RoutePath> getRoutePaths(Route forRoute)
	{
        StopWatch watch = new StopWatch();

        String url = App.I().getServerURL() + "RoutePaths.aspx?TS=" + mID + "&Rt=" + forRoute.getID();

        InputStream is = Net.getInputStream(url);
        if (is == null) {
            return null;
        }
        XmlData xml = XmlData.fromInputStream(is);
        if (xml == null) {
            return null;
        }

        List<RoutePath> routePaths = new ArrayList<RoutePath>();

        String firstStop, lastStop;
        double lat,lon;

        RoutePath rp;

        // The outer loop walks RP elements within RPs and the inner loop the Pt elements within
        // the current RP, so each path's points stay in their own segment.
        while (xml.skipToElement("RP", "RPs")) {

            firstStop = xml.getStringAtt("FS");
            lastStop = xml.getStringAtt("LS");

            List<MapPoint> seg = new ArrayList<MapPoint>();

            while (xml.skipToElement("Pt", "RP")) {
                lat = xml.getDoubleAtt("Lt");
                lon = xml.getDoubleAtt("Ln");
                seg.add(new MapPoint(lat, lon));
            }

            rp = new RoutePath(forRoute);
            rp.setStart(firstStop);
            rp.setDestination(lastStop);
            rp.addSegment(seg);
            routePaths.add(rp);
        }

        trackAction("Get Route Paths", forRoute, watch.getElapsedTime());

        return routePaths;
	}


    @Override
    public int getStopIcon() {
        return R.drawable.stop_metra;
    }


    @Override
    public int getRideIcon() {
        return R.drawable.bus;
    }


    /**
     * Returns the route name formatted in the way the registered TransitInfo expects it in calls to get predictions.
     * @param route The route to format.
     * @return The route's name, formatted the way the TransitInfo expects it.
     */
    @Override
    public String getRouteFormat(Route route) {
        // Predictions are requested by the route's short name, not its ID.
        return route.getShortName();
    }


    /**
     * This is a utility method used to rebuild the TREK Database directions table for the TransitSystem.  It queries
     * the server for all the routes, directions and stops, then sends them back to the server so it can store TREK
     * Database directions for the system.
     * Run it and wait for it to finish before doing anything else.
     */
    @Override
    public void updateDirectionsForRoutesAtStops() {
        // curRoute and curStop only feed the progress percentages in the log line.
        int curRoute = 0, numStops, curStop;
        List<Route> allRoutes;
        List<Direction> directions;
        List<Stop> stops;
        HttpURLConnection connection;
        Result<List<Route>> getRoutesResult;
        Result<List<Direction>> getDirsResult;
        Result<List<Stop>> getStopsResult;

        mLog.setLogLevel(android.util.Log.INFO);
        Logger.setFileLogging(false);

        // Delete cached files so routes, directions, stops load fresh from the server
        CacheDirectory.I().delete();

        // Asks the server to drop every stored direction for this system first; a non-OK reply or
        // an IOException is only logged and the rebuild goes on.
        String url = TreKing.I().getServerURL() + "CustomUpdate.aspx?Action=DeleteDirections&TS=" + mID;

        mLog.I("Deleting existing directions for stops for this TransitSystem");

        connection = Net.getConnection(url);

        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                mLog.W("    - FAILED: " + connection.getResponseMessage());
            }
        } catch (IOException ex) {
            mLog.X("Failed to delete directions at " + url, ex);
        }

        mLog.logMethod();

        OutputStream os;
        OutputStreamWriter osw;
        String post, tempName;

        url = TreKing.I().getServerURL() + "CustomUpdate.aspx?Action=InsertDirection&";
        // The action rides in the query string while the body carries system, stop, route and
        // direction; the three %s are filled per stop with the stop ID, the route ID and the
        // Direction's string form.
        post = "TS=" + mID + "&St=%s&Rt=%s&Dr=%s";

        // Get all routes - keep trying until the request succeeds.
        do {
            // This loop and the two below retry immediately and without a limit, so the method
            // does not return until the server answers each list request validly.
            getRoutesResult = getRoutes();
        } while (!getRoutesResult.isValid());

        allRoutes = getRoutesResult.getData();

        for (Route r : allRoutes) {
            // Get directions - keep trying until the request succeeds.
            do {
                getDirsResult = getDirections(r);
            } while (!getDirsResult.isValid());

            directions = getDirsResult.getData();

            for (Direction d : directions) {
                // get stops for this direction - keep trying until the request succeeds.
                do {
                    getStopsResult = getStops(r, d);
                } while (!getStopsResult.isValid());

                stops = getStopsResult.getData();
                // numStops also counts stations, which are skipped without advancing curStop, so
                // the stop percentage may never reach 100.
                numStops = stops.size();
                curStop = 0;

                for (Stop s : stops) {
                    // Stations get no direction row and no request at all.
                    if (s.isStation()) {
                        mLog.I(s + " is a station, directions are irrelevant, ignoring");
                        continue;
                    }

                    // Keep posting this stop's direction until the server accepts it
                    while (true) {
                        try {
                            connection = Net.getConnection(url);
                            // Enabling output makes HttpURLConnection send the written parameters
                            // as a POST body.
                            connection.setDoOutput(true);

                            os = connection.getOutputStream();
                            osw = new OutputStreamWriter(os);

                            // write parameters to the request
                            osw.write(String.format(post, s.getID(), r.getID(), d));
                            // Closing the writer flushes the parameters before the response is
                            // read.
                            osw.close();

                            tempName = r.getShortName();
                            if (tempName == null) {
                                tempName = r.getID();
                            } else {
                                tempName += "(" + r.getID() + ")";
                            }

                            // For the 4th of 20 routes (curRoute 3) and the 11th of 40 stops
                            // (curStop 10), the line shows [15%][25%]; curStop rises on every
                            // attempt, retries included.
                            mLog.I(url + ":[" + (curRoute * 100 / allRoutes.size()) + "%][" + (curStop * 100 / numStops) + "%] - " + tempName + "-" + d + "-" + s + " (" + s.getID() + ")");
                            curStop++;

                            // Reading the response code completes the request. An OK reply ends
                            // the loop for this stop, any other code posts the same stop again,
                            // and an IOException abandons this stop and moves to the next.
                            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                break;
                            }
                            mLog.W("FAILED:" + connection.getResponseCode() + ":" + connection.getResponseMessage());
                        } catch (IOException ex) {
                            mLog.X("Failed to get connection response.", ex);
                            break;
                        }
                    }
                }
            }

            curRoute++;
        }
    }


    //---------------------------------------------------------------------------
    // Begin overriding Transit System methods
    //---------------------------------------------------------------------------


    @Override
    protected Result<List<Route>> getRoutesFromWeb() {
        // Each Rt element under Rts becomes a Route. A null stream gives the network-error result,
        // and any exception while parsing discards the routes read so far and gives a Parser Error
        // result.
        String url = App.I().getServerURL() + "Routes.aspx?TSID=" + mID;

        InputStream is = Net.getInputStream(url);
        if (is == null) {
            return new Result<List<Route>>(TrekStrings.MESSAGE_NETWORK_ERROR);
        }
        try {
            List<Route> routes = new ArrayList<Route>();
            XmlData xml = new XmlData(is);
            while (xml.skipToElement("Rt", "Rts")) {
                routes.add(new Route(xml));
            }
            return new Result<List<Route>>(routes);
        } catch (Exception ex) {
            mLog.X("Error getting routes from " + url, ex);
            return new Result<List<Route>>("Parser Error", "An error occurred when loading routes for " + toString() + ".");
        }
    }


    @Override
    protected Result<List<Direction>> getDirectionsFromWeb(Route r) { return null; }


    @Override
	protected Result<List<Stop>> getStopsFromWeb(Route r, Direction d) {
        // Only the route ID is sent, so every Direction of a route gets the same stop list.
        String url = App.I().getServerURL() + "Stops.aspx?TSID=" + mID + "&Rt=" + r.getID();

        InputStream is = Net.getInputStream(url);
        if (is == null) {
            return new Result<List<Stop>>(TrekStrings.MESSAGE_NETWORK_ERROR);
        }
        try {
            Vector<Stop> stops = new Vector<Stop>();
            XmlData xml = new XmlData(is);
            while (xml.skipToElement("St", "Sts")) {
                stops.add(new Stop(xml));
            }
            return new Result<List<Stop>>(stops);
        } catch (Exception ex) {
            mLog.X("Failed to get stops from " + url + " for route " + r.toString(), ex);
            return new Result<List<Stop>>("Parser Error", "An error occurred when loading stops for " + mName);
        }
	}
	
	
	@Override
	public Stop getStopByID(String stopID) {
        // Looks first for Stop-<id>.xml in this system's Stops cache folder and asks the server
        // only on a miss. Only a stop fetched from the network is written back, so a cached stop
        // is not refreshed by this method.
        String filename = "Stop-" + stopID + ".xml";
        File stopFile = CacheDirectory.I().getFile(mName, "Stops", filename);
        boolean cacheFile = false;
        String url;
        InputStream is;
        XmlData xml;
        Stop stop;
        Document doc;

        is = FileHelper.getFileInputStream(stopFile);
        if (is == null) {
            cacheFile = true;
            url = TreKing.I().getServerURL() + "Stops.aspx?TSID=" + mID + "&St=" + stopID;
            is = Net.getInputStream(url);
            if (is == null) {
                return null;
            }
        } else {
            mLog.I(mName + " loaded stop " + stopID + " from cache: " + stopFile);
        }
        xml = XmlData.fromInputStream(is);
        // The first St element is the stop, whether it was read from the cached file written below
        // or from the server; when neither yields one, the result is null.
        if (xml != null && xml.skipToElement("St")) {
            stop = new Stop(xml);
            if (cacheFile) {
                doc = Xml.createXmlDoc();
                doc.appendChild(stop.toXmlElement(doc));
                // A failed cache write is only logged; the stop is still returned.
                if (!XML.save(doc, stopFile)) {
                    mLog.E("Failed to save stop " + stopID + " to cache at " + stopFile);
                }
            }
            return stop;
        }
        mLog.E("Failed to skip to root element in Stop xml file");
        return null;
	}


    @Override
	public Vector<Stop> findStopsInArea(MapBounds area, String moreInfoURL, String whereAt, File stopFile) {
		Vector<Stop> stops = new Vector<Stop>();
		MapPoint min = area.getMinPoint();
		MapPoint max = area.getMaxPoint();
        // The area is sent as two corners, Mn for the minimum and Mx for the maximum
        // latitude,longitude, e.g. &Mn=41.8,-87.7&Mx=41.9,-87.6.
        String url = TreKing.I().getServerURL() + "Stops.aspx?TSID=" + mID;
        url = url + "&Mn=" + min.getLat() + "," + min.getLon();
        url = url + "&Mx=" + max.getLat() + "," + max.getLon();
        InputStream is = Net.getInputStream(url);
		// A network failure returns the empty list, and a parse error returns whatever stops were
		// read before it.
		if (is == null) {
			return stops;
		}
		try {
			XmlData xml = new XmlData(is);
			while (xml.skipToElement("St", "Sts")) {
				stops.add(new Stop(xml));
			}
		} catch (XmlPullParserException ex) {
			mLog.X("Exception parsing xml from " + url, ex);
		}
		return stops;
	}


    //---------------------------------------------------------------------------
    // End overriding Transit System methods
    //---------------------------------------------------------------------------


    @Override
    public Vector<Ride> getAllBusesForRoute(Route r) {
        return null;
    }


    @Override
    public View getBusMapOverlayView(Context context, Ride r) {
        return null;
    }


    @Override
    public Result<List<Prediction>> getPredictions(Ride r, int maxPredictions) {
        return null;
    }


    @Override
    public Result<List<Prediction>> getPredictions(Route r, Direction d, Stop s, int maxPredictions, int offset) {
        return null;
    }


    /**
     * Gets a list of predictions for the given route, stop, and destination (optional) stop.
     * @param route The route you want predictions for.
     * @param stop The stop where you want the predictions for.
     * @param destinationStop The stop you want to travel to.  If you supply this, predictions will be returned for only
     *                        rides that will stop at that destination, each with a destination prediction for that
     *                        stop.
     * @param maxPredictions The maximum number of predictions to return, or 0 for the default of 5.
     * @param offset Unused.
     * @return The predictions, or an error result.
     */
    @Override
    public Result<List<Prediction>> getPredictions(Route route, Stop stop, Stop destinationStop, int maxPredictions, int offset) {
        // A maxPredictions of 0 means 5. The cache key joins the route, stop and optional
        // destination IDs: route 10, stop 55 and destination 70 give Pre-10-55-70, so the same
        // stop with and without a destination is cached separately.
        StopWatch sw = new StopWatch();
        if (maxPredictions == 0) maxPredictions = 5;

        String cacheName = "Pre-" + route.getID() + "-" + stop.getID();
        if (destinationStop != null) {
            cacheName += "-" + destinationStop.getID();
        }
        mLog.I("Trying to load from cache " + cacheName);
        List<Prediction> predictions = TreKingCache.getPredictions(cacheName);
        Result<List<Prediction>> result = null;
        long now = 0;
        int count;

        if (predictions != null) {
            mLog.I("Loaded " + predictions.size() + " predictions from cache.");
            now = System.currentTimeMillis();
            Prediction p;
            Iterator<Prediction> it = predictions.iterator();
            while (it.hasNext()) {
                p = it.next();
                // Entries whose ETA has passed are removed through the iterator. Each remaining
                // entry gets a Ride rebuilt from its trip ID and heading.
                if (p.getETA() < now) {
                    mLog.I("Prediction " + p + " is past, removing it");
                    it.remove();
                    continue;
                }
                String tripId = p.getTripID();
                // Trip IDs are expected to contain an underscore, and the digits of the piece
                // after the first one become the train number, e.g. MD_W1234 gives Train #1234.
                String trainNumber = tripId.split("_")[1].replaceAll("[^0-9]", "");
                p.setRide(new Ride(getID(), route, tripId, p.getHeading(), "Train #" + trainNumber));
            }
            mLog.I("Left with " + predictions.size() + " predictions");
            // The cache alone is used only when it still holds at least maxPredictions future
            // entries. Otherwise result stays null and the web is asked for a fixed 10.
            if (predictions.size() >= maxPredictions) {
                count = Math.min(predictions.size(), maxPredictions);
                mLog.I("More than enough predictions, trimming to " + count);
                result = new Result<List<Prediction>>(predictions);
            }
        }
        mLog.I("No cache - loading predictions from web.");
        if (result == null) {
            result = getPredictionsFromWeb(route, stop, destinationStop, 10);
        }

        // Any valid result, from the cache or the web, is cached again in full under the same key
        // and only then trimmed to maxPredictions, so the cache keeps the longer list. An invalid
        // web result is returned unchanged.
        if (result.isValid()) {
            predictions = result.getData();
            mLog.I("Caching " + predictions.size() + " predictions to " + cacheName);
            TreKingCache.cacheData(predictions,"Prs", cacheName);
            predictions = predictions.subList(0, Math.min(predictions.size(), maxPredictions));
            mLog.I("Truncated list to size " + predictions.size());
            result = new Result<List<Prediction>>(predictions);
        }

        trackAction("Get Predictions", sw.getElapsedTime());

        return result;
    }


    /**
     * Builds the ID-to-Route map from getRoutes on first use and keeps it for the object's life.
     * If loading fails, the field stays null, this call returns null and the next call tries
     * again; unknown IDs also give null.
     */
    protected Route getCachedRoute(String routeID) {
        if (mCachedRoutes == null) {
            Result<List<Route>> routesResult = getRoutes();
            if (routesResult.isValid()) {
                mCachedRoutes = new SimpleArrayMap<String, Route>();
                List<Route> routes = routesResult.getData();
                for (Route r : routes) {
                    mCachedRoutes.put(r.getID(), r);
                }
            }
        }
        return (mCachedRoutes == null) ? null : mCachedRoutes.get(routeID);
    }


    /**
     * Asks for predictions at a start stop (SS), limited by max, optionally filtered by route (Rt)
     * and by a destination stop (DS).
     */
    private Result<List<Prediction>> getPredictionsFromWeb(Route route, Stop stop, Stop destinationStop, int maxPredictions) {
        StringBuilder url = new StringBuilder(App.I().getServerURL());
        url.append("Predictions.aspx?");
        url.append("TSID=").append(mID);
        url.append("&SS=").append(stop.getID());
        url.append("&max=").append(maxPredictions);
        if (route != null) {
            url.append("&Rt=").append(route.getID());
        }
        if (destinationStop != null) {
            url.append("&DS=").append(destinationStop.getID());
        }

        String theURL = url.toString();
        mLog.I("Getting predictions from " + theURL);

        InputStream is = Net.getInputStream(theURL);
        if (is == null) {
            mLog.W("Failed to connect to " + theURL);
            return new Result<List<Prediction>>(TrekStrings.MESSAGE_NETWORK_ERROR);
        }
        try {
            List<Prediction> newPredictions = new ArrayList<Prediction>();
            XmlData xml = new XmlData(is);
            String tripId, eta, heading, dtEta;
            long etaTime, now, dtTime;
            Route r;
            Date dateETA, dateDT;
            // Each Pr carries the trip (Tp), arrival time (AT), heading (Hd) and an optional
            // destination arrival (DT) as attributes. It also holds a nested Rt element, parsed
            // into the Route stored on the Prediction. Both times use the pattern yyyy-MM-dd
            // HH:mm:ss.
            while (xml.skipToElement("Pr", "Prs")) {
                tripId = xml.getStringAtt("Tp");
                eta = xml.getStringAtt("AT");
                heading = xml.getStringAtt("Hd");
                dateETA = DateTime.parseDateTime(eta, "yyyy-MM-dd HH:mm:ss");
                Prediction pr = null;
                dateDT = null;

                // Check for destination prediction
                if (xml.hasAttribute("DT")) {
                    dtEta = xml.getStringAtt("DT");
                    dateDT = DateTime.parseDateTime(dtEta, "yyyy-MM-dd HH:mm:ss");
                }
                xml.skipToElement("Rt", "Pr");
                r = new Route(xml);

                // Build our Prediction
                now = System.currentTimeMillis();
                String trainNumber = tripId.split("_")[1].replaceAll("[^0-9]", "");
                // The Ride takes the requested route, while the Prediction takes the Route parsed
                // from the Rt element.
                Ride ride = new Ride(getID(), route, tripId, heading, "Train #" + trainNumber);
                etaTime = dateETA.getTime();
                pr = new Prediction(stop, r, now, etaTime, false, ride);
                pr.setTripID(tripId);

                // If we have a destination prediction
                if (dateDT != null) {
                    dtTime = dateDT.getTime();
                    Prediction dtPr = new Prediction(destinationStop, r, now, dtTime, heading, false);
                    dtPr.setTripID(tripId);
                    pr.setDestinationPrediction(dtPr);
                }
                newPredictions.add(pr);
            }
            return new Result<List<Prediction>>(newPredictions);
        } catch (Exception ex) {
            mLog.X("Error loading from " + theURL, ex);
            return new Result<List<Prediction>>("Parser Error", "Failed to parse predictions for " + mName);
        }
    }
}
