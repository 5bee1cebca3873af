/*
 * Static readers that turn cached XML files into lists of routes, directions, stops or
 * predictions. Each reader opens the named file through CacheDirectory and returns null when no
 * stream comes back. It builds one object for each matching element and returns null, after
 * logging, when reading or parsing fails. An empty list means the file held no matching element.
 */
package trek.lib;

import core.lib.Cache;
import core.lib.CacheDirectory;
import core.lib.log.Logger;
import core.lib.xml.XmlData;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class TreKingCache extends Cache
{
	private static final Logger	mLog = Logger.getLogger();
	

	public static List<Route> getRoutes(String filename)
	{
		// try-with-resources accepts a null resource, so the null check can sit inside the block.
		try (FileInputStream input = CacheDirectory.I().getFileInputStream(filename))
		{
			if (input == null)
				return null;

			XmlData xml = new XmlData(input);
			List<Route> routes = new ArrayList<Route>();
			
			// Each "Rt" element becomes a Route built from the parser at that position.
			while (xml.skipToElement("Rt"))
			{
				routes.add(new Route(xml));
			}

			return routes;
		}
		catch (XmlPullParserException | IOException e)
		{
			mLog.X("Failed to load from file " + filename, e);
		}
		
		return null;
	}
	
	public static List<Direction> getDirections(String filename)
	{
		FileInputStream input = CacheDirectory.I().getFileInputStream(filename);
		
		if (input == null)
		{
			return null;
		}
		
		// Java 9 form: the stream that was already opened is closed on every path, including the
		// parse failure.
		try (input)
		{
			XmlData xml = new XmlData(input);
			List<Direction> directions = new ArrayList<Direction>();
			
			while (xml.skipToElement("Dr"))
			{
				directions.add(new Direction(xml));
			}
			
			return directions;
		}
		catch (XmlPullParserException | IOException e)
		{
			mLog.X("Failed to open Xml for " + input, e);
		}
		
		return null;
	}
	
	public static List<Stop> getStops(String filename)
	{
		FileInputStream input = CacheDirectory.I().getFileInputStream(filename);
		
		if (input == null)
		{
			return null;
		}
		
		try (input)
		{
			XmlData xml = new XmlData(input);
			List<Stop> stops = new ArrayList<Stop>();
			
			while (xml.skipToElement("St"))
			{
				stops.add(new Stop(xml));
			}
			
			return stops;
		}
		catch (XmlPullParserException | IOException e)
		{
			mLog.X("Failed to load XML from " + input, e);
		}
		
		return null;
	}

	public static List<Prediction> getPredictions(String cacheName)
	{
		try (FileInputStream in = CacheDirectory.I().getFileInputStream(cacheName))
		{
			if (in == null)
			{
				return null;
			}
			
			// Unlike the other readers, this one passes a second argument of true to XmlData.
			XmlData xml = new XmlData(in, true);
			List<Prediction> predictions = new ArrayList<Prediction>();

			while (xml.skipToElement("Pr"))
			{
				predictions.add(new Prediction(xml));
			}
			
			return predictions;
		}
		catch (XmlPullParserException | IOException e)
		{
			mLog.X("Failed to load cached predictions from " + cacheName, e);
		}

		return null;
	}
}
