/*
 * Adds live data for a rail system on top of the general schedule-based transit system by reading
 * three authenticated GTFS-realtime JSON feeds: trip updates, alerts and vehicle positions.
 * Predictions start from the base class's scheduled results; live trip updates for the requested
 * route and stops become predictions that replace scheduled ones with the same trip ID, and
 * unmatched live ones are appended. Alerts and vehicles are filtered to the route by route_id. A
 * failed connection leaves the scheduled predictions as they are, while alerts and vehicles return
 * null.
 */
package trek.lib.hack;

import core.lib.DateTime;
import core.lib.FileHelper;
import core.lib.MapPoint;
import core.lib.Net;
import core.lib.StopWatch;
import core.lib.analytics.Analytics;
import core.lib.hack.Result;
import core.lib.log.Logger;
import core.lib.xml.XmlData;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import trek.lib.City;
import trek.lib.GeneralTransitSystem;
import trek.lib.Prediction;
import trek.lib.Ride;
import trek.lib.Route;
import trek.lib.ServiceAlert;
import trek.lib.Stop;
import trek.lib.TreKing;
import trek.lib.TreKingBugReportInfo;

public class Metra extends GeneralTransitSystem
{
	/**
	 * Feed timestamps are strings with milliseconds and a literal Z; every parse below passes the
	 * UTC time zone to match.
	 */
	private static final String DATE_TIME_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
	
	private static final String API_USERNAME = "YOUR_API_USERNAME";
	private static final String API_PASSWORD = "YOUR_API_PASSWORD";
	
	private static final Logger mLog = Logger.getLogger();
	
	public Metra(City city, XmlData data)
	{
		super(city, data);
	}

    @Override
    public boolean hackSupportsDestinationAlerts()
    {
        return false;
    }
	
	@Override
	public int getSupportedFeatures()
	{
		// OR-ing the flag bits adds live data, vehicle IDs, vehicle locations and service alerts
		// to whatever the base class supports.
		return super.getSupportedFeatures() | API_LIVE_DATA | API_VEHICLE_IDS | API_VEHICLE_LOCATIONS | API_SERVICE_ALERTS;
	}
	
