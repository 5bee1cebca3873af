/*
 * Adapts one bus operator's web endpoints to the GeneralTransitSystem interface. Routes,
 * directions, stops, arrival predictions, vehicle positions and route traces are fetched by
 * POSTing small JSON bodies through getInputStream and reading the "d" member of each JSON reply,
 * while service alerts come from an RSS feed. Stops and predictions need a numeric direction code
 * from getDirectionURLCode, so the direction names built while loading directions and all stops
 * are normalized to the spellings that method recognizes. Predictions come from two requests,
 * arrivals and departures, which are merged and sorted by time. updateDirectionsForRoutesAtStops
 * wipes and re-uploads this system's routes and stops to the app's server before handing off to
 * the superclass.
 */
package trek.lib;

import core.lib.CacheDirectory;
import core.lib.DateTime;
import core.lib.FileHelper;
import core.lib.MapPoint;
import core.lib.Net;
import core.lib.StopWatch;
import core.lib.analytics.Analytics;
import core.lib.hack.Result;
import core.lib.log.Logger;
import core.lib.xml.XmlData;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

public class Pace extends GeneralTransitSystem
{
	
	//
	// Pace Service Unavailable
	//
    private final static String MSG_ERROR_SUM = "Service Unavailable";
    private final static String MSG_ERROR_DES = "Connected to the Pace service but was unable to load data.\n\nThe service is likely unavailable at the moment. Please try again later.\n\nIf this issue persists, contact the developer for help.";
	
	private final static Logger mLog = Logger.getLogger();
	
	/**
	 * getServiceAlerts appends the route's short name to this, not its ID.
	 */
	private final static String ALERT_URL = "http://www.pacebus.com/sub/general/rss-feed_single_route.asp?Route=";
		
    /**
     * Base of every JSON endpoint; each loader appends a page and method name such as
     * Arrivals.aspx/getRoutes or GoogleMap.aspx/getVehicles.
     */
    private final static String URL = "http://tmweb.pacebus.com/TMWebWatch/";
    
	public Pace(City city, XmlData data)
	{
		super(city, data);
	}
	
	@Override
	public int getSupportedFeatures()
	{
		// Keeps whatever the superclass supports and adds the four flags whose overrides are
		// implemented below: live predictions, vehicle locations, route paths and service alerts.
		int fList = super.getSupportedFeatures();
		
		fList |= API_LIVE_DATA | API_VEHICLE_LOCATIONS;
		fList |= API_ROUTE_PATHS | API_SERVICE_ALERTS;
		
		return fList;
	}

	@Override
	public boolean hackSupportsDestinationAlerts()
	{
		return false;
	}

	@Override
	public String getRouteFormat(Route route)
	{
		return "Route " + route.getShortName();
	}
	
	@Override
	protected Result<List<Route>> getRoutesFromWeb()
	{
    	String getRoutesUrl = URL + "Arrivals.aspx/getRoutes";
    	
    	// getRoutes takes no parameters, so a null body makes getInputStream send an empty
    	// fixed-length POST.
    	InputStream resp = getInputStream(getRoutesUrl, null);
    	if(resp == null)
    		return new Result<List<Route>>(TrekStrings.MESSAGE_NETWORK_ERROR);
    	
    	StringBuilder json = FileHelper.getData(resp);
    	if(json == null)
    		return new Result<List<Route>>(TrekStrings.MESSAGE_NETWORK_ERROR);
    	
    	try
    	{
	    	List<Route> routes = new ArrayList<Route>();
	    	
	    	String jsonString = json.toString();
	    	JSONObject jsonObj = new JSONObject(jsonString);

	    	// A null "d" is treated as a system with no routes and returned as a valid empty list,
	    	// not as an error.
	    	if(jsonObj.isNull("d"))
	    		return new Result<List<Route>>(routes);
	    	
	    	JSONArray array = jsonObj.getJSONArray("d");
	    	for(int n = 0; n < array.length(); n++)
	    	{
	    		JSONObject route = array.getJSONObject(n);
	    		String fullName = route.getString("name");
	    		// Names are split at the first hyphen: "12 - Main St" gives short name "12" and
	    		// long name "Main St". A name without a hyphen makes indexOf return -1,
	    		// substring(0, -1) throws, and the catch turns the whole load into a
	    		// service-unavailable error.
	    		int sepIndex = fullName.indexOf('-');
	    		String shortName = fullName.substring(0, sepIndex).trim();
	    		String longName = fullName.substring(sepIndex + 1).trim();
	    		String id = route.getString("id");
	    		
	    		routes.add(new Route(mID, id, shortName, longName));
	    	}
	    	
    		return new Result<List<Route>>(routes);
    	}
    	catch (Exception e)
    	{
			mLog.X("Error downloading PACE routes from " + URL, e);
			
			// The report carries the exception text and is flagged Silent before being submitted;
			// the user still receives the service-unavailable Result below.
			TreKingBugReportInfo bugReport = new TreKingBugReportInfo();
			bugReport.Description = "Pace error loading routes:\n";
			bugReport.Description += Logger.printException(e);
			bugReport.Silent = true;
			TreKing.I().submitBugReport(bugReport);
			
			return new Result<List<Route>>(MSG_ERROR_SUM, MSG_ERROR_DES);
    	}
	}
	
