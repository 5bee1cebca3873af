/*
 * Tracks the device position by registering itself with the platform LocationManager for GPS,
 * network or both providers, chosen by a bit flag. Each update tries to resolve a street address
 * with Geocoder and passes the location to the imported SDK. It then stores both values and fires
 * EvLocationUpdated so handlers can read them. Updates keep arriving from start until stop removes
 * this listener, so the two calls must be paired. The settings plus the last address and location
 * can be saved to and restored from a Bundle.
 */
package core.lib;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.elrimex.sdk.ElriMex;

import core.lib.log.Logger;

import java.io.IOException;
import java.util.List;

public class DeviceLocator implements Bundleable, LocationListener {

    private static Logger mLog = Logger.getLogger();

    /**
     * Bit flags tested with a mask in start; USE_BOTH is USE_GPS | USE_NETWORK, so 3 registers
     * both providers.
     */
    public static int USE_GPS = 1;

    public static int USE_NETWORK = 2;

    public static int USE_BOTH = 3;

    public Event<DeviceLocator> EvLocationUpdated
            = new Event<DeviceLocator>();

    private int mUseFlag = 0;

    private int mMinInterval = 0;

    private float mMinDistance = 0;

    private Address mCurrentAddress = null;

    private Location mCurrentLocation = null;

    /**
     * minInterval is in milliseconds and minDistance in meters, passed straight to
     * requestLocationUpdates.
     */
    public DeviceLocator(int useFlag, int minInterval,
                         float minDistance) {
        mUseFlag = useFlag;
        mMinInterval = minInterval;
        mMinDistance = minDistance;
    }

    public DeviceLocator(Bundle b) {
    	fromBundle(b);
    }
    
    public DeviceLocator() {
        this(USE_BOTH, 0, 0);
    }
	
    @Override
    public Bundle toBundle() {
    	Bundle b = new Bundle();
		b.putInt("UseFlag", mUseFlag);
		b.putInt("MinInterval", mMinInterval);
		b.putFloat("MinDistance", mMinDistance);
		b.putParcelable("Address", mCurrentAddress);
		b.putParcelable("Location", mCurrentLocation);
		return b;
    }
    
    /**
     * Keys must match those written by toBundle. A missing key reads back as 0 or null, so a
     * bundle without UseFlag makes start register no provider.
     */
    @Override
    public void fromBundle(Bundle b) {
    	mUseFlag = b.getInt("UseFlag");
    	mMinInterval = b.getInt("MinInterval");
    	mMinDistance = b.getFloat("MinDistance");
    	mCurrentAddress = b.getParcelable("Address");
    	mCurrentLocation = b.getParcelable("Location");
    }

    @Override
    public void onLocationChanged(Location location) {
        mLog.I("Location Changed: " + location);

        // Attempt to resolve the address from the location
        try {
            Geocoder geocoder = new Geocoder(App.I());
            List<Address> addresses = geocoder
                    .getFromLocation(location.getLatitude(),
                            location.getLongitude(),
                            1
                    );
            // At most one address is requested; an empty or null result (no match or no backend
            // service) clears the previous address.
            mCurrentAddress = addresses == null || addresses.isEmpty() ? null : addresses.get(0);
        } catch (IOException e) {
            mLog.E("Error when getting address for location " + location, e);
            mCurrentAddress = null;
        }
        
        ElriMex.setLocation(location);

        mCurrentLocation = location;

        // Fired last so handlers see the new address and location through the getters.
        EvLocationUpdated.fire(this);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        mLog.I("Status Changed. Provider: " + provider + ", Status: " + status);
        mLog.I("Extras: " + extras);
    }

    @Override
    public void onProviderEnabled(String provider) {
        mLog.I(provider + " enabled");
    }

    @Override
    public void onProviderDisabled(String provider) {
        mLog.I(provider + " disabled");
    }
    
    public Location getLocation() {
    	return mCurrentLocation;
    }

    /**
     * Returns null until a first location arrives or a restored bundle supplies one.
     */
    public MapPoint getCurrentLocation() {
        if (mCurrentLocation == null)
            return null;
    	double currLat = mCurrentLocation.getLatitude();
        double currLong = mCurrentLocation.getLongitude();
        return new MapPoint(currLat, currLong);
    }

    public Address getCurrentAddress() {
        return mCurrentAddress;
    }

    public void start() {
        LocationManager locationManager = (LocationManager)
                App.I().getSystemService(Context.LOCATION_SERVICE);

        if ((mUseFlag & USE_GPS) == USE_GPS) {
            locationManager
                    .requestLocationUpdates(LocationManager.GPS_PROVIDER,
                            mMinInterval, mMinDistance, this
                    );
        }

        // If the network provider is missing, requestLocationUpdates throws
        // IllegalArgumentException. That is logged, and start returns keeping any GPS registration
        // already made.
        if ((mUseFlag & USE_NETWORK) == USE_NETWORK) {
            try {
                locationManager
                        .requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                                mMinInterval, mMinDistance, this
                        );
            } catch (IllegalArgumentException e) {
                mLog.X("Exception requesting updates from " +
                        LocationManager.NETWORK_PROVIDER, e);
            }
        }
    }

    public void stop() {
        LocationManager locationManager = (LocationManager)
                App.I().getSystemService(Context.LOCATION_SERVICE);
        // Removes every registration of this listener, covering both providers in one call.
        locationManager.removeUpdates(this);
    }
}
