/*
 * Holds the live prediction and service alert state for one trek and tells listeners about changes
 * through three events. updatePredictions loads in a background task and fires
 * EvPredictionsUpdated and EvStatusChanged when it finishes. loadPredictions fetches synchronously
 * and returns the result to its caller. toBundle and fromBundle save and restore the state with
 * matching keys. setStatus builds the status text and fires EvStatusChanged.
 */
package trek.lib;

import android.os.Bundle;

import core.lib.App;
import core.lib.Bundleable;
import core.lib.Convert;
import core.lib.DateTime;
import core.lib.Event;
import core.lib.hack.Message;
import core.lib.hack.Result;
import core.lib.log.Logger;

import java.util.ArrayList;
import java.util.List;

import trek.lib.data.TreKingAppSettings;

public class TrekTracker implements Bundleable {
	
	private static final Logger mLog = Logger.getLogger();
	
	public Event<TrekTracker> EvPredictionsUpdated = new Event<>();
	public Event<TrekTracker> EvServiceAlertsUpdated = new Event<>();
	public Event<TrekTracker> EvStatusChanged = new Event<>();
	
	private boolean mIsRefreshing = false;
			
	/**
	 * Milliseconds since the epoch; 0 means no refresh has happened yet.
	 */
	private long mLastRefreshTime = 0;
	
	/**
	 * Null means alerts have not been loaded, which checkForServiceAlerts uses to load them only
	 * once.
	 */
	private List<ServiceAlert> mServiceAlerts = null;

	private List<Prediction> mPredictions = new ArrayList<>();

	private String mStatus = null;
	
	private Message mErrorState = null;

	private Trek mTrek = null;
	
	public TrekTracker(Bundle b) {
		fromBundle(b);
	}
	
	public TrekTracker(Trek trek) {
		mTrek = trek;
	}
	
	public boolean isRefreshing() {
		return mIsRefreshing;
	}
	
	public Trek getTrek() {
		return mTrek;
	}
	
	public String getStatus() {
		return mStatus;
	}
	
	public Message getError() {
		return mErrorState;
	}
	
	public List<ServiceAlert> getServiceAlerts() {
		return mServiceAlerts;
	}
	
	public List<Prediction> getPredictions() {
		return mPredictions;
	}
	
	@Override
	public void fromBundle(Bundle b) {
		if (b == null) {
			mLog.E("Bundle is null");
		}
		
		mIsRefreshing = b.getBoolean("Refreshing");
		
		mLastRefreshTime = b.getLong("LastRefreshTime");
		
		mTrek = new Trek(b.getBundle("Trek"));
		
		// "Predictions" is always written by toBundle. The later keys are read only when present,
		// because toBundle writes them only for non-null values.
		List<Bundle> predictionList = b.getParcelableArrayList("Predictions");
		
		mPredictions = new ArrayList<>(predictionList.size());
		for (Bundle predictionBundle : predictionList) {
			mPredictions.add(new Prediction(predictionBundle));
		}
		
		if (b.containsKey("ServiceAlerts")) {
			List<Bundle> alertList = b.getParcelableArrayList("ServiceAlerts");
			
			mServiceAlerts = new ArrayList<>(alertList.size());
			for (Bundle alertBundle : alertList) {
				mServiceAlerts.add(new ServiceAlert(alertBundle));
			}
		}
		
		if (b.containsKey("Status")) {
			mStatus = b.getString("Status");
		}
		
		if (b.containsKey("ErrorState")) {
			mErrorState = new Message(b.getBundle("ErrorState"));
		}
	}

	@Override
	public Bundle toBundle() {
		Bundle b = new Bundle();
		
		b.putBoolean("Refreshing", mIsRefreshing);
		
		b.putLong("LastRefreshTime", mLastRefreshTime);
		
		b.putBundle("Trek", mTrek.toBundle());
		
		b.putParcelableArrayList("Predictions", Convert.toBundleList(mPredictions));
		
		if (mServiceAlerts != null) {
			b.putParcelableArrayList("ServiceAlerts", Convert.toBundleList(mServiceAlerts));
		}
		
		if (mStatus != null) {
			b.putString("Status", mStatus);
		}
		
		if (mErrorState != null) {
			b.putBundle("ErrorState", mErrorState.toBundle());
		}
		
		return b;
	}
	