	@Override
	protected Result<List<Direction>> getDirectionsFromWeb(Route route)
	{
		String dirUrl = URL + "Arrivals.aspx/getDirections";
		
		String postBody = "{routeID: " + route.getID() + "}";
				
		InputStream resp = getInputStream(dirUrl, postBody);
		
    	if(resp == null)
    		return new Result<List<Direction>>(TrekStrings.MESSAGE_NETWORK_ERROR);
    	
    	StringBuilder json = FileHelper.getData(resp);
    	
    	JSONArray dirs;
    	
    	if(json == null)
    		return new Result<List<Direction>>(TrekStrings.MESSAGE_NETWORK_ERROR);
    	
    	try
    	{
    		List<Direction> directions = new ArrayList<Direction>();
    	
    		JSONObject jsonObj = new JSONObject(json.toString());
    		
    		if(jsonObj.isNull("d"))
    			return new Result<List<Direction>>(directions);
    		
    		dirs = jsonObj.getJSONArray("d");
    		for(int n = 0; n < dirs.length(); n++)
    		{
    			JSONObject dobj = dirs.getJSONObject(n);
    			String dir = dobj.getString("name");
    			
    			// The value "Counterclo" is expanded because getDirectionURLCode only recognizes
    			// "Counter-Clockwise"; without this, stops and predictions for that direction
    			// would be requested with no direction code.
    			if(dir.equals("Counterclo"))
    				dir = "Counter-Clockwise";
    			
    			directions.add(new Direction(dir));
    		}
    		
    		return new Result<List<Direction>>(directions);
    		
    	}
    	catch (Exception e)
    	{
			mLog.X("Error downloading PACE directions from " + dirUrl, e);
			
			TreKingBugReportInfo bugReport = new TreKingBugReportInfo();
			bugReport.Description = "Pace error loading directions:\n";
			bugReport.Description += "JSON Data: \n\n";
			// json is non-null here, since the null case returned before the try, so the raw reply
			// can be attached to the report.
			bugReport.Description += json.toString();
			bugReport.Description += Logger.printException(e);
			bugReport.Silent = true;
			TreKing.I().submitBugReport(bugReport);
			
			return new Result<List<Direction>>(MSG_ERROR_SUM, MSG_ERROR_DES);
    	}
	}

	@Override
	protected Result<List<Stop>> getStopsFromWeb(Route route, Direction direction)
	{
		String stopsUrl = URL + "Arrivals.aspx/getStops";
		
		// The direction is sent as its numeric code, not its name; an unrecognized name yields
		// null, which string concatenation writes into the body as the text null.
		String dirCode = getDirectionURLCode(direction);
		String postBody = "{routeID: " + route.getID() + ", directionID: " + dirCode + "}";
		
		InputStream resp = getInputStream(stopsUrl, postBody);
		
		if(resp == null)
			return new Result(TrekStrings.MESSAGE_NETWORK_ERROR);
		
    	StringBuilder json = FileHelper.getData(resp);
    	
    	if(json == null)
    		return new Result(TrekStrings.MESSAGE_NETWORK_ERROR);
    	
    	try
    	{
    		String jsonstr = json.toString();
    		
	    	JSONObject jsonObj = new JSONObject(jsonstr);
	    
	    	// Unlike routes and directions, a missing "d" here is reported as a network error
	    	// rather than an empty list.
	    	if(jsonObj.isNull("d"))
	    	{
	    		return new Result(TrekStrings.MESSAGE_NETWORK_ERROR);
	    	}
	    	
	    	JSONArray stops = jsonObj.getJSONArray("d");
	
	    	
	    	Vector<Stop> sList = new Vector<Stop>();
	    	
	    	for(int n = 0; n < stops.length(); n++)
	    	{
	    		JSONObject stopObj = stops.getJSONObject(n);
	    		
	    		String name = stopObj.getString("name");
	    		String id = stopObj.getString("id");
	    		
	    		Stop stop = new Stop(this, id, name);
	    		// Each stop records only the route and direction it was requested for and gets no
	    		// location; getAllStopsForRoute is where stops receive coordinates.
	    		stop.addRouteDirection(route, direction);
	    		
	    		sList.add(stop);
	    	}
	    	
	    	return new Result<List<Stop>>(sList);
    	}
    	catch(Exception e)
    	{
    		mLog.X("Failed to load stops with URL=" + stopsUrl, e);
    		
    		TreKingBugReportInfo bugReport = new TreKingBugReportInfo();
    		bugReport.Description = "Pace error loading stops:\n";
			bugReport.Description += Logger.printException(e);
			bugReport.Description += "\n\nData:\n" + json.toString();
			bugReport.Silent = true;
			TreKing.I().submitBugReport(bugReport);
    		
			return new Result<List<Stop>>(MSG_ERROR_SUM, MSG_ERROR_DES);
    	}
	}
	
