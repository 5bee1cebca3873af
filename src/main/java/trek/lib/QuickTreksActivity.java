/*
 * Screen listing treks near the user, one expandable group per trek with its predictions as
 * children, backed by a QuickTreksAdapter. Location fixes from a DeviceLocator drive the content:
 * each fix judged better than the last starts a QuickTreksTask for that location and updates the
 * address label. The locator and the adapter's auto-refresh are started in onResume and stopped in
 * onPause, with the locator touched only while fine location permission is granted; a denial leads
 * to a rationale dialog or a settings dialog, and cancelling either closes the screen. The group
 * and child indices recorded when a context menu opens are read back when an item is chosen, and
 * together with the trek list, locator and predictions they are saved across recreation.
 */
package trek.lib;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import core.lib.AndroidUtil;
import core.lib.App;
import core.lib.DeviceLocator;
import core.lib.Event;
import core.lib.MapPoint;
import core.lib.app.BaseActivity;
import core.lib.dialogs.MessageDialog;
import core.lib.extensions.FloatExtensions;
import core.lib.log.Logger;

import java.util.ArrayList;
import java.util.List;

import trek.lib.activities.MapActivity;
import trek.lib.dialogs.AlertMinutesChooserDialog;
import trek.lib.dialogs.FreeVersionDialog;
import trek.lib.dialogs.LabelPickerDialog;
import trek.lib.hack.TrekActions;
import trek.lib.ui.PredictionContextMenu;

