/*
 * Shows a Google map on which stops, route paths and live vehicle positions are plotted by three
 * action providers taken from the options menu, and connects their events to background tasks. The
 * map arrives through getMapAsync and the menu through onCreateOptionsMenu, in either order, and
 * initializeActionProviders only does its work once both exist, so both paths call it. Tasks are
 * registered by name with ActivityTask, so after a recreation checkForRunningTasks can hand their
 * results to this instance's handlers. Results that arrive before a provider exists are posted
 * through a Handler that retries every 500 ms. While resumed, the paid version also runs a minute
 * timer that refreshes stop times and ride positions.
 */
package trek.lib.activities;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.CancelableCallback;
import com.google.android.gms.maps.GoogleMap.InfoWindowAdapter;
import com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.GoogleMap.OnMyLocationButtonClickListener;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.VisibleRegion;

import core.lib.ActivityTask;
import core.lib.AndroidUtil;
import core.lib.App;
import core.lib.Convert;
import core.lib.DeviceLocator;
import core.lib.DeviceLocatorTask;
import core.lib.Event;
import core.lib.MapBounds;
import core.lib.MapPoint;
import core.lib.OnTheMinuteTimer;
import core.lib.analytics.Analytics;
import core.lib.app.BaseActivity;
import core.lib.dialogs.ListDialogOnItemSelectedListener;
import core.lib.dialogs.MessageDialog;
import core.lib.hack.Result;
import core.lib.log.Logger;
import core.lib.view.PopupActionProvider.OnMenuItemClickListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import trek.lib.LoadRidesForTrekTask;
import trek.lib.LoadRidesTask;
import trek.lib.LoadRoutePathsTask;
import trek.lib.LoadRoutesTask;
import trek.lib.Prediction;
import trek.lib.R;
import trek.lib.Ride;
import trek.lib.Route;
import trek.lib.RoutePath;
import trek.lib.Stop;
import trek.lib.TransitSystem;
import trek.lib.TreKing;
import trek.lib.Trek;
import trek.lib.TrekTracker;
import trek.lib.data.TreKingAppSettings;
import trek.lib.dialogs.FreeVersionDialog;
import trek.lib.dialogs.RoutePickerDialog;

/**
 * Also acts as the listener for the transit-system list dialog (onItemSelected), the route picker
 * and the message dialogs, which are told apart by the DIALOG_ID_ constants.
 */