	@Override
	public Result<List<Prediction>> getPredictions(Route route, Direction direction, Stop stop, 
			int minutes, int walkingTimeMins)
	{
		// One shared instant is passed to both requests so arrival and departure times are
		// resolved against the same "now" and stay comparable once merged.
		Calendar now = Calendar.getInstance();
				
		// The same stop-times endpoint is asked twice, first for arrival times and then for
		// departure times.
		Result<List<Prediction>> arrRes = getPreds(route, direction, stop, minutes, 
				walkingTimeMins, true, now);
		
		Result<List<Prediction>> depRes = getPreds(route, direction, stop, minutes, 
				walkingTimeMins, false, now);
		
		// If either side failed or came back empty, the other result is returned as is; when both
		// are invalid, the arrival result and its error are returned.
		if(!depRes.isValid() || depRes.getData().isEmpty())
		{
			return arrRes;
		}
		
		if(!arrRes.isValid() || arrRes.getData().isEmpty())
		{
			return depRes;
		}
		
		// Combine the arrival and departure predictions
		HashSet<Prediction> allPreds = new LinkedHashSet<Prediction>();
		allPreds.addAll(arrRes.getData());
		allPreds.addAll(depRes.getData());
		
		// Turn the combined predictions back into a List
		List<Prediction> predList = new ArrayList<Prediction>(allPreds);
		
		// Sort the predictions list
		sortPredictionsByTime(predList);
		
		return new Result<List<Prediction>>(predList);
	}
	