	public void updatePredictions() {
		int count = TreKingAppSettings.I().getNumberOfPredictionsToShow();		
		updatePredictions(count);
	}

	public void updatePredictions(int count) {
		mLog.I(mTrek.getName() + " updating predictions");
		
		mIsRefreshing = true;
		// Clears any earlier error so listeners see a clean state while loading.
		mErrorState = null;		
		
		// The first refresh time is set at once, so a status built before any success still has a
		// time.
		if (mLastRefreshTime == 0) {
			mLastRefreshTime = System.currentTimeMillis();
		}
		
		setStatus(R.string.loading_route_predictions, false);
		
		LoadPredictionsForTrekTask task = new LoadPredictionsForTrekTask();
		task.EvTaskCompleted.add(new Event.Handler<Result<List<Prediction>>>() {
			
			@Override
			public void handle(Result<List<Prediction>> result) {
				mLog.I(mTrek + " predictions loading finished.");
				
				// Taken from the result on both paths, so a failure leaves its error available
				// through getError.
				mErrorState = result.getErrorMessage();
				
				if (result.isValid()) {
					mPredictions = result.getData();
					mLastRefreshTime = System.currentTimeMillis();
					mIsRefreshing = false;
					
					mLog.I(mTrek.getName() + " got " + mPredictions.size() 
							+ " predictions at " + mLastRefreshTime);
					
					// Resource id 0 tells setStatus to show only the time, with no extra text.
					int statusResId = mPredictions.isEmpty() ? R.string.no_arivals : 0;
					
					setStatus(statusResId, true);

					mLog.I(mTrek.getName() + " firing predictions updated event.");
					EvPredictionsUpdated.fire(TrekTracker.this);
				} else {
					// On failure the earlier predictions and refresh time are kept.
					mLog.I(mTrek + " data loading failed, not changing anything.");
					mIsRefreshing = false;
					setStatus(R.string.last_refresh_failed, true);
				}
			}
		});
		
		int offset = TreKingAppSettings.I().getPredictionsOffset();
		
		mLog.I(mTrek.getName() + " starting load predictions task");
		task.start(this, count, offset);
	}
	
	public void checkForServiceAlerts() {
		if (mServiceAlerts != null) {
			mLog.I(mTrek.getName() + "already have alerts, nothing to do.");
			return;
		}
		
		TransitSystem ts = mTrek.getStartingStop().mSystem;
		
		// 128 is the service alerts feature flag
		if (!ts.supports(TransitSystem.API_SERVICE_ALERTS)) {
			mLog.W(ts + " does not support service alerts.");
			return;
		}
		
		LoadServiceAlertsTask task = new LoadServiceAlertsTask();
		task.EvTaskCompleted.add(new Event.Handler<List<ServiceAlert>>() {
			
			@Override
			public void handle(List<ServiceAlert> alerts) {
				// A null result leaves mServiceAlerts null, so a later call tries again.
				if (alerts != null) {					
					mLog.I(mTrek.getName() + " loaded service alert data, firing event.");
					mServiceAlerts = alerts;
					
					EvServiceAlertsUpdated.fire(TrekTracker.this);
				}
			}
		});
		
		task.start(mTrek.getTransitSystem(), mTrek.getRoute());
	}
	
