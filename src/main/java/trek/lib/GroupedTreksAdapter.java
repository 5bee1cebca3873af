/*
 * Adapts a list of treks for an ExpandableListView, with one group per TrekTracker and one child
 * row per prediction of that tracker. The constructor wraps each trek in a tracker and hooks group
 * expansion so that opening a group refreshes it. Once started, the refresh timer refreshes every
 * expanded group on each tick. Tracker events reach the adapter only after restoreAllHandlers
 * attaches the handlers, and each event calls notifyDataSetChanged. Moves and deletes capture
 * expansion per tracker and reapply it by the tracker's new index.
 */
package trek.lib;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

import core.lib.Dialogs;
import core.lib.Event;
import core.lib.OnTheMinuteTimer;
import core.lib.Timer;
import core.lib.analytics.Analytics;
import core.lib.app.BaseActivity;
import core.lib.hack.Message;
import core.lib.log.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import trek.lib.dialogs.ServiceAlertsDialog;
import trek.lib.util.ElriMexUtil;

public abstract class GroupedTreksAdapter extends BaseExpandableListAdapter {

	private static final Logger mLog = Logger.getLogger();

	/**
	 * Runs only after startAutoRefresh. Each tick refreshes expanded groups and skips collapsed
	 * ones, so treks the user can't see do not fetch.
	 */
	private Timer mRefreshTimer = new OnTheMinuteTimer() {
		@Override
		public void onTick() {
			int numTrackers = getGroupCount();
			mLog.I("Refreshing " + numTrackers + " trackers");
			for (int i = 0; i < numTrackers; ++i) {
				if (mListView.isGroupExpanded(i)) {
					refreshTrekTracker(i);
				}
			}
		}
	};
	
	/**
	 * Attached to EvPredictionsUpdated by addHandler. Besides redrawing, it reports the trek to
	 * ElriMexUtil.trackingDisplayed each time this event fires.
	 */
	private Event.Handler<TrekTracker> mPredictionsUpdatedHandler = new Event.Handler<TrekTracker>() {
		public void handle(TrekTracker tracker) {
			mLog.I("TrekTracker event for tracker " + tracker.getTrek().getName() + ". Calling notifyDataSetChanged");
			ElriMexUtil.trackingDisplayed(tracker.getTrek());
			GroupedTreksAdapter.this.notifyDataSetChanged();
		}
	};

