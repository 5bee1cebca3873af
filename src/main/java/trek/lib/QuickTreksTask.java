/*
 * Searches the selected city for stops within the user's chosen radius of one location on a
 * background thread, then merges the results into the expandable list's adapter on the UI thread.
 * doInBackground turns the mile setting into meters and asks the city for stops. onPostExecute
 * keeps trackers whose starting stop was found again, drops the rest, wraps each remaining stop in
 * a new Trek, sorts by distance, trims to the configured count and restores expanded groups.
 * Status text reaches the activity through publishProgress and onProgressUpdate. The center fixed
 * at construction is shared by the search, the adapter and the comparator.
 */
package trek.lib;

import android.location.Location;
import android.os.AsyncTask;
import android.widget.ExpandableListView;

import core.lib.DateTime;
import core.lib.MapPoint;
import core.lib.analytics.Analytics;
import core.lib.extensions.FloatExtensions;
import core.lib.log.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import trek.lib.data.TreKingAppSettings;

public class QuickTreksTask extends AsyncTask<Object, Object, Vector<Stop>>
{
	private static final Logger mLog = Logger.getLogger();
	private QuickTreksActivity mActivity  = null;
	private MapPoint           mCenter    = null;

	public QuickTreksTask(QuickTreksActivity activity, Location centerPoint)
	{
		mActivity = activity;
		// The location is converted once, so the search, the adapter and the comparator all
		// measure from the same point.
		mCenter = new MapPoint(centerPoint.getLatitude(),centerPoint.getLongitude());
	}
	
	@Override
	protected Vector<Stop> doInBackground(Object... arg0)
	{
		// Get all systems, get distance, go!
		float miles = TreKingAppSettings.I().getQuickTreksDistance();
		float meters = FloatExtensions.getMilesInMeters(miles);
		mLog.I("Searching at a distance of " + miles + "mi (" + meters + "m)");
		
		// The vector returned here is the one onPostExecute edits in place.
		return TreKing.I().getSelectedCity().findAllStops(mActivity, mCenter, meters);
	}
	