	/**
	 * Loads the arrival or departure times for a stop, limited to the given number of predictions.
	 */
	private Result<List<Prediction>> getPreds(Route route, Direction direction, Stop stop, 
			int minutes, int walkingTimeMins, boolean useArrivalTimes, Calendar now)
	{
		mLog.I("Getting Pace prediction for " + route + " " + stop);
		
		String dirCode = getDirectionURLCode(direction);
				
		// useArrivalTimes is written as the literal true or false, selecting which set of times
		// the endpoint returns.
		String postBody = "{routeID: " + route.getID() + ", directionID: " + dirCode;
		postBody += ", stopID: " + stop.getID() + ", useArrivalTimes: " + useArrivalTimes + "}";
		
		InputStream resp = getInputStream(URL + "Arrivals.aspx/getStopTimes", postBody);
		
    	if(resp == null)
    		return new Result<List<Prediction>>(TrekStrings.MESSAGE_NETWORK_ERROR);
    	
    	StringBuilder json = FileHelper.getData(resp);
    	
    	if(json == null)
    		return new Result<List<Prediction>>(TrekStrings.MESSAGE_NETWORK_ERROR);
    	
    	String jsonText = json.toString();
    	
    	try
    	{
    		Vector<Prediction> predictions = new Vector<Prediction>();
    		Result<List<Prediction>> res = new Result<List<Prediction>>(predictions);
    		
        	JSONObject jobj = new JSONObject(jsonText);
        	// Each missing level of the reply, whether d, routeStops, stops or crossings, yields a
        	// valid empty list rather than an error.
        	if(jobj.isNull("d"))
        		return res;
        	
        	JSONObject routeData	 = jobj.getJSONObject("d");
        	if(routeData.isNull("routeStops"))
        		return res;
        	
        	JSONArray steps = routeData.getJSONArray("routeStops");
        	if(steps.length() == 0)
        		return res;
        	
        	// Only the first routeStops entry and the first stop inside it are read; any further
        	// entries are ignored.
        	JSONObject stepData = steps.getJSONObject(0);
        	
        	if(stepData.isNull("stops"))
        		return res;
        	
        	JSONObject stops = stepData.getJSONArray("stops").getJSONObject(0);
        	
        	if(stops.isNull("crossings"))
        		return res;
        	
        	JSONArray crossings = stops.getJSONArray("crossings");
        	
        	mLog.I("Now: " + now.getTime().toString());
        	
        	for(int n = 0; n < crossings.length(); n++)
        	{
        		JSONObject	crossObj = crossings.getJSONObject(n);
        		
        		boolean isPredicted = false;
        		String timesText = null;
        		// A live predicted time is preferred and the scheduled time is the fallback;
        		// isPredicted records which one was used.
        		if(crossObj.isNull("predTime"))
        		{
        			timesText = crossObj.getString("schedTime");
        		}
        		else
        		{
	        		isPredicted = true;
	        		timesText = crossObj.getString("predTime");
        		}
        			
        		Date dt;
        		
        		try 
        		{
        			// Process the different time formats
        			if(timesText.contains(" "))
        			{
        				dt = DateFormat.getTimeInstance(DateFormat.SHORT).parse(timesText);
        			}
        			else
        			{
        				dt = DateTime.parseDateTime(timesText, "hh:mm");
        				if(dt == null)
        					continue;
        			}
        			
        			
        		} 
        		catch (Exception e) 
        		{
        			// A crossing whose time cannot be read is logged and skipped; the remaining
        			// crossings are still processed.
        			mLog.X("Could not parse " + timesText + " to time.", e);
        			continue;
        		}

				// Create a new calendar object to be set to the arrival time
				// of this bus.
				Calendar arrivalCal = (Calendar) now.clone();
    			arrivalCal.set(Calendar.MINUTE, dt.getMinutes());
    			arrivalCal.set(Calendar.HOUR_OF_DAY, dt.getHours());
    			
    			// If the time lies in the past, move it forward in 12 hour steps
    			// until it no longer does.
    			{
    				// Stepping by 12 hours places a time that carries no AM or PM on its next
    				// occurrence: with now at 13:00 and text read as 01:30, today's 01:30 is
    				// before now, so it becomes 13:30.
    				while(arrivalCal.before(now))
                	{
                		arrivalCal.add(Calendar.HOUR_OF_DAY, 12);
                		mLog.I(arrivalCal.getTime().toString());
                	}
    			}
    			
				mLog.I(arrivalCal.getTime().toString());
				
    			Date arrivalDt = arrivalCal.getTime();
    			
            	mLog.I("As Date: " + arrivalDt.toString());
            	
            	// The time is rebuilt on today's date from the hour and minute the loop produced,
            	// discarding any day the loop crossed, and at most one day is added back below.
            	// With now at 23:50 and a time of 00:10, the loop reaches tomorrow 00:10, this
            	// resets it to today 00:10, and the check moves it to tomorrow.
            	Calendar arrivalTime = (Calendar) now.clone();
    			arrivalTime.set(Calendar.MINUTE, arrivalDt.getMinutes());
    			arrivalTime.set(Calendar.HOUR_OF_DAY, arrivalDt.getHours());
    			
        		mLog.I("Future: " + arrivalTime.getTime().toString());
        		
				if(arrivalTime.before(now))
				{
					mLog.I("Future is before current, must be past 12AM, wrapping.");
					
					// add carries over into the month and year, e.g. from the 31st to the 1st
					// of the next month.
					arrivalTime.add(Calendar.DATE, 1);
					
					mLog.I("New future time: " + arrivalTime.getTime().toString());
				}
        		
	        	// Both are epoch milliseconds; the prediction stores the request instant alongside
	        	// the expected time.
	        	long millis = now.getTimeInMillis();
	        	long futureMillis = arrivalTime.getTimeInMillis();
	    			
        		// Subtract the walking time, but never go earlier than the current time
	        	futureMillis -= walkingTimeMins * 60 * 1000;
	        	futureMillis = Math.max(millis, futureMillis);
	        	
	        	futureMillis = DateTime.trimSeconds(futureMillis);
  
	        	Prediction pred = new Prediction(stop, route, millis, futureMillis, 
	        			null, isPredicted);  
	        	
	        	// Marks the entry so arrivals and departures can still be told apart after
	        	// getPredictions merges them.
	        	pred.setIsDeparture(!useArrivalTimes);
        		
	        	predictions.add(pred);
    			
    			// minutes works as a maximum count of predictions, not a time span: with 3, the
    			// loop stops after the third entry. Because the size is at least 1 when checked, a
    			// value of 0 or less never matches and every crossing is kept.
    			if(predictions.size() == minutes) 
    				break;

        	}
        	return new Result<List<Prediction>>(predictions);
    	}
    	catch(Exception e)
    	{
    		mLog.X("Failed to load predictions for stop " + stop.toString(), e);
    		
    		TreKingBugReportInfo bugReport = new TreKingBugReportInfo();
    		bugReport.Description = "Pace error loading predictions:\n\n";
			bugReport.Description += Logger.printException(e) + "\n\n";
			bugReport.Description += "URL: " + URL + "Arrivals.aspx/getStopTimes\n\n";
			// An empty reply is noted explicitly; an empty string also makes the JSONObject
			// constructor throw, which is one way to reach this catch.
			if(jsonText.length() == 0)
				bugReport.Description += "Data is empty";
			else
				bugReport.Description += "Data: " + jsonText;

			bugReport.Silent = true;
			TreKing.I().submitBugReport(bugReport);
    		
			return new Result<List<Prediction>>(MSG_ERROR_SUM, MSG_ERROR_DES);
    	}
	}
	
