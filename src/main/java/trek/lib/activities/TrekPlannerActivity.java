package trek.lib.activities;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Menu;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.viewpager.widget.ViewPager;

import core.lib.ActivityTask;
import core.lib.AddressFinderTask;
import core.lib.AndroidUtil;
import core.lib.App;
import core.lib.DeviceLocator;
import core.lib.DeviceLocatorTask;
import core.lib.Event;
import core.lib.MapPoint;
import core.lib.analytics.Analytics;
import core.lib.app.BaseActivity;
import core.lib.dialogs.MessageDialog;
import core.lib.hack.Message;
import core.lib.hack.Result;
import core.lib.log.Logger;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import trek.lib.GetDirectionsTask;
import trek.lib.R;
import trek.lib.app.trekplanner.QueryHistoryInfo;
import trek.lib.dialogs.FreeVersionDialog;
import trek.lib.hack.TrekPlan;
import trek.lib.hack.TrekPlannerQuery;

/**
 * Activity used to start queries in Trek Planner.
 */
public class TrekPlannerActivity extends BaseActivity
	implements TrekPlannerQueryListener, MessageDialog.Listener
{
    private static final Logger mLog = Logger.getLogger();
	
	// Used for communicating with tasks.
	private static final String DeviceLocatorTask = "DeviceLocatorTask";
	private static final String GetDirectionsTask = "GetDirectionsTask";
	private static final String AddressFinderTask = "AddressFinderTask";

	// Used for identifying requested permissions.
	private static final int PERMISSION_REQUEST_CODE_FINE_LOCATION = 0;

	// IDs for all dialogs shown by TrekPlannerActivity.
    private static final int DIALOG_ID_LOCATION_PERMISSION_RATIONALE = 1;
    /**
     * These IDs are given to the dialogs with setID and matched again in onPositiveButtonClicked.
     */
    private static final int DIALOG_ID_LOCATION_PERMISSION_DENIED = 2;

	/**
	 * Once the device is found, each input marked as the user location gets its value replaced. It
	 * uses the formatted address, or "lat,lon" when there is no address, for example
	 * "41.88,-87.63". Both inputs get the same value if both are the user location.
	 */
	private Event.Handler<DeviceLocator> mDeviceLocatorHandler =
		new Event.Handler<DeviceLocator>()
	{
		@Override
		public void handle(DeviceLocator dl)
		{
            mLog.I(TrekPlannerActivity.this.toString() + " DeviceLocator complete");

            String currentLoc;

            if(dl.getCurrentAddress() != null)
            {
                currentLoc = AndroidUtil.formatAddress(dl.getCurrentAddress());
            }
            else
            {
                MapPoint p = dl.getCurrentLocation();
                currentLoc = p.getLat() + "," + p.getLon();
            }

            if(mCurrentQuery.getInputA().isUserLocation())
            {
                mCurrentQuery.getInputA().setValue(currentLoc);
            }

            if(mCurrentQuery.getInputB().isUserLocation())
            {
                mCurrentQuery.getInputB().setValue(currentLoc);
            }

			// Requested query has corrected values, so run the query.
			startGetDirectionsTask();
		}
	};
	
	/**
	 * On success, the inputs are stored in search history before the results screen opens. On
	 * failure with code 1 or 2, the typed inputs are geocoded once and the query is retried. Any
	 * other failure, or a second failure, shows a warning dialog.
	 */
	private Event.Handler<Result<List<TrekPlan>>> mGetDirectionsHandler = 
		new Event.Handler<Result<List<TrekPlan>>>() 
	{
		@Override
		public void handle(Result<List<TrekPlan>> result)
		{
            mLog.I(TrekPlannerActivity.this.toString() + " GetDirections complete");

            if(result.isValid())
            {
				addQueryToSearchHistory(mCurrentQuery);
				
                List<TrekPlan> plans = result.getData();

				TrekPlannerResultsActivity.start(TrekPlannerActivity.this, mCurrentQuery, plans);
            } 
			else
            {
                int resultCode = result.getResultCode();

                // Result codes 1 and 2 mean one of the inputs could not be resolved.
                if(!(resultCode == 1
					|| resultCode == 2) || mTriedSearching)
                {
					String query = mCurrentQuery.getInputA() + " -> " + mCurrentQuery.getInputB();
					Analytics.I().trackEvent("Trek Planner",
						"Failed To Get Directions", query);

					Message message = result.getErrorMessage();

                    mLog.I(this + " Getting results failed. Message: " + message);

                    MessageDialog dialog = MessageDialog.getWarnDialog();
                    dialog.setTitle(message.getSummary()).setMessage(message.getDescription());
					dialog.show(getSupportFragmentManager(), null);
                }
                else
                {
					
					String query = mCurrentQuery.getInputA() + " -> " + mCurrentQuery.getInputB();
					Analytics.I().trackEvent("Trek Planner",
						"Failed To Get Directions", query);
					
                    // Only typed inputs are geocoded. If both inputs are the user location, the
                    // list is empty: the search returns nothing, the inputs stay unchanged, and
                    // the retry's failure shows the dialog.
                    List<String> addresses = new ArrayList<>();

                    if(!mCurrentQuery.getInputA().isUserLocation())
                    {
                        addresses.add(mCurrentQuery.getInputA().getValue());
                    }

                    if(!mCurrentQuery.getInputB().isUserLocation())
                    {
                        addresses.add(mCurrentQuery.getInputB().getValue());
                    }

                    // This is set before the search starts, so a failure of the retried query
                    // shows the dialog instead of searching again.
                    mTriedSearching = true;
                    startAddressFinderTask(addresses);
                }
            }
        }
	};

	/**
	 * Both inputs are validated before either is written, so a rejected input leaves the query
	 * unchanged. A is checked first, so if both are rejected only A's dialog appears and no retry
	 * runs.
	 */
	private Event.Handler<Map<String, List<Address>>> mAddressSearchHandler =
		new Event.Handler<Map<String, List<Address>>>() 
	{
		@Override
		public void handle(Map<String, List<Address>> addresses) 
		{
            mLog.I(TrekPlannerActivity.this.toString() + " AddressFinder Complete");

			String fixedInputA = validate(mCurrentQuery.getInputA().getValue(), addresses);
			if(fixedInputA == null)
				return;

			String fixedInputB = validate(mCurrentQuery.getInputB().getValue(), addresses);
			if(fixedInputB == null)
				return;
			
			mCurrentQuery.getInputA().setValue(fixedInputA);
			mCurrentQuery.getInputB().setValue(fixedInputB);

			startGetDirectionsTask();
		}
		
		// Return the input string as-is if it's not a key in 'addresses'.
		// Return the address string representation of the first address in its list
		// if it is a key and the list has entries.
		// Return null if the address was in 'addresses' but the list was null or empty.
		private String validate(String input, Map<String, List<Address>> addresses)
		{
			// If 'input' was searched...
			if(addresses.containsKey(input))
			{
				// Get the results from the search.
				List<Address> results = addresses.get(input);
				
				// If the results were not null and not empty, take the first one.
				if(results != null && !results.isEmpty())
				{
					// The first geocoder match is taken without asking the user to choose.
					Address add = results.get(0);
					return AndroidUtil.formatAddress(add);
				}
				// If it wasn't, then the address is invalid.
				else
				{				
					MessageDialog dialog = MessageDialog.getWarnDialog();
					dialog.setTitle(R.string.trek_planner_invalid_location_title);
					String message = getString(R.string.trek_planner_invalid_location_msg,
						TextUtils.htmlEncode(input));
					dialog.setMessage(message, true);
					dialog.show(getSupportFragmentManager(), null);		
					
					return null;
				}
			}
			// If 'input' was not searched for, return it as-is.
			else 
			{
				return input;
			}
		}
	};
	
    /** 
	 * True if an address search was attempted to resolve invalid input.
	 * This is used to keep from falling into an infinite loop of
	 * searching. 
	 */
    private boolean mTriedSearching = false;
    
    /**
     * These two fields are set in onQueryStarted and read in startGetDirectionsTask. They are
     * written to the saved state with the query and mTriedSearching, as a query may continue after
     * a rotation.
     */
    private boolean mIsQueryDeparture = false;
    private long mTimeOfQuery = 0L;
	private TrekPlannerPagerAdapter mAdapter = null;
	
    // The query that is currently being worked on by 
    // Trek Planner.
    private TrekPlannerQuery mCurrentQuery = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
		mLog.logMethod();

        super.onCreate(savedInstanceState);
        
        initWithLayout(R.layout.act_trek_planner);
		
		ViewPager pager = (ViewPager)findViewById(R.id.vp_trek_planner);
		mAdapter = new TrekPlannerPagerAdapter(getSupportFragmentManager());
		pager.setAdapter(mAdapter);
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageScrollStateChanged(int i) {}

			@Override
			public void onPageScrolled(int i, float v, int i1) {}

			@Override
			public void onPageSelected(int i)
			{
				trackPagerView(i);
			}
		});
		
		// Reattach handlers to tasks that survived a configuration change.
		ActivityTask task = ActivityTask.transfer(DeviceLocatorTask, this);
		if(task != null)
		{
			DeviceLocatorTask dlTask = (DeviceLocatorTask)task;
			// The old handlers are cleared first. Each anonymous handler holds the activity that
			// created it, so keeping them would also call back into the destroyed instance.
			dlTask.EvTaskCompleted.removeAllHandlers();
			dlTask.EvTaskCompleted.add(mDeviceLocatorHandler);
		}

		task = ActivityTask.transfer(GetDirectionsTask, this);
		if(task != null)
		{
			GetDirectionsTask gdTask = (GetDirectionsTask)task;
			gdTask.EvTaskCompleted.removeAllHandlers();
			gdTask.EvTaskCompleted.add(mGetDirectionsHandler);
		}
		
		task = ActivityTask.transfer(AddressFinderTask, this);
		if(task != null)
		{
			AddressFinderTask afTask = (AddressFinderTask)task;
			afTask.EvTaskCompleted.removeAllHandlers();
			afTask.EvTaskCompleted.add(mAddressSearchHandler);
		}

		// The demo dialog is shown on every onCreate in the free version.
		if (App.I().isFreeVersion()) {
			FreeVersionDialog fdg = FreeVersionDialog.create(FreeVersionDialog.Feature.TripPlanner);
			String msg = String.format(getString(R.string.trek_planner_demo_message), App.I().getName());

			fdg.setTitle(R.string.feature_demo).setMessage(msg);
			fdg.show(getSupportFragmentManager(), null);
		}
    }
	
	@Override
	protected void onStart()
	{
		super.onStart();
		// onPageSelected fires only when the page changes, so the page showing at start is tracked
		// here.
		trackPagerView(((ViewPager)findViewById(R.id.vp_trek_planner)).getCurrentItem());
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only ACCESS_FINE_LOCATION is requested with this code, so index 0 of the arrays refers
        // to it.
        // The arrays are empty when the request was interrupted.
        if (requestCode == PERMISSION_REQUEST_CODE_FINE_LOCATION && grantResults.length > 0) {
            // Check to see if the permission was granted.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startDeviceLocatorTask();
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
                // The user rejected the permission, but may be asked again.
                MessageDialog dialog = new MessageDialog();
                dialog.setMessage("TreKing needs permission to access your location to be able to " +
                        "generate directions to or from your current location");
                dialog.setPositiveButton(getString(android.R.string.ok));
                dialog.setNegativeButton(getString(android.R.string.cancel));
                dialog.setID(DIALOG_ID_LOCATION_PERMISSION_RATIONALE);
                showDialog(dialog, "LocationPermissionRationaleDialog");
            } else {
                // The user denied the permission and should be sent to the settings page if they
                // want to grant the permission.
                MessageDialog dialog = new MessageDialog();
                dialog.setMessage("TreKing requires the location permission to be able to " +
                        "generate directions to or from your current location.\n\n" +
                        "You can enable the permission on the app's system settings page.");
                dialog.setPositiveButton("Enable Now");
                dialog.setNegativeButton(getString(android.R.string.cancel));
                dialog.setID(DIALOG_ID_LOCATION_PERMISSION_DENIED);
                showDialog(dialog, "LocationPermissionDeniedDialog");
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
		mLog.logMethod();
        super.onSaveInstanceState(outState);
        if(mCurrentQuery != null)
        {
            // An absent "Query" entry means no query was started; onRestoreInstanceState then
            // leaves mCurrentQuery null.
            outState.putBundle("Query", mCurrentQuery.toBundle());
        }
        outState.putBoolean("TriedSearching", mTriedSearching);
        outState.putBoolean("Departure", mIsQueryDeparture);
        outState.putLong("Time", mTimeOfQuery);
    }
    
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
		mLog.logMethod();
        super.onRestoreInstanceState(savedInstanceState);
        Bundle queryBundle = savedInstanceState.getBundle("Query");
        if(queryBundle != null)
        {
            mCurrentQuery = new TrekPlannerQuery(queryBundle);
        }
        mTriedSearching = savedInstanceState.getBoolean("TriedSearching");
        mIsQueryDeparture = savedInstanceState.getBoolean("Departure");
        mTimeOfQuery = savedInstanceState.getLong("Time");
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        addHelpOption(R.string.help_trek_planner, menu);
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public void onQueryStarted(TrekPlannerQuery query, boolean isDeparture, long time)
    {
        mCurrentQuery = query;
        mIsQueryDeparture = isDeparture;
        mTimeOfQuery = time;

        // The flag is reset so each new query gets at most one address search retry.
        mTriedSearching = false;

        // Location permission is needed only when an input is the user location. If it has to be
        // requested, the query continues from onRequestPermissionsResult.
        if(mCurrentQuery.isFromOrToUserLocation()) {
            if (hasLocationPermission()) {
                startDeviceLocatorTask();
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] {ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_CODE_FINE_LOCATION);
            }

        } else {
            startGetDirectionsTask();
        }
    }
	
	private boolean hasLocationPermission()
    {
        int permissionCheck = ActivityCompat.checkSelfPermission(this, ACCESS_FINE_LOCATION);
        return permissionCheck == PackageManager.PERMISSION_GRANTED;
    }
    
    private void addQueryToSearchHistory(TrekPlannerQuery query)
	{
		// Both inputs are written in one transaction. copyToRealmOrUpdate replaces an entry with
		// the same primary key instead of adding a second one.
		Realm realm = Realm.getDefaultInstance();
		
		realm.beginTransaction();
		addQueryInputToSearchHistory(query.getInputA(), realm);
		addQueryInputToSearchHistory(query.getInputB(), realm);
		realm.commitTransaction();
		realm.close();
	}
	
	private void addQueryInputToSearchHistory(TrekPlannerQuery.Input input, Realm realm)
	{
		if(!input.isUserLocation())
		{
			QueryHistoryInfo info = new QueryHistoryInfo(input.getValue());
			realm.copyToRealmOrUpdate(info);
		}
	}
    
    private void startDeviceLocatorTask()
    {
        DeviceLocatorTask task = new DeviceLocatorTask();
        task.init(DeviceLocatorTask, TrekPlannerActivity.this);
        task.EvTaskCompleted.add(mDeviceLocatorHandler);
        task.execute();
    }
    
    private void startGetDirectionsTask()
    {
		String departing = mIsQueryDeparture ? "Departing" : "Arriving";
		Analytics.I().trackEvent("Trek Planner",
			"Searched For Directions", departing);
		
		GetDirectionsTask task = new GetDirectionsTask();
		task.EvTaskCompleted.add(mGetDirectionsHandler);
		task.init(GetDirectionsTask, this);
        // The current input values are sent, including any user-location or geocoder replacement
        // made earlier.
        task.start(mCurrentQuery.getInputA().getValue(), mCurrentQuery.getInputB().getValue(),
				mIsQueryDeparture, mTimeOfQuery);
    }

    /**
     * Start the AddressFinderTask.
     * @param addresses Addresses to find possible locations for.
     */
    private void startAddressFinderTask(List<String> addresses)
    {  
		AddressFinderTask task = new AddressFinderTask();
		task.EvTaskCompleted.add(mAddressSearchHandler);
        task.init(AddressFinderTask, this);
        task.execute(addresses.toArray(new String[addresses.size()]));
    }
	
	/**
	 * Tracks the currently selected page to be seen by the user with Analytics.
	 * 
	 * @param index the position of the selected page.
	 */
	private void trackPagerView(int index)
	{
		// The screen name is "<activity screen name>/<page title>", with the title taken from the
		// pager adapter for that index.
		String screenName = getAnalyticsScreenName() + "/" + mAdapter.getPageTitle(index);
		Analytics.I().trackScreenView(screenName);
	}
	
	@Override
	public void onDismissed(int id) {
		// no op
	}
	
	@Override
	public void onPositiveButtonClicked(int id) {
        // Any other dialog ID is ignored.
        switch (id) {
            case DIALOG_ID_LOCATION_PERMISSION_RATIONALE:
                ActivityCompat.requestPermissions(this,
                        new String[] {ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_CODE_FINE_LOCATION);
                break;
            case DIALOG_ID_LOCATION_PERMISSION_DENIED:
                // This opens this app's system details page, where the user can grant the
                // permission that was denied.
                Intent settings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + getPackageName()));
                startActivity(settings);
                break;
        }
	}
	
	@Override
	public void onNegativeButtonClicked(int id) {
		// no op
	}
	
	@Override
	public void onNeutralButtonClicked(int id) {
		// no op
	}
}
