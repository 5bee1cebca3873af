/*
 * Group-row adapter for the nearby treks screen, built on GroupedTreksAdapter with the treks of a
 * TrekGroup. Each group row shows the starting stop's system label, the trek name, its distance
 * from the last location passed to updateUserLocation, the stop's routes and, when expanded, the
 * tracker status and a service alert button. The user location must be set before group rows are
 * drawn, as every row measures its distance from it.
 */
package trek.lib;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import core.lib.AndroidUtil;
import core.lib.MapPoint;
import core.lib.extensions.FloatExtensions;
import core.lib.log.Logger;

import java.util.List;
import java.util.Set;

public class QuickTreksAdapter
extends GroupedTreksAdapter
{
	private static final Logger mLog = Logger.getLogger();
	private MapPoint mUserLocation = null;

	public QuickTreksAdapter(TrekGroup group, ExpandableListView expandableListView)
	{
		super(group.getTreks(), expandableListView);
		
		mLog.logMethod();
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
	{
		mLog.I("Getting group view");

		TrekTracker tracker = getTrekTracker(groupPosition);
		
		if (convertView == null)
		{
			convertView = AndroidUtil.inflate(parent.getContext(), R.layout.quick_trek);
		}

		Stop stop = tracker.getTrek().getStartingStop();

		TextView systemTV = (TextView)convertView.findViewById(R.id.tv_transit_system);
		systemTV.setText(stop.mSystem.getStopLabel());

		TextView trekNameTextView = (TextView)convertView.findViewById(R.id.trek_name_tv);
		trekNameTextView.setText(tracker.getTrek().getName());

		if (mUserLocation == null)
		{
			mLog.E("mUserLocation is null");
		}
		// Distance is rounded to two decimal places of miles; below 0.05 mi it is shown in feet,
		// so 40 m gives 0.02 mi and shows as "131.23 ft", while 100 m shows as "0.06 mi".
		float distanceInMeters = mUserLocation.distanceTo(stop.getLocation());
		float distance = Util.round(FloatExtensions.getMetersInMiles(distanceInMeters), 2);
		String label;
		if (distance < .05f)
		{
			label = Util.round(FloatExtensions.getMetersInFeet(distanceInMeters), 2)+ " ft";
		}
		else
			label = distance + " mi";

		TextView distanceTV = (TextView)convertView.findViewById(R.id.tv_distance);
		distanceTV.setText("(~" + label + ")");

		TextView stopsTextView = (TextView)convertView.findViewById(R.id.as_of_time_tv);
		stopsTextView.setVisibility(View.VISIBLE);

		Set<Route> routes = stop.getRoutes();
		// The plural "Routes" is used for more than one route, so routes 5 and 7 with no direction
		// summaries read "Routes 5, 7".
		String stopText = "Route" + (routes.size() > 1 ? "s " : " ");
		for (Route route : routes)
		{
			stopText += (route.getShortName() != null ? route.getShortName() : route.getLongName());

			String summary = stop.getDirectionSummaryForRoute(route);
			if (summary != null)
			{
				stopText += " " + summary;
			}

			stopText += ", ";
		}

		// Drops the trailing ", " left by the loop, if it ran.
		if (!routes.isEmpty())
		{
			stopText = stopText.substring(0, stopText.length() - 2);
		}

		// The tracker's status is appended only while the group is expanded.
		stopsTextView.setText(isExpanded ? stopText + " - " + tracker.getStatus() : stopText);

		List<?> alerts = tracker.getServiceAlerts();
		boolean showAlert = isExpanded && alerts != null && !alerts.isEmpty();
		if (showAlert)
		{
			mLog.I("Showing alert for " + tracker + ":" + alerts);
		}

		View alertButton = convertView.findViewById(R.id.btn_service_alert);
		alertButton.setVisibility(showAlert ? View.VISIBLE : View.GONE);
		alertButton.setOnClickListener(mAlertClickListener);
		// The tracker is stored as the button's tag so the single shared click listener knows
		// which trek's alerts to show.
		alertButton.setTag(tracker);

		mLog.I("Got title view " + convertView);
		return convertView;
	}

	public void updateUserLocation(MapPoint userLocation)
	{
		mLog.D("Updating user location: " + userLocation);
		mUserLocation = userLocation;
	}
}