	@Override
	public Vector<Ride> getAllBusesForRoute(Route route)
	{
		// The elapsed time is reported through trackAction only when the vehicles were parsed.
		StopWatch timer = new StopWatch();
		
    	String theWebService = URL + "GoogleMap.aspx/getVehicles";
    	
    	String postBody = "{routeID: " + route.getID() + "}";
    	
		InputStream resp = getInputStream(theWebService, postBody);
 
    	// This method and the map loaders below return null on failure rather than an error
    	// Result, so callers must treat null as no data.
    	if(resp == null)
    		return null;
    	
    	try
    	{
        	StringBuilder sb = FileHelper.getData(resp);
        	// A null from FileHelper.getData makes toString throw inside the try, which the catch
        	// turns into a null return.
        	String json = sb.toString();
        	
        	JSONObject jobj = new JSONObject(json);
        	JSONArray buses = jobj.getJSONArray("d");
    		
    		Vector<Ride> rides = new Vector<Ride>();
    		for(int n = 0; n < buses.length(); n++)
    		{
    			JSONObject bus = buses.getJSONObject(n);
    			
        		double lat = bus.getDouble("lat");
        		double lon = bus.getDouble("lon");
        		int heading = bus.getInt("heading");
        		String tag = bus.getString("propertyTag");
        		MapPoint loc = new MapPoint(lat, lon);
        		
        		// nextStop is optional in the reply and stays null when absent. The property tag
        		// is passed on its own and also in the label, so tag 1234 gives "Bus #1234".
        		String nextStop = null;
        		if(!bus.isNull("nextStop"))
        			nextStop = bus.getString("nextStop");
 
        		rides.add(new Ride(mID, route, tag, nextStop, "Bus #" + tag, loc, heading));
    		}
    		
    		trackAction("Get Vehicles", route, timer.getElapsedTime());
    		
    		return rides;
    	}
    	catch(Exception e)
    	{
    		mLog.X("Error getting vehicles for route " + route, e);
    	}
    	
    	return null;
	}
	
	@Override
	public List<ServiceAlert> getServiceAlerts(Route route)
	{
		StopWatch timer = new StopWatch();
		
    	// The feed is keyed by the short name that getRouteFormat also displays, not by the route
    	// ID that the JSON endpoints use.
    	String alertUrl = ALERT_URL + route.getShortName();
    	
		// Fetched with Net.getInputStream, bypassing this class's POST helper and its JSON
		// headers.
		InputStream resp = Net.getInputStream(alertUrl);
		
		if(resp == null)
    		return null;
    	
    	try
    	{
    		XmlData data = new XmlData(resp);
    		
    		List<ServiceAlert> alerts = new ArrayList<ServiceAlert>();
    		// Each item element under channel becomes one alert; the loop ends when skipToElement
    		// finds no further item.
    		while(data.skipToElement("item", "channel"))
    		{
    			String title = data.getValue("title");
    			
    			String link = data.getValue("link");
    			// The link is escaped before it goes inside the double-quoted href, so a quote or
    			// angle bracket in it cannot end the attribute early.
    			String href = "<a href=\"" + escapeHtmlAttribute(link) + "\">Alert Details</a>";
    			
    			String html = data.getValue("description");
    			
    			alerts.add(new ServiceAlert(title, href, html, 0, false, 0, false));
    		}
    		
    		Analytics.I().trackEvent("Transit System Api Request", "Get Service Alerts",
    				mName, timer.getElapsedTime());

    		return alerts;
    	}
    	catch(XmlPullParserException e)
    	{
    		mLog.I("Failed to get xml data from alert url for route " + route);
    	}
    	
    	return null;
	}
	
