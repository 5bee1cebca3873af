/*
 * Fetches the service alerts for one route from a transit alerts web API and turns each Alert
 * element of the XML reply into a ServiceAlert. The single static method chains the network read,
 * the text read, the XML parse and the element walk, and returns null as soon as any step yields
 * nothing, so callers must read null as "no data" and not as an empty list. A null pointer during
 * the walk is logged and sent as a bug report with the raw reply attached, and it also yields
 * null. On success the elapsed request time is reported to analytics under the transit system's
 * name.
 */
package trek.lib.hack;

import core.lib.DateTime;
import core.lib.FileHelper;
import core.lib.Net;
import core.lib.StopWatch;
import core.lib.analytics.Analytics;
import core.lib.log.Logger;
import core.lib.xml.XmlData;

import java.io.InputStream;
import java.util.List;
import java.util.Vector;

import trek.lib.Route;
import trek.lib.ServiceAlert;
import trek.lib.TransitSystem;
import trek.lib.TreKing;
import trek.lib.TreKingBugReportInfo;

public class CTAAlertsAPI
{
	private static final String API_URL = "http://www.transitchicago.com/api/1.0/alerts.aspx";
	private static final Logger mLog = Logger.getLogger();

	public static List<ServiceAlert> getAlerts(TransitSystem system, Route route)
	{
		// Started before the request, so the analytics event at the end measures the network fetch
		// and the parsing together.
		StopWatch stopWatch = new StopWatch();
		
		// The route's ID goes in as the routeid query parameter; the reply is read as XML with
		// Alert elements under a CTAAlerts root.
		InputStream serverResult = Net.getInputStream(API_URL + "?routeid="  + route.getID());
		if (serverResult == null)
		{
			return null;
		}

		// get results
		StringBuilder htmlResult = FileHelper.getData(serverResult);
		if (htmlResult == null)
		{
			return null;
		}

		// create xml data
		XmlData data = XmlData.fromStringBuilder(htmlResult);
		if (data == null)
		{
			return null;
		}

		// parse xml
		Vector<ServiceAlert> alerts = new Vector<ServiceAlert>();
		try
		{
			// Each pass advances to the next Alert, with CTAAlerts given as the bounding element;
			// a reply with no alerts ends the loop at once and gives an empty list.
			while (data.skipToElement("Alert", "CTAAlerts"))
			{
				String headline = data.getValue("Headline");
				String shortDescription = data.getValue("ShortDescription");
				String longDescription = data.getValue("FullDescription");
				boolean showStart = false;
				boolean showEnd = false;
				
				// read start date
				String dateFormatPattern = "yyyyMMdd";
				String eventStartString = data.getValue("EventStart");
				// The start is parsed as a bare date by default; a space means a time part
				// follows, so the pattern becomes "yyyyMMdd HH:mm" and showStart marks the time as
				// worth displaying.
				if (eventStartString.contains(" ")) // has time in string, parse time
				{
					dateFormatPattern += " HH:mm";
					showStart = true;
				}
				// actually parse start date
				long eventStart = DateTime.parseDateTime(eventStartString, dateFormatPattern).getTime();
				
				// read end date
				String eventEndString = data.getValue("EventEnd");
				// Zero stands for "no end" when EventEnd is empty; the pattern is reset here
				// because it may still carry the time suffix added for the start.
				long eventEnd = 0;
				if (!eventEndString.equals("")) // there is an event end
				{
					dateFormatPattern = "yyyyMMdd";
					if (eventEndString.contains(" ")) // has time in string, parse time
					{
						dateFormatPattern += " HH:mm";
						showEnd = true;
					}
					
					// format date
					eventEnd = DateTime.parseDateTime(eventEndString, dateFormatPattern).getTime();
				}

				alerts.add(new ServiceAlert(headline, shortDescription, longDescription, eventStart, showStart, eventEnd, showEnd));
			}
		}
		catch (NullPointerException ex)
		{
			// Any missing element or value that leads to a null dereference lands here, and the
			// alerts already read are dropped along with the rest of the reply.
			mLog.X("Null pointer reading CTA alerts", ex);
			TreKingBugReportInfo info = new TreKingBugReportInfo();
			info.Description = "Null Pointer Reading CTA Alert\n\n";
			// The whole raw reply is attached so the XML that failed can be inspected from the
			// report.
			info.Description += htmlResult.toString();
			info.Silent = true;
			TreKing.I().submitBugReport(info);
			return null;
		}
		
		Analytics.I().trackEvent("Transit System Api Request", "Get Service Alerts", system.toString(), stopWatch.getElapsedTime());
		
		return alerts;
	}


}
