/*
 * Holds a service alert's title, subtitle, message and optional start and end times, and copies
 * them to and from a Bundle under matching keys. Each time pairs with a flag that says whether it
 * is set, since a long field always has a value.
 */
package trek.lib;

import android.os.Bundle;

import core.lib.Bundleable;

public class ServiceAlert implements Bundleable
{
	private boolean mHasStartTime  = false;
	private boolean mHasEndTime    = false;
	
	/**
	 * Both times default to 0 and mean something only when their matching flag is true.
	 */
	private long    mStartDateTime = 0;
	private long    mEndDateTime   = 0;
	
	private String mTitle   = null;
	private String mSubTitle = null;
	private String mMessage = null;
	
	public boolean hasStartTime() { return mHasStartTime; }
	public boolean hasEndTime() { return mHasEndTime; }

	public long getStartDateTime() { return mStartDateTime; }
	public long getEndDateTime() { return mEndDateTime; }
	
	public String getTitle() { return mTitle; }
	public String getSubTitle() { return mSubTitle; }
	public String getMessage() { return mMessage; }

	public ServiceAlert(String title, String subTitle, String message,
					    long startTime, boolean hasStartTime,
					    long endTime, boolean hasEndTime)
	{
		mTitle = title;
		mSubTitle = subTitle;
		mMessage = message; 
		mStartDateTime = startTime; 
		mHasStartTime = hasStartTime; 
		mEndDateTime = endTime; 
		mHasEndTime = hasEndTime;
	}
	
	public ServiceAlert(Bundle bundle) { fromBundle(bundle); }

	@Override
	public Bundle toBundle()
	{
		Bundle retVal = new Bundle();
		retVal.putString("Title", mTitle);
		retVal.putString("SubTitle", mSubTitle);
		retVal.putString("Message", mMessage);
		retVal.putLong("StartDateTime", mStartDateTime);
		retVal.putLong("EndDateTime", mEndDateTime);
		retVal.putBoolean("HasStartTime", mHasStartTime);
		retVal.putBoolean("HasEndTime", mHasEndTime);
		return retVal;
	}

	@Override
	public void fromBundle(Bundle bundle)
	{
		mTitle = bundle.getString("Title");
		mSubTitle = bundle.getString("SubTitle");
		mMessage = bundle.getString("Message");
		// Bundle.getLong returns 0 for a missing key, which matches the field default.
		mStartDateTime = bundle.getLong("StartDateTime");
		mEndDateTime = bundle.getLong("EndDateTime");
		mHasStartTime = bundle.getBoolean("HasStartTime");
		mHasEndTime = bundle.getBoolean("HasEndTime");
	}
}