public class MapActivity extends BaseActivity
	implements ListDialogOnItemSelectedListener,
			   RoutePickerDialog.Listener,
			   MessageDialog.Listener {
		 
	/**
	 * These names are the keys passed to ActivityTask.init and ActivityTask.transfer. The
	 * route-path loader has two names so that a loader showing a dialog and a silent loader can
	 * run side by side, each with its own completion handler.
	 */
	private static final String RoutePathsTaskDialog = "MapRoutePathsTaskDialog";
	private static final String SearchForStopsTask = "MapSearchForStopsTask";
	private static final String DeviceLocatorTask = "MapDeviceLocatorTask";
	private static final String RoutePathsTask = "MapRoutePathsTask";
	private static final String LoadRoutesTask = "MapLoadRoutesTask";
	private static final String LoadRidesTask = "MapLoadRidesTask";
	
	/**
	 * Passed to MessageDialog.setID and matched again in onPositiveButtonClicked to decide what
	 * the OK button does.
	 */
	private final static int DIALOG_ID_LOCATION_PERMISSION_DENIED = 1;
	private final static int DIALOG_ID_LOCATION_PERMISSION_RATIONALE = 2;
	/**
	 * Matched in onRequestPermissionsResult to recognise the answer to the location request made
	 * by setMyLocationEnabled and onPositiveButtonClicked.
	 */
	private final static int PERMISSION_REQUEST_CODE_LOCATION = 0;

	private static final Logger mLog = Logger.getLogger();
	
	/**
	 * alreadyInPositionToFindStops treats any lower zoom as too far out, and
	 * startStopFinderTask(LatLng) raises the camera zoom to at least this value. It is also the
	 * zoom used when the activity opens on a tracker's stop.
	 */
	private static final float MIN_ZOOM_FOR_STOP_FINDER = (float)16.0;
	
//====================================================================================================
//= Static Methods
//====================================================================================================

	public static void start(FragmentActivity inContext) {

		// Play Services is checked before launching. The intent carries no action, so onCreate may
		// jump to the device location and initializeActionProviders ignores the intent.
		int googleSvc =
				GooglePlayServicesUtil.isGooglePlayServicesAvailable(inContext);

		if (googleSvc == ConnectionResult.SUCCESS) {
			Intent  mapIntent = new Intent(inContext, MapActivity.class);
			inContext.startActivity(mapIntent);
		} else {
			/*
			 *  Missing or out-dated Google Play Services, handle that here.
			 *  
			 *  If the error is fixable, we'll give the user the opportunity to do so,
			 *  otherwise we'll display an error dialog describing the problem.
			 */
			
			handleGooglePlayServicesError(inContext, googleSvc);
		}
	}

	/**
	 * Opens the map on a tracker's starting stop. ACTION_VIEW together with the "TrekTracker"
	 * extra is what initializeActionProviders looks for, and setFlags replaces any flags already
	 * on the intent with inFlags.
	 */
	public static void start(FragmentActivity inContext,
							 TrekTracker inTracker,
							 int inFlags) {

		int googleSvc =
				GooglePlayServicesUtil.isGooglePlayServicesAvailable(inContext);

		if (googleSvc == ConnectionResult.SUCCESS) {
			Intent  mapIntent = new Intent(inContext, MapActivity.class);
			
			mapIntent.setAction(Intent.ACTION_VIEW);
			mapIntent.putExtra("TrekTracker", inTracker.toBundle());
			mapIntent.setFlags(inFlags);
			
			inContext.startActivity(mapIntent);
		} else {
			handleGooglePlayServicesError(inContext, googleSvc);
		}
	}

	public static void start(FragmentActivity inContext,
							 List<Stop> inStops) {
		
		int googleSvc =
				GooglePlayServicesUtil.isGooglePlayServicesAvailable(inContext);

		if (googleSvc == ConnectionResult.SUCCESS) {
			Intent  mapIntent = new Intent(inContext, MapActivity.class);
			
			mapIntent.setAction(Intent.ACTION_VIEW);
			// The stops travel as a list of bundles and are rebuilt with new Stop(bundle) in
			// initializeActionProviders, which frames the camera around all of them.
			mapIntent.putExtra("Stops", Convert.toBundleList(inStops));
			
			inContext.startActivity(mapIntent);
		} else {
			handleGooglePlayServicesError(inContext, googleSvc);
		}
	}
	
	/**
	 * Errors the user can fix get the Play Services dialog, created with request code 0. Any other
	 * error gets a plain MessageDialog that includes the library's error string.
	 */
	private static void handleGooglePlayServicesError(FragmentActivity inActivity,
													  int inGooglePlayServicesError) {
		
		if (GooglePlayServicesUtil.isUserRecoverableError(inGooglePlayServicesError)) {
			Dialog dialog = GooglePlayServicesUtil.
								getErrorDialog(inGooglePlayServicesError, inActivity, 0);
			dialog.show();
		} else {
			String errString =
					GooglePlayServicesUtil.getErrorString(inGooglePlayServicesError);

			MessageDialog errDialog = new MessageDialog();
			errDialog.setTitle("Start Map Failed");
			errDialog.setMessage("Failed to start the map due a Google Play Services error:" +
								 "\n\n" + errString);

			errDialog.show(inActivity.getSupportFragmentManager(), null);
		}
	}
	
//----------------------------------------------------------------------------------------------------
//- onCreate
//----------------------------------------------------------------------------------------------------

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		initWithLayout(R.layout.act_map);
		
		// Must exist before onMapReady or onCreateOptionsMenu can reach initializeActionProviders,
		// which appends the providers to it.
		mActionProviders = new ArrayList<MapActionProvider>();
		
		// Captured as final for the map callback, so the saved camera position is applied only on
		// a fresh creation and not when the activity is recreated.
		final boolean firstPass = savedInstanceState == null;
		
		SupportMapFragment mapFragment = (SupportMapFragment)
										 getSupportFragmentManager().findFragmentById(R.id.map);

		// Define code we want to execute when the map is ready to use
		// If map is not ready, this code will be executed later

		mapFragment.getMapAsync(new OnMapReadyCallback() {

			@Override
			public void onMapReady(GoogleMap inGoogleMap) {
			
				mGoogleMap = inGoogleMap;
				mGoogleMap.setOnMarkerClickListener(
					new OnMarkerClickListener() {

						@Override
						public boolean onMarkerClick(Marker marker) {
						
							// Providers are asked in the order they were added (stops, routes,
							// rides), and the first one that claims the marker ends the loop.
							// Returning false keeps the map's default handling, which centres the
							// marker and opens its info window.
							for (MapActionProvider provider : mActionProviders) {
								
								if (provider.onMarkerClicked(marker)) {
									break;
								}
							}

							return false;
						}
					});
				
				mGoogleMap.setOnInfoWindowClickListener(
					new OnInfoWindowClickListener() {
						
						@Override
						public void onInfoWindowClick(Marker marker) {
						
							for (MapActionProvider provider : mActionProviders) {
								
								if (provider.onInfoWindowClicked(marker)) {
									break;
								}
							}
						}
					});
				
				mGoogleMap.setInfoWindowAdapter(
					new InfoWindowAdapter() {
						
						// A null return here makes the map use its default window frame, with the
						// inner content supplied by getInfoContents.
						@Override
						public View getInfoWindow(Marker m) {
							return null;
						}
	
						@Override
						public View getInfoContents(Marker m) {
						
							View info = null;
							
							// The first provider that returns a view supplies the contents. If
							// every provider returns null, the map shows its default contents.
							for (MapActionProvider provider : mActionProviders) {
						
								info = provider.getInfoWindowView(m);
								if (info != null) {
									break;
								}
							}
	
							return info;
						}
					});
				
				mGoogleMap.setOnMyLocationButtonClickListener(
						new OnMyLocationButtonClickListener() {

							@Override
							public boolean onMyLocationButtonClick() {

								Analytics.I().trackEvent("Map", "Clicked My Location");

								// Returning false keeps the map's default behaviour of moving the
								// camera to the device location.
								return false;
							}
						});
				
				// The map is now known. This call builds the providers only if the menu has
				// already been created.
				initializeActionProviders();
				// Restores the last saved my-location setting. If the permission is denied, this
				// requests it instead, and the answer comes back through
				// onRequestPermissionsResult.
				setMyLocationEnabled(TreKingAppSettings.I().isMapMyLocationEnabled());

				if (firstPass) {
					
					// Move the map into last known position
					
					CameraPosition camPos = TreKingAppSettings.I().getMapCameraPosition();
					mGoogleMap.moveCamera(CameraUpdateFactory.newCameraPosition(camPos));
				}
			}
		});

		// After a recreation, tasks started by the previous instance may still be running under
		// their names, and their results have to reach this instance's handlers.
		if (savedInstanceState != null) {
			checkForRunningTasks();
		}
		
		boolean firstInstance = savedInstanceState == null;
		boolean pristineIntent = getIntent().getAction() == null;
		boolean hasLocationPermission = hasLocationPermission();
		boolean startAtDeviceLocation = TreKingAppSettings.I().shouldMapStartAtMyLocation();

		// The device is located automatically only on a fresh start from the plain
		// start(FragmentActivity) intent, with the permission already granted and the setting on.
		// The fix is handled by mLocatorHandler.
		if (firstInstance && pristineIntent && hasLocationPermission && startAtDeviceLocation) {
			
			DeviceLocatorTask locatorTask = new DeviceLocatorTask();
			locatorTask.init(DeviceLocatorTask, this);
			// The task's own dialog is suppressed and the toast below is shown in its place.
			locatorTask.suppressDialog();
			locatorTask.EvTaskCompleted.add(mLocatorHandler);
			locatorTask.execute();
			
			AndroidUtil.toastS(this, "Waiting for device location...");
		}
	}
	