	/**
	 * Shared by the service-alert and status-change events, which only need a redraw.
	 */
	private Event.Handler<TrekTracker> mTrekUpdatedHandler = new Event.Handler<TrekTracker>() {

		@Override
		public void handle(TrekTracker tracker) {
			mLog.I("TrekTracker event for tracker " + tracker.getTrek().getName() + ". Calling notifyDataSetChanged");
			GroupedTreksAdapter.this.notifyDataSetChanged();
		}
	};

	
	/**
	 * Expects the clicked view's tag to hold a TrekTracker and its context to resolve to a
	 * BaseActivity. It shows that tracker's service alerts in a dialog and logs the click with a
	 * label of the form system:route.
	 */
	protected View.OnClickListener mAlertClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			BaseActivity baseAct = (BaseActivity)Util.getActivity(v.getContext());
			final TrekTracker tracker = (TrekTracker)v.getTag();
			ElriMexUtil.alertDisplayed(tracker.getTrek());
			ServiceAlertsDialog asd = ServiceAlertsDialog.get(tracker.getServiceAlerts());
			asd.show(baseAct.getSupportFragmentManager(), null);
			Trek trek = tracker.getTrek();
			Analytics.I().trackEvent(baseAct.getAnalyticsScreenName(), "Clicked Service Alerts Icon", trek.getTransitSystem().toString() + ":" + trek.getRoute().toString());
		}
	};

    /**
     * Expects the view's tag to hold a Message and shows its summary and description in a warning
     * dialog.
     */
    protected View.OnClickListener mErrorClickListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            Message msg = (Message)v.getTag();
            Dialogs.warnDialog(v.getContext(), msg.getSummary(), msg.getDescription()).show();
        }
    };

	private ExpandableListView mListView = null;
	/**
	 * Read only in the constructor to build the trackers; later adds, moves and deletes change
	 * mTrekTrackers alone.
	 */
	private List<Trek> mTreks = null;
	/**
	 * One tracker per group, in display order, so group positions index this list directly.
	 */
	private List<TrekTracker> mTrekTrackers = null;
	
	public GroupedTreksAdapter(List<Trek> treks, ExpandableListView listView) {
		mLog.I("Initializing");
		mTreks = treks;
		mListView = listView;
		// Refreshing on expand fetches data as soon as a group opens, instead of waiting for the
		// next timer tick.
		listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			public void onGroupExpand(int groupNum) {
				mLog.I("Expanded group at index " + groupNum);
				refreshTrekTracker(groupNum);
			}
		});
		if(mTreks == null) {
			mLog.W("Treks list is null!!");
		}
		// Each addTrek call appends a tracker and calls notifyDataSetChanged; no event handlers
		// are attached here.
		mTrekTrackers = new ArrayList<TrekTracker>(mTreks.size());
		for (Trek trek : mTreks) {
			addTrek(trek);
		}
		mLog.I("Setup " + mTrekTrackers.size() + " trackers");
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		TrekTracker trekTracker = mTrekTrackers.get(groupPosition);
		return trekTracker.getPredictions().get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Puts the group in the bits above the low four and the child in the low bits. For
		// example, group 2, child 3 gives (2 << 4) | 3 = 35.
		return groupPosition << 4 | childPosition;
	}


	/**
	 * A row is selectable only when the trek's transit system supports vehicle IDs and the
	 * prediction at that position carries a bus. A null prediction list or an out-of-range
	 * position also gives false.
	 */
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		mLog.logMethod(this);
		mLog.D("Getting trek tracker at " + groupPosition + " of " + getGroupCount());
		TrekTracker trekTracker = getTrekTracker(groupPosition);
		TransitSystem ts = trekTracker.getTrek().getTransitSystem();
		// 4: vehicle ID support
		if (!ts.supports(TransitSystem.API_VEHICLE_IDS)) {
			mLog.D(ts + " does not support vehicle IDS");
			return false;
		}
		
		mLog.D("Getting Prediction at " + childPosition + " of " + trekTracker.getPredictions().size());
		List<Prediction> preds = trekTracker.getPredictions(); 
		if (preds == null || preds.size() <= childPosition)
			return false;
		Prediction pred = preds.get(childPosition);
		return pred.getBus() != null ? true : false;
	}
	
	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		TrekTracker trekTracker = mTrekTrackers.get(groupPosition);
		List<Prediction> predictions = trekTracker.getPredictions();
		mLog.D("Getting prediction " + childPosition + " of " +predictions.size() + " for Trek at " + groupPosition);
		// Guards against a position past the prediction list by handing back the recycled view
		// unchanged, which may be null.
		if(childPosition >= predictions.size() ) {
			mLog.W("Trying to go out of bounds, returning convertView " + convertView);
			mLog.W("Trek with bad data: " + trekTracker.getTrek().getName());
			return convertView;
		}
		Prediction pred = predictions.get(childPosition);
		
		// Builds a new PredictionView for every row; convertView is never reused.
		PredictionView pv = new PredictionView(parent.getContext(), pred, R.layout.stop_prediction);
		mLog.D("Returning new prediction view: " + pv);
		return pv;
	}
	
	@Override
	public int getChildrenCount(int groupPosition) {
		TrekTracker trekTracker = mTrekTrackers.get(groupPosition);
		int num = trekTracker.getPredictions().size();
		mLog.D("Counting " + num + " predictions for Trek " + trekTracker.getTrek().getName() + " at " + groupPosition);
		return num;
	}

	@Override
	public Object getGroup(int groupPosition) {
		mLog.I("Getting TrekTracker at " + groupPosition);
		mLog.I("Treks list count for this group: " + mTrekTrackers.size());
		return mTrekTrackers.get(groupPosition);
	}
	
	@Override
	public int getGroupCount() {
		mLog.I("Getting tracker count of " + mTrekTrackers.size());
		return mTrekTrackers.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}
	
	public List<TrekTracker> getTrekTrackers() {
		return mTrekTrackers;
	}
	
	/**
	 * Goes through getGroup and so has the same bounds: index must lie in 0..getGroupCount()-1.
	 */
	public TrekTracker getTrekTracker(int index) {
		mLog.I("Getting TrekTracker at index " + index);
		return (TrekTracker)getGroup(index);
	}
	
	/**
	 * The constructor does not start the timer; callers pair this call with stopAutoRefresh.
	 */
	public void startAutoRefresh() {
		mRefreshTimer.start();
	}
	
	public void stopAutoRefresh() {
		mRefreshTimer.stop();
	}
	
	public void addTrek(Trek trek) {
		addTrek(trek, mTrekTrackers.size());
	}
	
	/**
	 * Inserts a new tracker at index and shifts later groups down. No handlers are attached here,
	 * so the tracker's events don't redraw the list until restoreAllHandlers runs.
	 */
	public void addTrek(Trek trek, int index) {
		TrekTracker tracker = new TrekTracker(trek);
		mTrekTrackers.add(index, tracker);
		notifyDataSetChanged();
	}

	/**
	 * Captures expansion per tracker before the reorder and reapplies it by new index, so an
	 * expanded trek stays expanded wherever it lands. For example, moving an expanded group from 0
	 * to 2 expands index 2.
	 */
	public void moveTrek(int from, int to) {
		HashMap<TrekTracker,Boolean> expansionStates = getExpandedState();
		Util.move(mTrekTrackers, from, to);
		restoreExpandedState(expansionStates);
		notifyDataSetChanged();
	}
	
	/**
	 * Detaches the handlers from the removed tracker so its later events no longer redraw this
	 * adapter. The remaining trackers keep their expansion, as in moveTrek.
	 */
	public void deleteTrek(int index) {
		HashMap<TrekTracker,Boolean> expansionStates = getExpandedState();
		TrekTracker tracker = mTrekTrackers.remove(index);
		removeHandler(tracker);
		restoreExpandedState(expansionStates);
		notifyDataSetChanged();
	}
	
	/**
	 * Detaches every tracker's handlers. restoreAllHandlers reattaches them, and it is also the
	 * only path that attaches them in the first place.
	 */
	public void removeAllHandlers() {
		for (TrekTracker tracker : mTrekTrackers) {
			removeHandler(tracker);
		}
	}
	
	public void restoreAllHandlers() {
		for (TrekTracker tracker : mTrekTrackers) {
			addHandler(tracker);
		}
	}
	
	/**
	 * Stores each group's prediction bundles under its group index as a string ("0", "1" and so
	 * on). restorePredictions therefore needs the same trackers in the same order.
	 */
	public Bundle savePredictionsToBundle() {
		Bundle bundle = new Bundle();
		for (int i = 0; i < getGroupCount(); ++i) {
			ArrayList<Bundle> predictions = new ArrayList<Bundle>();
			List<Prediction> trekTrackerPredictions = getTrekTracker(i).getPredictions();
			for (Prediction pred : trekTrackerPredictions) {
				predictions.add(pred.toBundle());
			}
			bundle.putParcelableArrayList(String.valueOf(i), predictions);
		}
		return bundle;
	}
	
	/**
	 * Clears each tracker's prediction list and refills it from the bundles saved under its index.
	 * It does not call notifyDataSetChanged.
	 */
	public void restorePredictions(Bundle bundle) {
		for (int i = 0; i < getGroupCount(); ++i) {
			ArrayList<Bundle> predictions = bundle.getParcelableArrayList(String.valueOf(i));
			List<Prediction> curPreds = getTrekTracker(i).getPredictions();
			curPreds.clear();
			for (Bundle b : predictions) {
				Prediction p = new Prediction(b);
				curPreds.add(p);
			}
		}
	}
	
	/**
	 * Prediction updates go to the handler that also reports tracking, while service-alert and
	 * status events share the redraw-only handler. removeHandler must mirror this pairing.
	 */
	private void addHandler(TrekTracker tracker) {
		tracker.EvPredictionsUpdated.add(mPredictionsUpdatedHandler);
		tracker.EvServiceAlertsUpdated.add(mTrekUpdatedHandler);
		tracker.EvStatusChanged.add(mTrekUpdatedHandler);
	}
	
	private void removeHandler(TrekTracker tracker) {
		tracker.EvPredictionsUpdated.remove(mPredictionsUpdatedHandler);
		tracker.EvServiceAlertsUpdated.remove(mTrekUpdatedHandler);
		tracker.EvStatusChanged.remove(mTrekUpdatedHandler);
	}
	
	/**
	 * Asks the tracker to update predictions and then check for service alerts. The adapter does
	 * not redraw here and leaves that to the event handlers.
	 */
	private void refreshTrekTracker(int index) {
		TrekTracker tracker = mTrekTrackers.get(index);
		mLog.I("Refreshing " + tracker.getTrek().getName() + " at index " + index);
		tracker.updatePredictions();
		tracker.checkForServiceAlerts();
	}
	
	/**
	 * Maps each tracker to whether its group is expanded at its current index.
	 */
	private HashMap<TrekTracker,Boolean> getExpandedState() {
		HashMap<TrekTracker, Boolean> states = new HashMap<TrekTracker, Boolean>();
		for(int i = 0; i < mTrekTrackers.size(); ++i) {
			states.put(mTrekTrackers.get(i), mListView.isGroupExpanded(i));
		}
		return states;
	}
	
	/**
	 * Every current tracker needs an entry in states, because the Boolean is unboxed directly.
	 * moveTrek and deleteTrek meet this by capturing before a change that only reorders or removes
	 * trackers.
	 */
	private void restoreExpandedState(HashMap<TrekTracker, Boolean> states) {
		for(int i = 0; i < mTrekTrackers.size(); ++i) {
			if(states.get((mTrekTrackers.get(i)))) {
				mListView.expandGroup(i);
			} else {
				mListView.collapseGroup(i);
			}
		}
	}
}
