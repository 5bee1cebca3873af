package trek.lib;

import android.content.Context;
import android.graphics.Point;
import android.text.format.DateUtils;
import android.view.View;

import core.lib.App;
import core.lib.FileHelper;
import core.lib.MapBounds;
import core.lib.MapPoint;
import core.lib.Net;
import core.lib.SDCard;
import core.lib.StopWatch;
import core.lib.Xml;
import core.lib.analytics.Analytics;
import core.lib.hack.Result;
import core.lib.log.Logger;
import core.lib.xml.XML;
import core.lib.xml.XmlData;
import core.lib.xml.XmlLoadable;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
* This is an abstract class that represents a single instance of a transit system
* in a specific region.  All of the methods that need to be overriden for a
* new transit system type are stubbed out.
*/
public abstract class TransitSystem implements XmlLoadable
{
	// Supported feature flags.
	public static final int API_ALL_FEATURES = -1;
	/**
	 * Each flag is a distinct single bit so they can be ORed together in getSupportedFeatures.
	 * API_ALL_FEATURES is -1, which has every bit set.
	 */
	public static final int API_LIVE_DATA = 1;
	public static final int API_VEHICLE_IDS = 4;
	public static final int API_VEHICLE_LOCATIONS = 8;
	public static final int API_VEHICLE_PREDICTIONS = 16;
	public static final int API_STOP_LOCATIONS = 32;
	public static final int API_ROUTE_PATHS = 64;
	public static final int API_SERVICE_ALERTS = 128;
	public static final int API_DIRECTIONS = 256;

	protected int mID = 0;				// This will be a unique ID representing this type of transit system.
	protected City mCity = null;		// The city where this transit system exists.
	protected String mName = null;		// This provides a name for the system.
	private String mStopLabel = null;	// This provides a name for what this system calls stops (i.e. Stops, Stations, etc).

	protected boolean mHasRouteColors = false;	// This flags if the system supports overriding the Route sign colors from TreKing.

	// The min and max points for the system's grid for getting route information.
	protected MapBounds mBounds = null;

	/**
	 * This is also the divisor for the half-cell padding added to computed bounds.
	 */
	public static final int NUM_CELLS = 100;	// This is how large to make the grid when organizing the stops in an area.
											// 100 = (100x100) = 10,000 grid cells.

	// Reference to the logger instance for our class.
	private static final Logger mLog = Logger.getLogger();

	/**
	 * This will construct a new object and fill it with the information provided by the transitsystem node.
	 *
	 * @param city The city this transit system is for.
	 * @param dataNode The XML data for this system's transitsystem node.
	 */
	public TransitSystem(City city, XmlData dataNode)
	{
		mCity = city;
		// fromXmlData runs inside this constructor, before any subclass field initializers. A
		// subclass that overrides it and stores into its own fields that have initializers will
		// see those fields reset once the subclass constructor body starts. mCity is assigned
		// first so an override can already use it.
		fromXmlData(dataNode);
	}

	/* *********************************************************************************************
	 * [PUBLIC] Getters
	 * ******************************************************************************************* */

	/**
	 * Accessor method for retrieving the system's ID value.
	 *
	 * @return The value of mID field.
	 */
	public int getID()
	{
		return mID;
	}

	/**
	 * This will return a static label for this system's concept of a "Stop".
	 *
	 * @return The string representing a "Stop" of this transit system.
	 */
	public String getStopLabel()
	{
		return mStopLabel;
	}

	/**
	 * A getter for mBounds.
	 *
	 * @return The MapBounds representing the boundaries of this transit system.
	 */
	public MapBounds getBounds()
	{
		return mBounds;
	}

	/**
	 * A getter for mHasRouteColors.
	 *
	 * @return A boolean indicating if this system supports custom route colors.
	 */
	public boolean hasRouteColors()
	{
		return mHasRouteColors;
	}

	/**
	 * This will return if the system supports the given feature.
	 *
	 * @param feature The desired feature.
	 *
	 * @return True if the feature is supported and false otherwise.
	 */
	public boolean supports(int feature)
	{
		// Every bit in feature must be present, so a combined mask asks for all of them at once.
		// Example: supported = 1|8 = 9. supports(8) gives 9&8 = 8, which is true. supports(8|16)
		// gives 9&24 = 8 ≠ 24, which is false. supports(0) is always true.
		// supports(API_ALL_FEATURES) is true only when every bit is set.
		return (getSupportedFeatures() & feature) == feature;
	}

	/**
	 * This will return an integer that represents the available features for this system.
	 *
	 * @return An integer built from ORing together ints that represent the different features.
	 */
	public abstract int getSupportedFeatures();

	/* *********************************************************************************************
	 * [PUBLIC] Custom Templatized Functions
	 * ******************************************************************************************* */

	/**
	 * This will return the static resource ID of the icon to use when drawing ride icons.
	 * For example, the MUNI system could return a resource ID that represents the following:
	 *
	 *	             ]-----[
	 *	           .- .'` '`'`'`'`'`'`'`().
	 * 	          /  '=.0.=.0.=.0.=.0.=.0.= .'|
	 *	         |   .---------------------. | |
	 * 	         '--' ##[I|I]====T(*)|I|I]## '-'
	 * 	            :        J J        :
	 * 	            \##### 0 0   #######]
	 * 	   _.-""""-._      -#- *O*    ___
	 * 	 .'          '.     '  @    .'   '.
	 * 	/   .------.   \   ( _ )    '.___.'
	 *	|   |()  ()|   |           ___...
	 * 	\  /\.-~""~-./\  / ______ .'    `
	 * 	 '~\        /\~' .'.----.'.
	 *        '-:____;-'  _|_|()|_|_
	 *
	 * However, other agencies may have custom images that they want displayed instead.
	 *
	 * @return The resource ID for the icon to display on the map.
	 */
	public abstract int getRideIcon();

	/**
	 * This will return the static resoruce ID of the icon to use when drawing stop icons.
	 *
	 * @return The resource ID for the icon to display on the map.
	 */
	public abstract int getStopIcon();

	/**
	 * This will return the URL of this transit system's system map.
	 *
	 * @return A String URL of the system map.
	 */
	public abstract String getSystemMapURL();

