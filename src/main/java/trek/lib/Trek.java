/*
 * A saved trip: a name, a route, an optional direction, a starting stop, an optional destination
 * stop, a track-all flag and named labels, each holding an index. It converts to and from a
 * "TrekTracker" XML element and a Bundle. Both loaders fill in data the stored form may leave out,
 * using the starting stop's transit system. equals ignores the name and the labels, and it
 * compares directions only when both transit systems use directions to load stops.
 */
package trek.lib;

import android.os.Bundle;

import core.lib.Bundleable;
import core.lib.log.Logger;
import core.lib.xml.XmlData;
import core.lib.xml.Xmlable;

import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import trek.lib.util.ElriMexUtil;

public class Trek implements Xmlable, Bundleable
{
	private static final Logger mLog = Logger.getLogger();
	private String mName;
	private Route mRoute;
	private Direction mDirection;
	private Stop mFromStop;
	private Stop mToStop;
	private boolean mTrackAllRoutes = false;
	/**
	 * Maps each label name to an index; addLabel stores -1 until setLabelIndex gives the real one.
	 */
	private Map<String, Integer> mLabels = new HashMap<String, Integer>();

	public Trek(Stop anchor)
	{
		String name = anchor.toString();
		// Takes the anchor's first route; an anchor with no routes throws NoSuchElementException
		// here without logging.
		Route route = anchor.getRoutes().iterator().next();
		Direction direction;
		
		try
		{
			direction = anchor.getDirectionsForRoute(route).iterator().next();
		}
		catch (NoSuchElementException ne)
		{
			mLog.X("Crash getting first direction for stop: " + anchor, ne);
			throw ne;
		}
		
		// The new trek is named after the anchor stop and tracks all routes.
		init(name, route, direction, anchor, true);
	}


	public Trek(String name, Route route, Direction direction, Stop fromStop, boolean trackAll)
	{
		init(name, route, direction, fromStop, trackAll);
	}
	
	
	public Trek(XmlData xml)
	{
		fromXmlData(xml);
	}
	

	public Trek(Bundle settings)
	{
		fromBundle(settings);
	}
	

	@Override
	public String toString()
	{
		// The hash is added so that treks with the same name can be told apart in the logs.
		return mName + " (Hash=" + hashCode() + ")";
	}
	

	@Override
	public boolean equals(Object rhs)
	{
		if (false == (rhs instanceof Trek))
		{
			return false;
		}

		Trek rt = (Trek) rhs;

		// Checks the track-all flag first, then the route; the name and the labels take no part.
		if (mTrackAllRoutes != rt.mTrackAllRoutes)
		{
			return false;
		}
		else if (false == mRoute.equals(rt.mRoute))
		{
			return false;
		}
		
		TransitSystem ts = getTransitSystem();
		boolean usesDirs = ts.usesDirectionsToLoadStops();
		boolean rhsUsesDirs = rt.getTransitSystem().usesDirectionsToLoadStops();
		
		if (usesDirs && rhsUsesDirs)
		{
			if (false == mDirection.equals(rt.mDirection))
				return false;
		}
		
		if (false == mFromStop.equals(rt.mFromStop))
		{
			return false;
		}
		
		if (mToStop == null && rt.mToStop == null)
		{
			return true;
		}
		else if (mToStop == null || rt.mToStop == null)
		{
			return false;
		}
		
		return mToStop.equals(rt.mToStop);
	}
	
	
	@Override
	public int hashCode()
	{
		// Starts from 123 when tracking all routes and 456 otherwise; for example, with the flag
		// true, a route hash of 1 and no direction or destination, the result is 122 XOR the
		// starting stop's hash. Null parts are skipped.
		int hash = (mTrackAllRoutes ? 123 : 456) ^ mRoute.hashCode();
		
		if (mDirection != null)
		{
			hash ^= mDirection.hashCode();
		}
		
		hash ^= mFromStop.hashCode();
		
		if (mToStop != null)
		{
			hash ^= mToStop.hashCode();
		}
		
		return hash;
	}
	