public class QuickTreksActivity
extends BaseActivity
implements MessageDialog.Listener
{
	private static final Logger mLog = Logger.getLogger();

	private static final int DIALOG_ID_LOCATION_PERMISSION_RATIONALE = 0;
	private static final int DIALOG_ID_LOCATION_PERMISSION_DENIED = 1;

	private static final int PERMISSION_REQUEST_CODE_FINE_LOCATION = 0;

	/**
	 * Indices of the list row whose context menu was last opened; set in onCreateContextMenu and
	 * read in onContextItemSelected, with the child index -1 when a group row was pressed.
	 */
	private int mContextMenuGroupIndex = -1;
	private int mContextMenuChildIndex = -1;

	/**
	 * Last fix accepted by isBetterLocation; null until the first fix arrives or one is restored
	 * from saved state.
	 */
	private Location mLocation = null;

	private QuickTreksAdapter mAdapter = null;
	private ExpandableListView mExpandableListView = null;
	private DeviceLocator mDeviceLocator = null;

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.quick_treks, menu);
		addHelpOption(R.string.help_quick_treks, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The base handler runs first, but the map item returns true regardless of its result.
		boolean handled = super.onOptionsItemSelected(item);

		if (item.getItemId() == R.id.mi_quick_treks_map)
		{
			List<TrekTracker> trekTrackers = mAdapter.getTrekTrackers();

			if (trekTrackers.isEmpty())
			{
				AndroidUtil.toastS(this, R.string.quick_treks_no_stops_to_map);
			}
			else if (trekTrackers.size() == 1)
			{
				// One trek is mapped through its tracker; with several, only each trek's starting
				// stop is passed.
				MapActivity.start(this, trekTrackers.get(0), 0);
			}
			else
			{
				// More than 1 stop is visible, map the starting stop of each trek.
				List<Stop> stops = new ArrayList<>(trekTrackers.size());
				for (TrekTracker tracker : trekTrackers)
				{
					stops.add(tracker.getTrek().getStartingStop());
				}

				MapActivity.start(this, stops);
			}

			return true;
		}

		return handled;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, view, menuInfo);

		ExpandableListView.ExpandableListContextMenuInfo mi = (ExpandableListView.ExpandableListContextMenuInfo)menuInfo;

		// For a group row ExpandableListView reports the child as -1, which the alert handler
		// relies on to tell a trek from a prediction.
		int packedPosType = ExpandableListView.getPackedPositionType(mi.packedPosition);
		int packedPosGroup = ExpandableListView.getPackedPositionGroup(mi.packedPosition);
		int packedPosChild = ExpandableListView.getPackedPositionChild(mi.packedPosition);

		mContextMenuGroupIndex = packedPosGroup;
		mContextMenuChildIndex = packedPosChild;

		switch (packedPosType)
		{
			case ExpandableListView.PACKED_POSITION_TYPE_GROUP:
				getMenuInflater().inflate(R.menu.quick_treks_context_menu, menu);
				menu.setHeaderTitle(R.string.cmi_trek_title);

				// Don't show the map option if the system supports neither kind of map.
				TransitSystem system = mAdapter.getTrekTracker(packedPosGroup).getTrek().getTransitSystem();
				boolean supportsStopMap = system.supports(TransitSystem.API_STOP_LOCATIONS);
				boolean supportsRideMap = system.supports(TransitSystem.API_VEHICLE_LOCATIONS);
				if (!supportsStopMap && !supportsRideMap)
				{
					menu.removeItem(R.id.cmi_map);
				}
				break;

			case ExpandableListView.PACKED_POSITION_TYPE_CHILD:
				TrekTracker tracker = mAdapter.getTrekTracker(mContextMenuGroupIndex);
				PredictionContextMenu.create(tracker.getTrek(), getMenuInflater(), menu);
				break;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled = super.onContextItemSelected(item);

		TrekTracker tracker = mAdapter.getTrekTracker(mContextMenuGroupIndex);

		// The shared prediction menu gets the first chance at every item; only IDs it does not
		// handle reach the checks below.
		if (PredictionContextMenu.handleSelection(item.getItemId(), tracker, mContextMenuChildIndex, this))
		{
		    return true;
		}

		if (item.getItemId() == R.id.cmi_alert)
		{
			// No ride when the trek itself was selected rather than a prediction
			Ride ride = mContextMenuChildIndex != -1 ?
			    tracker.getPredictions().get(mContextMenuChildIndex).getBus() : null;
			AlertMinutesChooserDialog.get(tracker, ride, getAnalyticsScreenName()).show(getSupportFragmentManager(), null);

			return true;
		}
		else if (item.getItemId() == R.id.cmi_map)
		{
			MapActivity.start(this, tracker, 0);

			return true;
		}
		else if (item.getItemId() == R.id.cmi_watch)
		{
			FreeVersionDialog dialog = TrekActions.startWatching(tracker, this);
			if (dialog != null)
			{
				dialog.show(getSupportFragmentManager(), null);
			}

			return true;
		}
		else if (item.getItemId() == R.id.cmi_labels)
		{
			// A trek matching this one from mMyTreks is edited when one exists, otherwise the
			// tracker's own trek.
			Trek trek = TreKing.I().mMyTreks.getExistingTrek(tracker.getTrek());

			LabelPickerDialog.get(trek != null ? trek : tracker.getTrek(), true).show(getSupportFragmentManager(), null);
		    return true;
		}

		return handled;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		mLog.logMethod();

		initWithLayout(R.layout.quick_treks_layout);

		// On recreation the trek list is rebuilt from the bundle written in onSaveInstanceState;
		// otherwise it starts empty and fills from location updates.
		TrekGroup trekGroup = savedInstanceState == null?
			new TrekGroup("Quick Treks Group") :
			new TrekGroup(savedInstanceState.getBundle("Group"));

		mExpandableListView = (ExpandableListView)findViewById(android.R.id.list);
		mExpandableListView.setEmptyView(findViewById(android.R.id.empty));

		mAdapter = new QuickTreksAdapter(trekGroup, mExpandableListView);
		mExpandableListView.setAdapter(mAdapter);

		registerForContextMenu(mExpandableListView);

		if (App.I().isFreeVersion())
		{
			String message = String.format(getString(R.string.quick_treks_demo_message), App.I().getName());
			FreeVersionDialog dialog = FreeVersionDialog.create(FreeVersionDialog.Feature.QuickTreks);
			dialog.setTitle(R.string.feature_limited).setMessage(message);
			dialog.show(getSupportFragmentManager(), null);
		}

		// Populate MyTreks with treks.
		TreKing.I().mMyTreks.loadOrImport(true);

		if (savedInstanceState == null)
		{
			// Don't update too often and get the most accurate location
			int mode = DeviceLocator.USE_BOTH;
			mDeviceLocator = new DeviceLocator(mode, 60000, 1/16f);

			// Permission is requested only on a fresh start, so recreation does not prompt again.
			if (!hasLocationPermission())
			{
				requestLocationPermission();
			}
		}
		else
		{
			mDeviceLocator = new DeviceLocator(savedInstanceState.getBundle("DeviceLocator"));
			// Reusing the restored fix as mLocation means later fixes are compared against it
			// instead of being accepted outright.
			mLocation = mDeviceLocator.getLocation();

			if (mLocation != null)
			{
				MapPoint currentLocation = new MapPoint(mLocation.getLatitude(), mLocation.getLongitude());
				mAdapter.updateUserLocation(currentLocation);
				mAdapter.notifyDataSetChanged();
				updateAddressLabel(mDeviceLocator);
			}

			Bundle predictions = savedInstanceState.getBundle("Predictions");
			mAdapter.restorePredictions(predictions);
		}

		// Registered in both branches; every accepted fix replaces mLocation and starts a new
		// QuickTreksTask with it.
		mDeviceLocator.EvLocationUpdated.add(new Event.Handler<DeviceLocator>()
		{
			@Override
			public void handle(DeviceLocator sender)
			{
				if (isBetterLocation(sender.getLocation()))
				{
					mLog.I("Got a better fix, updating stops");
					updateAddressLabel(sender);
					setStatus("Updating stops...", true, false);

					mLocation = sender.getLocation();
					new QuickTreksTask(QuickTreksActivity.this, mLocation).execute();
				}
			}
		});
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		mLog.logMethod();
		mAdapter.startAutoRefresh();

		// Without permission the locator is not started; onRequestPermissionsResult starts it once
		// permission is granted.
		if (hasLocationPermission())
		{
			mDeviceLocator.start();
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		mLog.logMethod();
		mAdapter.stopAutoRefresh();

		if (hasLocationPermission())
		{
			mDeviceLocator.stop();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// The result arrays are empty when the request was interrupted
		if (requestCode == PERMISSION_REQUEST_CODE_FINE_LOCATION && grantResults.length > 0)
		{
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				mDeviceLocator.start();
			}
			else
			{
				// Permission was denied
				if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0]))
				{
					MessageDialog dialog = new MessageDialog();
					dialog.setMessage("TreKing needs permission to access your location to display the transit stops nearest to you");
					dialog.setPositiveButton(getString(android.R.string.ok));
					dialog.setNegativeButton(getString(android.R.string.cancel));
					dialog.setID(DIALOG_ID_LOCATION_PERMISSION_RATIONALE);
					showDialog(dialog, "LocationPermissionRationaleDialog");
				}
				else
				{
					MessageDialog dialog = new MessageDialog();
					dialog.setMessage("TreKing requires the location permission to show the stops nearest to your location." +
						"\n\nYou can enable the permission on the app's system settings page.");
					dialog.setPositiveButton("Enable Now");
					dialog.setNegativeButton(getString(android.R.string.cancel));
					dialog.setID(DIALOG_ID_LOCATION_PERMISSION_DENIED);
					showDialog(dialog, "LocationPermissionDeniedDialog");
				}
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);

		mLog.logMethod();

		// Restores the indices saved below so a context menu choice made across recreation still
		// reaches the right row.
		mContextMenuGroupIndex = savedInstanceState.getInt("ContextMenuGroupIndex");
		mContextMenuChildIndex = savedInstanceState.getInt("ContextMenuChildIndex");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		mLog.logMethod();

		outState.putInt("ContextMenuGroupIndex", mContextMenuGroupIndex);
		outState.putInt("ContextMenuChildIndex", mContextMenuChildIndex);

		// Save the group
		TrekGroup group = new TrekGroup("Quick Treks Group");
		for (TrekTracker tracker : mAdapter.getTrekTrackers())
		{
			group.getTreks().add(tracker.getTrek());
		}
		outState.putBundle("Group", group.toBundle());

		outState.putBundle("DeviceLocator", mDeviceLocator.toBundle());

		outState.putBundle("Predictions", mAdapter.savePredictionsToBundle());
	}

	private boolean hasLocationPermission()
	{
		int checkResult = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
		return checkResult == PackageManager.PERMISSION_GRANTED;
	}

	private void requestLocationPermission()
	{
		ActivityCompat.requestPermissions(
			this,
			new String[]
			{
				Manifest.permission.ACCESS_FINE_LOCATION,
			},
			PERMISSION_REQUEST_CODE_FINE_LOCATION
		);
	}

	/**
	 * A fix is better if none was kept yet, if it moves from a non-GPS provider to GPS, if its
	 * accuracy radius is smaller, or if it is more than 60 seconds newer. For example, with a kept
	 * GPS fix of 10 m, a GPS fix of 15 m taken 30 s later is rejected, while the same fix taken 70
	 * s later is accepted.
	 */
	private boolean isBetterLocation(Location newLocation)
	{
		if (mLocation == null)
		{
			// Use the new location
			return true;
		}

		final int UPDATE_TIME_THRESHOLD = 1000 * 60;

		// GPS is better than network
		if (!mLocation.getProvider().equals(LocationManager.GPS_PROVIDER) &&
				newLocation.getProvider().equals(LocationManager.GPS_PROVIDER)
		)
		{
			return true;
		}

		// Always use the more accurate fix
		if (newLocation.getAccuracy() < mLocation.getAccuracy())
		{
			return true;
		}

		// Even if the accuracy has degraded, get a newer fix after a certain time
		if (newLocation.getTime() - mLocation.getTime() > UPDATE_TIME_THRESHOLD)
		{
			return true;
		}

		return false;
	}

	public ExpandableListView getExpandableListView()
	{
		return mExpandableListView;
	}

	/**
	 * The text goes into the list's empty view, so it is visible only while the list has no
	 * groups.
	 */
	public void setStatus(String status, boolean showInView, boolean displayToast)
	{
		if (showInView)
		{
			TextView emptyView = (TextView)findViewById(android.R.id.empty);
			emptyView.setText(status);
		}

		if (displayToast)
		{
			AndroidUtil.toastS(this, status);
		}
	}

	private void updateAddressLabel(DeviceLocator deviceLocator)
	{
		mLog.I("Updating address label");

		TextView addressTextView = (TextView)findViewById(R.id.tv_quick_treks_user_location);

		if (deviceLocator.getCurrentAddress() != null)
		{
			String address = AndroidUtil.formatAddress(deviceLocator.getCurrentAddress());
			addressTextView.setText(address);
		}
		else
		{
			// With no resolved address, the raw latitude and longitude are shown instead.
			String address = deviceLocator.getLocation().getLatitude() + ", " + deviceLocator.getLocation().getLongitude();
			addressTextView.setText(address);
		}

		TextView accuracyTextView = (TextView)findViewById(R.id.tv_quick_treks_user_location_accuracy);
		// Accuracy is the fix's radius converted from metres to feet for the formatted string.
		float accuracyInFeet = FloatExtensions.getMetersInFeet(deviceLocator.getLocation().getAccuracy());
		accuracyTextView.setText(getString(R.string.quick_treks_accuracy, accuracyInFeet));
		accuracyTextView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onPositiveButtonClicked(int dialogID)
	{
		if (dialogID == DIALOG_ID_LOCATION_PERMISSION_RATIONALE)
		{
			ActivityCompat.requestPermissions(
				this,
				new String[]
				{
					Manifest.permission.ACCESS_FINE_LOCATION,
				},
				PERMISSION_REQUEST_CODE_FINE_LOCATION
			);
		}
		else if (dialogID == DIALOG_ID_LOCATION_PERMISSION_DENIED)
		{
			// Show the Android settings app to enable the location permission
			Intent settingsIntent = new Intent(
				Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
				Uri.parse("package:" + getPackageName())
			);
			startActivity(settingsIntent);
		}
	}

	@Override
	public void onNeutralButtonClicked(int dialogID)
	{
	}

	@Override
	public void onNegativeButtonClicked(int dialogID)
	{
		// Cancelling either permission dialog closes the screen, since it cannot list nearby stops
		// without location.
		finish();
	}

	@Override
	public void onDismissed(int dialogID)
	{
	}
}