	/**
	 * This will return a View subclass to overlay on top of the given ride's bounds.
	 *
	 * @param context The context the view will be used in.
	 * @param ride The location of the ride to overlay the view on top of.
	 *
	 * @return An instance of a View subclasss to display in at the Ride's location.
	 */
	public abstract View getBusMapOverlayView(Context context, Ride ride);

	/**
	 * This will return a list of active Buses for the specified route.
	 *
	 * @param route The route to request Buses for.
	 *
	 * @return List of active Buses for the route.
	 */
	public abstract Vector<Ride> getAllBusesForRoute(Route route);

	/**
	 * This will return a list of predicted times for the given Stop's routes on the specified
	 * Direction.  This will not return predictions for routes that do not serve the given
	 * direction.
	 *
	 * @param route The route the request prediction for.
	 * @param direction The route's direction to use.
	 * @param stop The Stop to get Predictions for.
	 * @param maxPredictions If greater than zero, limit the number of predictions per route.
	 * @param timeOffset The number of minutes to subtract from the predictions (for ETA to Now).
	 *
	 * @return A list of the Stop's predictions.
	 */
	public abstract Result<List<Prediction>> getPredictions(Route route, Direction direction, Stop stop, int maxPredictions, int timeOffset);

	/**
	 * This will return a list of predicted times for the given Stop's routes and given destination Stop.
	 * This will not return predictions for routes that do not serve the given destination.
	 *
	 * @param route The route the get predictions for.
	 * @param stop The Stop to get Predictions for.
	 * @param destination The Stop to reach.
	 * @param maxPredictions If greater than zero, limit the number of predictions per route.
	 * @param timeOffset The number of minutes to subtract from the predictions (for ETA to Now).
	 *
	 * @return A list of the Stop's predictions.
	 */
	public abstract Result<List<Prediction>> getPredictions(Route route, Stop stop, Stop destination, int maxPredictions, int timeOffset);

	/**
	 * This will determine the format that the route information should use.  This MUST return a container
	 * object consisting of at least 2 child objects.
	 *
	 * For inline views, such as TextViews, you can get away with returning only 2 children, such as:
	 *
	 * <?xml version="1.0" encoding="utf-8"?>
	 * <merge xmlns:android="http://schemas.android.com/apk/res/android">
	 *  <TextView android:gravity="top|center" android:padding="5dp" android:id="@+id/Route_Short_Name" />
	 *  <TextView android:gravity="bottom|center" android:layout_width="wrap_content" android:layout_height="match_parent" android:padding="5dp" android:id="@+id/Route_Direction" />
	 * </merge>
	 *
	 * For block views, such as LinearLayouts, you must return 3 children (the first is for the icon).
	 * You can use the "empty" layout if the system doesn't have icons.
	 *
	 * <?xml version="1.0" encoding="utf-8"?>
	 * <merge xmlns:android="http://schemas.android.com/apk/res/android">
	 *  <ImageView android:id="@+id/Route_Icon" />
	 *  <LinearLayout android:orientation="vertical" android:id="@+id/Route_Text_Group">
	 *   <TextView android:gravity="top|center" android:padding="5dp" android:id="@+id/Route_Short_Name" />
	 *   <TextView android:gravity="bottom|center" android:padding="5dp" android:id="@+id/Route_Direction" />
	 *  </LinearLayout>
	 * </merge>
	 *
	 * However, adding anything else will result in a thrown IllegalArgumentException.
	 *
	 * @return A String indicating the LayoutID to use for the route information.
	 */
	public abstract String getRouteFormat(Route route);

	/**
	 * This will return a list of service alerts for the given routes.
	 *
	 * @param route The Route to get Service Alerts for.  Use null to get all Service Alerts.
	 *
	 * @return A list of ServiceAlert instances for the system.
	 */
	public abstract List<ServiceAlert> getServiceAlerts(Route route);

	/**
	 * This will determine if the system supports separate alerts for destinations.  If it does,
	 * then there will be a separate predetions call for them.  If not, then all Service
	 * Alerts will be returned as warnings.
	 *
	 * [HACK] Yes, this totally sucks.
	 */
	public abstract boolean hackSupportsDestinationAlerts();

	/**
	 * This will return the path that this route will follow.  This can be used to draw
	 * the route on a map.
	 *
	 * @param route The Route to draw.
	 *
	 * @return A list of RoutePath instances to define the route.
	 */
	public abstract List<RoutePath> getRoutePaths(Route route);

	/**
	 * This will go through all of the routes and update their stops to include the correct
	 * direction information.  This sucks, but it's needed for systems that do not include
	 * direction info in their prediction data.
	 */
	public abstract void updateDirectionsForRoutesAtStops();

	/**
	 * This will return a boolean flag indicating if this system requires using directions
	 * to get the stop list or not.
	 *
	 * @return TRUE if Directions are required to get Stops.  False otherwise.
	 */
	public abstract boolean usesDirectionsToLoadStops();

    /**
     * This will return the predicted times that the given Ride will arrive
     * at the nearest stops.
     *
     * @param ride The Ride to get predictions for.
     *
     * @return A list of predictions for the Ride.
     */
    public abstract Result<List<Prediction>> getPredictions(Ride ride, int maxPredictions);

    /**
     * This will return the specific stop that matches the given ID.
     *
     * @param stopID The formatted ID of the stop to retrieve.
     *
     * @return The stop matching that ID.
     */
    public abstract Stop getStopByID(String stopID);

    /* *********************************************************************************************
     * [PUBLIC] Generic Methods
     * ******************************************************************************************* */

    /**
     * This will return the formatted ID for a given route.
     *
     * @param route The Route to get an ID for.
     *
     * @return The Route's ID String.
     */
    public String getRouteID(Route route)
    {
    	// A route without an ID is identified by its short name instead.
    	if (route.getID() == null)
    		return route.getShortName();

    	return route.getID();
    }

	/* *********************************************************************************************
	 * [PUBLIC] Equality Operators
	 * ******************************************************************************************* */

	/**
	 * Determines equality between two transit systems.
	 *
	 * @param o The other Object instance.
	 *
	 * @return True if the other Object is a TransitSystem with the same name and false otherwise.
	 */
	@Override
	public boolean equals(Object o)
	{
		if (! (o instanceof TransitSystem))
			return false;

		// Only names are compared; ID, city and bounds are ignored. hashCode is not overridden
		// here.
		return ((TransitSystem) o).mName.equals(mName);
	}