	@Override
	public Result<List<Prediction>> getPredictions(Route route, Stop fromStop, Stop toStop, int size, int offset)
	{
		// Scheduled predictions come first; if the live feed cannot be read, this result is
		// returned unchanged.
		Result<List<Prediction>> result = super.getPredictions(route, fromStop, toStop, size, offset);
		List<Prediction> livePredictions = new ArrayList<Prediction>();
		
		// Load the live predictions from GTFS for this route, and add
		// them to the result later
		InputStream stream = Net.getInputStream("https://gtfsapi.metrarail.com/gtfs/tripUpdates", API_USERNAME, API_PASSWORD);
		if (stream == null)
		{
			return result;
		}
		
		// read json result string
		StringBuilder output = FileHelper.getData(stream);
		if (output == null)
		{
			return result;
		}
		
		// convert result to JSON array
		try
		{
			JSONArray array = new JSONArray(output.toString());
			
			for (int i = 0; i < array.length(); i++)
			{
				JSONObject item = array.getJSONObject(i);
				JSONObject tripUpdate = item.getJSONObject("trip_update");
				JSONObject trip = tripUpdate.getJSONObject("trip");
				
				// get route id and add prediction if route matches
				String routeID = trip.getString("route_id");
				// Only trips on the requested route are looked at, and each such trip yields at
				// most one live prediction.
				if (route.getID().equals(routeID))
				{
					JSONArray stopTimeUpdates = tripUpdate.getJSONArray("stop_time_update");
					Prediction prediction = null; // prediction for from stop
					Prediction destinationPrediction = null; // prediction for to stop if there is one
					// Within one trip, a later update for the same stop overwrites the earlier
					// one, so the last match for each stop wins.
					for (int st = 0; st < stopTimeUpdates.length(); st++)
					{
						JSONObject stopTimeUpdate = stopTimeUpdates.getJSONObject(st);
						
						// get stop ID and find stop if it is one we want (O(n^2))
						String stopID = stopTimeUpdate.getString("stop_id");
						Stop stop = null;
						// fromStop is checked first, so a stop whose ID matches both is treated as
						// the origin.
						if (fromStop.getID().equals(stopID))
						{
							stop = fromStop;
						}
						else if (toStop != null && toStop.getID().equals(stopID))
						{
							stop = toStop;
						}
						
						if (stop != null) // if we found the stop we want to predict for
						{
							// generate times and scheduled/delayed status
							JSONObject vehicle = tripUpdate.getJSONObject("vehicle");
							String busNumber = vehicle.getString("label");
							
							// current time of prediction data
							JSONObject ctime = tripUpdate.getJSONObject("timestamp");
							String currentTime = ctime.getString("low");
							TimeZone timeZone = TimeZone.getTimeZone("UTC");
	                        Date cTime = DateTime.parseDateTime(currentTime, DATE_TIME_PATTERN, timeZone);
	                        
							// variables to distinguish whether this is an arrival or departure update
							boolean departure = stopTimeUpdate.isNull("arrival");
							JSONObject eventJObject = null;
							if (departure)
							{
								eventJObject = stopTimeUpdate.getJSONObject("departure");
							}
							else
							{
								eventJObject = stopTimeUpdate.getJSONObject("arrival");
							}
							
							// get the arrival/departure delay and time from the event object
							int eventDelay = eventJObject.getInt("delay");
							String currentEventTime = eventJObject.getJSONObject("time").getString("low");							
	                        Date eTime = DateTime.parseDateTime(currentEventTime, DATE_TIME_PATTERN, timeZone);
	                        
							Ride ride = new Ride(getID(), route, busNumber,
									toStop == null ? null : toStop.toString(),
									"Train #" + busNumber);
							// setStatus gets whether the delay is nonzero, plus the departure
							// flag.
							ride.setStatus(eventDelay != 0, departure);
							// The prediction pairs the feed's own timestamp with the expected
							// arrival or departure time, both in milliseconds.
							Prediction livePrediction = new Prediction(stop, route, cTime.getTime(), eTime.getTime(), true, ride);
							livePrediction.setIsDeparture(departure);
                            livePrediction.setTripID(trip.getString("trip_id"));
							
							// A reference comparison is enough, since stop is always one of the
							// two parameter objects.
							if (stop == fromStop)
							{
								prediction = livePrediction;
							} else {
								destinationPrediction = livePrediction;
							}
						}
					}
					
					// Kept only if the origin was found and, when a destination is given, the trip
					// reaches it after the origin; with origin ETA 100 and destination ETA 90 the
					// train runs the other way and the trip is dropped.
					if (prediction != null && (toStop == null || (destinationPrediction != null && destinationPrediction.getETA() > prediction.getETA())))
					{
                        prediction.setDestinationPrediction(destinationPrediction);
						livePredictions.add(prediction);
					}
				}
				
			}
			
			// mix data into results
			if (result.isValid())
			{
				List<Prediction> scheduledPredictions = result.getData();
				// The copy is edited while the original is iterated; each replacement removes and
				// reinserts at the same index, so both lists stay the same length and indexes
				// found in the original remain valid for the copy.
				List<Prediction> newScheduledPredictions = new ArrayList<Prediction>(scheduledPredictions);
				for (Prediction scheduledPrediction : scheduledPredictions) 
				{
					// mark them as realtime regardless of whether we found a live prediction
					scheduledPrediction.setIsRealTime(true);
					
					for (Iterator<Prediction> iter = livePredictions.iterator(); iter.hasNext();)
					{
						Prediction livePrediction = iter.next();
						if (scheduledPrediction.getTripID().equals(livePrediction.getTripID()))
						{
							int index = scheduledPredictions.indexOf(scheduledPrediction);
							newScheduledPredictions.remove(index);
							newScheduledPredictions.add(index, livePrediction); // replace old scheduled prediction with live prediction
							// The live prediction takes over the heading of the scheduled one it
							// replaces.
							livePrediction.setHeading(scheduledPrediction.getHeading());
							// Removing the match stops it pairing with another scheduled
							// prediction and keeps it out of the leftovers appended below.
							iter.remove();
							break;
						}
						else 
						{
							mLog.D("Live=" + livePrediction.getTripID() + ", Scheduled=" + scheduledPrediction.getTripID());
						}
					}
				}
				
				// add any unused predictions that we don't have scheduled times for
				newScheduledPredictions.addAll(livePredictions);
				
				// return results
				result = new Result<List<Prediction>>(newScheduledPredictions);
			}
		}catch(Exception e)
		{
			mLog.E("Failed to get predictions", e);
			TreKingBugReportInfo info = new TreKingBugReportInfo();
			info.Description = "Metra error loading predictions:\n\n";
			info.Description += "Exception\n" + Logger.printException(e);
			info.Silent = true;
			TreKing.I().submitBugReport(info);
			
			// Any parse error, including a single missing key, replaces even a valid scheduled
			// result with this error result.
			return new Result<List<Prediction>>("Parser Error", "An error occurred when parsing predictions.");
		}
		
		// return results
		return result;
	}
	
