/*
 * Walks the user through a chain of choices (transit system, then route, then a direction where
 * the system needs one, then a starting stop and an optional destination), and ends by building a
 * Trek wrapped in a TrekTracker whose view refreshes predictions on a timer. The activity is the
 * single selection listener for every spinner, so onItemSelected drives the flow. Each choice
 * calls loadRoutes, loadDirections, loadStops or startTrekTracker, and each of these first calls
 * reset to disable later levels and cancel the task in flight. Selections from saved state or from
 * a Trek passed in the intent are held in the mLast* fields and mEditTracker, applied once by the
 * load handlers, then cleared. Edit mode shows a Save button that writes label changes back
 * through the saved-treks store.
 */
package trek.lib;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import core.lib.ActivityTask;
import core.lib.AndroidUtil;
import core.lib.App;
import core.lib.Event;
import core.lib.OnTheMinuteTimer;
import core.lib.Task;
import core.lib.Timer;
import core.lib.analytics.Analytics;
import core.lib.app.BaseActivity;
import core.lib.dialogs.BaseDialog;
import core.lib.dialogs.HideableDialog;
import core.lib.dialogs.MessageDialog;
import core.lib.hack.Message;
import core.lib.hack.Result;
import core.lib.log.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import trek.lib.activities.MapActivity;
import trek.lib.data.TreKingAppSettings;
import trek.lib.dialogs.AlertMinutesChooserDialog;
import trek.lib.dialogs.FreeVersionDialog;
import trek.lib.dialogs.LabelPickerDialog;
import trek.lib.hack.RouteSpinner;
import trek.lib.hack.TrekActions;
import trek.lib.ui.PredictionContextMenu;