	/**
	 * This will return a String representation of this instance.
	 *
	 * @return The name of this TransitSystem.
	 */
	@Override
	public String toString()
	{
		return mName;
	}

	/* *********************************************************************************************
	 * [PUBLIC] XML Functions
	 * ******************************************************************************************* */

	/**
	 * This will build the Transit System's information by parsing an XmlData.
	 *
	 * @param data The XmlData from the city's cache file.
	 */
	@Override
	public void fromXmlData(XmlData data)
	{
		mID = data.getIntAtt("ID");
		mName = data.getStringAtt("Nm");
		mStopLabel = data.getStringAtt("SL");

		// parseBoolean gives false for a missing value or anything other than "true" in any case.
		mHasRouteColors = Boolean.parseBoolean(data.getValue("RCs"));

		// mBounds is set only when a Bds element is found. Otherwise it keeps its prior value,
		// which is null when called from the constructor.
		if (data.skipToElement("Bds", "TS"))
		{
			// First grab the Min ordinates.
			data.skipToElement("Mn");

			// x holds latitude and y holds longitude, matching the (lat, lon) argument order used
			// for MapPoint elsewhere in this class.
			double xMin = data.getDoubleAtt("Lt");
			double yMin = data.getDoubleAtt("Ln");
			MapPoint minPoint = new MapPoint(xMin, yMin);

			// Now the Max ordinates.
			data.skipToElement("Mx");
			double xMax = data.getFloatAtt("Lt");
			double yMax = data.getFloatAtt("Ln");
			MapPoint maxPoint = new MapPoint(xMax, yMax);

			mBounds = new MapBounds(minPoint, maxPoint);
		}
	}

	/**
	 * This is a UTILITY method to be used to cache the given Collection of Stops in the given
	 * directory.  This method simply goes through and saves each Stop's information to the disk
	 * as Stops/#-#/Stop-ID.xml, where #-# is the range of 1000 IDs the Stop falls in.
	 *
	 * @param stops The Collection of Stops for the agency.
	 * @param parentDir The directory to store the cached data under.
	 */
	public void cacheIndividualStopInformation(Collection<Stop> stops, File parentDir)
	{
		mLog.I("Caching " + stops.size() + " stops for " + mName);

		File stopDir = new File(parentDir, "Stops");

		// If the Stops directory is missing and cannot be created, nothing is cached.
		if (!stopDir.exists() && !stopDir.mkdirs())
		{
			mLog.W(stopDir + " does not exist and could not create!");
			return;
		}

		File stopCacheFile = null;
		StringBuilder noLocationBuffer = new StringBuilder();

		for (Stop stop : stops)
		{
			stopCacheFile = getStopInfoFile(stopDir, stop.getID());

			Document xmlDoc = Xml.createXmlDoc();
			Element stopElement = stop.toXmlElement(xmlDoc);
			xmlDoc.appendChild(stopElement);

			XML.save(xmlDoc, stopCacheFile);

			mLog.I("Cached Stop " + stop + " to " + stopCacheFile.getName());

			// Stops with empty locations are still cached. They are also listed in the text file
			// written after the loop.
			if (stop.getLocation().isEmpty())
				noLocationBuffer.append(stopCacheFile + " requires manual location update!\n");
		}

		// This file is written once, after every stop, even when the list is empty.
		stopCacheFile = new File(stopDir, "Stops With No Location.txt");

		if (!FileHelper.saveToFile(noLocationBuffer, stopCacheFile))
		{
			mLog.E("Failed to write failed stops to " + stopCacheFile);
		}
	}

	/**
	 * This will compute the system bounds from the given Stops, sort the Stops into grid
	 * cells and save each cell to the Grid subdirectory.
	 *
	 * @param stops The Stops to organize.
	 * @param parentDir The directory to store the grid data under.
	 */
	public void cacheGridInformation(Collection<Stop> stops, File parentDir)
	{
		// stops must not be empty, because iterator().next() throws NoSuchElementException on an
		// empty collection. The first stop with a location seeds the min and max values; the
		// first stop does only when none has one.
		GridCell[][] grid = new GridCell[NUM_CELLS][NUM_CELLS];

		// Find Min Point
		double minLat, maxLat, minLon, maxLon;
		Stop firstStop = stops.iterator().next();
		for (Stop stop : stops)
		{
			if (!stop.getLocation().isEmpty())
			{
				firstStop = stop;
				break;
			}
		}
		maxLat = firstStop.getLocation().getLat();
		maxLon = firstStop.getLocation().getLon();

		minLat = maxLat;
		minLon = maxLon;

		for (Stop stop : stops)
		{
			if (stop.getLocation().isEmpty())
			{
				mLog.W(stop + " has invalid location");
				continue;
			}

			MapPoint location = stop.getLocation();

			if (location.getLat() < minLat)
				minLat = location.getLat();
			if (location.getLat() > maxLat)
				maxLat = location.getLat();
			if (location.getLon() < minLon)
				minLon = location.getLon();
			if (location.getLon() > maxLon)
				maxLon = location.getLon();
		}

		// The values aren't exact, so that we don't wind up with the first Region being sized 0x0.
		double halfLat = (maxLat - minLat) / (double)NUM_CELLS / 2.0;
		double halfLon = (maxLon - minLon) / (double)NUM_CELLS / 2.0;
		minLat -= halfLat;
		maxLat += halfLat;
		minLon -= halfLon;
		maxLon += halfLon;

		// Save grid information for this System.
		mBounds = new MapBounds(minLat, minLon, maxLat, maxLon);

		mLog.I("Set " + toString() + " bounds to " + mBounds.getMinPoint() + " " + mBounds.getMaxPoint());

		// For this pass, we'll make our grid objects, and add our stop elements to those objects.
		for (Stop stop : stops)
		{
			// Stops with empty locations are skipped when computing bounds but not here. They are
			// still placed in a cell and are logged when their cell is written.
			Point coordinate = getGridCoordinates(new MapPoint(stop.getLocation()));

			// Init this Region if it hasn't been used yet.
			if (grid[coordinate.x][coordinate.y] == null)
				grid[coordinate.x][coordinate.y] = new GridCell();

			// Add our Stop to the grid.
			grid[coordinate.x][coordinate.y].Stops.add(stop);
		}

		// Save Stop information by Grid.
		File gridDir = new File(parentDir, "Grid");

		if (!gridDir.exists() && !gridDir.mkdirs())
		{
			mLog.W(gridDir + " does not exist and could not create!");
			return;
		}

		// Let's add the System Bounds to a txt file, in case stuff fails to initialize.
		StringBuilder sb = new StringBuilder("Bounds: Min: " + mBounds.getMinPoint());
		sb.append(" Max: " + mBounds.getMaxPoint());

		File boundsFile = new File(gridDir, "Bounds.txt");

		// The bounds text file is written before any cell, so it exists even if a cell save fails
		// afterwards.
		if (!FileHelper.saveToFile(sb, boundsFile))
			mLog.W("Failed to save bounds information to " + boundsFile);

		for (int x = 0; x < NUM_CELLS; x++)
		{
			for (int y = 0; y < NUM_CELLS; y++)
			{
				GridCell currRegion = grid[x][y];

				if (currRegion == null)
					continue;

				// x here is the longitude index, because getGridCoordinates returns longitude
				// first. The file name is built as Cell-lonIndex-latIndex.xml.
				File cellFile = new File(gridDir, getGridCellFileName(x, y));

				// Now we create the XML DOM tree and put this in there.
				Document xmlDoc = Xml.createXmlDoc();
				Element stopsElement = xmlDoc.createElement("Stops");
				xmlDoc.appendChild(stopsElement);

				// Add in the Stops, we'll add in specific tags later.
				for (Stop stop : currRegion.Stops)
				{
					stopsElement.appendChild(stop.toXmlElement(xmlDoc));

					if (stop.getLocation().isEmpty())
						mLog.W("Review " + cellFile + " for bad location info");
				}

				// Save the file.
				mLog.I("Saving Grid " + cellFile);

				XML.save(xmlDoc, cellFile);
			}
		}
	}