	@Override
	public String getSystemMapURL()
	{
		return "http://metrarail.com/content/metra/en/home/maps_schedules/metra_system_map.html";
	}
	
	
	@Override
	public Vector<ServiceAlert> getServiceAlerts(Route route)
	{
		StopWatch stopWatch = new StopWatch();

		// Every alert in the feed is downloaded and the route filtering happens on this side.
		InputStream stream = Net.getInputStream("https://gtfsapi.metrarail.com/gtfs/alerts", API_USERNAME, API_PASSWORD);
		
		// no connection
		if (stream == null)
		{
			return null;
		}
		
		try
		{
			Vector<ServiceAlert> alerts = new Vector<ServiceAlert>();
			
			// read json result string
			StringBuilder output = FileHelper.getData(stream);
			if (output == null)
			{
				return null;
			}
			JSONArray array = new JSONArray(output.toString());
			
			for (int i = 0; i < array.length(); i++)
			{
				// Each alert is parsed in its own try, so a malformed alert is logged and skipped
				// without losing the others.
				try{
					// read alert from array
					JSONObject alertResult = array.getJSONObject(i);
					
					// find alert json object
					JSONObject alert = alertResult.getJSONObject("alert");
					// get info necessary
					JSONArray routeArray = alert.getJSONArray("informed_entity");
					// Only the first informed entity is checked for the route.
					JSONObject routeObject = routeArray.getJSONObject(0);
					String routeID = routeObject.getString("route_id");
					
					// check if route ids match
					if (routeID.equals(route.getID()))
					{
						// get alert information
						String heading = alert.getJSONObject("header_text").getJSONArray("translation").getJSONObject(0).getString("text");
						// Heading and description each take the first translation of their text.
						String description = alert.getJSONObject("description_text").getJSONArray("translation").getJSONObject(0).getString("text");

						// get event dates
						JSONArray activePeriodArray = alert.getJSONArray("active_period");
						// Only the first active period is used; a missing start or end throws and
						// skips the alert through the catch below.
						JSONObject activePeriod = activePeriodArray.getJSONObject(0);
						String start = activePeriod.getJSONObject("start").getString("low");
						String end = activePeriod.getJSONObject("end").getString("low");
						Date startDate = DateTime.parseDateTime(start, DATE_TIME_PATTERN, TimeZone.getTimeZone("UTC"));
						Date endDate = DateTime.parseDateTime(end, DATE_TIME_PATTERN, TimeZone.getTimeZone("UTC"));

						// No short description is given, and both times are marked to be shown.
						alerts.add(new ServiceAlert(heading, null, description, startDate.getTime(), true, endDate.getTime(), true));
					}
				} catch(Throwable e)
				{
					mLog.X("Error loading alerts for " + route, e);
				}
			}
			
			// mName comes from the base class and names the system in the analytics event.
			Analytics.I().trackEvent("Transit System Api Request", "Get Service Alerts", mName, stopWatch.getElapsedTime());
			
			mLog.I("Found " + alerts.size() + " alerts within the last two days");
			return alerts;
		}
		catch(JSONException exception)
		{
			mLog.X("Failed to parse JSON of alerts for route " + route, exception);
			return null;
		}
	}
	
	@Override
	public Vector<Ride> getAllBusesForRoute(Route route)
	{
		StopWatch stopWatch = new StopWatch();
		
		InputStream stream = Net.getInputStream("https://gtfsapi.metrarail.com/gtfs/positions", API_USERNAME, API_PASSWORD);
		
		// no connection
		if (stream == null)
		{
			return null;
		}
		
		try
		{
			Vector<Ride> rides = new Vector<Ride>();
			
			// read json result string
			StringBuilder output = FileHelper.getData(stream);
			JSONArray array = new JSONArray(output.toString());
			
			for (int i = 0; i < array.length(); i++)
			{
				JSONObject stopObject = array.getJSONObject(i);
				JSONObject vehicle = stopObject.getJSONObject("vehicle");
				
				JSONObject trip = vehicle.getJSONObject("trip");
				String routeID = trip.getString("route_id");
				if (routeID.equals(route.getID()))
				{
					// get vehicle ids
					JSONObject vehicleObject = vehicle.getJSONObject("vehicle");
					String vehicleID = vehicleObject.getString("id");
					// The display name is the label prefixed with "Train #", while the vehicle id
					// is passed as a separate field.
					String busNumber = "Train #" + vehicleObject.getString("label");
					
					// get location
					JSONObject location = vehicle.getJSONObject("position");
					double latitude = location.getDouble("latitude");
					double longitude = location.getDouble("longitude");
					// -1 stands for "no bearing" when the feed gives null.
					int bearing = -1;
					if (!location.isNull("bearing"))
					{
						bearing = location.getInt("bearing");
					}
					MapPoint point = new MapPoint(latitude, longitude);
					
					// generate ride
					rides.add(new Ride(getID(), route, vehicleID, null, busNumber,
							point, bearing));
					
				}
			}
			
			// trackAction is the base class's analytics hook, given the elapsed time of fetch and
			// parse.
			trackAction("Get Vehicles", route, stopWatch.getElapsedTime());
			return rides;
		}catch(Exception e)
		{
			// Any exception, such as a missing key in a single vehicle, discards every ride and
			// returns null.
			mLog.X("Failed to parse Json for rides for route " + route, e);
			return null;
		}
	}
}