	private static String escapeHtmlAttribute(String value)
	{
		// String.valueOf turns a null link into the text "null" instead of throwing. Each of the
		// five characters handled below becomes its entity, so a&b"c becomes a&amp;b&quot;c; every
		// other character is copied unchanged.
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder(text.length());
		for(int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			switch(c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	@Override
	public TreeMap<String, Stop> getAllStopsForRoute(Route route)
	{
		mLog.I("Getting all stops for route " + route);

		
    	String stopsUrl = URL + "GoogleMap.aspx/getStops";
    	
    	String postBody = "{routeID: " + route.getID() + "}";
    	
		InputStream resp = getInputStream(stopsUrl, postBody);
 
    	if(resp == null)
    		return null;
    	
    	try
    	{
    		// Keyed by stop ID, so a stop listed once per direction is kept only once, holding the
    		// direction of its last occurrence in the reply.
    		TreeMap<String, Stop> stops = new TreeMap<String, Stop>();

    		
        	StringBuilder sb = FileHelper.getData(resp);
        	String json = sb.toString();
        	
        	JSONObject jobj = new JSONObject(json);
        	JSONArray stopArray = jobj.getJSONArray("d");
    		
    		for(int n = 0; n < stopArray.length(); n ++)
    		{
    			JSONObject stopObj = stopArray.getJSONObject(n);
    			
    			String name = stopObj.getString("stopName");
    			String id = stopObj.getString("stopID");
    			double lat = stopObj.getDouble("lat");
    			double lon = stopObj.getDouble("lon");
    			String dir = stopObj.getString("directionName");
    			
    			// Same expansion as in getDirectionsFromWeb, so directions attached here match the
    			// names getDirectionURLCode accepts.
    			if(dir.equals("Counterclo"))
    				dir = "Counter-Clockwise";
				
    			Stop stop = new Stop(this, id, name);
    			stop.setLocation(new MapPoint(lat, lon));
				
				// Unlike getStopsFromWeb, the direction comes from each stop's own entry, so one
				// call covers every direction of the route.
				stop.addRouteDirection(route, new Direction(dir));
				
				stops.put(stop.getID(), stop);
    		}
    		
    		return stops;
    	}
    	catch(Exception e)
    	{
    		mLog.X("Failed to load all stops for " + route, e);
    	}
    	
    	return null;
	}

	
	@Override
	public List<RoutePath> getRoutePaths(Route route)
	{
		StopWatch timer = new StopWatch();
		
    	String pathURL = URL + "GoogleMap.aspx/getRouteTrace";
    	
    	String postBody = "{routeID: " + route.getID() + "}";

		InputStream resp = getInputStream(pathURL, postBody);
    	
    	if(resp == null)
    		return null;
    	
    	try
    	{
        	StringBuilder sb = FileHelper.getData(resp);
        	String json = sb.toString();
        	
        	JSONObject jobj = new JSONObject(json);
        	// All polylines in the reply become segments of one RoutePath, so a successful call
        	// returns a list holding exactly one path.
        	JSONObject pathObj = jobj.getJSONObject("d");    		
    		
    		RoutePath rPath = new RoutePath(route);
    		
    		JSONArray paths = pathObj.getJSONArray("polylines");
    		for(int n = 0; n < paths.length(); n++)
    		{
    			JSONArray splinePath = paths.getJSONArray(n);
    			
    			List<MapPoint> segPath = new ArrayList<MapPoint>(splinePath.length());
    			for(int i = 0; i < splinePath.length(); i++)
    			{
    				JSONObject obj = splinePath.getJSONObject(i);
    				
    				double lat = obj.getDouble("lat");
    				double lon = obj.getDouble("lon");
    				
    				segPath.add(new MapPoint(lat, lon));
    			}
    			
    			rPath.addSegment(segPath);
    		}
    		
			List<RoutePath> rPaths = new ArrayList<RoutePath>();
			rPaths.add(rPath);
			
			trackAction("Get Route Paths", route, timer.getElapsedTime());
			return rPaths;
			
    	}
    	catch(Exception e)
    	{
    		mLog.X(mName + " failed to get route paths for " + route, e);
    	}

    	return null;
	}
	
	@Override
	public int getStopIcon()
	{
		return R.drawable.stop_pace;
	}
	
	/**
	 * Turns a direction's display name into the code the endpoints expect. The names "1" and "2"
	 * map to codes 5 and 6, not to themselves. Any other name logs a warning and returns null.
	 */
	private String getDirectionURLCode(Direction direction)
	{
		if(direction == null)
		{
			mLog.E("Direction is null! Stack:\n" + Logger.printStackTrace());
		}
		
		String dir = direction.toString();
		
		if(dir.equals("East"))
			return "1";
		
		if(dir.equals("North"))
			return "2";
		
		if(dir.equals("South"))
			return "3";
		
		if(dir.equals("West"))
			return "4";

		if(dir.equals("1"))
			return "5";
		
		if(dir.equals("2"))
			return "6";
	
		if(dir.equals("Inbound"))
			return "7";
		
		if(dir.equals("Outbound"))
			return "8";
		
		if(dir.equals("Clockwise"))
			return "9";
		
		// Must match the "Counterclo" expansion in getDirectionsFromWeb and getAllStopsForRoute,
		// which produces this exact text.
		if(dir.equals("Counter-Clockwise"))
			return "10";
		
		mLog.W("getDirectionURLCode failed!");
		mLog.W("The direction \"" + dir + "\" is not recognized!");
		
		return null;
	}
	
	
	
	@Override
	public void updateDirectionsForRoutesAtStops()
	{		
		// Logging is set to INFO and file logging turned off for the length of this run.
		mLog.setLogLevel(android.util.Log.INFO);
		Logger.setFileLogging(false);
		
		CacheDirectory.I().delete();
		
		// Routes and stops for this system ID are deleted on the app's server before anything is
		// inserted, so the inserts below rebuild both from current data. A failed delete is only
		// logged, and the run continues.
		String delRoutesUrl = TreKing.I().getServerURL() + 
				"CustomUpdate.aspx?Action=DeleteRoutes&TS=" + mID;
		
		mLog.I("Deleting existing routes for this TransitSystem");
		
		HttpURLConnection conn = Net.getConnection(delRoutesUrl);
		
		try
		{
			int code = conn.getResponseCode();
			if(code != HttpURLConnection.HTTP_OK)
			{
				mLog.W("    - FAILED: " + conn.getResponseMessage());
			}
		}
		catch (IOException e)
		{
			mLog.X("Failed to delete stops at " + delRoutesUrl, e);
		}
		
		String delStopsUrl = TreKing.I().getServerURL() + 
				"CustomUpdate.aspx?Action=DeleteStops&TS=" + mID;
		
		mLog.I("Deleting existing stops for this TransitSystem");
		
		conn = Net.getConnection(delStopsUrl);
		
		try
		{
			int code = conn.getResponseCode();
			if(code != HttpURLConnection.HTTP_OK)
			{
				mLog.W("    - FAILED: " + conn.getResponseMessage());
			}
		}
		catch (IOException e)
		{
			mLog.X("Failed to delete stops at " + delStopsUrl, e);
		}
		
		Map<String, Stop> allStops = new HashMap<String, Stop>();
		
		List<Route> routes = getRoutes().getData();
		for(Route r : routes)
		{
			// failed starts true so the do-while body runs at least once. The request repeats
			// until the server answers 200, and an IOException ends the retries for this route,
			// which then moves on to its stops.
			boolean failed = true;

			String insertUrl = TreKing.I().getServerURL() + 
					"CustomUpdate.aspx?Action=InsertRoute";
			
			// Each value is URL-encoded into a form body, so a long name containing spaces is sent
			// with plus signs in their place.
			String fmt = "TS=" + mID + "&Rt=%s&Sn=%s&Ln=%s";
			
			try
			{
				do
				{
					mLog.I("Updating " + r);
					conn = Net.getConnection(insertUrl);
					
					conn.setDoOutput(true);
					OutputStream os = conn.getOutputStream();
					
					OutputStreamWriter writer = new OutputStreamWriter(os);
					
					String body = String.format(fmt, URLEncoder.encode(r.getID(), "UTF-8"),
							URLEncoder.encode(r.getShortName(), "UTF-8"), URLEncoder.encode(r.getLongName(), "UTF-8"));
					writer.write(body);
					writer.close();
					
					int code = conn.getResponseCode();
					failed = (code != HttpURLConnection.HTTP_OK);
					
					if(failed)
					{
						mLog.W("--FAILED--");
					}
				}
				while(failed);
			}
			catch (IOException e)
			{
				mLog.X("Failed to get connection response.", e);
			}
			
			// Get stops for a route
			TreeMap<String, Stop> tempAllStops = null;
			// getAllStopsForRoute returns null on any failure, so this loop keeps asking until a
			// map comes back.
			do
			{
				tempAllStops = getAllStopsForRoute(r);
			}
			while(tempAllStops == null);
			
			// A stop from a later route replaces an earlier entry with the same ID, so a stop
			// shared by two routes keeps only the last route's direction.
			allStops.putAll(tempAllStops);
		}
		
		// Stops are uploaded only after every route has been inserted, and the superclass step
		// runs last.
		updateAllStops(allStops);
		
		super.updateDirectionsForRoutesAtStops();
	}
	
	private void updateAllStops(Map<String, Stop> stops)
	{
		String insertUrl = TreKing.I().getServerURL() + 
				"CustomUpdate.aspx?Action=InsertStop";
		
		// %f writes latitude and longitude with six decimal places.
		String fmt = "TS=" + mID + "&St=%s&Nm=%s&Lt=%f&Ln=%f";
		
		List<Stop> allStops = new ArrayList<Stop>(stops.values());
		
		for(int n = 0; n < allStops.size(); n++)
		{
			boolean failed = true;
			
			Stop stop = allStops.get(n);
			
			try
			{
				do
				{
					HttpURLConnection conn = Net.getConnection(insertUrl);
					
					conn.setDoOutput(true);
					OutputStream os = conn.getOutputStream();
					
					OutputStreamWriter writer = new OutputStreamWriter(os);
					
					MapPoint point = new MapPoint(stop.getLocation());
					
					double lat = point.getLat();
					double lon = point.getLon();
					
					String body = String.format(fmt, URLEncoder.encode(stop.getID(), "UTF-8"),
							URLEncoder.encode(stop.toString(), "UTF-8"), lat, lon);
					writer.write(body);
					writer.close();
					
					// Progress uses n + 1 so the last stop reports 100: with 4 stops, the first
					// logs 25.0.
					float percent = ((float)n + 1) / allStops.size();
					percent *= 100;
					
					mLog.I(percent + "% - Updating " + stop + " (" + stop.getID() + ") [" + lat + "," + lon + "]");
					
					int code = conn.getResponseCode();
					failed = (code != HttpURLConnection.HTTP_OK);
					
					if(failed)
					{
						mLog.W("--FAILED--");
					}
				}
				while(failed);
			}
			catch (IOException e)
			{
				mLog.X("Failed to get connection response.", e);
			}
		}
	}
	
	@Override
	public String getSystemMapURL()
	{
		return "http://www.pacebus.com/sub/schedules/system_map.asp";
	}


	@Override
	public boolean usesDirectionsToLoadStops()
	{
		// Returning true matches getStopsFromWeb, whose request needs a direction code.
		return true;
	}
	
	/** Web Access **/
	
	private InputStream getInputStream(String urlStr, String postBody)
	{
		// Every JSON endpoint goes through here as a POST with a JSON content type. A null body is
		// sent as an empty fixed-length request, and any non-200 status or exception yields null.
		InputStream is = null;
		try
		{
			// Disable the redirect
    		HttpURLConnection.setFollowRedirects(false);
    		
    		// setFollowRedirects is a static setting, so it applies to every HttpURLConnection
    		// created afterwards in the process, not only this one.
    		HttpURLConnection conn = Net.getConnection(urlStr);
    		conn.setRequestMethod("POST");
    		conn.setRequestProperty("Content-Type", "application/json;charset=utf-8");
    		
    		conn.setDoOutput(true);
    		if(postBody == null)
    		{
    			conn.setFixedLengthStreamingMode(0);
    		}
    		else
    		{
    			OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream());
    			writer.write(postBody);
    			writer.close();
    		}
    		
			int responseCode = conn.getResponseCode();
			// With redirects off, a 3xx reply also lands here and counts as a failure.
			if(responseCode != HttpURLConnection.HTTP_OK)  
			{
				mLog.E("Failed to connect to " + urlStr);
				mLog.E("Error: " + responseCode + ":" + conn.getResponseMessage());
				
				return null;
			}
			
			mLog.I("Content type: " + conn.getContentType());
			is = conn.getInputStream();
		}
		catch (UnknownHostException e)
		{
			// An unknown host or a refused connection is logged as a plain error; any other
			// exception is logged together with its stack trace through mLog.X.
			mLog.E(Logger.printException(e).toString());
		}
		catch (ConnectException e)
		{
			mLog.E(Logger.printException(e).toString());
		}
		catch(Exception e)
		{
			mLog.X("Failed to connect to " + urlStr, e);
		}
		
		return is;
	}
}