	/** The stop saved in the file, as cacheIndividualStopInformation writes it. */
	private static Stop loadStop(File file)
	{
		XmlData stopData = XmlData.fromFile(file);
		stopData.skipToElement(Stop.XML_NAME);
		return new Stop(stopData);
	}

	/**
	 * This method will go through the specific cached stop information and
	 * use it to build up the local grid file.
	 *
	 * This will be used on a case-by-case basis, but I don't want to save
	 * changes to about 500 files only to edit the bounds at the end.
	 */
	public void cacheGridInformationFromSavedStopInformation()
	{
		// First thing to do is load the Bounds information.
		FileFilter filter = new FileFilter()
			{
				@Override
				public boolean accept(File f)
				{
					mLog.I("Filtering " + f);
					return f.toString().contains("Stop-");
				}
			};

		long time = System.currentTimeMillis();

		mLog.I("Getting " + filter.toString() + " files on the SD Card");

		File dir = SDCard.I().getRoot();
		File[] boundsFiles = dir.listFiles(filter);

		mLog.I("Found " + boundsFiles.length + " files");

		Stop stop = loadStop(boundsFiles[0]);
		MapPoint location = stop.getLocation();

		double minLat, maxLat, minLon, maxLon;
		minLat = location.getLat();
		maxLat = location.getLat();
		minLon = location.getLon();
		maxLon = location.getLon();

		for (File f : boundsFiles)
		{
			mLog.I("Loading Stop from " + f.toString());
			stop = loadStop(f);

			location = stop.getLocation();

			if (location.getLat() < minLat)
				minLat = location.getLat();
			if (location.getLat() > maxLat)
				maxLat = location.getLat();
			if (location.getLon() < minLon)
				minLon = location.getLon();
			if (location.getLon() > maxLon)
				maxLon = location.getLon();
		}

		// The values aren't exact, so that we don't wind up with the first Region being sized 0x0.
		double halfLat = (maxLat - minLat) / (double)NUM_CELLS / 2.0;
		double halfLon = (maxLon - minLon) / (double)NUM_CELLS / 2.0;
		minLat -= halfLat;
		maxLat += halfLat;
		minLon -= halfLon;
		maxLon += halfLon;

		// Save grid information for this System.
		mBounds = new MapBounds(minLat, minLon, maxLat, maxLon);

		mLog.I("Set " + toString() + " bounds to " + mBounds.getMinPoint() + " " + mBounds.getMaxPoint());

		long elapsed = System.currentTimeMillis() - time;
		mLog.I("Finding Bounds Stops Took " + DateUtils.formatElapsedTime(elapsed / 1000));

		// Now build the grids.  Only grab the Cell files.
		filter = new FileFilter()
			{
				@Override
				public boolean accept(File f)
				{
					mLog.I("Filtering " + f);
					return f.toString().contains("Cell");
				}
			};

		File[] cellFiles = dir.listFiles(filter);

		// Delete these first.
		for (File cellFile : cellFiles)
		{
			if (cellFile.delete())
				mLog.I("Deleted " + cellFile);
			else
				mLog.I("Could not delete " + cellFile);
		}

		for (File f : boundsFiles)
		{
			stop = loadStop(f);

			Point coordinate = getGridCoordinates(new MapPoint(stop.getLocation()));

			String gridFileName = getGridCellFileName(coordinate.x, coordinate.y);
			File gridFile = new File(dir, gridFileName);

			Document xmlDoc = null;

			if (gridFile.exists())
			{
				mLog.I(gridFileName + " already exists, adding to it.");
				xmlDoc = XML.load(gridFile);
			}
			else
			{
				mLog.I(gridFileName + " does not exist, creating it.");
				xmlDoc = Xml.createXmlDoc();
				Element stops = xmlDoc.createElement("Stops");
				xmlDoc.appendChild(stops);
			}

			xmlDoc.getDocumentElement().appendChild(stop.toXmlElement(xmlDoc));

			mLog.I("Saving Grid " + gridFileName);

			// Save the file to the SD Card
			XML.save(xmlDoc, SDCard.I(), gridFileName);
		}

		long newElapsed = System.currentTimeMillis() - elapsed;
		mLog.I("Gridding Took " + DateUtils.formatElapsedTime(newElapsed / 1000));
	}