//----------------------------------------------------------------------------------------------------
//- Life Cycle
//----------------------------------------------------------------------------------------------------

	@Override
	protected void onDestroy() {
		
		super.onDestroy();
		mLog.logMethod();
		
		// Save the map settings when the activity goes away
		
		if (mGoogleMap != null) {
			TreKingAppSettings.I().setMapMyLocationEnabled(mGoogleMap.isMyLocationEnabled());
			TreKingAppSettings.I().saveCameraPosition(mGoogleMap.getCameraPosition());
		}
	}

	@Override
	protected void onPause() {
		
		// The minute timer stops here and restarts in onResume, so nothing refreshes while the
		// activity is in the background.
		super.onPause();
		mLog.logMethod();

		// Stop refresh timer
		mTimer.stop();
	}

	@Override
	protected void onResume() {

		super.onResume();
		mLog.logMethod();
		
		// Start refresh timer
		
		if (App.I().isPaidVersion()) {
			mTimer.start();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		
		super.onSaveInstanceState(outState);
		mLog.logMethod();
		
		// Each provider saves under a short key (StAP, RtAP, RdAP) that initializeActionProviders
		// looks up later. A provider is null when the map or the menu never finished initializing,
		// and its key is then left out.
		if (mStopsActionProvider != null) {
			outState.putBundle("StAP", mStopsActionProvider.toBundle());
		} else {
			mLog.E("StopsActionProvider is null");
		}
		
		if (mRouteActionProvider != null) {
			outState.putBundle("RtAP", mRouteActionProvider.toBundle());
		} else {
			mLog.E("RouteActionProvider is null");
		}
		
		if (mRidesActionProvider != null) {
			outState.putBundle("RdAP", mRidesActionProvider.toBundle());
		} else {
			mLog.E("RidesActionProvider is null");
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		
		super.onRestoreInstanceState(savedInstanceState);
		mLog.logMethod();
		
		mLog.I("Got bundle: " + savedInstanceState);

		// The action providers are only restored once the menu and the map are
		// ready, so save the bundle for later.
		
		mLastStateBundle = savedInstanceState;
	}
		
//----------------------------------------------------------------------------------------------------
//- Options Menu/Action Bar
//----------------------------------------------------------------------------------------------------

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		mLog.logMethod();
		
		// Kept so that initializeActionProviders can inflate into it once the map is also ready.
		// Until then the menu has no map items.
		mMenu = menu;
		initializeActionProviders();
		
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		boolean result = super.onPrepareOptionsMenu(menu);
		
		MenuItem item = menu.findItem(R.id.mi_map_my_location_toggle);
		// The icon shows the action the toggle will take, not the current state. The item exists
		// only once initializeActionProviders has inflated the menu, after the map is ready.
		if (item == null) {
			return result;
		}
		if (mGoogleMap.isMyLocationEnabled()) {
			item.setIcon(R.drawable.map_abi_my_location_off);
		} else {
			item.setIcon(R.drawable.map_abi_my_location_on);
		}
		
		return result;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// The base class result is kept for items not handled below.
		boolean result = super.onOptionsItemSelected(item);
		
		if (item.getItemId() == R.id.mi_map_my_location_toggle) {

			result = true;
			toggleMyLocationEnabled();

		} else if (item.getItemId() == R.id.mi_map_refresh) {

			if (App.I().isPaidVersion()) {
				// Refresh restarts the minute timer that updates stops and rides.
				mTimer.start();
			} else {
				
				FreeVersionDialog dialog = FreeVersionDialog.create(FreeVersionDialog.Feature.MapRefresh);
				dialog.setTitle(R.string.feature_restricted);
				dialog.setMessage(R.string.map_free_version_dialog_refresh);
				dialog.show(getSupportFragmentManager(), null);
			}

			result = true;

		} else if (item.getItemId() == R.id.mi_map_clear_all) {

			// Clear-all asks every provider to remove what it drew.
			for (MapActionProvider provider : mActionProviders) {
				provider.remove();
			}
			
			result = true;
		}

		return result;
	}

//----------------------------------------------------------------------------------------------------
//- Permissions
//----------------------------------------------------------------------------------------------------
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   @NonNull String[] permissions,
										   @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// The result arrays are empty when the request was interrupted
		if (requestCode == PERMISSION_REQUEST_CODE_LOCATION && grantResults.length > 0) {

			// Permission granted: this flips the map's current my-location state, now that
			// setMyLocationEnabled can reach the map.
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				toggleMyLocationEnabled();

			} else if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, permissions[0])) {

				String msg =
						 "TreKing needs permission to access your location to display it on the map";

				MessageDialog dialog = new MessageDialog();
				dialog.setMessage(msg);
				dialog.setPositiveButton(getString(android.R.string.ok));
				dialog.setNegativeButton(getString(android.R.string.cancel));

				dialog.setID(DIALOG_ID_LOCATION_PERMISSION_RATIONALE);
				showDialog(dialog, "LocationPermissionRationaleDialog");

			} else {

				String msg =
						 "TreKing requires the location permission to show your location on the map. " +
						 "You can enable the permission on the app's system settings page.";

				MessageDialog dialog = new MessageDialog();
				dialog.setMessage(msg);
				dialog.setPositiveButton("Enable Now");
				dialog.setNegativeButton(getString(android.R.string.cancel));

				dialog.setID(DIALOG_ID_LOCATION_PERMISSION_DENIED);
				showDialog(dialog, "LocationPermissionDeniedDialog");
			}
		}
	}
//----------------------------------------------------------------------------------------------------
//- List Dialog Listener
//----------------------------------------------------------------------------------------------------

	@Override
	public void onItemSelected(int inItem) {

		// inItem is taken as a position in the selected city's transit systems, in the
		// collection's iteration order. The route demo passes 0 to pick the first system.
		Collection<TransitSystem> tsCol = TreKing.I().getSelectedCity().getTransitSystems();
		List<TransitSystem> tsList = new ArrayList<TransitSystem>(tsCol);
		
		TransitSystem sys = tsList.get(inItem);
		
		// The loaded routes go to mRoutesHandler, which either shows a route picker or, in the
		// free version, plots the first route.
		LoadRoutesTask task = new LoadRoutesTask();
		task.init(LoadRoutesTask, this);
		task.EvTaskCompleted.add(mRoutesHandler);
		task.execute(sys);
	}
	
//----------------------------------------------------------------------------------------------------
//- Route Picker Listener
//----------------------------------------------------------------------------------------------------

	@Override
	public void onRouteSelected(Route inRoute) {
		
		// true runs the loader that shows a dialog and animates the camera to the route once its
		// paths arrive.
		startRoutePathLoaderTask(inRoute, true);
	}