public class TrekTrackerActivity extends BaseActivity 
	implements AdapterView.OnItemSelectedListener, 
			CompoundButton.OnCheckedChangeListener, 
			HideableDialog.Listener,
			BaseDialog.Listener,
			LabelPickerDialog.OnTrekLabelsUpdatedListener 
{
	
	/**
	 * ID given to the free-version dialog shown for limited transit systems; onDismissed matches
	 * it and puts the system spinner back to index 0.
	 */
	private static final int DLG_CTA_BUSES_ONLY = 1;
    
    private static final Logger mLog = Logger.getLogger();
    
    /**
     * Tag under which the route-loading task is registered, so a recreated activity can find a
     * task that is still running through ActivityTask.transfer and take over its result.
     */
    private static final String LOAD_ROUTES_TASK = "TrekTrackerLoadRoutesTask";
    
    /**
     * Each tick refreshes the predictions of the current tracker view, and does nothing while no
     * view exists, so starting it early is harmless. It is started on resume, in startTrekTracker,
     * on refresh and when a context menu closes, and stopped on pause, in reset and while a
     * context menu is open.
     */
    private final Timer mRefreshTimer =
		new OnTheMinuteTimer() {
			public void onTick() {
				if (mTrekTrackerView != null) {
					mTrekTrackerView.refreshPredictions();
				}
			}
		};
	
	/**
	 * Kept in a field, not created inline, so that onCreate can attach this same handler to a task
	 * carried over from a previous instance. On success the routes are appended after the prompt
	 * entry added by loadRoutes. A remembered route is then selected once and cleared; otherwise
	 * index 0, the prompt, is selected. Both selections feed back into onItemSelected.
	 */
	private Event.Handler<Result<List<Route>>> mRoutesHandler =
		new Event.Handler<Result<List<Route>>> () {
			public void handle(Result<List<Route>> routes) {
				if (!routes.isValid()) {
					showError(routes.getErrorMessage());
				} else {
					for (Route route : routes.getData()) {
						mRouteFS.getAdapter().add(route);
					}
					
					// While editing, the edited trek's route wins over any route restored from
					// saved state.
					if (mEditTracker != null) {
						mLastRoute = mEditTracker.getTrek().getRoute();
					}
					
					setViewVisible(R.id.tv_route, true);
					mRouteFS.enable(true);
				
					// On first load, prompt user to pick a route
					if (mLastRoute != null) {
						mRouteFS.setSelection(mLastRoute);
						mLastRoute = null;
					} else {
						mRouteFS.setSelection(0);
					}
				}
			}
		};

    /**
     * Stop spinners stay null until the first loadStops, which replaces them with fresh instances
     * every time.
     */
    private FilterableSpinner<Route> mRouteFS;
    private FilterableSpinner<Stop> mFromStopFS;
    private FilterableSpinner<Stop> mToStopFS;
    
    /**
     * Pending direction index from saved state or the edited trek. The direction handler consumes
     * it and sets it back to 0, and 0 also means "none pending" because index 0 is the prompt
     * entry.
     */
    private int mLastDirectionIndex = 0;
    /**
     * Index of the prediction view that opened the context menu; -1 whenever no menu is open.
     */
    private int mPredictionForContextMenuIndex = -1;
    
    private DropDown<TransitSystem> mTransitSystems = null;
    private DropDown<Direction> mDirDropDown = null;
    private CheckBox mAllRoutesCB = null;
    
    private HashMap<Integer, Integer> mSystemFeaturesMap = null;
    
    /**
     * Restored selections; the matching load handler applies each one once, then sets it back to
     * null so later loads start at the prompt.
     */
    private Route mLastRoute = null;
    private Stop mLastFromStop = null;
    private Stop mLastToStop = null;
    
    /**
     * Task currently loading data; reset cancels it, and the direction and stop handlers clear it
     * when they finish.
     */
    private Task<?, ?> mCurrentTask = null;
    
    /**
     * Set only for an ACTION_EDIT launch or when restored from state; its presence shows the Save
     * button and routes label changes into it instead of saving them at once.
     */
    private Trek mTrekBeingEdited = null;
    
    // If we are editing a Trek, we load this first to hold it and other stuff
    private TrekTracker mEditTracker = null;
    
    // mTrekTracker is "working" object, used to monitor what we are currently viewing
    // this could be either stuff we were editing or will soon be editing or just stuff we were tracking
    private TrekTracker mTrekTracker = null;
    private TrekTrackerView mTrekTrackerView = null;
    
    /**
     * Tracker actions from the options menu; reset hides them and startTrekTracker shows them.
     */
    private List<MenuItem> mActionButtons = new ArrayList<MenuItem>();
    
    @Override
    public void onCreate(Bundle state) {
    	super.onCreate(state);
    	
    	mLog.logMethod();
    	
    	initWithLayout(R.layout.trek_tracker);
    	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    	
    	initUnsupportedFeaturesMap();
    	
    	// Create spinner for picking system
    	mTransitSystems = new DropDown<TransitSystem>(this, R.string.system_title);
    	// All three kinds of spinner report to this activity; onItemSelected tells them apart by
    	// the parent view.
    	mTransitSystems.getSpinner().setOnItemSelectedListener(this);
    	// Systems are added in the city's order; positions matter, because the free version only
    	// accepts positions 0 and 1.
    	for (TransitSystem ts : TreKing.I().getSelectedCity().getTransitSystems()) {
    		mTransitSystems.add(ts);
    	}
    	
    	// Create spinner for picking routes
    	initRouteSpinner();
    	
    	// Create spinner for picking direction
    	mDirDropDown = new DropDown<Direction>(this, R.string.dir_title);
    	mDirDropDown.getSpinner().setOnItemSelectedListener(this);
    	
		// Checkbox + Save button
    	mAllRoutesCB = (CheckBox) findViewById(R.id.cb_track_all_routes);
    	mAllRoutesCB.setText(R.string.track_all_routes);
		mAllRoutesCB.setOnCheckedChangeListener(this);
		
		ViewGroup layout = (ViewGroup) findViewById(R.id.trek_tracker_main_layout);
		// The system dropdown goes at the top, and the direction dropdown is inserted just before
		// the from-stop label, so it sits between the route and stop choices.
		layout.addView(mTransitSystems, 0);
		View fromStopTV = findViewById(R.id.tv_from_stop);
		layout.addView(mDirDropDown, layout.indexOfChild(fromStopTV));
		
		Button saveBtn = (Button) findViewById(R.id.btn_confirm_edit);
		// Clears the edited trek's labels and passes it to updateSavedTrekLabels, then passes the
		// working trek, which carries the labels chosen in this session, and closes the activity.
		saveBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mLog.I("Clearing labels of Trek being edited");
				mTrekBeingEdited.getLabels().clear();
				mLog.I("Labels left: " + mTrekBeingEdited.getLabels().size());
				
				mLog.I("Updating saved trek labels for the Trek being edited");
				TreKing.I().mMyTreks.updateSavedTrekLabels(mTrekBeingEdited);
				
				mLog.I("Updating saved trek labels for the working Trek");
				TreKing.I().mMyTreks.updateSavedTrekLabels(mTrekTracker.getTrek());
				
				finish();
			}
		});
    	
    	// Intent data is read only on a fresh start; after recreation, onRestoreInstanceState
    	// supplies the selections instead.
    	if (state == null) {
			Bundle tBundle = 
				getIntent().getBundleExtra("Trek");
			if (tBundle != null) {
				// The intent trek is wrapped in mEditTracker so the load handlers preselect its
				// route, direction and stops. Only ACTION_EDIT also marks it as being edited;
				// other actions just prefill the choices.
				Trek trek = new Trek(tBundle);
				mEditTracker = new TrekTracker(trek);
				mTransitSystems.setSelection(mEditTracker.getTrek().getTransitSystem());
				if (getIntent().getAction().equals(Intent.ACTION_EDIT)) {
					mTrekBeingEdited = trek;
					setTitle(getTitle() + " [Editing]");
				}
			} else {
				// If we aren't editing a Trek, trigger selection by setting it to the last one selected
				int lastIndex = TreKingAppSettings.I().getTrekTrackerLastTrekTrackerAPIIndex();
				mTransitSystems.reset(lastIndex);
			}
		} else {
			mLog.I("Saved Instance State not null - orientation change?");
		}
    	
    	// Load favorites & saved Treks
    	TreKing.I().mMyTreks.load(true, true);
    	TreKing.I().getFavoriteRoutes().load(true, true);
    	
    	// Check for pre-existing task
    	LoadRoutesTask task = (LoadRoutesTask) ActivityTask.transfer(LOAD_ROUTES_TASK, this);
		if (task != null) {
			mLog.D("Found existing task, continuing");
			task.EvTaskCompleted.removeAllHandlers();
			task.EvTaskCompleted.add(mRoutesHandler);
		}
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	
    	mLog.logMethod();
    	
    	// Restarted on every resume to match the stop in onPause.
    	mRefreshTimer.start();
    }
    
    @Override
    public void onRestoreInstanceState(Bundle inState) {
    	super.onRestoreInstanceState(inState);
    	
    	mLog.logMethod();
    	
    	// Each key is read only if present; the keys mirror those written in onSaveInstanceState.
    	Bundle tmpBundle = inState.getBundle("LastRoute");
    	if (tmpBundle != null) {
    		mLastRoute = new Route(tmpBundle);
    	}
    	
    	mLastDirectionIndex = inState.getInt("DirectionIndex");
    	
    	tmpBundle = inState.getBundle("LastFromStop");
    	if (tmpBundle != null) {
    		mLastFromStop = new Stop(tmpBundle);
    	}
    	
    	tmpBundle = inState.getBundle("LastToStop");
    	if (tmpBundle != null) {
    		mLastToStop = new Stop(tmpBundle);
    	}
    	
    	int sysIndex = inState.getInt("SystemIndex");
		// The system is reset after the mLast* fields are filled, so the route, direction and stop
		// loads that this selection leads to can still apply them.
		mTransitSystems.reset(sysIndex);
    	
    	tmpBundle = inState.getBundle("Trek");
		if (tmpBundle != null) {
			// The working trek is rebuilt without a view. startTrekTracker's reset only clears
			// mTrekTracker together with an existing view, so this tracker's name survives into
			// createDefaultTitle.
			mTrekTracker = new TrekTracker(new Trek(tmpBundle));
			mAllRoutesCB.setChecked(mTrekTracker.getTrek().tracksAllRoutes());
			mLog.I("Bundle for trek found, mTrekTracker restored");
		} else {
			mLog.I("Not bundle for trek found, mTrekTracker left as null");
		}
		
		tmpBundle = inState.getBundle("TrekBeingEdited");
		if (tmpBundle != null) {
			mTrekBeingEdited = new Trek(tmpBundle);
			setTitle(getTitle() + " [Editing]");
		}
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	mLog.logMethod();
    	
    	super.onSaveInstanceState(outState);
    	
        outState.putInt("SystemIndex", mTransitSystems.getSelectedItemIndex());
        
        Route route = mRouteFS.getLastSelectedItem();
        if (route != null) {
        	outState.putBundle("LastRoute", route.toBundle());
        }
        
        int direction = mDirDropDown.getSelectedItemIndex();
        // A pending nonzero index is saved in preference to the current one, because while
        // directions are still loading the dropdown may hold only the prompt.
        outState.putInt("DirectionIndex", (mLastDirectionIndex != 0) ? mLastDirectionIndex : direction);
        
        if (mFromStopFS != null) {
            Stop stop = mFromStopFS.getLastSelectedItem();
    	    // A stop is saved only if it matches an entry past index 0, so the prompt entry is
    	    // never remembered.
    	    if (stop != null && mFromStopFS.getIndexOfItemThatEquals(stop) > 0) {
        	    outState.putBundle("LastFromStop", stop.toBundle());
    	    }
        }
        
        if (mToStopFS != null) {
            Stop stop = mToStopFS.getLastSelectedItem();
    	    if (stop != null && mToStopFS.getIndexOfItemThatEquals(stop) > 0) {
        	    outState.putBundle("LastToStop", stop.toBundle());
    	    }
        }
	    
		if (mTrekTracker != null) {
			mLog.I("mTrekTracker is not null, saving it to bundle");
			outState.putBundle("Trek", mTrekTracker.getTrek().toBundle());
		}
	    
	    if (mTrekBeingEdited != null) {
	    	outState.putBundle("TrekBeingEdited", mTrekBeingEdited.toBundle());
	    }
    }
    
    @Override
    public void onPause() {
    	super.onPause();

    	mLog.logMethod();
    	
    	// Stops refreshing while the screen is hidden; the saved treks and favourite routes are
    	// then written out whether or not anything changed.
    	mRefreshTimer.stop();
    	
		// Save Treks regardless
		TreKing.I().mMyTreks.save(true);
		TreKing.I().getFavoriteRoutes().save(true);
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	
    	mLog.logMethod();
    	
   		// Cancels any load still running, then stores the system index that onCreate reads back
   		// through getTrekTrackerLastTrekTrackerAPIIndex on the next fresh start.
   		if (mCurrentTask != null) {
   			mLog.I("Canceling current task.");
   			mCurrentTask.cancel();
   		} else {
   			mLog.I("No task to cancel, it seems");
   		}

   		TreKingAppSettings.I().saveTrekTrackerLastAPIIndex(mTransitSystems.getSelectedItemIndex());
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.trek_tracker_activity_menu, menu);
		
		addHelpOption(R.string.help_trek_tracker, menu);
		
		// Cleared first because the menu can be inflated again; the list must hold only the
		// current menu's items.
		mActionButtons.clear();
		mActionButtons.add(menu.findItem(R.id.mi_alert));
		mActionButtons.add(menu.findItem(R.id.mi_map));
		mActionButtons.add(menu.findItem(R.id.mi_watch));
		mActionButtons.add(menu.findItem(R.id.mi_trek_tracker_labels));
		mActionButtons.add(menu.findItem(R.id.mi_refresh));
		
		// Hidden until a TrekTracker is started
		for (MenuItem mi : mActionButtons) {
			mi.setVisible(false);
		}

		return super.onCreateOptionsMenu(menu);
	}
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// The superclass is always called, but its result is returned only for items not handled
    	// here.
    	boolean result = super.onOptionsItemSelected(item);
    	// Refresh restarts the minute timer instead of calling the view directly; with no tracker,
    	// a toast is shown.
    	if (item.getItemId() == R.id.mi_refresh) {
    		if (mTrekTracker != null) {
    			mRefreshTimer.start();
    		} else {
    			AndroidUtil.toastS(this, "Nothing to Refresh!");
    		}
    		return true;
    	} else if (item.getItemId() == R.id.mi_alert) {
    		AlertMinutesChooserDialog.get(mTrekTracker, getAnalyticsScreenName())
    			.show(getSupportFragmentManager(), null);
    		return true;
    	} else if (item.getItemId() == R.id.mi_map) {
    		MapActivity.start(this, mTrekTracker, 0);
    		return true;
    	} else if (item.getItemId() == R.id.mi_watch) {
    		if (mTrekTracker == null) {
    			AndroidUtil.toastS(this, "Please select a starting stop");
    		} else {
    			FreeVersionDialog fvd = 
    				TrekActions.startWatching(mTrekTracker, this);
    			// A non-null dialog from startWatching is shown; null means watching started
    			// without one.
    			if (fvd != null) {
    				fvd.show(getSupportFragmentManager(), null);
    			}
    		}
    		return true;
    	} else if (item.getItemId() == R.id.mi_trek_tracker_labels) {
    		if (mTrekTracker == null) {
    			mLog.W("mTrekTracker is null right now ... whoops!");
    		}
    		LabelPickerDialog.get(mTrekTracker.getTrek(), false).show(getSupportFragmentManager(), null);
    		return true;
    	}
    	
    	return result;
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    	super.onCreateContextMenu(menu, v, menuInfo);
    	
    	// While predictions are refreshing no menu is built and the stored index is left
    	// unchanged.
    	if (mTrekTracker.isRefreshing()) {
    		AndroidUtil.toastS(this, "Please wait until predictions have refreshed");
    		return;
    	}
    	
		// Remembers which prediction the menu is for and stops the timer so predictions cannot
		// change under the open menu; onContextMenuClosed undoes both.
		mPredictionForContextMenuIndex = mTrekTrackerView.getPredictionViewIndex(v);
		PredictionContextMenu.create(mTrekTracker.getTrek(), getMenuInflater(), menu);
		mRefreshTimer.stop();
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	super.onContextItemSelected(item);
    	
		// The selected action, the tracker and the stored prediction index are handed to
		// PredictionContextMenu, whose return value becomes this method's result.
		return PredictionContextMenu.handleSelection(item.getItemId(), 
				mTrekTracker, 
				mPredictionForContextMenuIndex,
				this);
    }
    
    public void onContextMenuClosed(Menu menu) {
		mPredictionForContextMenuIndex = -1;
    	mRefreshTimer.start();
    }
    
    /**
     * Each selection moves the flow one step: system leads to loadRoutes or the disclaimer, route
     * to loadDirections or loadStops, a real direction to loadStops, and a from or to stop to
     * startTrekTracker. Picking a prompt entry (ID "PROMPT") re-enables the levels it governs.
     */
    public void onItemSelected(AdapterView<?> parent, 
    						   View view, 
    						   int pos,
    						   long id) 		
    {
    	if (parent == mTransitSystems.getSpinner()) {
	    	// TransitSystem selection
    		TransitSystem system = mTransitSystems.getSelectedItem();
    		
	    	trackSelection("Selected Transit System");
	    	
	    	// In the free version only positions 0 and 1 may be chosen; any later system opens a
	    	// dialog tagged DLG_CTA_BUSES_ONLY, and dismissing it sets the spinner back to 0.
	    	if (App.I().isFreeVersion() && pos > 1) {
	    		String message = 
	    			getString(R.string.cta_buses_only,
	    					App.I().getName());
	    		FreeVersionDialog dlg = 
	    				FreeVersionDialog.create(FreeVersionDialog.Feature.AllTransitSystems);
				dlg.setTitle(R.string.feature_limited).setMessage(message);
				dlg.setID(DLG_CTA_BUSES_ONLY);
				dlg.show(getSupportFragmentManager(), null);
	    	} else {
	    		
	    		// With a working tracker or a trek being edited, routes load even for a system
	    		// without full feature support. Otherwise all levels are disabled and the
	    		// disclaimer is shown, and routes then load from onOKButtonClick.
	    		boolean hasTrekbeingEdited = mTrekTracker != null || mEditTracker != null;
		    	if (!hasTrekbeingEdited && !system.supports(TransitSystem.API_ALL_FEATURES)) {
		    		reset(false, false, false, false);
		    		showDisclaimer();
				} else {
					loadRoutes();
				}
	    	}
		} else if (parent == mRouteFS) {
	    	// Route Filterable 
			Route route = mRouteFS.getSelectedItem();
	    	if (route.getID().equals("PROMPT")) {
				// Prompt route: only the route level stays enabled.
				reset(true, false, false, false);
			} else {
				mLog.I("Selected Route " + route);
				
				trackSelection("Selected Route");
				
		    	// Systems that load stops by direction go from route to direction to stops; the
		    	// others skip directions, leaving the dropdown disabled at the prompt, index 0.
		    	if (mTransitSystems.getSelectedItem().usesDirectionsToLoadStops()) {
		    		loadDirections();
		    	} else {
		    		// Loading stops next, reset direction spinner
		    		mLog.I("Resetting direction to index 0");
		    		mDirDropDown.reset(0);
		    		mDirDropDown.enable(false);
		    		
		    		loadStops();
		    	}
	    	}
		} else if (parent == mDirDropDown.getSpinner()) {
	    	// Direction DropDown
    		if (mDirDropDown.getSelectedItemIndex() > 0) {
    	    	mLog.I("Selected Direction " + String.valueOf(mDirDropDown.getSelectedItem()));
    	    	
    	    	trackSelection("Selected Direction");
    	    	
		    	loadStops();
    		}
		} else if (parent == mFromStopFS) {
	    	// From Stop Spinner
	    	Stop stop = mFromStopFS.getSelectedItem();
			if (stop.getID().equals("PROMPT")) {
		    	// Back to the from-stop prompt: every level is re-enabled and the tracker is
		    	// removed.
		    	reset(true, true, true, true);
			} else {
				mLog.I("Selected Starting Stop " + stop);
				mLog.I("Starting TrekTracker after selecting Starting Stop");
				mLog.I("Current Direction: " + String.valueOf(mDirDropDown.getSelectedItem()));
				
				trackSelection("Selected On Stop");
	    	   	
				startTrekTracker();
			}
		} if (parent == mToStopFS) {
			// To Stop Spinner
			Stop stop = mToStopFS.getSelectedItem();
			mLog.I("Selected Destination Stop " + stop);
			
			// A destination only matters once a real starting stop exists; with the from stop
			// still at the prompt, the levels are just reset.
			Stop fromStop = mFromStopFS.getSelectedItem();
			if (fromStop.getID().equals("PROMPT")) {
				reset(true, true, true, true);
			} else {
				mLog.I("Starting TrekTracker after selecting Destination Stop");
				
				trackSelection("Selected Off Stop");
				
				startTrekTracker();
			}
		}
	}

	public void onNothingSelected(AdapterView<?> parent) {
		Log.i("TreKing", "Nothing Selected!");
	}
	
	// "Track all routes" checkbox
	public void onCheckedChanged(CompoundButton buttonView,
								 boolean isChecked) 
	{
		// Toggling rebuilds the tracker so the new trek takes the checkbox value; before a tracker
		// exists the change is only recorded.
		Analytics.I().trackEvent("Trek Tracker", "Toggled Track All", isChecked);
		if (mTrekTracker != null) {
			startTrekTracker();
		}
	}

	public void onOKButtonClick() {
		// Reached when the user accepts the disclaimer, so routes load after it.
		loadRoutes();
	}

	public void onDismissed(int ID) {
		switch (ID) {
		case DLG_CTA_BUSES_ONLY:
			// Falling back to index 0 fires the system selection again, which loads that system's
			// routes.
			mTransitSystems.reset(0);
			break;
		}
	}

	public void onTrekLabelsUpdated(Trek trek) {
		// Labels always go into the working trek. When editing they also go into the edited trek
		// and wait for Save; otherwise they are stored at once.
		mTrekTracker.getTrek().copyLabels(trek, true);
		if (mTrekBeingEdited != null) {
			mTrekBeingEdited.copyLabels(trek, true);
		} else {
			TreKing.I().mMyTreks.updateSavedTrekLabels(trek);
		}
	}
	
	// Maps transit feature flags to the raw disclaimer text shown when unsupported
	private void initUnsupportedFeaturesMap() {
    	// Read by showDisclaimer, which appends the text of each flag the system does not support.
    	mSystemFeaturesMap = new HashMap<Integer, Integer>();
    	mSystemFeaturesMap.put(TransitSystem.API_LIVE_DATA, R.raw.no_live_data);
    	mSystemFeaturesMap.put(TransitSystem.API_VEHICLE_IDS, R.raw.no_vehicle_info);
    	mSystemFeaturesMap.put(TransitSystem.API_VEHICLE_LOCATIONS, R.raw.no_vehicle_locations);
    	mSystemFeaturesMap.put(TransitSystem.API_VEHICLE_PREDICTIONS, R.raw.no_vehicle_predictions);
    	mSystemFeaturesMap.put(TransitSystem.API_STOP_LOCATIONS, R.raw.no_stop_locations);
    	mSystemFeaturesMap.put(TransitSystem.API_SERVICE_ALERTS, R.raw.no_service_alerts);
    	mSystemFeaturesMap.put(TransitSystem.API_DIRECTIONS, R.raw.no_directions);
    	mSystemFeaturesMap.put(TransitSystem.API_ROUTE_PATHS, R.raw.no_route_paths);
	}
    
    /**
     * Replaces any earlier route spinner and places the new one right after the route label.
     */
    private void initRouteSpinner() {
    	ViewGroup vg = (ViewGroup) findViewById(R.id.trek_tracker_main_layout);
    	if (mRouteFS != null) {
	    	vg.removeView(mRouteFS);
    	}
    	mRouteFS = new RouteSpinner(this, "Route");
    	mRouteFS.setOnItemSelectedListener(this);
    	View routeTV = vg.findViewById(R.id.tv_route);
    	vg.addView(mRouteFS, vg.indexOfChild(routeTV) + 1);
    }
    
    /**
     * A new spinner per loadStops call drops the previous stops and any filter state; it is
     * inserted right after its label.
     */
    private void initFromStopSpinner() {
    	ViewGroup vg = (ViewGroup) findViewById(R.id.trek_tracker_main_layout);
    	if (mFromStopFS != null) {
    		vg.removeView(mFromStopFS);
    	}
    	mFromStopFS = new FilterableSpinner<Stop>(this, "From Stop");
    	mFromStopFS.setOnItemSelectedListener(this);
    	View fromStopTV = vg.findViewById(R.id.tv_from_stop);
    	vg.addView(mFromStopFS, vg.indexOfChild(fromStopTV) + 1);
    }
    
    private void initToStopSpinner() {
    	ViewGroup vg = (ViewGroup) findViewById(R.id.trek_tracker_main_layout);
    	if (mToStopFS != null) {
    		vg.removeView(mToStopFS);
    	}
    	mToStopFS = new FilterableSpinner<Stop>(this, "To Stop");
    	mToStopFS.setOnItemSelectedListener(this);
    	View tv = findViewById(R.id.tv_to_stop);
    	vg.addView(mToStopFS, vg.indexOfChild(tv) + 1);
    }
    
    /**
     * Shared teardown before each load and before building a tracker. It stops the timer, cancels
     * the task, and enables each level by its flag, with two limits: direction needs the flag and
     * a system that loads stops by direction; the destination needs the flag and either vehicle-ID
     * support or no direction step. For example, a system using directions without vehicle IDs
     * leaves the destination hidden even for reset(true, true, true, true).
     */
    private void reset(boolean forRoute, boolean forDir, boolean forFromStop, boolean forToStop) {
    	mRefreshTimer.stop();
	 	if (mCurrentTask != null) {
	 		mCurrentTask.cancel();
	 		mCurrentTask = null;
	 	}
	 	
	 	TransitSystem ts = mTransitSystems.getSelectedItem();
	 	boolean vInfo = ts.supports(TransitSystem.API_VEHICLE_IDS);
	 	boolean stopsNeedDirs = ts.usesDirectionsToLoadStops();
	 	
    	if (mRouteFS != null) {
    		mRouteFS.enable(forRoute);
    	}
    	setViewVisible(R.id.tv_route, forRoute);
    	mDirDropDown.enable(forDir && stopsNeedDirs);
    	
    	if (mFromStopFS != null) {
    		mFromStopFS.enable(forFromStop);
    	}
    	setViewVisible(R.id.tv_from_stop, forFromStop);
    	
    	boolean enableToStopView = forToStop;
    	enableToStopView &= (vInfo || !stopsNeedDirs);
    	
    	if (mToStopFS != null) {
    		mToStopFS.enable(enableToStopView);
    	}
    	setViewVisible(R.id.tv_to_stop, enableToStopView);
    	
	 	// Hide Checkbox and labels
	 	View checkbox = findViewById(R.id.cb_track_all_routes);
	 	checkbox.setVisibility(View.GONE);
	 	checkbox.setEnabled(false);
	 	mLog.I("Hid checkbox and labels - should not be clickable now.");
	 	
	 	View btn = findViewById(R.id.btn_confirm_edit);
	 	btn.setVisibility(View.GONE);
	 	btn.setEnabled(false);
	 	
	 	// Remove Trek View
	 	if (mTrekTrackerView != null) {
	 		ViewGroup vg = (ViewGroup) findViewById(R.id.trek_tracker_main_layout);
	 		vg.removeView(mTrekTrackerView);
	 		mTrekTrackerView = null;
	 		// Handlers are removed before the tracker is dropped so it stops updating a view no
	 		// longer on screen.
	 		mTrekTracker.EvPredictionsUpdated.removeAllHandlers();
	    	mTrekTracker = null;
	 	}
	 	
		for (MenuItem mi : mActionButtons) {
			mi.setVisible(false);
		}
    }
    
    private void setViewVisible(int id, boolean visible) {
    	findViewById(id).setVisibility(
    			visible ? View.VISIBLE : View.GONE);
    }
    
    private void loadRoutes() {
    	mLog.I("Loading routes for " + String.valueOf(mTransitSystems.getSelectedItem()));
		// Everything is disabled until routes arrive; the route handler re-enables the route
		// level.
		reset(false, false, false, false);
    	
    	// Prompt user to select an item
    	String text = getResources().getString(R.string.route_prompt);
		// The prompt entry, ID "PROMPT", is added before the task starts, so fetched routes follow
		// it.
		mRouteFS.getAdapter().add(new Route(0, "PROMPT", text, null));
    	mRouteFS.reapplyFilter();
    	
    	// Route list as task execution
    	LoadRoutesTask task = new LoadRoutesTask();
    	// Registered under the tag so a recreated activity can take over this task's result.
    	task.init(LOAD_ROUTES_TASK, this);
    	task.EvTaskCompleted.add(mRoutesHandler);
    	task.execute(mTransitSystems.getSelectedItem());
    	
    	mCurrentTask = task;
    	mLog.D("Starting new route loading task");
    }
    
    private void loadDirections() {
    	mLog.I("Loading directions for " + String.valueOf(mRouteFS.getSelectedItem()));
		// Keeps the route level enabled while directions load; the prompt direction goes in first.
		reset(true, false, false, false);
  	
    	String text = getResources().getString(R.string.dir_prompt);
    	mDirDropDown.add(new Direction(text));
    	
    	LoadDirectionsTask ldTask = new LoadDirectionsTask();
    	ldTask.initProgressDialog(this);
    	ldTask.EvTaskCompleted.add(
    		new Event.Handler<Result<List<Direction>>>() {
    			public void handle(Result<List<Direction>> dirs) {
    				if (!dirs.isValid()) {
    					showError(dirs.getErrorMessage());
    				} else {
    					for (Direction dir : dirs.getData()) {
        		    		mDirDropDown.add(dir);
        		    	}
    					
    					if (mEditTracker != null) {
        					Direction direction = mEditTracker.getTrek().getDirection();
        					// The edited trek's direction replaces any restored index, found by
        					// matching against the loaded entries.
        					mLastDirectionIndex = mDirDropDown.getIndexOfItemThatEquals(direction);
        					mLog.I("Editing " + String.valueOf(mEditTracker) 
        							+ ", using direction " + direction 
        							+ " at index " + mLastDirectionIndex);
        				}
    					
    					mLog.I("Resetting Direction to " + mLastDirectionIndex);
    					
    					// Select first item
    					mDirDropDown.reset(mLastDirectionIndex);
    					// Cleared so a later route change starts the dropdown at the prompt.
    					mLastDirectionIndex = 0;
    				}
    				
    				mCurrentTask = null;
    			}
    		}
    	);
    	ldTask.start(mTransitSystems.getSelectedItem(), mRouteFS.getSelectedItem());
    	
    	mCurrentTask = ldTask;
    }
    
    private void loadStops() {
    	// Reinit spinner in case we need to apply filters
		initFromStopSpinner();
		initToStopSpinner();
		
		boolean stopsNeedDirs = mTransitSystems.getSelectedItem().usesDirectionsToLoadStops();
		
		// Keeps the route level enabled, plus direction where the system needs it, while stops
		// load.
		reset(true, stopsNeedDirs, false, false);
		
		if (stopsNeedDirs) {
			mLog.I("Loading stops for " + String.valueOf(mDirDropDown.getSelectedItem()));	
		}
		
    	// Prompt user to select a stop
		String text = getResources().getString(R.string.start_stop_prompt);
		mFromStopFS.getAdapter().add(new Stop(mTransitSystems.getSelectedItem(), "PROMPT", text));
		text = getResources().getString(R.string.dest_stop_prompt_optional);
    	mToStopFS.getAdapter().add(new Stop(mTransitSystems.getSelectedItem(), "PROMPT", text));
		
		LoadStopsTask task = new LoadStopsTask();
		task.initProgressDialog(this, false);
		task.EvTaskCompleted.add(
			new Event.Handler<Result<List<Stop>>>() {
				public void handle(Result<List<Stop>> stops) {
					if (!stops.isValid()) {
						showError(stops.getErrorMessage());
					} else {
						// The same stop list fills both spinners after their prompts.
						for (Stop stop : stops.getData()) {
				    		mFromStopFS.getAdapter().add(stop);
				    		mToStopFS.getAdapter().add(stop);
				    	}
						
		    			// The edited trek's stops replace any restored ones.
		    			if (mEditTracker != null) {
		    				mLastFromStop = mEditTracker.getTrek().getStartingStop();
				    		mLastToStop = mEditTracker.getTrek().getDestinationStop();
				    	}
					
				    	// Regardless of transit system, we show the From Stop
				    	if (mLastFromStop != null) {
				    		mFromStopFS.setSelection(mLastFromStop);
				    		mLastFromStop = null;
				    	} else {
				    		mFromStopFS.setSelection(0);
				    	}
				    	
				    	mFromStopFS.enable(true);
				    	setViewVisible(R.id.tv_from_stop, true);
				    	
				    	// Some transit systems do not show the To stop
				    	TransitSystem ts = mTransitSystems.getSelectedItem();
						// Same rule as reset: the destination is offered only with vehicle-ID
						// support or when stops do not depend on a direction; otherwise it stays
						// at the prompt and hidden.
						if (ts.supports(TransitSystem.API_VEHICLE_IDS) 
							|| !ts.usesDirectionsToLoadStops()) 
						{
				    		mToStopFS.enable(true);
				    		setViewVisible(R.id.tv_to_stop, true);
				    		if (mLastToStop != null) {
					    		mToStopFS.setSelection(mLastToStop);
					    		mLastToStop = null;
					    	} else {
					    		mToStopFS.setSelection(0);
					    	}
				    		
				    		TextView tv = (TextView) findViewById(R.id.tv_to_stop);
				    		tv.setText(R.string.dest_stop_title_optional);
				    	} else {
				    		mToStopFS.setSelection(0);
				    		mToStopFS.enable(false);
				    		setViewVisible(R.id.tv_to_stop, false);
				    	}
					}
					
					mCurrentTask = null;
				}
			}
		);
		// The direction passed is whatever the dropdown shows, which is the prompt for systems
		// that skip directions.
		task.start(
			mTransitSystems.getSelectedItem(), 
			mRouteFS.getSelectedItem(),
			mDirDropDown.getSelectedItem()
		);
		
		mCurrentTask = task;
    }
    
    private void startTrekTracker() {
    	mLog.I("Starting TrekTracker");

    	boolean stopHasDirs = mTransitSystems.getSelectedItem().usesDirectionsToLoadStops();
		// Removes any existing tracker and view before building a new one, keeping every level
		// enabled, with direction depending on the system.
		reset(true, stopHasDirs, true, true);
		
        Route route = null;
        Direction direction = null;
        Stop fromStop = null;
        String defaultName = createDefaultTitle();

    	// The edited trek's name and all-routes flag are applied only once; clearing mEditTracker
    	// makes later selections build ordinary treks.
    	if (mEditTracker != null) {
			defaultName = mEditTracker.getTrek().getName();
    		mAllRoutesCB.setChecked(mEditTracker.getTrek().tracksAllRoutes());
    		mEditTracker = null;
		}
    	
		route = mRouteFS.getSelectedItem();
		direction = mDirDropDown.getSelectedItem();
		fromStop = mFromStopFS.getSelectedItem();
		mLog.I("R / D / S: " + String.valueOf(route) + " / " + String.valueOf(direction) + " / " + String.valueOf(fromStop));

		// Only a real direction, past the index 0 prompt, is recorded on the stop.
		if (mDirDropDown.getSelectedItemIndex() > 0) {
			fromStop.addRouteDirection(route, direction);
		}

    	// Make sure we have the location for the fromStop
    	if (fromStop.getLocation().isEmpty()) {
    		new StopUpdaterTask().start(fromStop);
    	}
    	
    	Trek trek = new Trek(defaultName, route,
    					     direction, fromStop, mAllRoutesCB.isChecked());

        // Add Destination Stop
		if (mToStopFS.getVisibility() == View.VISIBLE) {
	        if (!mToStopFS.getSelectedItem().getID().equals("PROMPT")) {
	        	Stop offStop = mToStopFS.getSelectedItem();
	        	
	        	if (mDirDropDown.getSelectedItemIndex() > 0) {
	        		offStop.addRouteDirection(route, direction);
	        	}
	        	
	        	// Make sure we have the location for the offStop
	        	if (offStop.getLocation().isEmpty()) {
	        		new StopUpdaterTask().start(offStop);
	        	}
	        	trek.setDestinationStop(offStop);
	        }
		}
	    
	    // Check to see if we already have the trek saved
	    // If we do change the trek we started with
	    // to that savedTrek
	    Trek savedTrek =
	    	TreKing.I().mMyTreks.getExistingTrek(trek);
	    if (mTrekBeingEdited != null) {
			Button btn = (Button) findViewById(R.id.btn_confirm_edit);
			btn.setVisibility(View.VISIBLE);
			
			if (savedTrek != null) {
				trek.setName(savedTrek.getName());
				trek.copyLabels(savedTrek, true);
				
				btn.setText("This Trek already exists");
				btn.setEnabled(false);
			} else {
				trek.copyLabels(mTrekBeingEdited, true);
				btn.setText("Accept Changes");
				btn.setEnabled(true);
			}
			savedTrek = trek;
	    } else if (savedTrek == null) {
	    	savedTrek = trek;
	    }
	    
	    //
	    // Create the TrekTracker and view
	    //
	    mTrekTracker = new TrekTracker(savedTrek);
        mTrekTrackerView = new TrekTrackerView(this, mTrekTracker);
        mTrekTrackerView.findViewById(R.id.tv_error_message).setOnClickListener(
        	new View.OnClickListener() {
        		public void onClick(View v) {
        			showError(mTrekTracker.getError());
        		}
        	}
        );
        
        // Show checkbox and labels
        View checkbox = findViewById(R.id.cb_track_all_routes);
        checkbox.setVisibility(View.VISIBLE);
	 	checkbox.setEnabled(true);
	 	mLog.I("Showed checkbox and labels");
        
        ViewGroup vg = (ViewGroup) findViewById(R.id.trek_tracker_main_layout);
        vg.addView(mTrekTrackerView);
        
        // Show Toolbar
		for (MenuItem mi : mActionButtons) {
			mi.setVisible(true);
		}
        
        // Start auto-refresh
        mRefreshTimer.start();
    }
    
    /**
     * Returns the current tracker's name if there is one. Otherwise it builds "route
     * direction-letter @ from-stop To to-stop". For example, route short name "22", direction
     * "Northbound" and stop "Main St" with no destination give "22 N @ Main St". The letter is
     * added only for a real, unambiguous direction, and the long route name is used when the short
     * name is null.
     */
    private String createDefaultTitle() {
    	// If we are editing, use the name of the Trek
    	if (mTrekTracker != null) {
    		mLog.I("Using trek's name. Trek: " + String.valueOf(mTrekTracker.getTrek()));
    		return mTrekTracker.getTrek().getName();
    	}
    	
    	// Otherwise set default
        Route route = mRouteFS.getSelectedItem();
        Direction direction = null;
        if (mDirDropDown.getSelectedItemIndex() > 0) {
        	direction = mDirDropDown.getSelectedItem();
        }
        Stop stop = mFromStopFS.getSelectedItem();

        String title = (route.getShortName() == null ? 
        					route.getLongName() : route.getShortName()) + " ";
        if (direction != null && !direction.isAmbiguous()) {
        	title += direction.toString().substring(0, 1) + " ";
        }
        title += "@ " + stop.toString();
        
        if (mToStopFS.getVisibility() == View.VISIBLE) {
        	Stop offStop = mToStopFS.getSelectedItem();
        	if (offStop == null) {
        		mLog.W("Destination stop is null!?");
        	} else {
                if (!offStop.getID().equals("PROMPT")) {
        			title += " To " + offStop.toString();
                }
        	}
        }
        
        return title;
    }
    
    /**
     * The tag check keeps a single disclaimer on screen. The text is the base disclaimer plus the
     * raw text for each unsupported feature, in HashMap iteration order, and the dialog key
     * includes the system name so hiding it applies per system.
     */
    private void showDisclaimer() {
    	if (getSupportFragmentManager()
    			.findFragmentByTag("Disclaimer") != null) return;
    	
    	TransitSystem ts = mTransitSystems.getSelectedItem();
    	
        StringBuilder sb = 
        	App.I().getRawFileData(R.raw.disclaimer);
        for (int i : mSystemFeaturesMap.keySet()) {
        	if (!ts.supports(i)) {
        		int resource = mSystemFeaturesMap.get(i);
        		sb.append(App.I().getRawFileData(resource));
        	}
        }

		HideableDialog dlg = HideableDialog.getInstance("SystemLimitation" + ts.mName);
        dlg.setTitle(R.string.disclaimer);
        dlg.setMessage(Html.fromHtml(sb.toString()));
        dlg.setCancelable(false);
        dlg.showIfNotHidden(getSupportFragmentManager(), "Disclaimer", this);
    }
    
    /**
     * An "Error" dialog already showing is updated with the new text instead of opening another
     * one.
     */
    private void showError(Message error) {
    	MessageDialog dlg;
    	Fragment df = getSupportFragmentManager().findFragmentByTag("Error");
    	if (df != null) {
    		dlg = (MessageDialog) df;
    	} else {
    		dlg = MessageDialog.getWarnDialog();
    	}
		dlg.setTitle(error.getSummary()).setMessage(error.getDescription());
		
		if (df == null) {
			showDialog(dlg, "Error");
		}
    }
    
    /**
     * Builds a colon-joined value that grows with the step reached, for example "Metro" for a
     * system, then "Metro:22" for a route. It returns early for the system, route and direction
     * steps; stop steps include both stops.
     */
    private void trackSelection(String step) {
		String value = mTransitSystems.getSelectedItem().mName;
		
		if (step.equals("Selected Transit System")) {
			Analytics.I().trackEvent("Trek Tracker", step, value);
        	return;
		}
		value += appendSelection(mRouteFS);
		
    	if (step.equals("Selected Route")) {
			Analytics.I().trackEvent("Trek Tracker", step, value);
        	return;
    	}
        value += appendSelection(mDirDropDown);

    	if (step.equals("Selected Direction")) {
			Analytics.I().trackEvent("Trek Tracker", step, value);
        	return;
    	}
    	value += appendSelection(mFromStopFS);
    	value += appendSelection(mToStopFS);
    	
    	// Separate because on start stop we also want to get destination
		Analytics.I().trackEvent("Trek Tracker", step, value);
    }
    
    /**
     * Empty for a missing spinner, the prompt at position 0, no selection or a null item.
     */
    private String appendSelection(FilterableSpinner<?> fs) {
    	if (fs == null) return "";
    	if (fs.getSelectedItemPosition() <= 0) return "";
    	if (fs.getSelectedItem() == null) return "";
    	
    	return ":" + fs.getSelectedItem().toString();
    }
    
    /**
     * Same rule as the spinner version, using the dropdown's index.
     */
    private String appendSelection(DropDown<?> dd) {
    	if (dd == null) return "";
    	if (dd.getSelectedItemIndex() <= 0) return "";
    	if (dd.getSelectedItem() == null) return "";
    	
    	return ":" + dd.getSelectedItem().toString();
    }
}