	/* *********************************************************************************************
	 * [PUBLIC] Complex Calls
	 * ******************************************************************************************* */

	/**
	 * This will grab a list of all Stops (Destinations) that the requested route serves.
	 *
	 * Ex: The N-Judah goes to FOREST HILL, NORIEGA, DUBOCE, CASTRO, etc.  This method will
	 * collect all of those possible Stops and return them in a list.
	 *
	 * @param route The Route to get all Stops for.
	 *
	 * @return A set of all Stops served by the route, or null when a request for them fails.
	 */
	public TreeMap<String, Stop> getAllStopsForRoute(Route route)
	{
		TreeMap<String, Stop> stopMap = new TreeMap<String, Stop>();

		// NOTE: It makes no difference if we find all of the stops by direction or not.
		// Considering this influences which stops are shown, I have provided an alternate
		// path that is triggered by usesDirectionsToLoadStops() in case future systems don't
		// require this.
		if (!usesDirectionsToLoadStops())
		{
			Result<List<Stop>> stopList = getStops(route, null);

			if (!stopList.isValid())
				return null;

			for (Stop stop : stopList.getData())
				if (!stopMap.containsKey(stop.getID()))
					stopMap.put(stop.getID(), stop);

			mLog.I("Found " + stopMap.size() + " stops for " + route.toString());
		}
		else
		{
			// Go through all Directions and merge all Stops for the Route.
			Result<List<Direction>> directions;

			// A failed request gives null, as the stop list does below, so a failure that persists
			// ends the call instead of repeating it.
			directions = getDirections(route);
			if (!directions.isValid())
				return null;

			for (Direction direction : directions.getData())
			{
				Result<List<Stop>> stopList = getStops(route, direction);

				if (!stopList.isValid())
					return null;

				for (Stop stop : stopList.getData())
				{
					// The first Stop seen for an ID is kept. In the direction path, only that
					// first direction is recorded on it; the same stop appearing again under a
					// later direction gets no further addRouteDirection call.
					if (!stopMap.containsKey(stop.getID()))
					{
						// Add the item, and add it to the map.
						stop.addRouteDirection(route, direction);

						stopMap.put(stop.getID(), stop);
					}
				}
			}

			mLog.I("Found " + stopMap.size() + " stops for " + route.toString());
		}

		return stopMap;
	}

	/**
	 * This method will return a map of all Stops for this system mapped by their IDs.
	 *
	 * @return A map containing Stop instances for all Stops in this system.
	 */
	public Map<String, Stop> getStopsList()
	{
		// Fetch the routes.
		Result<List<Route>> routes = getRoutes();

		// The caller gets null rather than an empty map when the route list, or a route's stops
		// below, could not be loaded.
		if (!routes.isValid())
			return null;

		Map<String, Stop> allStops = new TreeMap<String, Stop>();

		mLog.I("Getting all stops for " + toString());

		// Get stops for all of the routes.
		mLog.I("Checking " + routes.getData().size() + " routes.");

		for (Route route : routes.getData())
		{
			TreeMap<String, Stop> routeStops = getAllStopsForRoute(route);

			if (routeStops == null)
				return null;

			for (String stopID : routeStops.keySet())
			{
				Stop currStop = allStops.get(stopID);
				Stop newStop = routeStops.get(stopID);

				// The first Stop instance stored for an ID is kept. Later instances from other
				// routes only merge their route and direction pairs into it.
				if (currStop == null)
				{
					allStops.put(stopID, newStop);
					continue;
				}

				// We already have this route.  New Stop could have new stuff we need to add in.
				for (Route stopRoute : newStop.getRoutes())
					for (Direction direction : newStop.getDirectionsForRoute(stopRoute))
						currStop.addRouteDirection(stopRoute, direction);
			}
		}

		mLog.I("Found a total of " + allStops.size() + " stops.");

		return allStops;
	}

	/**
	 * This will get all Stops that are given in this area.  This will return a Vector that
	 * looks similar to the following:
	 *
	 *        P1 *
	 * 	0  1  2  3  4
	 *
	 * 4  -  -  -  -  F
	 * 3  -  -  -  -  -
	 * 2  -  -  -  -  -
	 * 1  -  -  -  -  -
	 * 0  I  -  -  -  -
	 *
	 * Let's imagine we have a sample structure that looks like above.  So, we use P1 and the
	 * given radius to get I and F.  Using these, the TransitSystem will grab the grid boundaries
	 * needed to cover the area.  Here, I is location 0,0 and F is 4,4.  Using these values,
	 * the TransitSystem will go through each of these cells to gather all of the Stops so that
	 * they can be returned.
	 *
	 * @param cenPoint The point to act as the center of the circle.
	 * @param radius The distance out to draw the circle (in meters).
	 * @param regionName The name of the region to construct the grid URL with.
	 * @param mapServerURL The URL to the map server for the region.
	 * @param cacheDir The file to use when caching the grid info.
	 *
	 * @return A List of all Stops in the specified area.
	 */
	public Vector<Stop> findStopsInArea(MapPoint cenPoint, float radius, String regionName, String mapServerURL, File cacheDir)
	{
		mLog.I(mName + " - Finding stops from " + cenPoint + " out to " + radius);

		// To do this, we start with cenPoint to MaxLatitude.  We bump our Longitude up by 0.00001,
		// then check our distance.  Keep going until we pass the radius, then stop.
		// From here, do cenPoint and bump MinLatitude down by 0.00001.  Then check distance.  Keep
		// going until we've passed the radius, then stop.
		double minLat, maxLat, minLon, maxLon;
		maxLat = cenPoint.getLat();
		maxLon = cenPoint.getLon();

		float distance = 0;
		long time = System.currentTimeMillis();

		minLat = maxLat;
		minLon = maxLon;

		// This grows the box by 0.00001 degrees on all four sides per pass, but measures only the
		// eastward longitude edge. Since a degree of longitude is shorter than a degree of
		// latitude away from the equator, the box reaches further north and south in meters. At
		// about 37.8° latitude, one step is roughly 0.88 m of longitude and 1.11 m of latitude, so
		// a 500 m radius takes about 570 passes and the box reaches about 630 m north and south.
		// The do-while always runs once, so a radius of zero or less still gives a one-step box.
		do
		{
			// Nudge the bounds over.
			maxLat += 0.00001;		// 0.00001
			maxLon += 0.00001;
			minLat -= 0.00001;		// 0.00001
			minLon -= 0.00001;

			// Check the radius.
			MapPoint testPoint = new MapPoint(cenPoint.getLat(), maxLon);
			distance = cenPoint.distanceTo(testPoint);
		} while (!(distance >= radius));

		long elapsed = System.currentTimeMillis() - time;

		mLog.I("Found max point at [" + maxLat + "," + maxLon + "]");
		mLog.I("Found min point at [" + minLat + "," + minLon + "]");
		mLog.I("Distance " + distance);
		mLog.I("Took " + (double)elapsed * 0.001 + " seconds");

		// Now, we update the bounds over and build our MapBounds object.
		MapBounds bounds = new MapBounds(minLat, minLon, maxLat, maxLon);

		mLog.I("Looking for stops...");
		Vector<Stop> stops = findStopsInArea(bounds, regionName, mapServerURL, cacheDir);
		Vector<Stop> truncStops = new Vector<Stop>();

		// We're done.  Return the area stops.
		mLog.I("Found " + stops.size() + " in area");

		for (Stop stop : stops)
		{
			// Eliminate the stops outside of the measured distance.
			float stopDist = cenPoint.distanceTo(stop.getLocation());

			// Stops are compared to the final measured distance, not to radius. That distance is
			// at least radius and at most one step beyond it. The test is strict, so a stop
			// exactly at that distance is left out.
			if (stopDist < distance)
			{
				mLog.I("Stop " + stop + " is within the radius, saving");
				truncStops.add(stop);
			}
			else
				mLog.I("Stop " + stop + " is outside the radius, ignoring");
		}

		mLog.I("Found " + truncStops.size() + " stops within " + radius);

		return truncStops;
	}