//----------------------------------------------------------------------------------------------------
//= Private Interface
//----------------------------------------------------------------------------------------------------

	private GoogleMap mGoogleMap = null;
	/**
	 * Set in onCreateOptionsMenu. Together with mGoogleMap it gates initializeActionProviders.
	 */
	private Menu mMenu = null;
	private MapRidesActionProvider mRidesActionProvider = null;
	private MapRoutesActionProvider mRouteActionProvider = null;
	private MapStopsActionProvider mStopsActionProvider = null;
	/**
	 * The tracker whose first ride should be zoomed to. tryToZoomOnActiveTrackerAndFirstRide
	 * clears it once the ride is shown, and retries while it is still set.
	 */
	private TrekTracker mLastActivatedTracker = null;
	/**
	 * Holds the providers in the order stops, routes, rides. That order decides which provider
	 * handles a marker click or an info window first.
	 */
	private List<MapActionProvider> mActionProviders = null;
	/**
	 * Set only by onRestoreInstanceState. Provider state is applied from it when the providers are
	 * built, and a non-null value stops the launch intent from being applied a second time.
	 */
	private Bundle mLastStateBundle = null;
	
	/**
	 * Each provider is fetched from its menu item, given the map, wired to its events, added to
	 * mActionProviders and then restored from saved state. After that the launch intent is
	 * applied, and menu clicks from the providers are forwarded to this activity.
	 */
	private void initializeActionProviders() {
		
		if (mMenu == null ||
			mGoogleMap == null) {
			return;
		}
		
		getMenuInflater().inflate(R.menu.map, mMenu);
		
		// Add the help option
		addHelpOption(R.string.help_map, mMenu);
		
		mStopsActionProvider = (MapStopsActionProvider)
				   MenuItemCompat.getActionProvider(mMenu.findItem(R.id.mi_map_stops));
		
		mLog.I("Set StopActionProvider");
		
		// Returning here skips the routes and rides providers, so their fields stay null.
		if (mStopsActionProvider == null) {
			mLog.E("StopsActionProvider is null");
			return;
		}
		
		mStopsActionProvider.setGoogleMap(mGoogleMap);
		
		// Add EvFindStopsButtonClicked handler to StopsActionProvider
		// The action provider passes the "Find Stops" click up to the activity,
		// which runs the task to find stops.
		
		mStopsActionProvider.EvFindStopsButtonClicked.add(new Event.Handler<Void>() {
			
			@Override
			public void handle(Void v) {
				
				Analytics.I().trackEvent("Map", "Clicked Find Stops");
				
				// If the camera is already level and zoomed in far enough, the current view is
				// searched. Otherwise the camera first animates over the current centre, and the
				// search runs when the animation finishes.
				if (alreadyInPositionToFindStops()) {
					startStopFinderTask();
				} else {
					startStopFinderTask(mGoogleMap.getCameraPosition().target);
				}
			}
		});
		
		// Add EvStopInfoWindowClicked to the StopsActionProvider
		// This event occurs when the user clicks on a Stop's info window.  The activity
		// creates the tracker for the stop and loads its routes and rides.
		
		mStopsActionProvider.EvStopInfoWindowClicked.add(new Event.Handler<Stop>() {
			
			@Override
			public void handle(Stop stop) {
				
				// A new tracker for the clicked stop starts loading that stop's rides and route
				// paths.
				TrekTracker tracker = new TrekTracker(new Trek(stop));
				loadRoutesAndRides(tracker);
			}
		});
		
		// Add EvZoomToFirstRide to the StopsActionProvider
		// The tracker is kept until its first ride is loaded, then the map
		// zooms to that ride.
		
		mStopsActionProvider.EvZoomToFirstRide.add(new Event.Handler<TrekTracker>() {
			
			@Override
			public void handle(TrekTracker inTracker) {
				
				// Kept so the zoom can be retried each time mRidesHandler receives rides, until a
				// ride is actually shown.
				mLastActivatedTracker = inTracker;
				tryToZoomOnActiveTrackerAndFirstRide();
				
				if (App.I().isFreeVersion()) {
					
					String msg = String.format(getString(R.string.map_demo_message),App.I().getName());
					
					FreeVersionDialog dialog;
					dialog = FreeVersionDialog.create(FreeVersionDialog.Feature.MapStopPredictions);
					dialog.setTitle(R.string.feature_limited).setMessage(msg);
					dialog.show(getSupportFragmentManager(), null);
				}
			}
		});
		
		mActionProviders.add(mStopsActionProvider);
		
		// If we're restoring to a last known state, then pass that bundle
		// to the ActionProvider to restore it's state.
		
		if (mLastStateBundle != null && mLastStateBundle.containsKey("StAP")) {
			Bundle stopMSI = mLastStateBundle.getBundle("StAP");
			mStopsActionProvider.fromBundle(stopMSI);
		}
		
		mRouteActionProvider = (MapRoutesActionProvider)
				   MenuItemCompat.getActionProvider(mMenu.findItem(R.id.mi_map_routes));
		
		mRouteActionProvider.setGoogleMap(mGoogleMap);
		
		// Run the route paths demo
		mRouteActionProvider.EvRunRouteDemo.add(new Event.Handler<Void>(){
			@Override
			public void handle(Void inSender)
			{
				// The demo shows its dialog and then loads the routes of the city's first transit
				// system. In the free version, mRoutesHandler then plots that system's first
				// route.
				String appName = App.I().getName();
				String msg = getString(R.string.route_paths_demo_message, appName);
				
				FreeVersionDialog dialog;
				dialog = FreeVersionDialog.create(FreeVersionDialog.Feature.MapRoutePaths);
				dialog.setTitle(R.string.feature_demo).setMessage(msg);
				dialog.show(getSupportFragmentManager(), null);

				onItemSelected(0);
			  }
		});
		
		mActionProviders.add(mRouteActionProvider);
		
		// If we're restoring to a last known state, then pass that bundle
		// to the ActionProvider to restore it's state.
		
		if (mLastStateBundle != null && mLastStateBundle.containsKey("RtAP")) {
			Bundle routeMSI = mLastStateBundle.getBundle("RtAP");
			mRouteActionProvider.fromBundle(routeMSI);
		}
		
		mRidesActionProvider = (MapRidesActionProvider)
				   MenuItemCompat.getActionProvider(mMenu.findItem(R.id.mi_map_rides));
		
		mRidesActionProvider.setGoogleMap(mGoogleMap);
		
		mActionProviders.add(mRidesActionProvider);
		
		// If we're restoring to a last known state, then pass that bundle
		// to the ActionProvider to restore it's state.
		
		if (mLastStateBundle != null && mLastStateBundle.containsKey("RdAP")) {
			Bundle rideMSI = mLastStateBundle.getBundle("RdAP");
			mRidesActionProvider.fromBundle(rideMSI);
		}
		
		// Only handle a VIEW intent when there is no restored state
		
		if (mLastStateBundle == null) {
			String action = getIntent().getAction();
			
			if (action != null &&
				action.equals(Intent.ACTION_VIEW)) {
				
				TrekTracker tracker = null;
				
				if (getIntent().hasExtra("TrekTracker")) {
					Bundle bundle = getIntent().getBundleExtra("TrekTracker");
					tracker = new TrekTracker(bundle);
					Stop s = tracker.getTrek().getStartingStop();
					
					MapStopsActionProvider.State stopMSI =
							new MapStopsActionProvider.State(s);
			
					// The stop state is set to show the stop's popup, track it and zoom to it. The
					// camera is then moved to the stop at MIN_ZOOM_FOR_STOP_FINDER before rides
					// and paths are requested.
					stopMSI.isPopupShown = true;
					stopMSI.isTracking = true;
					stopMSI.isVisible = true;
					stopMSI.zoom = true;
		
					CameraUpdate update = CameraUpdateFactory.newLatLngZoom(s.getLocation().getPoint(),
																   	    MIN_ZOOM_FOR_STOP_FINDER);
					
					mGoogleMap.moveCamera(update);
					
					mStopsActionProvider.addStates(stopMSI);
					loadRoutesAndRides(tracker);
					
				} else if (getIntent().hasExtra("Stops")) {
								
					List<Bundle> stopBundles = getIntent().getParcelableArrayListExtra("Stops");
					List<Stop> stops = new ArrayList<Stop>(stopBundles.size());
					// bounds starts as a single point at the first stop and grows to cover each
					// following stop. For example, three stops give the smallest box containing
					// all three, framed with 64 px padding.
					MapBounds bounds = null;
					
					for (Bundle stopBundle : stopBundles) {
						Stop stop = new Stop(stopBundle);
						MapPoint location = stop.getLocation();
						
						stops.add(stop);
						
						if (bounds == null) {
							bounds = new MapBounds(location, location);
						} else {
							bounds.expandToCover(location);
						}
					}
					
					mStopsActionProvider.addStops(stops);
					
					CameraUpdate update =
							 CameraUpdateFactory.newLatLngBounds(bounds.toLatLngBounds(), 64);
					
					mGoogleMap.moveCamera(update);
				}
			}
		}
		
		// Cross link the OnMenuItemClickListener to all action providers, so menu items
		// clicked in an action provider are passed up to the activity as well.

		OnMenuItemClickListener miClickListener = new OnMenuItemClickListener() {
			
			@Override
			public void onMenuItemClick(MenuItem item) {
				onOptionsItemSelected(item);
			}
		};
		
		// Items clicked inside a provider's popup reach onOptionsItemSelected, so refresh,
		// clear-all and the location toggle work from there as well.
		for (MapActionProvider provider : mActionProviders) {
			provider.setOnMenuItemClickListener(miClickListener);
		}
		
		mLog.I("Finished initializing action providers");

	}

	private void toggleMyLocationEnabled() {
		// The new state is the opposite of what the map currently reports, which is why a
		// permission grant can complete a pending toggle.
		setMyLocationEnabled(!mGoogleMap.isMyLocationEnabled());
	}

	private void setMyLocationEnabled(boolean enabled) {
		// When the permission is denied, nothing is stored and the map is left unchanged. The
		// grant result later toggles the state instead of applying enabled.
		if (ActivityCompat.checkSelfPermission(this,
				android.Manifest.permission.ACCESS_FINE_LOCATION) ==
				PackageManager.PERMISSION_DENIED) {

			ActivityCompat.requestPermissions(
					this,
					new String[] {
							android.Manifest.permission.ACCESS_FINE_LOCATION },
					PERMISSION_REQUEST_CODE_LOCATION);

		} else {
			mGoogleMap.setMyLocationEnabled(enabled);
		}
	}

	/**
	 * Only PERMISSION_DENIED counts as missing, so any other check result returns true.
	 */
	private boolean hasLocationPermission() {
		if (ActivityCompat
				.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) ==
			PackageManager.PERMISSION_DENIED) {
			return false;
		}
		return true;
	}
	
	/**
	 * Each transfer that finds a task under its name strips that task's existing handlers and
	 * attaches this instance's handler. The LoadRidesTask name is registered by loadRoutesAndRides
	 * with a LoadRidesForTrekTask, hence that cast.
	 */
	private void checkForRunningTasks() {
		// LoadRoutesTask
		
		ActivityTask task = ActivityTask.transfer(LoadRoutesTask, this);
		
		if (task != null) {
			
			LoadRoutesTask rt = (LoadRoutesTask)task;
			
			rt.EvTaskCompleted.removeAllHandlers();
			rt.EvTaskCompleted.add(mRoutesHandler);
		}

		// SearchForStopsTask

		task = ActivityTask.transfer(SearchForStopsTask, this);
		
		if (task != null) {
			
			SearchForStopsTask rt = (SearchForStopsTask)task;
			
			rt.EvTaskCompleted.removeAllHandlers();
			rt.EvTaskCompleted.add(mStopHandler);
		}

		// DeviceLocatorTask

		task = ActivityTask.transfer(DeviceLocatorTask, this);
		
		if (task != null) {
			
			DeviceLocatorTask rt = (DeviceLocatorTask)task;
			
			rt.EvTaskCompleted.removeAllHandlers();
			rt.EvTaskCompleted.add(mLocatorHandler);
		}

		// RoutePathTask
		
		task = ActivityTask.transfer(RoutePathsTask, this);
		
		if (task != null) {
			
			LoadRoutePathsTask rt = (LoadRoutePathsTask)task;
			
			rt.EvTaskCompleted.removeAllHandlers();
			rt.EvTaskCompleted.add(mRoutePathHandler);
		}

		task = ActivityTask.transfer(RoutePathsTaskDialog, this);
		
		if (task != null) {
			
			LoadRoutePathsTask rt = (LoadRoutePathsTask)task;
			
			rt.EvTaskCompleted.removeAllHandlers();
			rt.EvTaskCompleted.add(mRoutePathHandlerDialog);
		}

		// Rides Task
		
		task = ActivityTask.transfer(LoadRidesTask, this);
		
		if (task != null) {
			LoadRidesForTrekTask rt = (LoadRidesForTrekTask)task;
			
			rt.EvTaskCompleted.removeAllHandlers();
			rt.EvTaskCompleted.add(mRidesHandler);
		}
	}
	
	private boolean alreadyInPositionToFindStops() {
		
		CameraPosition cam = mGoogleMap.getCameraPosition();
		
		// Float.compare requires exact equality, so any bearing or tilt at all means the camera is
		// not in position.
		if (Float.compare(cam.bearing, (float)0.0) != 0) {
			return false;
		}
		
		if (Float.compare(cam.tilt, (float)0.0) != 0) {
			return false;
		}
		
		// Float.compare returns -1 only for a lower zoom. For example, 15.5 fails, while 16 or
		// 17.2 passes.
		if (Float.compare(cam.zoom, MIN_ZOOM_FOR_STOP_FINDER) == -1) {
			return false;
		}
		
		return true;
	}
	
	private void startStopFinderTask(LatLng inTarget) {

		// Get the current camera position
		
		float currentZoom = mGoogleMap.getCameraPosition().zoom;

		// Now, build the the camera position we want to move to
		
		CameraPosition.Builder cpb = new CameraPosition.Builder();
		// Bearing and tilt are reset to 0, which is the level, north-up view that
		// alreadyInPositionToFindStops checks for.
		cpb.target(inTarget). bearing((float)0.0). tilt((float)0.0);
		
		// The zoom is never lowered: a current zoom of 14 becomes 16, while 18 stays 18.
		currentZoom = Math.max(currentZoom, MIN_ZOOM_FOR_STOP_FINDER);
		cpb.zoom(currentZoom);
		
		// Execute the move to camera position
		
		CameraUpdate update = CameraUpdateFactory.newCameraPosition(cpb.build());
		
		// The search starts only after the animation finishes, so the visible region it reads is
		// the new one. If the animation is cancelled, only a toast appears.
		mGoogleMap.animateCamera(update, new CancelableCallback() {
			
			@Override
			public void onFinish() {
				startStopFinderTask();
			}
			
			@Override
			public void onCancel() {
				AndroidUtil.toastL(MapActivity.this, "Canceled!");
			}
		});
	}
	
	private void startStopFinderTask() {
		
		SearchForStopsTask task = new SearchForStopsTask();
		task.init(SearchForStopsTask, this);
		task.EvTaskCompleted.add(mStopHandler);
		
		// The search area is the rectangle spanned by the visible region's northeast and southwest
		// corners.
		VisibleRegion region = mGoogleMap.getProjection().getVisibleRegion();
		LatLngBounds bounds = region.latLngBounds;
		LatLng northEast = bounds.northeast;
		LatLng southWest = bounds.southwest;

		task.execute(new MapBounds(northEast, southWest));
	}
	
	/**
	 * inDisplayDialog picks the task name and therefore the handler: the dialog loader animates to
	 * the new paths and the silent loader does not.
	 */
	private void startRoutePathLoaderTask(Route inRoute, boolean inDisplayDialog) {
		
		// This method runs two different tasks, distinguished by their name and
		// managed by the ActivityTask class.  Routes that are already loaded are skipped.
		
		if (mRouteActionProvider.isRouteLoaded(inRoute)) {
			return;
		}
		
		// Check if the task is already running

		String taskName = inDisplayDialog ? RoutePathsTaskDialog : RoutePathsTask;
		
		// If a loader with this name is already running, the route is added to that loader rather
		// than starting a second one, and the loader's existing handler receives the result.
		ActivityTask task = ActivityTask.transfer(taskName, this);

		if (task == null) {

			// Task is not running, so let's prime the route path task with initial routes

			LoadRoutePathsTask routePathTask = new LoadRoutePathsTask();
			routePathTask.init(taskName, this);
			
			if (!inDisplayDialog) {
				routePathTask.suppressDialog();
				routePathTask.EvTaskCompleted.add(mRoutePathHandler);
			} else {
				routePathTask.EvTaskCompleted.add(mRoutePathHandlerDialog);
			}

			routePathTask.execute(inRoute);
			
		} else {
			((LoadRoutePathsTask)task).addRoute(inRoute);
		}
	}
	
	/**
	 * Called after every batch of rides arrives. It zooms only when the setting allows it, a
	 * tracker is pending, that tracker has at least one prediction, and rides for the predicted
	 * route have been loaded.
	 */
	private void tryToZoomOnActiveTrackerAndFirstRide() {

		// Unconditionally return if the user doesn't want to see this
		
		if (!TreKingAppSettings.I().shouldMapPanToRide()) {
			return;
		}
		
		// This method gets called frequently, but mLastActivatedTracker is only set
		// when we should be zooming to the first ride
		
		if (mLastActivatedTracker == null) {
			return;
		}
		
		if (mLastActivatedTracker.getPredictions().isEmpty()) {
			return;
		}
		
		// Take the first prediction as the ride we want to zoom to.
		
		Prediction p = mLastActivatedTracker.getPredictions().get(0);
		
		if (!mRidesActionProvider.areRidesLoadedForRoute(p.getRoute())) {
			return;
		}
		
		MapPoint stopPoint = mLastActivatedTracker.getTrek().getStartingStop().getLocation();
		Ride r = p.getBus();
		
		// A prediction without a bus falls back to the ride on that route closest to the stop.
		if (r == null) {
			// We have a prediction, but no bus, so use the closest ride on the route
			
			r = mRidesActionProvider.getClosestRide(p.getRoute(),stopPoint);
		}
		
		boolean success = mRidesActionProvider.showRideRelativeTo(r, stopPoint);
		
		// On failure the tracker stays pending, so the next rides update tries again.
		if (success) {
			// The tracker has been consumed
			
			mLastActivatedTracker = null;
		}
	}

	private void addRoutePaths(Map<Route, List<RoutePath>> inRoutePaths,
							   boolean inAnimateToVisibleRegion) {
				
		for (Map.Entry<Route, List<RoutePath>> entry : inRoutePaths.entrySet()) {

			Route route = entry.getKey();
			
			// Each route is logged with its transit system name. A null path list means that route
			// failed to load, and only a toast is shown for it.
			TransitSystem sys = TreKing.I().getSelectedCity().getSystem(route.mTransitSystemID);
			
			String routeStr = sys.toString() + ":" + route.toString();
			Analytics.I().trackEvent("Map", "Plotted Route", routeStr);
		
			List<RoutePath> rp_list = entry.getValue();
			
			if (rp_list == null) {
				String msg = getString(R.string.map_toast_error_route_paths, entry.getKey());
				AndroidUtil.toastS(this, msg);
			} else {
				mRouteActionProvider.addRoutePaths(entry.getKey(), entry.getValue(),
												   inAnimateToVisibleRegion);
			}
		}
	}
	
	private void loadRoutesAndRides(TrekTracker inTracker) {

		// Add the tracker to the ride predictions

		if (inTracker.getTrek().getStartingStop().mSystem.supports(TransitSystem.API_VEHICLE_LOCATIONS)) {
			
			LoadRidesForTrekTask task = new LoadRidesForTrekTask();
			task.init(LoadRidesTask, this);
			task.suppressDialog();
			task.EvTaskCompleted.add(mRidesHandler);
			task.start(inTracker, false);
		}

		if (App.I().isPaidVersion()) {
			
			// Now, get the route paths for those routes
			
			for (Route r : inTracker.getTrek().getStartingStop().getRoutes()) {
				startRoutePathLoaderTask(r, false);
			}
		}
	}
	
