/*
 * Runs in the background on an alarm. It loads arrival predictions for a trek, picks the one for
 * the vehicle being followed, and either posts an alert once that vehicle is within the alert time
 * or sets a new alarm to check again. onHandleIntent rebuilds all state from intent extras, and
 * registerAlarm writes the same keys back, so each run hands its state to the next one. checkBuses
 * decides between notifying, rescheduling and cancelling, and then stops the service. A "CANCEL"
 * action only removes the posted alert.
 */
package trek.lib;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import core.lib.ContextDelegate;
import core.lib.Convert;
import core.lib.analytics.Analytics;
import core.lib.hack.Result;
import core.lib.log.Logger;

import java.util.ArrayList;
import java.util.List;

import trek.lib.core.notifications.TreKingNotificationChannel;
import trek.lib.data.TreKingAppSettings;
import trek.lib.hack.TrekActionActivity;

public class TrekNotificationService extends IntentService {
	private static final Logger mLog = Logger.getLogger();

	/**
	 * Delay in seconds, passed to registerAlarm, between checks when no usable prediction exists.
	 */
	private static final int DEFAULT_CHECK_RATE = 60;

	/**
	 * Becomes true once the followed vehicle has appeared in a prediction list. Later vanishing
	 * from the list is then read as the vehicle having passed the stop.
	 */
	private boolean mFoundVehicleBeingTracked = false;
	private boolean mIsDestinationAlert = false;

	private boolean mTrackingSpecificVehicle = false;

	/**
	 * Alert threshold in minutes; a prediction between 0 and this value, inclusive, triggers the
	 * notification.
	 */
	private int mAlertTime = 0;

	/**
	 * Null means no vehicles are ignored; shouldIgnoreBus checks for that.
	 */
	private List<Ride> mVehiclesToIgnore = null;

	private Ride mBusToTrack = null;

	private ContextDelegate mHelper = new ContextDelegate(this);

