/*
 * Holds one arrival or departure estimate: the stop, route, optional ride, a base time and an ETA,
 * plus an optional prediction for the trip's destination. It converts to and from Android Bundles
 * and XML elements, and both paths recurse into the destination prediction; the Bundle and XmlData
 * constructors simply run those readers. The display helpers turn the minute gap between the base
 * time and the ETA into short text.
 */
package trek.lib;

import android.os.Bundle;

import core.lib.Bundleable;
import core.lib.DateTime;
import core.lib.Objects;
import core.lib.xml.XmlData;
import core.lib.xml.Xmlable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Represents a prediction
 */
public class Prediction implements Xmlable, Bundleable {
	/**
	 * Null when built with an explicit heading; setting a ride through setRide or the ride
	 * constructor also replaces the heading with the ride's destination.
	 */
	private Ride mBus = null;
	private Stop mStop = null;
	private Route mRoute = null;
	private Prediction mDestinationPrediction = null;
	private long mETA;
	/**
	 * Reference time that getMinutes measures the ETA against.
	 */
	private long mBaseTime;
	private String mHeading;
	private boolean mIsRealTime = false;
	/**
	 * A Boolean so that "unknown" (null) stays distinct; it is written to a bundle only when set
	 * and read back only when the key is present.
	 */
	private Boolean mIsDeparture;
	private String mTripID;
	
	public Prediction(Stop stop, Route route, long baseTime, long eta, String heading, boolean isRealTime) {
		mStop = stop;
		mRoute = route;
		mBaseTime = baseTime;
		mETA = eta;
		mHeading = heading;
		mIsRealTime = isRealTime;
		mBus = null;
	}
	
	public Prediction(Stop stop, Route route, long baseTime, long eta, boolean isRealTime, Ride bus) {
		this(stop, route, baseTime, eta, bus.getDestination(), isRealTime);
		mBus = bus;
	}
	
	public Prediction(Bundle bundle) {
		fromBundle(bundle);
	}
	
	public Prediction(XmlData xmlData) {
		fromXmlData(xmlData);
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (mRoute != null)
			sb.append(mRoute.toString()).append(" ");
		if (mHeading != null)
			sb.append("To ").append(mHeading).append(" ");
		if (mStop != null)
			sb.append("@ ").append(mStop.toString()).append(" ");
		if (mBus != null)
			sb.append("Ride ").append(mBus.toString()).append(" ");
		sb.append(DateTime.toString(mETA, true)).append(" ");
		sb.append("RealTime:").append(mIsRealTime);
		return sb.toString();
	}
	
	/**
	 * Compares the base time, ETA, real-time flag, heading, route, stop, ride and destination
	 * prediction; the trip ID and departure flag play no part, and hashCode uses the same eight
	 * fields.
	 */
	@Override
	public boolean equals(Object o) {		if (!(o instanceof Prediction))			return false;		Prediction other = (Prediction) o;				if (!(mBaseTime == other.mBaseTime))
			return false;				if (!(mETA == other.mETA))
			return false;				if (!(mIsRealTime == other.mIsRealTime))
			return false;				if (!Objects.areNullOrEqual(mHeading, other.mHeading))
			return false;				if (!Objects.areNullOrEqual(mRoute, other.mRoute))
			return false;				if (!Objects.areNullOrEqual(mStop, other.mStop))
			return false;				if (!Objects.areNullOrEqual(mBus, other.mBus))
			return false;				if (!Objects.areNullOrEqual(mDestinationPrediction, other.mDestinationPrediction))
			return false;				return true;	
	}
	@Override
	public int hashCode() {
		// Each long is cast to its low 32 bits and the parts are XORed together, so equal values
		// cancel out: a base time of 5 and an ETA of 5 give 0 before the flag is added.
		int hc = (int)mBaseTime ^ (int)mETA ^ (mIsRealTime == true ? 1 : 0);
		if (mHeading != null)			hc ^= mHeading.hashCode();		if (mRoute != null)			hc ^= mRoute.hashCode();		if (mStop != null)			hc ^= mStop.hashCode();		if (mBus != null)			hc ^= mBus.hashCode();
		if (mDestinationPrediction != null)
			hc ^= mDestinationPrediction.hashCode();
		return hc;
	}
	
	//Getters
	public Ride getBus() {
		return mBus;
	}
	
	public long getETA() {
		return mETA;
	}
	
	public int getMinutes() {
		return DateTime.getDifferenceInMinutes(mBaseTime, mETA);
	}
	
	public Prediction getDestinationPrediction() {
		return mDestinationPrediction;
	}
	
	public Route getRoute() {
		return mRoute;
	}
	
	public Stop getStop() {
		return mStop;
	}
	
	public String getHeading() {
		return mHeading;
	}
	
	public boolean isRealTime() {
		return mIsRealTime;
	}
	
	public void setDestinationPrediction(Prediction dp) {
		mDestinationPrediction = dp;
	}
	
	public void setHeading(String heading) {
		mHeading = heading;
	}
	