//====================================================================================================
//= Timer
//====================================================================================================

	private OnTheMinuteTimer mTimer = new OnTheMinuteTimer() {

		// Runs once a minute while resumed in the paid version. It updates the stop and ride shown
		// in the popups, then fetches fresh rides for every active route.
		@Override
		public void onTick() {

			// Have the stops provider update all times
			
			if (mStopsActionProvider != null) {
				mStopsActionProvider.updateActiveStop();
			}
			
			// Have the rides provider update all times
			// Have the rides provider update with real-time stats
			
			if (mRidesActionProvider != null) {
				mRidesActionProvider.updateActiveRide();
			
				// Now, load any real time ride info from the server
				LoadRidesTask task = new LoadRidesTask();
				task.EvTaskCompleted.add(new Event.Handler<Map<Route, List<Ride>>>() {
				
					@Override
					public void handle(Map<Route, List<Ride>> inResult) {

						// Only routes whose rides are already plotted are updated. A null list
						// marks a route that failed to load, and it is reported with a toast and
						// skipped.
						for (Route r : inResult.keySet()) {

							List<Ride> rl = inResult.get(r);

							if (rl == null) {
							
								String msg =
									  getString(R.string.map_toast_error_route_rides, r);
							
								AndroidUtil.toastS(MapActivity.this, msg);
							
								continue;
							}
							
							if (mRidesActionProvider.areRidesLoadedForRoute(r)) {
								mRidesActionProvider.updateRidesForRoute(r, rl);
							}
						}
					}
				});
				
				List<Route> routes = mRidesActionProvider.getActiveRoutes();
				// The request covers the rides provider's active routes, passed as an array.
				task.execute(routes.toArray(new Route[routes.size()]));
			}
		}
	};
	