	private Trek mTrek = null;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public TrekNotificationService() {
		super("TrekNotificationService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action = intent.getAction();

		// Notification id 0 is the same id sendNotification posts with, so this removes the
		// current alert.
		if (action.equals("CANCEL")) {		
			NotificationManager nm = 
					(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			nm.cancel(0);
			
			return;
		}
		
		mLog.I("Intent: " + intent);

		Bundle b = intent.getBundleExtra("Trek");

		mLog.I("Trek Bundle: " + b);

		mTrek = new Trek(b);
		
		mAlertTime = intent.getIntExtra("Time", 0);

		mFoundVehicleBeingTracked = intent.getBooleanExtra("FoundVehicle", false);

		mTrackingSpecificVehicle = intent.getBooleanExtra("SpecificVehicle", false);

		mIsDestinationAlert = intent.getBooleanExtra("IsDestinationAlert", false);

		ArrayList<Bundle> bundleList = 
				intent.getParcelableArrayListExtra("VehiclesToIgnore");

		if (bundleList != null) {
			mVehiclesToIgnore = new ArrayList<>(bundleList.size());
			for (Bundle bus : bundleList) { 
				mVehiclesToIgnore.add(new Ride(bus));
			}
		}

		if (intent.hasExtra("Bus")) {
			Bundle bus = intent.getBundleExtra("Bus");
			mBusToTrack = new Ride(bus);
		}

		mLog.I("Time:              " + mAlertTime);
		mLog.I("Tracking Specific? " + mTrackingSpecificVehicle);
		mLog.I("Found Vehicle?     " + mFoundVehicleBeingTracked);
		mLog.I("Bus Being Tracked: " + mBusToTrack);
		mLog.I("Destination Alert? " + mIsDestinationAlert);
		mLog.I("Buses to ignore:   " + mVehiclesToIgnore);

		// Sets a fallback alarm before checking, so polling continues if the check fails partway.
		// Later registerAlarm or cancelAlarm calls reuse the same PendingIntent, which replaces or
		// removes this alarm.
		registerAlarm(DEFAULT_CHECK_RATE);

		checkBuses();
	}

	private void checkBuses() {
		int count = TreKingAppSettings.I().getNumberOfPredictionsToShow();
		
		int offset = TreKingAppSettings.I().getPredictionsOffset();
		
		TrekTracker tracker = new TrekTracker(mTrek);
		
		Result<List<Prediction>> result = tracker.loadPredictions(count, offset);

		// A failed load retries sooner, after 30 seconds instead of the default rate.
		if (!result.isValid()) {
			registerAlarm(30);
		} else {
			Prediction prediction = getBusPrediction(result.getData());

			if (prediction != null && prediction.getBus() != null) {
				mLog.I("Got prediction: Bus " + prediction.getBus().getID() 
						+ " in " + prediction.getETAString());
			}
			
			// Example: with an alert time of 5, a prediction 3 minutes out notifies and stops
			// polling, while one 12 minutes out reschedules through registerAlarmForPrediction.
			if (prediction != null && (prediction.getMinutes() >= 0
					&& prediction.getMinutes() <= mAlertTime)) {
				sendNotification(prediction, tracker);
				cancelAlarm();
			} else if (prediction != null) {
				registerAlarmForPrediction(prediction);
			} else {
				registerAlarm(DEFAULT_CHECK_RATE);
			}
		}
		
		// Runs on every path, including failed loads, before the service stops itself.
		mHelper.onStop();
		stopSelf();
	}

	private Prediction getBusPrediction(List<Prediction> predictions) {
		mLog.I("Getting next bus prediction ...");

		// Before searching normally, checks whether a vehicle that was seen earlier is now missing
		// from the list.
		if (mBusToTrack != null) {
			mLog.I("Tracking bus " + mBusToTrack + " - checking if it passed.");
			
			boolean found = false;
			for (Prediction p : predictions) {
				if (p.getBus() != null && p.getBus().equals(mBusToTrack)) {
					found = true;
					mLog.I(mBusToTrack + " is still predicted to arrive in " 
							+ p.getETAString());
					break;
				}
			}

			if (mFoundVehicleBeingTracked && !found) {
				mLog.I(mBusToTrack + " was previously tracked, but not anymore, it passed.");
				Stop stop = mTrek.getStartingStop();
				Route route = mTrek.getRoute();
				long eta = System.currentTimeMillis();
				// Builds a prediction for the missing vehicle with both times set to now, so the
				// alert can fire for a vehicle that passed between checks.
				return new Prediction(stop, route, eta, eta, true, mBusToTrack);
			}
		}

		for (Prediction prediction : predictions) {
			Ride bus = prediction.getBus();

			if (bus != null && shouldIgnoreBus(bus)) {
				continue;
			}

			// When no specific vehicle is requested, the first vehicle that is not ignored becomes
			// the one followed, and it is carried into later runs.
			if (!mTrackingSpecificVehicle) {
				mLog.I("Not tracking a specific bus - setting it to " + bus);
				mBusToTrack = bus;
			} else if (!mBusToTrack.equals(bus)) {
				mLog.I("Tracking a specific bus, " + mBusToTrack 
						+ " and it's not " + bus + " skipping");
				continue;
			}

			if (!mFoundVehicleBeingTracked) {
				mLog.I("Had not found vehicle to track - found it now.");
				mFoundVehicleBeingTracked = true;
			}

			mLog.I("Found prediction for bus to track " + bus);
			return prediction;
		}

		mLog.I("No predictions found.");
		
		return null;
	}

	private boolean shouldIgnoreBus(Ride bus) {
		// Matching uses Ride.equals against each ignored ride.
		if (mVehiclesToIgnore == null) {
			return false;
		}

		for (Ride busToIgnore : mVehiclesToIgnore) {
			if (bus.equals(busToIgnore)) {
				return true;
			}
		}

		return false;
	}

	private void registerAlarmForPrediction(Prediction prediction) {
		if (prediction.getBus() != null) {			
			mLog.I("Prediction available for " + prediction.getBus().getID()
					+ " but not for " + prediction.getMinutes() + " mins, sleeping...");
		} else {			
			mLog.I("Prediction available for " + prediction.getRoute()
					+ " but not for " + prediction.getMinutes() + " mins, sleeping...");
		}

		// Waits longer the further the vehicle is outside the alert window. Example with alert
		// time 5: at 20 min the gap is 15 min, 900 s, halved to 450 s; at 8 min it is 180 s, which
		// becomes 60 s; at 6 min it is 60 s or less, which becomes 15 s.
		int minutes = prediction.getMinutes() - mAlertTime;
		
		int secsToWait = minutes * 60;

		if (secsToWait <= 60) {
			secsToWait = 15;
		} else if (secsToWait > (4 * 60)) {
			secsToWait = (secsToWait / 2);
		} else {
			secsToWait = 60;
		}

		mLog.I("Waiting for " + secsToWait + " secs");

		registerAlarm(secsToWait);
	}

	private void registerAlarm(int secsToWait) {
		Intent intent = new Intent(this, TrekNotificationService.class);

		// registerAlarm and cancelAlarm use the same component, action and request code.
		// PendingIntent matching ignores extras, so cancelAlarm finds the alarm set here.
		intent.setAction("UPDATE");
		
		// These extras carry the service's state to the next run and must match the keys
		// onHandleIntent reads.
		intent.putExtra("Trek", mTrek.toBundle());
		intent.putExtra("Time", mAlertTime);
		intent.putExtra("FoundVehicle", mFoundVehicleBeingTracked);
		intent.putExtra("IsDestinationAlert", mIsDestinationAlert);
		intent.putExtra("SpecificVehicle", mTrackingSpecificVehicle);

		if (mVehiclesToIgnore != null) {
			intent.putParcelableArrayListExtra("VehiclesToIgnore", 
					Convert.toBundleList(mVehiclesToIgnore));
		}

		if (mBusToTrack != null) {
			intent.putExtra("Bus", mBusToTrack.toBundle());
		}

		PendingIntent sender = PendingIntent.getService(this, 0, intent, 
				PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP fires on wall-clock time and wakes the device.
		am.set(AlarmManager.RTC_WAKEUP, 
				System.currentTimeMillis() + (secsToWait * 1000), sender);
	}

	private void cancelAlarm() {
		Intent intent = new Intent(this, TrekNotificationService.class);
		intent.setAction("UPDATE");
		
		PendingIntent sender = PendingIntent.getService(this, 0, intent, 0);

		AlarmManager am = (AlarmManager)
				getSystemService(Context.ALARM_SERVICE);
		am.cancel(sender);
	}

	private void sendNotification(Prediction prediction, TrekTracker tracker) {
		String title;

		if (mIsDestinationAlert) {
			title = "Approaching Your Stop!";
		} else {
			Route route = prediction.getRoute();
			// A route without a short name shows its long name. Otherwise the title reads "Route
			// X", followed by "Arrives In" while minutes are positive and "Arriving" at zero or
			// below.
			String routeName = route.getShortName() == null ? route.getLongName() 
					: "Route " + route.getShortName();
			title = routeName + (prediction.getMinutes() > 0 
					? " Arrives In " : " Arriving ") + prediction.getETAString() + "!";
		}

		// Tapping the alert opens TrekActionActivity. It receives an intent that targets this
		// service, labelled "Clear Alert", and the trek is added below.
		Intent intent = TrekActionActivity.getIntent(this, 
				"VehicleAlert", tracker, new Intent(this, TrekNotificationService.class), "Clear Alert");
		
		intent.putExtra("Trek", mTrek.toBundle());

		PendingIntent contentIntent = 
				PendingIntent.getActivity(this, 0, intent, 
						PendingIntent.FLAG_UPDATE_CURRENT);

		// Stays empty when the prediction has no vehicle; otherwise it shows the stop for
		// destination alerts or the vehicle's destination for arrival alerts.
		String contentText = "";

		Ride bus = prediction.getBus();

		if (bus != null) {
			contentText += bus.getDisplayString();
			
			if (mIsDestinationAlert) {
				contentText += " @ " + prediction.getStop().toString();
			} else {
				contentText += " To " + bus.getDestination();
			}
		}

		Uri ringtone;
		
		if (mIsDestinationAlert) {
			ringtone = TreKingAppSettings.I().getAlertDestinationRingtone();
		} else {
			ringtone = TreKingAppSettings.I().getAlertArrivalRingtone();			
		}

		String channelId = TreKingNotificationChannel.Alert.getId();

		NotificationCompat.Builder builder = 
				new NotificationCompat
				.Builder(this, channelId)
				.setContentIntent(contentIntent)
				.setContentTitle(title)
				.setContentText(contentText)
				.setSmallIcon(R.drawable.alert)
				.setDefaults(NotificationCompat.DEFAULT_LIGHTS | NotificationCompat.DEFAULT_VIBRATE)
				.setTicker(title)
				.setWhen(System.currentTimeMillis())
				.setSound(ringtone);
		
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Reusing id 0 replaces any earlier alert instead of stacking several.
		nm.notify(0, builder.build());
		
		String action = mIsDestinationAlert ? "Displayed Destination Alert" : "Displayed Arrival Alert";
		Analytics.I().trackEvent("Alerts", action);
	}
}