	public Result<List<Prediction>> loadPredictions(int count, int offset) {
		mLog.I(mTrek + " loading predictions...");
		
		TransitSystem ts = mTrek.getTransitSystem();
		Route route = mTrek.getRoute();
		Direction direction = mTrek.getDirection();
		Stop stop = mTrek.getStartingStop();
		boolean tracksAllRoutes = mTrek.tracksAllRoutes();
		
		// Systems that do not load stops by direction receive the destination stop in the same
		// request. The other branch requests by direction and pairs destination times separately.
		if (!ts.usesDirectionsToLoadStops()) {
			Result<List<Prediction>> response = 
					ts.getPredictions(route, stop, mTrek.getDestinationStop(), count, offset, tracksAllRoutes);
			
			if (response == null) {
				mLog.W("Predictions is null!?");

				mLog.W("TS: " + ts + ", R: " + route + ", D: " + direction + ", S: " + stop);
			}
			
			// Each successful load also replaces mPredictions.
			if (response.isValid()) {
				mLog.I(mTrek + " got " + response.getData().size() 
						+ " predictions.");
				mPredictions = response.getData();
			}
			
			return response;
		} else {
			Result<List<Prediction>> response = ts.getPredictions(route, direction, stop, count, offset, tracksAllRoutes);

			if (response.isValid()) {
				if (mTrek.getDestinationStop() != null) {
					getDestinationPredictions(response.getData(), offset);
				}

				mLog.I(mTrek + " got " + response.getData().size() 
						+ " predictions...");
				mPredictions = response.getData();
				
				return response;
			} else {
				return response;
			}
		}
	}	
	
	/**
	 * Strictly earlier: with minutes 5, a prediction at 5 minutes is left out. A prediction with
	 * no ride still adds a null entry after the warning.
	 */
	public List<Ride> getVehiclesArrivingBeforeTime(int minutes) {
		List<Ride> vehicles = new ArrayList<>();

		for (Prediction prediction : mPredictions) {
			if (prediction.getMinutes() < minutes) {
				if (prediction.getBus() == null) {					
					mLog.W("Ride is null for Prediction " + prediction + " in TrekTracker for "
							+ mTrek.getTransitSystem() + " Route " + mTrek.getRoute() 
							+ " Stop " + mTrek.getStartingStop());
				}
				vehicles.add(prediction.getBus());
			}
		}

		return vehicles;
	}
	
	private void getDestinationPredictions(List<Prediction> startingStopPredictions, int offset) {
		// A count of 0 is passed for the destination stop request.
		Result<List<Prediction>> response = 
				mTrek.getTransitSystem().getPredictions(mTrek.getRoute(), mTrek.getDirection(), 
						mTrek.getDestinationStop(), 0, offset, mTrek.tracksAllRoutes());

		if (!response.isValid()) {
			return;
		}

		// Each starting prediction is paired with the first destination prediction for the same
		// ride. Example: a start ETA of 1000 and a destination ETA of 1600 give a difference of
		// 600, so they are linked; a destination ETA of 900 is not linked. The search stops after
		// the first match either way.
		for (Prediction p1 : startingStopPredictions) {
			for (Prediction p2 : response.getData()) {
				if (p1.getBus() != null && p1.getBus().equals(p2.getBus())) {
					long startTime = p1.getETA();
					
					if (startTime >= 0) {
						long endTime = p2.getETA();

						long diff = endTime - startTime;

						if (diff >= 0) {
							p1.setDestinationPrediction(p2);
						}
					}

					break;
				}
			}
		}
	}

	private void setStatus(int statusResId, boolean includeLastUpdateTime) {
		mStatus = "";
		
		// With a time the text reads as the "as of" resource filled with the refresh time. Extra
		// text follows after " - ". Without a time it is the extra text alone.
		if (includeLastUpdateTime) {
			mStatus = DateTime.toString(mLastRefreshTime, true);
			mStatus = App.I().getString(R.string.as_of, mStatus);
		}
		
		if (statusResId != 0) {
			if (includeLastUpdateTime) {
				mStatus += " - ";
			}
			mStatus += App.I().getString(statusResId, mStatus);
		}
		
		mLog.I(mTrek.getName() + " setting status to " + mStatus + " - firing status changed event");
		EvStatusChanged.fire(this);
	}
}