//====================================================================================================
//= Events Handlers
//====================================================================================================

	private Event.Handler<Result<List<Route>>> mRoutesHandler =
			new Event.Handler<Result<List<Route>>>() {

		@Override
		public void handle(Result<List<Route>> result) {
			
			// A valid result in the free version plots its first route directly. Otherwise a route
			// picker opens, and its choice comes back through onRouteSelected.
			if (result.isValid()) {
				
				// In the free version, just pick the first route.
				// Don't give them the option to chose.
				
				if (App.I().isFreeVersion()) {
					onRouteSelected(result.getData().get(0));
				} else {
					RoutePickerDialog.get(result.getData()).show(
						getSupportFragmentManager(), null);
				}
			} else {
				
				// Tell the user that the routes couldn't be loaded
				
				MessageDialog errorDialog = MessageDialog.getWarnDialog();
				errorDialog.setTitle(R.string.connection_error_title);
				errorDialog.setMessage(R.string.connection_error_message);
				errorDialog.show(getSupportFragmentManager(), null);
			}
			
		}
	};
	
	private Event.Handler<List<Stop>> mStopHandler =
			new Event.Handler<List<Stop>>() {

		@Override
		public void handle(List<Stop> inStops) {
			
			// An empty search only shows a toast, and nothing on the map changes.
			if (inStops.size() == 0) {
				AndroidUtil.toastS(MapActivity.this, R.string.map_toast_no_stops_found);
				return;
			}
			
			// Post the stops through a handler, so they can wait until the
			// stops action provider has been created
			
			Handler hand = new Handler(new Handler.Callback() {
				
				@Override
				public boolean handleMessage(Message inMsg) {
				
					if (mStopsActionProvider == null) {
						// Don't lose the message, we'll keep trying to process it
						Message retry = inMsg.getTarget().obtainMessage();
						retry.setData(inMsg.getData());
						inMsg.getTarget().sendMessageDelayed(retry, 500);
						return false;
					}
					
					if (App.I().isFreeVersion()) {
						
						String title = getString(R.string.feature_limited);
						String msg = String.format(getString(R.string.stop_finder_demo_message),App.I().getName());
						FreeVersionDialog dialog = FreeVersionDialog.create(FreeVersionDialog.Feature.MapPlotStops);
						dialog.setTitle(title).setMessage(msg);
						dialog.show(getSupportFragmentManager(), null);
					
						// In the free version, the previous set of stops is cleared first, so only
						// the newest search is shown.
						mStopsActionProvider.remove(); //only display 1 set of stops per this mode
					}
					
					// Build the list of stops out of the bundle

					@SuppressWarnings("unchecked")
					List<Bundle> stopsBundle = inMsg.getData().<Bundle>getParcelableArrayList("Stops");
					List<Stop> stops = new ArrayList<Stop>(stopsBundle.size());
					
					for (Bundle b : stopsBundle) {
						stops.add(new Stop(b));
					}
						
					// addStops returns two counts, which are formatted into the toast together
					// with the total number of stops found.
					int[] counts = mStopsActionProvider.addStops(stops);
					String msg = getString(R.string.map_toast_found_stops,
										   stops.size(),
										   counts[0], counts[1]);
					
					AndroidUtil.toastL(MapActivity.this, msg);
					Analytics.I().trackEvent("Map", "Plotted Stops");
					
					return true;
				}
			});
			
			// Move the stops into a bundle
			
			Message msg = hand.obtainMessage(0, inStops);
			List<Bundle> stopsBundle = Convert.toBundleList(inStops);

			Bundle data = new Bundle();
			data.putParcelableArrayList("Stops", (ArrayList<Bundle>)stopsBundle);
			
			msg.setData(data);
			hand.sendMessage(msg);
		}
	};
	
	private Event.Handler<DeviceLocator> mLocatorHandler =
			new Event.Handler<DeviceLocator>() {

		@Override
		public void handle(DeviceLocator locator) {

			LatLng pt = locator.getCurrentLocation().getPoint();
			
			// With auto-search on, the camera is levelled and zoomed, and the stops at the device
			// location are then searched. Otherwise the camera only pans there and keeps its zoom.
			if (TreKingAppSettings.I().shouldMapAutoSearchForStops()) {
				startStopFinderTask(pt);
			} else {
				mGoogleMap.animateCamera(CameraUpdateFactory.newLatLng(pt));
			}
		}
	};
	
	private Event.Handler<Map<Route, List<RoutePath>>> mRoutePathHandler =
			new Event.Handler<Map<Route, List<RoutePath>>>() {

		@Override
		public void handle(Map<Route, List<RoutePath>> inResult) {
			// Results from the silent loader are added without moving the camera.
			addRoutePaths(inResult, false);
		}
	};
	
	private Event.Handler<Map<Route, List<RoutePath>>> mRoutePathHandlerDialog =
			new Event.Handler<Map<Route, List<RoutePath>>>() {

		@Override
		public void handle(Map<Route, List<RoutePath>> inResult) {
			// Results from the loader that shows a dialog animate the camera to the new paths.
			addRoutePaths(inResult, true);
		}
	};

	private Event.Handler<Map<Route, List<Ride>>> mRidesHandler =
			new Event.Handler<Map<Route, List<Ride>>>() {

		@Override
		public void handle(Map<Route, List<Ride>> inResult) {
			
			// The callback rebuilds each route and its rides from the message bundles, retrying
			// every 500 ms while the rides provider is still null. A zoom attempt follows each
			// route.
			Handler hand = new Handler(new Handler.Callback() {
				
				@Override
				public boolean handleMessage(Message msg) {
					
					if (mRidesActionProvider == null) {
						// We might not have been initialized yet
						Message retry = msg.getTarget().obtainMessage();
						retry.setData(msg.getData());
						msg.getTarget().sendMessageDelayed(retry, 500);
						return false;
					}
					
					@SuppressWarnings("unchecked")
					List<Bundle> items = msg.getData().<Bundle>getParcelableArrayList("Items");
					
					for (Bundle item : items) {
					
						Bundle rBundle = item.getBundle("Route");
						Route r = new Route(rBundle);
						
						@SuppressWarnings("unchecked")
						List<Bundle> liBundle = item.<Bundle>getParcelableArrayList("Rides");
	
						if (liBundle == null) {
							String errMsg = getString(R.string.map_toast_error_route_rides, r);
							AndroidUtil.toastS(MapActivity.this, errMsg);
							continue;
						}
						
						List<Ride> riList = new ArrayList<Ride>(liBundle.size());
						for (Bundle riBundle : liBundle) {
							riList.add(new Ride(riBundle));
						}
					
						
						if (App.I().isFreeVersion()) {
							
							// The free version plots a route only when it is the route of the
							// pending tracker's first prediction. Even then only the predicted bus
							// is kept: five rides on that route become the one predicted ride, and
							// every other route is skipped.
							if(mLastActivatedTracker!=null) {
								
								List<Prediction> pList = mLastActivatedTracker.getPredictions();
							
								if (!pList.isEmpty()) {
									// We have at least one prediction
								
									Prediction p = pList.get(0);
								
									if (r.equals(p.getRoute()) && riList.contains(p.getBus())) {
								
										Ride onlyRide = riList.get(riList.indexOf(p.getBus()));
										riList.clear();								
										riList.add(onlyRide);
										mRidesActionProvider.updateRidesForRoute(r, riList);
									}
								}
							}
							
						} else {
							mRidesActionProvider.updateRidesForRoute(r, riList);
						}
					
						tryToZoomOnActiveTrackerAndFirstRide();
					}
	
					Analytics.I().trackEvent("Map", "Plotted Rides");
					
					return true;
				}
			});
			
			List<Bundle> items = new ArrayList<Bundle>(inResult.size());
			
			for (Map.Entry<Route, List<Ride>> entry : inResult.entrySet()) {
				
				Bundle item = new Bundle();
				
				// Every item carries its Route bundle, but "Rides" is added only for a non-null
				// list. Its absence is how the callback recognises a route that failed to load.
				item.putBundle("Route", entry.getKey().toBundle());
				if (entry.getValue() != null) {
					item.putParcelableArrayList("Rides", Convert.toBundleList(entry.getValue()));
				}
				
				items.add(item);
			}
			
			Bundle data = new Bundle();
			data.putParcelableArrayList("Items", (ArrayList<Bundle>)items);
			
			Message msg = hand.obtainMessage();
			msg.setData(data);

			hand.sendMessage(msg);
		}
	};

	@Override
	public void onPositiveButtonClicked(int id) {

		// OK on the denied dialog opens this app's details page in the system settings. OK on the
		// explanation dialog asks for the permission again, and the answer returns through
		// onRequestPermissionsResult.
		switch (id) {

		case DIALOG_ID_LOCATION_PERMISSION_DENIED: {

			Uri pkg_uri = Uri.parse("package:" + getPackageName());

			Intent settings = new Intent(
					android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
					pkg_uri);

			startActivity(settings);

			break;

		}
		case DIALOG_ID_LOCATION_PERMISSION_RATIONALE:

			ActivityCompat.requestPermissions(
					this,
					new String[] {
							android.Manifest.permission.ACCESS_FINE_LOCATION },
					PERMISSION_REQUEST_CODE_LOCATION);

			break;

		}
	}

	/**
	 * Cancelling either permission dialog leaves the my-location state unchanged.
	 */
	@Override
	public void onNegativeButtonClicked(int id) {

	}

	@Override
	public void onDismissed(int id) {

	}

	@Override
	public void onNeutralButtonClicked(int id) {

	}
}
