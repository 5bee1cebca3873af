/*
 * Background service that keeps one notification (id 1) showing the next arrival predictions for a
 * single trek, refreshing about once a minute. Each start intent carries the tracker as a Bundle
 * plus the last prediction text, first-arrival minutes and as-of time. onStart rebuilds its fields
 * from these, schedules an alarm at the next whole minute that re-delivers them, and loads
 * predictions on a worker thread. The alarm's action is "UPDATE" only when App reports a paid
 * version, otherwise "CANCEL", so the next alarm ends the watch. A "CANCEL" start cancels the
 * alarm and notification, sets mCanceled so a load still running leaves the notification alone,
 * and stops the service.
 */
package trek.lib;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.IBinder;
import android.text.format.Time;

import androidx.core.app.NotificationCompat;

import core.lib.App;
import core.lib.ContextDelegate;
import core.lib.DateTime;
import core.lib.analytics.Analytics;
import core.lib.hack.Result;
import core.lib.log.Logger;

import java.util.List;

import trek.lib.core.notifications.TreKingNotificationChannel;
import trek.lib.data.TreKingAppSettings;
import trek.lib.hack.TrekActionActivity;

public class TrekWatchService extends Service {
	
	private static final Logger mLog = Logger.getLogger();
	
	/**
	 * Volatile because onStart writes it on the main thread while the worker thread reads it.
	 */
	private volatile boolean mCanceled = false;
	/**
	 * Minutes until the first prediction; -1 means none and selects the empty icon.
	 */
	private int mLastShownPredictionTime = -1;
	/**
	 * Time in milliseconds of the last successful load, shown in the title when a refresh fails.
	 */
	private long mAsOfTime = 0;
	private ContextDelegate mHelper = new ContextDelegate(this);
	/**
	 * Last formatted prediction text, shown again while loading and after a failed refresh.
	 */
	private String mLastPredictions = null;
	private TrekTracker mTrekTracker = null;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		// A null intent carries no tracker, so nothing is done.
		if (intent == null) return;
		
		mLog.I("onStart - ID: " + startId);
		mLog.I("Intent=" + intent);
		mLog.I("Action=" + intent.getAction());
		
		if (intent.getAction().equals("CANCEL")) {
			Analytics.I().trackEvent("Watch", "Stopped Watching");
			mLog.I("Canceling");
			AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
			// PendingIntent matching ignores extras, so an intent built without them still matches
			// the scheduled alarm.
			am.cancel(getUpdateIntent(false));  // No extras needed when canceling
			NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			nm.cancel(1);
			// Set before stopping so a worker already loading skips its final update.
			mCanceled = true;
			mHelper.onStop();
			stopSelf();
			return;
		}
		
		/*
		 * Extract the tracker Bundle.
		 */
		Bundle trackerBundle = intent.getBundleExtra("Tracker");
		// A missing bundle is only logged; the tracker below is still built from the null value.
		if (trackerBundle == null) {
			mLog.E("Tracker bundle was null");
		}
		
		mLog.I("Action should be update: " + intent.getAction());
		mLog.I("Tracker should be valid: " + intent.getBundleExtra("Trek"));
		mLog.I("Intent: " + intent);
		
		/*
		 * Extract the predictions.
		 */
		mLastPredictions = intent.getStringExtra("LastPredictions");
		if (mLastPredictions == null) {
			mLastPredictions = getString(R.string.no_predictions);
		}
		
		// Falls back to the current field value, which is -1 on a fresh service.
		mLastShownPredictionTime = intent.getIntExtra(
				"LastShownPredictionTime", mLastShownPredictionTime);
		
		// The As Of time
		mAsOfTime = intent.getLongExtra("AsOfTime", System.currentTimeMillis());
		
		// The tracker is rebuilt from the bundle on every start, including each alarm delivery.
		mTrekTracker = new TrekTracker(trackerBundle);		
		
		/*
		 * Register the alarm
		 */
		registerAlarm();