	/**
	 * This will find all Stops within the given area.  This will use the "grid" to figure out
	 * which stops need to be fetched.  Cells that are not cached locally are downloaded and cached.
	 *
	 * @param bounds The boundaries of the area to find Stops for.
	 * @param regionName The name of the region to construct the grid URL with.
	 * @param mapServerURL The URL to the map server for the region.
	 * @param cacheDir The file to use when caching the grid info.
	 *
	 * @return A list of the Stops in the given area.
	 */
	public Vector<Stop> findStopsInArea(MapBounds bounds, String regionName, String mapServerURL, File cacheDir)
	{
		// Find the grid cells covering the bounds.
		Point minCoordinates = getGridCoordinates(bounds.getMinPoint());
		Point maxCoordinates = getGridCoordinates(bounds.getMaxPoint());

		Vector<Stop> stops = new Vector<Stop>();

		// Both ends of the cell range are inclusive. Cells can hold stops outside the box, which
		// the bounds check below filters out.
		for (int x = minCoordinates.x; x <= maxCoordinates.x; x++)
		{
			for (int y = minCoordinates.y; y <= maxCoordinates.y; y++)
			{
				String cellName = getGridCellFileName(x, y);

				// The same regionName + cellName string names the local cache file and is appended
				// to mapServerURL for the download, so the local and remote layouts must match.
				File cachedFile = new File(cacheDir, regionName + cellName);
				XmlData stopData = XmlData.fromFile(cachedFile);

				if (stopData == null)
				{
					Document xmlDoc = Net.getDocument(mapServerURL + regionName + cellName);

					if (xmlDoc == null)
					{
						mLog.I("Could not get " + cellName + " from " + mapServerURL + regionName + cellName);
						// A cell that can be neither loaded nor downloaded is skipped, not treated
						// as an error.
						continue;
					}

					// Save the file to our cache dir.
					mLog.I("-> Downloaded & Saving " + cellName + " to local storage.");
					mLog.I("Cache File: " + cachedFile);
					mLog.I("Document: " + xmlDoc);

					XML.save(xmlDoc, cachedFile);

					// After downloading, the data is re-read from the saved file, so downloaded
					// and cached cells go through the same parsing path.
					stopData = XmlData.fromFile(cachedFile);
				}
				else
					mLog.I("Loaded from local cache " + cellName);

				// If stopData is null, it means we couldn't connect or the file doesn't exist.
				// In this case, just keep on trucking.
				if (stopData == null)
					continue;

				while (stopData.skipToElement("Stop"))
				{
					Stop stop = new Stop(stopData);

					// Stops parsed from grid files may carry no system, so this instance is
					// attached to them.
					if (stop.mSystem == null)
						stop.mSystem = this;

					// There are two reasons where we won't add in a Stop to the return:
					// a) If the Stop is within the requested region, but not within the radius.
					//	 If this is the case, then there is a Stop in MUNI.xml that is ouside
					//	 of the Bounds for the Transit System.  Make sure to CORRECT this.
					// b) If the Stop is not in the Bounds, but another Stop is.
					if (bounds.contains(new MapPoint(stop.getLocation())))
					{
						// The stop is counted only when it lies inside the requested bounds.
						stops.add(stop);

						// In the free version the search ends at the first stop inside the bounds.
						if (App.I().isFreeVersion())
							return stops;
					}
					else
						mLog.I(stop.toString() + " in grid, but not in area.");
				}
			}
		}

		return stops;
	}

	/**
	 * This will return the system's Routes from the local cache, fetching and caching
	 * them from the web if they are not cached yet.
	 *
	 * @return A list of all routes for this system.
	 */
	public Result<List<Route>> getRoutes()
	{
		// Timing covers both the cache hit and the web path, and is reported either way.
		StopWatch stopWatch = new StopWatch();

		// The cache key comes from toString(), which is mName. Two systems with the same name
		// share cache files.
		String fileName = toString() + "-Routes.xml";
		List<Route> routes = TreKingCache.getRoutes(fileName);
		Result<List<Route>> result = null;

		if (routes == null)
		{
			// The subclass provides the web result; it is cached only when valid.
			result = getRoutesFromWeb();

			// Only valid results are cached, so a failed web fetch is tried again on the next
			// call.
			if (result.isValid())
				TreKingCache.cacheData(result.getData(), "Routes", fileName);
		}
		else
			result = new Result<List<Route>>(routes);

		trackAction("Get Routes", stopWatch.getElapsedTime());

		return result;
	}