	@Override
	public void fromXmlData(XmlData xml)
	{
		mName = xml.getStringAtt("Name");
		mLog.I("Loading \"" + mName + "\"");

		mTrackAllRoutes = xml.getBoolAtt("TrackAll");
		
		// A missing "DS" attribute counts as true, so the destination search below still runs;
		// only "DS"="false" skips it.
		boolean hasDestinationStop = (false == xml.hasAttribute("DS")) || xml.getBoolAtt("DS");
		
		// The route element may be named "Rt", "RT" or "Route"; each name is tried in that order.
		if (false == xml.skipToElement("Rt", "TrekTracker", true) && false == xml.skipToElement("RT", "TrekTracker", true))
		{
			xml.skipToElement("Route");
		}
		
		mRoute = new Route(xml);
		
		// If the element after the route is "Dr", a direction was stored and the stop comes after
		// it; otherwise, the element just reached is read as the starting stop.
		if (xml.skipToNextElement().equals("Dr"))
		{
			mDirection = new Direction(xml);

			if (false == xml.skipToElement("St", "TrekTracker", true))
			{
				xml.skipToElement("Stop", "TrekTracker");
			}
		}
		
		mFromStop = new Stop(xml);

		// Fills in a missing route ID from the stop's transit system, and a transit system ID of 0
		// from that system's ID.
		if (mRoute.mID == null)
		{
			mRoute.mID = mFromStop.mSystem.getRouteID(mRoute);
		}
		
		if (mRoute.mTransitSystemID == 0)
		{
			mRoute.mTransitSystemID = mFromStop.mSystem.mID;
		}
		
		if (mDirection == null && getTransitSystem().usesDirectionsToLoadStops())
		{
			// With no stored direction, takes the stop's first direction for the route; this
			// throws if there is none.
			mDirection = mFromStop.getDirectionsForRoute(mRoute).iterator().next();
		}

		// A second "St" or "Stop" element inside the trek is the destination.
		if (hasDestinationStop && (xml.skipToElement("St", "TrekTracker", true) || xml.skipToElement("Stop", "TrekTracker", true)))
		{
			mLog.I(" Has destination stop.");
			mToStop = new Stop(xml);
		}
		else
		{
			mLog.I(" No destination stop set.");
		}

		if (xml.skipToElement("Lbs", "TrekTracker"))
		{
			while (xml.skipToElement("Lb", "Lbs"))
			{
				int index = xml.getIntAtt("In");
				// The label name comes from the "Nm" attribute or, failing that, from the element
				// text, which is the form toXmlElement writes.
				String name = (xml.hasAttribute("Nm") ? xml.getStringAtt("Nm") : xml.getValue());

				mLabels.put(name, index);
			}
		}
	}

	
	@Override
	public Element toXmlElement(Document doc)
	{
		Element element = doc.createElement("TrekTracker");
		
		element.setAttribute("Name", mName);
		element.setAttribute("TrackAll", String.valueOf(mTrackAllRoutes));

		element.appendChild(mRoute.toXmlElement(doc));
		
		if (mDirection != null)
		{
			element.appendChild(mDirection.toXmlElement(doc));
		}
		
		element.appendChild(mFromStop.toXmlElement(doc));
		
		if (mToStop != null)
		{
			element.appendChild(mToStop.toXmlElement(doc));
			// "DS" tells fromXmlData whether a second stop element follows.
			element.setAttribute("DS", Boolean.toString(true));
		}
		else
		{
			element.setAttribute("DS", Boolean.toString(false));
		}

		Element labelsElement = doc.createElement("Lbs");

		for (Map.Entry<String, Integer> item : mLabels.entrySet())
		{
			Element itemElement = doc.createElement("Lb");
			
			itemElement.setAttribute("In", item.getValue().toString());
			itemElement.setTextContent(item.getKey());

			labelsElement.appendChild(itemElement);
		}
		
		element.appendChild(labelsElement);

		return element;
	}
	