		/*
		 * Update the predictions
		 */
		if (intent.getBooleanExtra("ShowLoading", true)) {
			// Only a first start shows this; alarm intents set ShowLoading to false.
			showLoadingNotification();
		}
		updatePredictions();
	}
	
	private void showLoadingNotification() {
		// Used as the delete intent, so swiping the notification away sends CANCEL to this
		// service.
		Intent cancelIntent = new Intent("CANCEL", null, this, TrekWatchService.class);
		String id = TreKingNotificationChannel.WATCH.getId();
		Notification notification = new NotificationCompat.Builder(this, id)
		.setContentIntent(getTrekActionIntent())
		.setDeleteIntent(PendingIntent.getService(this, 0, cancelIntent, 0))
	    .setSmallIcon(R.drawable.watch_empty)
	    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
	    .setAutoCancel(true)
	 		.setWhen(System.currentTimeMillis())
		 	.setContentTitle(mTrekTracker.getTrek().getName())
		 	.setTicker(getString(R.string.loading_route_predictions))
		 	.setContentText(getString(R.string.loading_route_predictions)).build();
		
		NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(1, notification);
	}
	
	private void updateNotification(String title, String predictionText) {
		// A canceled watch shows nothing more.
		if (mCanceled) {
			return;
		}
		
		// Choose the correct icon
		int icon = R.drawable.watch_empty;
		// Thresholds: 75 minutes gives watch_60_plus, 45 or exactly 60 gives watch_30_plus, and 12
		// looks up a drawable named watch_12, keeping watch_empty if none exists.
		if (mLastShownPredictionTime >= 0) {
			if (mLastShownPredictionTime > 60) {
				icon = R.drawable.watch_60_plus;
			} else if (mLastShownPredictionTime > 30) {
				icon = R.drawable.watch_30_plus;
			} else {
				String resName = "watch_" + mLastShownPredictionTime; 
				String pkg = getPackageName();
				int resId = getResources().getIdentifier(resName, "drawable", pkg);
				if (resId != 0) {
					icon = resId;
				}
			}
		}
		
		Intent cancelIntent = new Intent("CANCEL", null, this, TrekWatchService.class);
		String id = TreKingNotificationChannel.WATCH.getId();
		Notification notification = new NotificationCompat.Builder(this, id)
		.setContentIntent(getTrekActionIntent())
		.setDeleteIntent(PendingIntent.getService(this, 0, cancelIntent, 0))
		.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
	 		.setContentTitle(title)
	 		.setContentText(predictionText)
	 		.setWhen(System.currentTimeMillis())
	 		.setSmallIcon(icon).build();
		
		NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(1, notification);
	}
	
	private String getPredictionString(List<Prediction> predictions) {
		if (predictions.isEmpty()) {
			Resources res = getResources();
			return res.getString(R.string.no_predictions);
		}
		String predictionText = "";
		for (Prediction pred : predictions) {
			int minutes = pred.getMinutes();
			Route route = pred.getRoute();
			String routeText = route.getShortName() == null ? route.getLongName(): route.getShortName();
			// Short name falls back to long name; routes 5 in 3 minutes and 10 in 0 give "5 : 3M,
			// 10 : NOW, " before trimming.
			predictionText += routeText + " : " + (minutes == 0 ? "NOW" : Integer.toString(minutes) + "M") + ", ";
		}
		// Always true here because the empty case returned earlier; it removes the trailing ", ".
		if (!predictions.isEmpty()) {
			predictionText = predictionText.substring(0, predictionText.length() - 2);
		}
		return predictionText;
	}

	private void registerAlarm() {
		Time now = new Time();
		now.setToNow();
		// Aims at the next whole minute: at second 45 this waits 15 seconds, at second 0 a full
		// 60.
		int secondsLeft= 60 - now.second;
		mLog.I("Registering alarm to go off in " + secondsLeft + " seconds");
		AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
		// An RTC alarm does not wake the device; it fires once the device is awake.
		am.set(AlarmManager.RTC, System.currentTimeMillis() + secondsLeft * 1000, getUpdateIntent(true));
	}
	
	private PendingIntent getTrekActionIntent() {
		mLog.I("Getting trek action intent. TrekTacker: " + mTrekTracker);
		Intent callBack = new Intent(this, TrekWatchService.class);
		Intent stopWatchingIntent = TrekActionActivity.getIntent(
				this, "Watch", mTrekTracker, callBack, "Stop Watching");
		return PendingIntent.getActivity(this, 0, stopWatchingIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private PendingIntent getUpdateIntent(boolean putExtras) {
		mLog.I("Getting update intent. TrekTracker: " + mTrekTracker);
		Intent updateIntent = new Intent(this, TrekWatchService.class);
		// Picks the action the alarm will deliver, which decides whether the watch continues or
		// stops.
		updateIntent.setAction(App.I().isPaidVersion() ? "UPDATE" : "CANCEL");
		if (putExtras) {
			updateIntent.putExtra("Tracker", mTrekTracker.toBundle());
			updateIntent.putExtra("ShowLoading", false);
			updateIntent.putExtra("AsOfTime", mAsOfTime);
			updateIntent.putExtra("LastPredictions", mLastPredictions);
			updateIntent.putExtra("LastShownPredictionTime", mLastShownPredictionTime);
		}
		// FLAG_UPDATE_CURRENT makes the single pending intent carry the newest extras each time
		// the alarm is set.
		return PendingIntent.getService(this, 0, updateIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	private void updatePredictions() {
		new Thread() {
			@Override
			public void run() {
				mLog.I("Updating predictions");
				setName("WatchService Thread");
				
				// Shows a loading title over the previous text until the load finishes.
				updateNotification(
						getString(R.string.loading_route_predictions),
						mLastPredictions);
				
				int numberToShow = TreKingAppSettings.I().getNumberOfPredictionsToShow();
		  	int offset = TreKingAppSettings.I().getPredictionsOffset();
				Result<List<Prediction>> result = mTrekTracker.loadPredictions(numberToShow, offset);
				// On failure the title becomes the as-of time plus "(Refresh Failed)"; no new
				// alarm is set here, but the one from onStart still retries next minute.
				if (!result.isValid()) {
					String asOf = DateTime.toString(mAsOfTime, false);
					String title = getString(R.string.as_of, asOf) + " (Refresh Failed)";
					updateNotification(title, mLastPredictions);
					mHelper.onStop();
					return;
				}
				
				List<Prediction> predictions = result.getData();
				
				if (!mCanceled) {
					mLastPredictions = getPredictionString(predictions);
					mAsOfTime = System.currentTimeMillis();
					// The first prediction's minutes drive the notification icon.
					mLastShownPredictionTime = predictions.isEmpty() ? -1 : predictions.get(0).getMinutes();
					updateNotification(mTrekTracker.getTrek().getName(), mLastPredictions);
					// Setting the same pending intent again replaces the earlier alarm, now timed
					// from after the load.
					registerAlarm();
				} else {
					mLog.I("Watch was canceled while it was loading, doing nothing.");
				}
				
				mHelper.onStop();
			}
		}.start();
	}
}