	protected void onPostExecute(Vector<Stop> newStops)
	{
		mActivity.closeContextMenu();

		ExpandableListView ev = mActivity.getExpandableListView();
		QuickTreksAdapter adapter = (QuickTreksAdapter) ev.getExpandableListAdapter();

		adapter.updateUserLocation(mCenter);
		// Handlers stay removed while the list is rebuilt; both branches below reach
		// restoreAllHandlers before notifyDataSetChanged.
		adapter.removeAllHandlers();

		// Nothing returned!
		if (newStops.isEmpty())
		{
			// With no stops found, every tracker is dropped, so the list shows no groups.
			adapter.getTrekTrackers().clear();

			String curTime = DateTime.getCurrentTime(true);
				
			// Arguments are status, showInView and displayToast, in the order onProgressUpdate
			// reads them.
			publishProgress(
				mActivity.getString(R.string.as_of, curTime) + 
					"\n\nNo Stops Found Nearby", true, false);						
		}
		else
		{
			Analytics.I().trackEvent("Quick Treks", "Found Stops");

			List<TrekTracker> tts = adapter.getTrekTrackers();

			// Take all starting stops from newStops and remove unneeded Treks.
			// The ones in existing that are in new, remove shared
			List<TrekTracker> toRemove = new ArrayList<TrekTracker>();
			// Expanded state is saved per tracker, not per index, because removals, additions,
			// sorting and trimming all shift group positions.
			Map<TrekTracker, Boolean> ttMap = new HashMap<TrekTracker, Boolean>(); 
			for (TrekTracker tt : tts)
			{
				if (newStops.contains(tt.getTrek().getStartingStop()))
				{
					mLog.I("New stops list has " + tt.getTrek().getStartingStop());					
					// Removing the stop here means the loop below only builds Treks for stops not
					// already shown, while existing trackers keep their state; contains and remove
					// depend on Stop.equals.
					newStops.remove(tt.getTrek().getStartingStop());

					// The index is read before any removal, so it matches the group position the
					// list view currently shows.
					Boolean isExpanded = ev.isGroupExpanded(tts.indexOf(tt));
					ttMap.put(tt, isExpanded);
					
					mLog.I("Saving expanded state of " + tt.getTrek().getName() + " " + isExpanded);
				}
				else
				{
					mLog.I(tt.toString() + " needs to be removed...");
					toRemove.add(tt);
				}
			}

			mLog.I("Removing " + toRemove.size() + " treks");
			// Removal waits until after the loop, since removing from tts while iterating it would
			// throw ConcurrentModificationException.
			tts.removeAll(toRemove);
			
			// Wrap each new stop in a Trek and add it to the adapter
			for (Stop stop : newStops)
			{
				
				String name = stop.toString();
				// For systems that load stops by direction, the direction summary is added, so one
				// stop served in two directions gets two distinct names.
				if( stop.mSystem.usesDirectionsToLoadStops() )
					name = name + " " + stop.getDirectionSummary();
				
				Trek trek = new Trek(stop);
				trek.setName(name);

				adapter.addTrek(trek);
			}

			mLog.I("Sorting treks by distance");
			// Run through and order by distance
			Collections.sort(tts, new StopDistanceComparator());

			// Allow user to pick how many they want shown
			int amtFound = tts.size();
			// A setting of 0 means no limit. For example, with 12 found and a limit of 10,
			// subList(10, 12) is cleared, dropping the two farthest, and the status reads "Showing
			// 10 of 12".
			int maxToShow = TreKingAppSettings.I().getQuickTreksNumberShown();
			if(maxToShow!=0)
			{
				if(tts.size() > maxToShow)
					tts.subList(maxToShow,tts.size()).clear();
				mLog.I("Trimming to " + maxToShow + ", actually have "+tts.size());
			}
			
			String statusStr = "Showing " + tts.size() + " of " + amtFound + " stops found nearby";
			publishProgress(
				statusStr,
				false, true);						

			// Collapse every group first, otherwise the previously expanded
			// groups stay expanded when the data changes
			for( int ii=0; ii<adapter.getGroupCount(); ii++ )
				ev.collapseGroup(ii);
			
			// Now, go back through and re-expand if needed
			for (TrekTracker tt : ttMap.keySet())
			{
				// The index is looked up after sorting and trimming; a saved tracker cut by the
				// trim gives -1, which is only logged.
				int index = tts.indexOf(tt);
				Boolean isExpanded = ttMap.get(tt);

				if (isExpanded)
				{
					mLog.I("Restoring expanded state of " + tt.getTrek().getName() + " " + isExpanded+" at "+index);
					if(index==-1)
					{
						mLog.I("Index is -1, contents of treks array:");
						for( int ii=0; ii<tts.size(); ii++ )
							mLog.I("Index="+ii+" Trek="+tts.get(ii).getTrek().getName());
					}
					else
						ev.expandGroup(index);
				}
			}
		}

		// Finally, rebuild the list
		adapter.restoreAllHandlers();		
		adapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onProgressUpdate(Object... values)
	{
	    super.onProgressUpdate(values);
	    
	    // The values are status, showInView and displayToast, in the order both
	    // publishProgress calls pass them.
	    String status = (String)values[0];
	    // These casts must match the types passed to publishProgress, or they throw
	    // ClassCastException.
	    Boolean showInView = (Boolean)values[1];
	    Boolean displayToast = (Boolean)values[2];
	    
		mActivity.setStatus(status, showInView, displayToast);	
	}

	private class StopDistanceComparator implements Comparator<TrekTracker>
	{
		@Override
		public int compare(TrekTracker tt1, TrekTracker tt2)
		{
			int retVal = 0;
			MapPoint stop1Loc = tt1.getTrek().getStartingStop().getLocation();
			MapPoint stop2Loc = tt2.getTrek().getStartingStop().getLocation();
			// Sorts nearest first: distances of 300 and 800 give -1, so the first stop comes
			// before the second.
			float stop1Dist = stop1Loc.distanceTo(mCenter);
			float stop2Dist = stop2Loc.distanceTo(mCenter);
			if (stop1Dist == stop2Dist)
				retVal = 0;
			else if (stop1Dist < stop2Dist)
				retVal = -1;
			else
				retVal = 1;
			return retVal;
		}
	}
}
