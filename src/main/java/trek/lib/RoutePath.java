package trek.lib;

import android.os.Bundle;

import core.lib.Bundleable;
import core.lib.Convert;
import core.lib.MapPoint;

import java.util.ArrayList;
import java.util.List;

// This is a very simple class that:
// Identifies a Route 
// A start point (summary of direction)
// List of List of point
// One List contains points in a path
// if the path is broken up then there will be multiple lists
public class RoutePath extends Object implements Bundleable
{
	private String mStart = null;
	private String mDestination = null;
		
	// Good old direction with point, summary, etc.
	private Direction mDirection = null;
	
	private Route mRoute = null;
	
	public Route getRoute() { return mRoute; }
	
	// List of list means the path can have several segments
	private List<List<MapPoint>> mSegments = new ArrayList<List<MapPoint>>();
	
	public RoutePath(Route route)
	{
		mRoute = route;
	}
	
	public RoutePath(Bundle bundle) { fromBundle(bundle); }
	
	@Override
	public Bundle toBundle()
	{
		Bundle bundle = new Bundle();
		// Route is always written; Direction is optional and written only when set, so fromBundle
		// checks containsKey.
		bundle.putBundle("Route", mRoute.toBundle());
		bundle.putString("Start",mStart);
		bundle.putString("Destination",mDestination);
		
		if( mDirection != null )
			bundle.putBundle("Direction", mDirection.toBundle());

		// Each segment is wrapped in its own Bundle under "Segment", because a Bundle holds a list
		// of bundles, not a list of lists.
		ArrayList<Bundle> bundles = new ArrayList<Bundle>(); 
		for( List<MapPoint> segment : mSegments )
		{
			ArrayList<Bundle> segmentBundles = Convert.toBundleList(segment);
			Bundle segmentBundle = new Bundle();
			segmentBundle.putParcelableArrayList("Segment", segmentBundles);
			bundles.add(segmentBundle);
		}
		bundle.putParcelableArrayList("Segments", bundles);
		return bundle;
	}

	
	@Override
	public void fromBundle(Bundle bundle)
	{
		mRoute = new Route(bundle.getBundle("Route"));
		mStart = bundle.getString("Start");
		mDestination = bundle.getString("Destination");
		
		if( bundle.containsKey("Direction"))
			mDirection = new Direction(bundle.getBundle("Direction"));
		
		ArrayList<Bundle> segments = bundle.getParcelableArrayList("Segments");
		// Segments are appended in stored order, so getPoints indices match the ones before
		// bundling.
		for( Bundle segmentBundle : segments )
		{
			ArrayList<Bundle> segmentList = segmentBundle.getParcelableArrayList("Segment");
			List<MapPoint> segment = new ArrayList<MapPoint>(); 
			for(Bundle bundlePoint : segmentList)
			{
				MapPoint mp = new MapPoint(bundlePoint);
				segment.add(mp);
			}
			
			addSegment(segment);
		}
	}

	public void setDirection(Direction direction)
	{
		mDirection = direction;
	}
	
	public void setStart(String start)
	{
		mStart = start;
	}

	public void setDestination(String destination)
	{
		mDestination = destination;
	}

	public void addSegment(List<MapPoint> points)
	{
		mSegments.add(points);
	}

	public int getSegmentCount() { return mSegments.size(); }
	/**
	 * Returns the stored list itself, so changes to it change the path.
	 */
	public List<MapPoint> getPoints(int index) { return mSegments.get(index); }
	
	@Override
	public String toString()
	{
		StringBuilder retVal = new StringBuilder();
		if( mDirection != null )
		{
			retVal.append(mDirection.toShortString());
			retVal.append(" - ");
		}
		
		if( mStart != null )
		{
			retVal.append(mStart);
			retVal.append(" ");
		}
		
		if( mDestination != null )
		{
			retVal.append("To ");
			retVal.append(mDestination);
		}
		
		// Possible nothing set
		if( retVal.length() == 0 )
			retVal.append(mRoute.toString());
		return retVal.toString();
	}
}
