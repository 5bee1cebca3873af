// Stand-in for the ElriMex ad and tracking SDK (com.elrimex.sdk.ElriMex): keeps the flag, location and events it is given.
package com.elrimex.sdk;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public class ElriMex
{
	public static boolean sTestingFlag;
	public static Location sLocation;
	/**
	 * Each event as {name, agency, route, stop}.
	 */
	public static final List<String[]> sEvents = new ArrayList<>();

	public static void setTestingFlag(boolean testing)
	{
		sTestingFlag = testing;
	}

	public static void setLocation(Location location)
	{
		sLocation = location;
	}

	public static void trackingDisplayed(String agencyID, String routeID, String stopID)
	{
		add("trackingDisplayed", agencyID, routeID, stopID);
	}

	public static void favoriteAdded(String agencyID, String routeID, String stopID)
	{
		add("favoriteAdded", agencyID, routeID, stopID);
	}

	public static void mapDisplayed(String agencyID, String routeID, String stopID)
	{
		add("mapDisplayed", agencyID, routeID, stopID);
	}

	public static void alertDisplayed(String agencyID, String routeID, String stopID)
	{
		add("alertDisplayed", agencyID, routeID, stopID);
	}

	private static synchronized void add(String name, String agencyID, String routeID, String stopID)
	{
		sEvents.add(new String[] { name, agencyID, routeID, stopID });
	}
}