	@Override
	public void fromBundle(Bundle settings)
	{
		mName = settings.getString("Name");
		mTrackAllRoutes = settings.getBoolean("TrackAll");
		
		mRoute = new Route(settings.getBundle("Route"));
		
		if (settings.containsKey("Direction"))
		{
			mDirection = new Direction(settings.getBundle("Direction"));
		}
		
		mFromStop = new Stop(settings.getBundle("FromStop"));

		Bundle bundle = settings.getBundle("ToStop");
		
		if (bundle != null)
		{
			mToStop = new Stop(bundle);
		}
		
		bundle = settings.getBundle("Labels");

		mLog.I("Loaded bundle for labels: " + bundle);
		
		// toBundle always writes a "Labels" bundle, even an empty one, and this loop depends on it
		// being there.
		for (String name : bundle.keySet())
		{
			mLabels.put(name, bundle.getInt(name));
		}
	}

	@Override
	public Bundle toBundle()
	{
		Bundle settings = new Bundle();
		
		settings.putString("Name", mName);
		settings.putBoolean("TrackAll", mTrackAllRoutes);
		settings.putBundle("Route", mRoute.toBundle());
		
		if (mDirection != null)
		{
			settings.putBundle("Direction", mDirection.toBundle());
		}
		
		settings.putBundle("FromStop", mFromStop.toBundle());

		if (mToStop != null)
		{
			settings.putBundle("ToStop", mToStop.toBundle());
		}

		Bundle labels = new Bundle();
		
		for (String name : mLabels.keySet())
		{
			labels.putInt(name, mLabels.get(name));
		}
		
		mLog.I("Put a bundle for all labels: " + labels);
		
		settings.putBundle("Labels", labels);
		
		return settings;
	}

	
	public Set<String> getLabels()
	{
		return mLabels.keySet();
	}

	public boolean hasLabel(String name)
	{
		return mLabels.containsKey(name);
	}
	
	
	public boolean addLabel(String name)
	{
		if (hasLabel(name))
			return false;
		
		// Only runs for a name the trek doesn't already have, before the label is stored.
		ElriMexUtil.favoriteAdded(this);
		
		mLabels.put(name, -1);
		
		return true;
	}

	
	public boolean removeLabel(String name)
	{
		return (mLabels.remove(name) != null);
	}
	

	public void	setLabelIndex(String name, int index)
	{
		mLabels.put(name, index);
	}
	

	public int	getLabelIndex(String name)
	{
		// Unboxing means a name with no label throws NullPointerException.
		return mLabels.get(name);
	}
	

	public void	copyLabels(Trek rhs, boolean clobber)
	{
		if (clobber)
		{
			mLabels.clear();
		}
		
		// Without clobber, the labels are merged, and any name in both takes the index from rhs.
		mLabels.putAll(rhs.mLabels);
	}


	public boolean tracksAllRoutes()
	{
		return mTrackAllRoutes;
	}
	
	public Route getRoute()
	{
		return mRoute;
	}
	
	public Direction getDirection()
	{
		return mDirection;
	}
	
	public Stop getStartingStop()
	{
		return mFromStop;
	}
	
	public Stop getDestinationStop()
	{
		return mToStop;
	}
	
	public String getName()
	{
		return mName;
	}
	
	
	public void setTracksAllRoutes(boolean state)
	{
		mTrackAllRoutes = state;
	}
	
	
	public void setDestinationStop(Stop stop)
	{
		mToStop = stop;
	}

	public void setName(String name)
	{
		mName = name;
	}
	
	
	public TransitSystem getTransitSystem()
	{
		// The transit system comes from the starting stop, so equals and the loaders need
		// mFromStop set.
		return mFromStop.mSystem;
	}
	
	
	private void init(String name, Route route, Direction direction, Stop fromStop, boolean trackAll)
	{
		mName = name;
		mRoute = route;
		mDirection = direction;
		mFromStop = fromStop;
		mTrackAllRoutes = trackAll;
	}


}