	/**
	 * This will return the Route's Directions from the local cache, fetching and caching
	 * them from the web if they are not cached yet.
	 *
	 * @param route The route to get Direction information for.
	 *
	 * @return List of Direction instances associated with the Route.
	 */
	public Result<List<Direction>> getDirections(Route route)
	{
		StopWatch stopWatch = new StopWatch();

		// The directions cache file is keyed by system name and route.
		String fileName = toString() + "-" + route.toString() + "-Directions.xml";
		List<Direction> directions = TreKingCache.getDirections(fileName);
		Result<List<Direction>> result = null;

		if (directions == null)
		{
			result = getDirectionsFromWeb(route);

			// As in getRoutes, only a valid direction list is written to the cache.
			if (result.isValid())
				TreKingCache.cacheData(result.getData(), "Directions", fileName);
		}
		else
			result = new Result<List<Direction>>(directions);

		trackAction("Get Directions For Route", stopWatch.getElapsedTime());

		return result;
	}

	/**
	 * This will return the Stops for the Route and Direction from the local cache, fetching
	 * and caching them from the web if they are not cached yet.
	 *
	 * @param route The Route to get Stops for.
	 * @param direction The Direction to get Stops for, or null for all.
	 *
	 * @return A list of the Route's Stops.
	 */
	public Result<List<Stop>> getStops(Route route, Direction direction)
	{
		StopWatch stopWatch = new StopWatch();

		// Example: system "A", route "7" and a null direction give "A-7--Stops.xml" with a double
		// dash. This name must stay distinct from any per-direction name.
		String fileName = toString() + "-" + route.toString() + "-";

		if (direction != null)
			fileName += direction.toString();

		fileName += "-Stops.xml";

		// Null from the cache means a miss, which triggers the web fetch.
		List<Stop> stops = TreKingCache.getStops(fileName);
		Result<List<Stop>> result = null;

		if (stops == null)
		{
			result = getStopsFromWeb(route, direction);

			if (result.isValid())
				TreKingCache.cacheData(result.getData(), "Stops", fileName);
		}
		else
			result = new Result<List<Stop>>(stops);

		trackAction("Get Stops", stopWatch.getElapsedTime());

		return result;
	}

	/**
	 * The result is sorted and limited after either branch.
	 */
	public Result<List<Prediction>> getPredictions(Route route, Direction direction, Stop stop, int maxTimes, int timeOffset, boolean allRoutes)
	{
		StopWatch stopWatch = new StopWatch();
		Result<List<Prediction>> result = null;

		// Without allRoutes this defers to the system-specific overload.
		if (!allRoutes)
		{
			result = getPredictions(route, direction, stop, maxTimes, timeOffset);
		}
		else
		{
			List<Prediction> predictions = new ArrayList<Prediction>();

			// With allRoutes set, the route and direction arguments are ignored. Every route and
			// direction recorded on the stop is queried, and invalid sub-results are dropped
			// without failing the whole call.
			for (Route stopRoute : stop.getRoutes())
			{
				for (Direction routeDir : stop.getDirectionsForRoute(stopRoute))
				{
					Result<List<Prediction>> temp = getPredictions(stopRoute, routeDir, stop, maxTimes, timeOffset);

					if (temp.isValid())
						predictions.addAll(temp.getData());
				}
			}

			result = new Result<List<Prediction>>(predictions);
		}

		if (result.isValid())
		{
			List<Prediction> sortedPredictions = result.getData();
			// The list held by the result is sorted in place. With allRoutes, each route was
			// already limited to maxTimes, and the limit below is applied again across the merged
			// list.
			sortPredictionsByTime(sortedPredictions);

			// maxTimes of 0 means no limit. It must not be negative, because size() > maxTimes
			// would then hold and subList(0, maxTimes) would throw. subList returns a view backed
			// by the sorted list.
			if ((maxTimes != 0) && (sortedPredictions.size() > maxTimes))
				result = new Result<List<Prediction>>(sortedPredictions.subList(0, maxTimes));
		}

		trackAction("Get Predictions", stopWatch.getElapsedTime());

		return result;
	}

	public Result<List<Prediction>> getPredictions(Route route, Stop stop, Stop destination, int maxTimes, int timeOffset, boolean allRoutes)
	{
		StopWatch stopWatch = new StopWatch();
		Result<List<Prediction>> result = null;

		// With allRoutes, each route at the stop is queried toward the same destination, and
		// invalid results are skipped.
		if (!allRoutes)
		{
			result = getPredictions(route, stop, destination, maxTimes, timeOffset);
		}
		else
		{
			List<Prediction> predictions = new ArrayList<Prediction>();

			for (Route stopRoute : stop.getRoutes())
			{
				Result<List<Prediction>> temp = getPredictions(stopRoute, stop, destination, maxTimes, timeOffset);

				if (temp.isValid())
					predictions.addAll(temp.getData());
			}

			result = new Result<List<Prediction>>(predictions);
		}

		if (result.isValid())
		{
			List<Prediction> sortedPredictions = result.getData();
			sortPredictionsByTime(sortedPredictions);

			// Same limit rule as the direction overload: 0 means unlimited, and a negative value
			// makes subList throw.
			if ((maxTimes != 0) && (sortedPredictions.size() > maxTimes))
				result = new Result<List<Prediction>>(sortedPredictions.subList(0, maxTimes));
		}

		trackAction("Get Predictions", stopWatch.getElapsedTime());

		return result;
	}

	/* *********************************************************************************************
	 * [PROTECTED] Internal Functionality
	 * ******************************************************************************************* */

	/**
	 * Sorts the given prediction list by their ETA.
	 *
	 * @param predictions The List of Prediction instances to sort.
	 */
	protected void sortPredictionsByTime(List<Prediction> predictions)
	{
		// Collections.sort is stable, so predictions with equal ETAs keep the order in which they
		// were merged.
		Collections.sort(predictions, new Comparator<Prediction>()
			{
				@Override
				public int compare(Prediction o1, Prediction o2)
				{
					// This sorts in ascending order.
					if (o1.getETA() == o2.getETA())
						return 0;
					else
						return o1.getETA() < o2.getETA() ? -1 : 1;
				}
			});
	}

