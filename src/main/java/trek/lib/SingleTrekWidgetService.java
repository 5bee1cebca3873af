/*
 * Runs one widget action per start, rebuilding the instance from the Bundle in the intent. CANCEL
 * resets the widget; any other action optionally checks beta status and then loads predictions.
 * When the load completes, the widget is redrawn and an alarm is set for the start of the next
 * minute, carrying UPDATE until hitRefreshLimit is true and CANCEL after that. The refresh count
 * moves from one run to the next only in the alarm intent's extras, not through the saved file.
 */
package trek.lib;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.format.Time;

import androidx.core.app.NotificationCompat;

import core.lib.App;
import core.lib.ContextDelegate;
import core.lib.Event;
import core.lib.VersionChecker;
import core.lib.VersionStatus;
import core.lib.analytics.Analytics;
import core.lib.hack.Result;
import core.lib.log.Logger;

import java.util.List;

import trek.lib.core.notifications.TreKingNotificationChannel;
import trek.lib.data.TreKingAppSettings;

public class SingleTrekWidgetService extends Service
{
    private static final Logger mLog = Logger.getLogger();
    
    /**
     * Stopped in onStart just before stopSelf.
     */
    private ContextDelegate mHelper = new ContextDelegate(this);
    
    @Override
    public void onStart(Intent intent, int startId)
    {
        mLog.I("Intent="+intent);

        // Because we're scheduling an action to perform periodically using this service,
        // we have to start in the foreground immediately so we can't be killed
        // on Android O.
        startForeground(
          7,
          new NotificationCompat.Builder(this, TreKingNotificationChannel.WIDGET.getId()).build());

        // With a null intent no work is done, but the service still stops itself.
        if(intent != null)
        {
            Bundle b = intent.getBundleExtra(SingleTrekWidgetInstance.INTENT_EXTRA_INSTANCE_DATA);
            final SingleTrekWidgetInstance instance = new SingleTrekWidgetInstance(b);
            
            // Any action other than CANCEL, UPDATE included, goes on to load.
            if(intent.getAction().equals("CANCEL"))
            {
                mLog.I("Got CANCEL action, canceling.");
                instance.reset(SingleTrekWidgetService.this);
                Analytics.I().trackEvent("Single Trek Widget", "Canceled");
            }
            else
            {
                // Check if this is a beta version and we need a server check:
                if(App.I().isBetaVersion() && VersionChecker.needServerCheck())
                {
                    checkBetaStatus(instance);
                }
                else
                {
                    loadPredictions(instance);
                }
            }
        }
        
        mHelper.onStop();
        stopSelf();
    }

    /**
     * Only BETA_VALID and unexpected statuses go on to load. The three failure statuses leave a
     * message and set no alarm, so auto-refresh stops there.
     */
    private void checkBetaStatus(final SingleTrekWidgetInstance instance)
    {
        mLog.I("Beta version needs server check.");
        instance.setMessage(SingleTrekWidgetService.this, "Checking Beta Status ...", true);

        VersionStatus versionStatus = VersionChecker.getVersionStatus();
        mLog.I("Got: "+versionStatus);

        // They've been checked, possibly asynchronously, so go through
        // the statuses and verify what needs to be done.
        switch(versionStatus)
        {
            case CHECK_FAILED:
                // TODO: Look at offline limit for this instance version too?
                instance.setMessage(SingleTrekWidgetService.this,
                  "Beta Check Failed", false);
                break;
            case BETA_EXPIRED:
                instance.setMessage(SingleTrekWidgetService.this,
                  "Beta Expired", false);
                break;
            case BETA_UPDATE_AVAILABLE:
                instance.setMessage(SingleTrekWidgetService.this,
                  "Beta Update Required", false);
                break;
            case BETA_VALID:
                loadPredictions(instance);
                break;
            default:
                mLog.E("Hit default case in status switch on "+versionStatus);
                loadPredictions(instance);
                break;
        }
    }

    /**
     * Shows the loading state, then runs the prediction task with the count and offset from
     * settings. An invalid result is passed as a failure, and onPredictionsUpdated raises the
     * count before setUpdateAlarm reads hitRefreshLimit.
     */
    private void loadPredictions(final SingleTrekWidgetInstance instance)
    {
        Analytics.I().trackEvent("Single Trek Widget", "Loaded Predictions");
        
        instance.startLoading(SingleTrekWidgetService.this);
        
        final int numPredictions = TreKingAppSettings.I().getNumberOfPredictionsToShow();
        final int offset = TreKingAppSettings.I().getPredictionsOffset();

        LoadPredictionsForTrekTask predictionsTask = new LoadPredictionsForTrekTask();
        predictionsTask.EvTaskCompleted.add(new  Event.Handler<Result<List<Prediction>>>()
        {
            @Override
            public void handle(Result<List<Prediction>> result)
            {
                instance.onPredictionsUpdated(SingleTrekWidgetService.this, !result.isValid());
                
                setUpdateAlarm(instance);
            }
        });
        predictionsTask.start(instance.getTracker(), numPredictions, offset);
    }

    /**
     * Schedules the next run at the start of the next minute. With the limit of 2, a tap loads
     * (count 1). The next two alarms send UPDATE and load again (counts 2 and 3). The alarm after
     * them sends CANCEL, which resets the widget.
     */
    private void setUpdateAlarm(SingleTrekWidgetInstance instance)
    {
        mLog.I("WD="+instance.getID());
        Intent serviceIntent = instance.getServiceIntent(SingleTrekWidgetService.this, !instance.hitRefreshLimit());
        PendingIntent pendingService;
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
            // FLAG_UPDATE_CURRENT puts the newest extras, and so the newest count, into a matching
            // PendingIntent. Setting an alarm with an equal PendingIntent replaces that widget's
            // earlier alarm.
            pendingService = PendingIntent.getService(SingleTrekWidgetService.this, 0,
              serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        else
        {
            pendingService = PendingIntent.getForegroundService(SingleTrekWidgetService.this, 0,
              serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        
        Time time = new Time();
        time.setToNow();
        
        // At 12:00:45 this gives 15 seconds, so the alarm fires at 12:01:00; at exactly :00 it
        // waits the full 60.
        int secondsTillEndOfMinute = 60 - time.second;
        
        mLog.I("Action="+serviceIntent.getAction()+" - In "+secondsTillEndOfMinute+" secs");

        AlarmManager alarm = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        // RTC does not wake a sleeping device, so the alarm is delivered when the device next
        // wakes.
        alarm.set(
                AlarmManager.RTC,
                System.currentTimeMillis() + (secondsTillEndOfMinute*1000),
                pendingService
        );
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // The service is only started, never bound.
        return null;
    }
}