	public String getETAString() {
		return getETAString("%1$s MIN", "%1$sH:%2$sM");
	}
	
	/**
	 * With the defaults, a gap of -3 gives "PASSED", 0 gives "NOW", 45 gives "45 MIN", and 135
	 * splits into 2 hours and 15 minutes for "2H:15M". The minute format receives the minutes as
	 * %1$s, and the hour format receives the hours as %1$s and the minutes as %2$s.
	 */
	public String getETAString(String strMinFormat, String strHourMinFormat) {
		int minutes = getMinutes();
		if (minutes < 0)
			return "PASSED";
		if (minutes == 0)
			return "NOW";
		if (minutes < 60)
			return String.format(strMinFormat, minutes);
		int hours = minutes / 60;
		int minutesLeft = minutes % 60;
		return String.format(strHourMinFormat, hours, minutesLeft);
	}
	
	public void setIsDeparture(Boolean isDeparture) {
		mIsDeparture = isDeparture;
	}
	
	public Boolean getIsDeparture() {
		return mIsDeparture;
	}

	public String getTripID() {
		return mTripID;
	}
	
	public void setTripID(String tripID) {
		mTripID = tripID;
	}

	public void setIsRealTime(boolean isRealTime) {
		mIsRealTime = isRealTime;
	}

	public void setRide(Ride ride) {
		mBus = ride;
		// The heading follows the ride's destination, so the ride passed in must not be null.
		mHeading = mBus.getDestination();
	}

	@Override
	public void fromBundle(Bundle bundle) {
		// The ride and destination prediction keys are optional, while route and stop are read
		// unconditionally; toBundle always writes those two.
		if (bundle.containsKey("Bus"))
			mBus = new Ride(bundle.getBundle("Bus"));
		if (bundle.containsKey("DP"))
			mDestinationPrediction = new Prediction(bundle.getBundle("DP"));
		mRoute = new Route(bundle.getBundle("Route"));
		mStop = new Stop(bundle.getBundle("Stop"));
		mIsRealTime = bundle.getBoolean("IsRealTime");
		mBaseTime = bundle.getLong("BaseTime");
		mETA = bundle.getLong("ETA");
		mHeading = bundle.getString("Hd");
		mTripID = bundle.getString("Tp");
		
		if (bundle.containsKey("IsDeparture"))
			mIsDeparture = bundle.getBoolean("IsDeparture");
	}
	
	@Override
	public Bundle toBundle() {
		Bundle bundle = new Bundle();
		if (mBus != null)
			bundle.putBundle("Bus", mBus.toBundle());
		if (mDestinationPrediction != null)
			bundle.putBundle("DP", mDestinationPrediction.toBundle());
		bundle.putBundle("Route", mRoute.toBundle());
		bundle.putBundle("Stop", mStop.toBundle());
		bundle.putBoolean("IsRealTime", mIsRealTime);
		bundle.putLong("BaseTime", mBaseTime);
		bundle.putLong("ETA", mETA);
		bundle.putString("Hd", mHeading);
		bundle.putString("Tp", mTripID);
		if (mIsDeparture != null)
			bundle.putBoolean("IsDeparture", mIsDeparture.booleanValue());
		return bundle;
	}
	
	@Override
	public void fromXmlData(XmlData data) {
		// The short attribute names match the ones written by toXmlElement.
		mHeading = data.getStringAtt("Hd");
		mIsRealTime = data.getBoolAtt("RT");
		mBaseTime = data.getLongAtt("BT");
		mETA = data.getLongAtt("ETA");
		mTripID = data.getStringAtt("TID");
		// The route element may be named "Rt" or "RT", and the stop element "St" or "Stop"; Route
		// and Stop each parse their own element from the data.
		if (!data.skipToElement("Rt", true))
			data.skipToElement("RT");
		mRoute = new Route(data);
		if (!data.skipToElement("St", true))
			data.skipToElement("Stop");
		mStop = new Stop(data);
		// The destination prediction sits as a nested "Pr" inside a "DP" wrapper, the same shape
		// toXmlElement writes, and it is parsed recursively.
		if (data.skipToElement("DP", "Pr")) {
			data.skipToElement("Pr");
			mDestinationPrediction = new Prediction(data);
		}
	}
	
	@Override
	public Element toXmlElement(Document doc) {
		// The heading attribute is written only when set; the route and stop children come from
		// their own toXmlElement methods.
		Element el = doc.createElement("Pr");
		if (mHeading != null)
			el.setAttribute("Hd", mHeading);
		el.setAttribute("RT", String.valueOf(mIsRealTime));
		el.setAttribute("BT", String.valueOf(mBaseTime));
		el.setAttribute("ETA", String.valueOf(mETA));
		el.setAttribute("TID", mTripID);
		el.appendChild(mRoute.toXmlElement(doc));
		el.appendChild(mStop.toXmlElement(doc));
		if (mDestinationPrediction != null) {
			Element dp = doc.createElement("DP");
			dp.appendChild(mDestinationPrediction.toXmlElement(doc));
			el.appendChild(dp);
		}
		return el;
	}
}
