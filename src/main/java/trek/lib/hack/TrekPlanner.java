package trek.lib.hack;

import core.lib.FileHelper;
import core.lib.Net;
import core.lib.StopWatch;
import core.lib.analytics.Analytics;
import core.lib.hack.Message;
import core.lib.hack.Result;
import core.lib.log.Logger;

import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import trek.lib.TreKing;
import trek.lib.TreKingBugReportInfo;
import trek.lib.TrekStrings;

/**
 * Fetches transit directions from the Google Directions API and turns each returned route into a
 * TrekPlan. Every failure comes back as a Result carrying a user-facing Message instead of an
 * exception.
 */
public class TrekPlanner
{
	private static final Logger mLog = Logger.getLogger();

	//------------------------------------------------------------------------------------------------------------
	public static final int RESULT_CODE_NOT_FOUND = 1;
	/**
	 * These codes let callers tell "location not found" apart from "no route". Other failures
	 * carry a message but no code.
	 */
	public static final int RESULT_CODE_ZERO_RESULTS = 2;
	//------------------------------------------------------------------------------------------------------------
	private static final String STATUS_OK = "OK";										// indicates the response contained a valid result
	private static final String STATUS_NOT_FOUND = "NOT_FOUND";							// at least one of the locations specified in the request's origin, destination, or waypoints could not be geocoded
	private static final String STATUS_ZERO_RESULTS = "ZERO_RESULTS";					// no route could be found between the origin and destination
	//------------------------------------------------------------------------------------------------------------
	public Result<List<TrekPlan>> getDirections(String fromQUERY, String toQUERY, boolean useDepartureTime, long timeMS)
	{
		StopWatch stopWatch = new StopWatch();

		List<TrekPlan> plans;

		StringBuilder urlSB = new StringBuilder("https://maps.googleapis.com/maps/");
		urlSB.append("api/directions/json?");
		urlSB.append("&mode=transit&alternatives=true");
		urlSB.append("&origin=").append(URLEncoder.encode(fromQUERY));
		urlSB.append("&destination=").append(URLEncoder.encode(toQUERY));
		// The API expects seconds since the epoch, so milliseconds are divided by 1000;
		// 1700000000123 ms becomes 1700000000. Only one of departure or arrival time is ever sent.
		urlSB.append(useDepartureTime ? "&departure_time=" : "&arrival_time=").append(timeMS / 1000L);
		// The key must stay the last parameter, because the log line below cuts everything from
		// the last "&key=".
		urlSB.append("&key=").append("YOUR_API_KEY");

		// log the URL without the API key
		mLog.I("URL: " + urlSB.substring(0, urlSB.lastIndexOf("&key=")));

		InputStream is = Net.getInputStream(urlSB.toString());

		// A missing stream or unreadable body is reported as a network error. These returns come
		// before the try, so they are not timed by analytics.
		if (is == null)
		{
			return new Result<List<TrekPlan>>(TrekStrings.MESSAGE_NETWORK_ERROR);
		}

		StringBuilder sb = FileHelper.getData(is);
		if (sb == null)
		{
			return new Result<List<TrekPlan>>(TrekStrings.MESSAGE_NETWORK_ERROR);
		}

		String jsonString = sb.toString();
		mLog.D(jsonString);

		try
		{
			// Malformed JSON or a missing "status" throws JSONException, which the catch below
			// reports as a parse failure.
			JSONObject responseJSON = new JSONObject(jsonString);
			String resultCode = responseJSON.getString("status");

			// 1. Check if any of the locations listed could not be geocoded

			if (resultCode.equals(STATUS_NOT_FOUND))
			{
				return new Result<List<TrekPlan>>(
					new Message("Address(es) Not Found", "Unable to determine the location for at least one of the addresses provided. Please double-check the query and try again."),
					RESULT_CODE_NOT_FOUND);
			}

			// 2. Check if no routes could be found between origin and destination

			if (resultCode.equals(STATUS_ZERO_RESULTS))
			{
				return new Result<List<TrekPlan>>(
					new Message("No Results", "No directions found for the given query. Try adding more details to each location and try again."),
					RESULT_CODE_ZERO_RESULTS);
			}

			// 3. We should have received a status of 'OK' at this point, but if for
			// any reason it is not, flag this as a bug report and stop further processing.

			if (!resultCode.equals(STATUS_OK))
			{
				TreKingBugReportInfo bugReportInfo = new TreKingBugReportInfo();
				bugReportInfo.Description = "Failed to get direction from " + fromQUERY + " to " + toQUERY + "\n" +
					"\n" +
					"Status Result Code: " + resultCode + "\n" +
					"\n" +
					"JSON String:\n" + jsonString;
				TreKing.I().submitBugReport(bugReportInfo);

				return new Result<List<TrekPlan>>(
					new Message("Unknown Error", "An error occurred when getting directions for the given query. The developer has been notified and will investigate the cause of this issue and fix it as soon as possible. Sorry for the inconvenience."));
			}

			// 4. All's good! Let's start parsing the JSON string for directions inforation

			JSONArray routesJSONAR = responseJSON.getJSONArray("routes");

			// Routes that fail to convert are logged and skipped, so the list can be shorter than
			// the route count, or empty.
			plans = new ArrayList<TrekPlan>(routesJSONAR.length());

			for (int idx = 0; idx < routesJSONAR.length(); idx++)
			{
				JSONObject routeJSON = routesJSONAR.getJSONObject(idx);
				JSONArray legsJSONAR = routeJSON.getJSONArray("legs");
				// No waypoints are sent, so each route is expected to hold a single leg.
				JSONObject legJSON = legsJSONAR.getJSONObject(0);	// get the first leg of this route

				TrekPlan plan = TrekPlan.fromJSON(legJSON);
				if (plan != null)
				{
					plans.add(plan);
				}
				else
				{
					mLog.E("Failed to load TrekPlan from json " + legJSON);
				}
			}

			return new Result<List<TrekPlan>>(plans);
		}
		catch (JSONException e)
		{
			mLog.X("Failed to parse directions", e);

			TreKingBugReportInfo bugReportInfo = new TreKingBugReportInfo();

			bugReportInfo.Description = "Failed to parse direction from " + fromQUERY + " to " + toQUERY + "\n" +
				"\n" +
				"JSON String:\n" + jsonString;
			TreKing.I().submitBugReport(bugReportInfo);

			return new Result<List<TrekPlan>>(
				new Message("Data Parsing Failed", "An error occurred when parsing the directions information. The developer will be notified and will fix the issues as soon as possible. Sorry for the inconvenience."));
		}
		finally
		{
			// Runs on every return inside the try, so error statuses and parse failures are timed
			// as well.
			Analytics.I().trackEvent("Transit System Api Request", "Get Transit Directions", stopWatch.getElapsedTime());
		}
	}
}