	/**
	 * This is a utility method that will adjust a predicted date based on the
	 * specified offset.
	 *
	 * @param time The time to adjust, in milliseconds.
	 * @param offsetMinutes The minute offset to adjust the predicted time by.
	 *
	 * @return A new time in millisconds.
	 */
	protected long offsetPredictedTime(long time, int offsetMinutes)
	{
		// I cannot in good faith return a value BEFORE now, if that's the case, then we should
		// just return now.
		long currTime = System.currentTimeMillis();
		// Example: a prediction 10 minutes from now with an offset of 3 gives now + 7 minutes.
		// With an offset of 15 it is clamped to now. The product is computed in int, so
		// offsetMinutes must stay within about ±35791 (2^31 / 60000). A negative offset moves the
		// time later.
		return Math.max(currTime, time - (offsetMinutes * 1000 * 60));
	}

	private Point getGridCoordinates(MapPoint point)
	{
		// So, we have the max point.  This lets us know the range of both latitude and longitude.
		// This tells us what our dimensions are, assuming that they are all equal.  So, we need
		// to get the % from the first to the point for both latitude and longitude.  Then,
		// that tells us which cell the point is in.
		MapPoint minPoint = mBounds.getMinPoint();
		// mBounds must already be set, either by fromXmlData or by cacheGridInformation. This is
		// dereferenced without a check.
		double xRange = mBounds.getLatitudeSpan();
		double yRange = mBounds.getLongitudeSpan();

		double xDiff = point.getLat() - minPoint.getLat();
		double yDiff = point.getLon() - minPoint.getLon();

		// Example: with bounds from latitude 37.70 to 37.80, a point at 37.755 gives 0.55 and
		// lands in cell 55. If the span is zero, 0/0 yields NaN. NaN fails both range tests and
		// (int) NaN is 0, so the point falls in cell 0.
		double xPercent = xDiff / xRange;
		double yPercent = yDiff / yRange;

		// Our breakdowns are different.  Basically, when we go from 0.99 to 1.00, the 1.00
		// will overflow outside of the array.  That needs to be fixed.
		if (xPercent < 0)
			xPercent = 0.0;
		else if (xPercent >= 1.0)
			xPercent = 0.99f;
		if (yPercent < 0)
			yPercent = 0.0;
		else if (yPercent >= 1.0)
			yPercent = 0.99f;

		int x = (int)(xPercent * (double)NUM_CELLS);
		int y = (int)(yPercent * (double)NUM_CELLS);

		// The grid's first index is the longitude cell, the second the latitude cell.
		return new Point(y, x);
	}

	private String getGridCellFileName(int x, int y)
	{
		// The file name format must match between writing the grid and looking up cells in
		// findStopsInArea.
		return "Cell-" + x + "-" + y + ".xml";
	}

	private File getStopInfoFile(File parentDir, String id)
	{
		try
		{
			int num = Integer.parseInt(id);

			// Integer division buckets IDs in blocks of 1000. Example: "12345" gives
			// 12000-12999/Stop-12345.xml. Division truncates toward zero, so "-1500" gives
			// -1000--1.
			int dir1 = 1000 * (num / 1000);
			int dir2 = dir1 + 999;

			String folderName = dir1 + "-" + dir2;
			File newParent = new File(parentDir, folderName);

			// mkdir creates only this one level, so parentDir must already exist.
			// cacheIndividualStopInformation ensures this before calling.
			if (!newParent.exists() && !newParent.mkdir())
				mLog.I("Failed to make subfolder " + newParent);

			String stopFileName = "Stop-" + id + ".xml";

			return new File(newParent, stopFileName);
		}
		catch (NumberFormatException e)
		{
			// Failed to parse the int, so the file goes in parentDir itself.
			return new File(parentDir, "Stop-" + id + ".xml");
		}
	}

	/**
	 * This will update the given Stop to include information for the specified Route's Directions.
	 *
	 * @param stop The Stop being updated.
	 * @param route The Route that is serving the Stop.
	 *
	 * @return True if a Direction serving the Stop was found and false otherwise.
	 */
	protected boolean updateDirectionForRouteAtStop(Stop stop, Route route)
	{
		// Find Stop, Route, Direction.
		Result<List<Direction>> directions = getDirections(route);

		// A route with no direction serving the stop returns false.
		for (Direction direction : directions.getData())
		{
			Result<List<Stop>> stops = getStops(route, direction);

			// Only the first direction whose stop list contains the stop is recorded. Membership
			// depends on Stop.equals.
			if (stops.getData().contains(stop))
			{
				stop.addRouteDirection(route, direction);
				return true;
			}
		}

		return false;
	}

	protected void trackAction(String action, long value)
	{
		// A null route makes the label the system name alone.
		trackAction(action, null, value);
	}

	protected void trackAction(String action, Route route, long value)
	{
		// The label is the system name, or "name:route" when a route is given.
		String label = mName;

		if (route != null)
			label += ":" + route.toString();

		// The value passed is the elapsed time supplied by the caller.
		Analytics.I().trackEvent("Transit System Api Request", action, label, value);
	}

	/* *********************************************************************************************
	 * [ABSTRACT] System Specific Abstraction APIs
	 * ******************************************************************************************* */

	/**
	 * This will ask the TransitSystem to get a list of Routes from the web.
	 *
	 * @return The list of Routes requested or null on error.
	 */
	protected abstract Result<List<Route>> getRoutesFromWeb();

	/**
	 * This will get the Direction information for the requested Route from the web.
	 *
	 * @param route The route to get Direction information for.
	 *
	 * @return List of Direction instances associated with the Route or null on error.
	 */
	protected abstract Result<List<Direction>> getDirectionsFromWeb(Route route);

	/**
	 * This will return a list of stops for the requested Route from the web.
	 *
	 * @param route The Route to get Stops for.
	 * @param direction The Direction to get Stops for.
	 *
	 * @return A list of the Route's Stops or null on error.
	 */
	protected abstract Result<List<Stop>> getStopsFromWeb(Route route, Direction direction);

	/**
	 * Holds the stops assigned to one cell during cacheGridInformation.
	 */
	private class GridCell
	{
		/**
		 * Filled only through the grid built in cacheGridInformation.
		 */
		public Vector<Stop> Stops;

		public GridCell()
		{
			Stops = new Vector<Stop>();
		}
	}
}
