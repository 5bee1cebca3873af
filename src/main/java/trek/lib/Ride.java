/*
 * Holds one transit trip: its system ID, ID, route, destination, display text, optional location
 * and heading, and delayed and departing flags. Identity is the system ID plus the ID, which
 * equals and hashCode both use. toBundle and fromBundle use the same keys, nesting the route as a
 * bundle and writing the location only when present.
 */
package trek.lib;

import android.os.Bundle;

import core.lib.Bundleable;
import core.lib.MapPoint;

public class Ride implements Bundleable
{
	private boolean mIsDelayed      = false;
	
	private boolean mIsDeparting    = false;
	
	// Ride orientation in degrees
	private int     mOrientation   = 0;	
	
	private int mTransitSystemID = 0;
	
	private MapPoint mLocation = null;

	private Route   mRoute     = null;
    private String  mDestination = null;
    private String  mDisplayString = null;
    private String  mID = null;
    
    // This is the Ride's ID, used to tell individual rides apart
    public String getID() { return mID; }
    
	public boolean isDeparting()
	{
		return mIsDeparting;
	}
		
	public boolean isDelayed()
	{
		return mIsDelayed;
	}
    
    /**
     * Both flags are always set together, so a caller can't update one alone.
     */
    public void setStatus(boolean isDelayed, boolean isDeparting)
    {
    	mIsDelayed = isDelayed;
    	mIsDeparting = isDeparting;
    }

    public Route getRoute() { return mRoute; }	
    
    // For display purposes, use of Ride may vary, just display this
    public String getDisplayString() { return mDisplayString; }
	
    // Rides are equal when transit system and ID match
    // (trek and stop don't even matter!)
    @Override
    public boolean equals(Object obj) 
    {
       if ( !(obj instanceof Ride) )
          return false;
       Ride otherRide = (Ride) obj;
       // Route, destination, display text and location play no part, so two instances of one trip
       // compare equal.
       return mTransitSystemID == otherRide.mTransitSystemID && mID.equals(otherRide.mID);
    }
    
    @Override
    public int hashCode()
    {
    	// Built from the same two fields as equals, so equal rides hash alike.
    	return mTransitSystemID ^ mID.hashCode();
    }
    
    // Needs route and id, destination and location are optional
	public Ride(int transitSystemID, Route route, String rideID, String destination, String displayString, MapPoint location, int orientation)
	{
		// The shorter constructor does the ID check and the shared assignments.
		this(transitSystemID, route, rideID, destination, displayString);
		
		mLocation = location;
		mOrientation = orientation;		
	}
	
	// Needs route and id, destination is optional
	public Ride(int transitSystemID, Route route, String rideID, String destination, String displayString)
	{
		// A null ID is rejected because equals and hashCode call methods on it.
		if ( rideID == null ) throw new IllegalArgumentException("id argument is null");
		
		mTransitSystemID = transitSystemID;
		mRoute      = route;
		mID         = rideID;
		mDestination = destination;
		
		mDisplayString = displayString;
	}
	
    public int getTransitSystemID() { return mTransitSystemID; }	
    public String getDestination() { return mDestination; }
    public MapPoint getLocation() { return mLocation; }
    public int getOrientation() { return mOrientation; }
	public Ride(Bundle rideBundle) { fromBundle(rideBundle); }
	
	public String toString()
    {
    	// For example, display "Bus 5" and destination "Downtown" give "Bus 5 To Downtown".
    	if( mDestination != null )
    		return mDisplayString + " To " + mDestination;
    	else
    		return mDisplayString;
    }
    
    public Bundle toBundle()
    {
    	Bundle retVal = new Bundle();
    	retVal.putInt("TransitSystemID", mTransitSystemID);
    	retVal.putString("Destination", mDestination);
    	retVal.putString("DisplayString", mDisplayString);
    	retVal.putString("ID", mID);    	
    	retVal.putInt("Orientation", mOrientation);
    	retVal.putBoolean("Delayed", mIsDelayed);
    	retVal.putBoolean("Departing", mIsDeparting);

    	// The route is written without a null check, so a ride being bundled needs a route.
    	retVal.putBundle("Route", mRoute.toBundle());
    	if( mLocation != null )
    		retVal.putBundle("Location", mLocation.toBundle());
    	return retVal;
    }
    
    public void fromBundle(Bundle bundle)
    {
    	mTransitSystemID = bundle.getInt("TransitSystemID");
    	mDestination = bundle.getString("Destination");
    	mDisplayString = bundle.getString("DisplayString");
    	mID = bundle.getString("ID");
    	mOrientation = bundle.getInt("Orientation");
    	mIsDelayed = bundle.getBoolean("Delayed");
    	mIsDeparting = bundle.getBoolean("Departing");
    	
    	// The route key is read unconditionally, matching toBundle, which always writes it.
    	mRoute = new Route(bundle.getBundle("Route"));
    	// The location key exists only if toBundle had a location; otherwise the location stays
    	// null.
    	if(bundle.containsKey("Location"))
    		mLocation = new MapPoint(bundle.getBundle("Location"));
    }	
}
