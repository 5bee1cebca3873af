/*
 * Holds one widget's state and draws it through RemoteViews sent to AppWidgetManager. The state is
 * the widget ID, a refresh count, a transparency scale and a TrekTracker for one trek, and it
 * round-trips through XML for the saved file and through a Bundle for service intents. Because of
 * that Bundle, every intent from getServiceIntent carries a snapshot of the current refresh count.
 * reset shows a tap-to-load message wired to an UPDATE intent, startLoading shows loading, and
 * onPredictionsUpdated draws results and counts one refresh. The service uses hitRefreshLimit to
 * choose between another UPDATE and a CANCEL that calls reset again.
 */
package trek.lib;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import core.lib.Bundleable;
import core.lib.DateTime;
import core.lib.log.Logger;
import core.lib.system.Device;
import core.lib.xml.XmlData;
import core.lib.xml.Xmlable;

import java.lang.reflect.Method;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import trek.lib.hack.TrekActionActivity;

public class SingleTrekWidgetInstance implements Xmlable, Bundleable
{	
    /** How many times do we refresh and reset again. */
    public static final int NUM_REFRESHES_ALLOWED = 2;
    
    /** The key in the intent for the instance data. */
    public static final String INTENT_EXTRA_INSTANCE_DATA = "InstanceData";
    
    private static final Logger mLog = Logger.getLogger();

    private static final int TRANSPARENCY = 204; // 80% opacity (0.8 * 255 = 204)
    
    /**
     * The AppWidgetManager widget ID; it keys every updateAppWidget call, the data URI of service
     * intents and the provider's saved file name.
     */
    private int mID = 0;
    /**
     * Loads since the last reset; reset sets it to 0 and onPredictionsUpdated adds one per load,
     * whether that load failed or not.
     */
    private int mRefreshCount = 0;
    /**
     * Multiplies TRANSPARENCY to give the alpha in setTransparency; 1.0 gives 204 and 0.5 gives
     * 102.
     */
    private float mTransparencyScale = 1.0f;
    private TrekTracker mTracker = null;

    public SingleTrekWidgetInstance(int id, float transparencyScale, Trek trek)
    {
        mID = id;
        mTransparencyScale = transparencyScale;
        // A new instance starts with a refresh count of 0 and a fresh tracker around the given
        // trek.
        mTracker = new TrekTracker(trek);
    }

    /**
     * Bundle ctor.
     * @param b
     */
    public SingleTrekWidgetInstance(Bundle b)
    {
        // fromBundle sets all four fields, so a Bundle from toBundle restores the instance as it
        // was packed, refresh count included.
        fromBundle(b);
    }

    /** 
     * XML ctor.
     * @param data
     */
    public SingleTrekWidgetInstance(XmlData data)
    {
        // Reads from the parser's current position; fromXmlData first skips forward to the WD
        // element.
        fromXmlData(data);
    }

    public int getID()
    {
        return mID;
    }

    public TrekTracker getTracker()
    {
        return mTracker;
    }

    @Override
    public Element toXmlElement(Document doc)
    {
        // The attribute names written here must match the ones fromXmlData reads back.
        Element widgetDataElement = doc.createElement("WD");

        widgetDataElement.setAttribute("ID", String.valueOf(mID));
        widgetDataElement.setAttribute("RefreshCount", String.valueOf(mRefreshCount));
        widgetDataElement.setAttribute("TS", String.valueOf(mTransparencyScale));

        // Only the tracker's trek is written, and fromXmlData wraps the parsed trek in a new
        // TrekTracker.
        widgetDataElement.appendChild(mTracker.getTrek().toXmlElement(doc));

        return widgetDataElement;
    }

    @Override
    public void fromXmlData(XmlData data)
    {
        data.skipToElement("WD");

        mID = data.getIntAtt("ID");
        mRefreshCount = data.getIntAtt("RefreshCount");

        // Saved data without a TS attribute loads with a scale of 1.0, which gives full 204 alpha.
        if(data.hasAttribute("TS"))
        {
            mTransparencyScale = data.getFloatAtt("TS");
        }
        else
        {
            mTransparencyScale = 1.0f;
        }

        // Moves the parser to the TrekTracker element so that the Trek constructor reads from
        // there.
        data.skipToElement("TrekTracker");

        mTracker = new TrekTracker(new Trek(data));
    }

    @Override
    public Bundle toBundle()
    {
        // Pack transparency!
        Bundle b = new Bundle();

        b.putInt("ID", mID);
        b.putInt("RefreshCount", mRefreshCount);
        b.putFloat("TS", mTransparencyScale);
        b.putBundle("Tracker", mTracker.toBundle());

        return b;
    }

    @Override
    public void fromBundle(Bundle b)
    {
        mID = b.getInt("ID");
        mRefreshCount = b.getInt("RefreshCount");
        // Bundle.getFloat returns 0.0 for a missing key, and toBundle always writes TS, so only
        // bundles from toBundle should reach this method.
        mTransparencyScale = b.getFloat("TS");

        mTracker = new TrekTracker(b.getBundle("Tracker"));
    }

    /** Returns true if this widget instance has reached its refreshing limit for auto-refresh. */
    public boolean hitRefreshLimit()
    {
        // The count includes the first load. With the limit of 2, it is true right after the
        // second refresh, the third update since a reset. The service then schedules CANCEL
        // instead of UPDATE, and CANCEL calls reset(), which sets the count back to 0.
        return mRefreshCount > NUM_REFRESHES_ALLOWED;
    }

    /**
     * Returns the widget to its idle state with a count of 0, the tap-to-load message, the
     * progress bar and time hidden, and the saved transparency applied. A tap on the root starts
     * the service with UPDATE.
     */
    public void reset(Context context)
    {
        mRefreshCount = 0;

        RemoteViews rv = getRemoteViews(context);

        // Built after the count is zeroed, so the bundled instance data gives the service a count
        // of 0.
        Intent widgetServiceIntent = getServiceIntent(context, true);

        PendingIntent pendingService;
        // From O on, a service started from the background must start as a foreground service,
        // which matches startForeground in SingleTrekWidgetService.onStart. FLAG_CANCEL_CURRENT
        // drops any matching older PendingIntent so the tap carries these fresh extras.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            pendingService = PendingIntent.getService(context, 0, widgetServiceIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
        } else {
            pendingService =
                    PendingIntent.getForegroundService(
                            context,
                            0,
                            widgetServiceIntent,
                            PendingIntent.FLAG_CANCEL_CURRENT);
        }

        rv.setTextViewText(R.id.tv_trek_name, mTracker.getTrek().getName());
        rv.setViewVisibility(R.id.fl_progress_bar, View.INVISIBLE);
        rv.setViewVisibility(R.id.tv_as_of, View.INVISIBLE);

        rv.setOnClickPendingIntent(R.id.rl_single_trek_widget_root, pendingService);

        setMessage(rv, context.getString(R.string.tap_to_load_predictions), false);

        setTransparency(rv, mTransparencyScale);

        AppWidgetManager wm = AppWidgetManager.getInstance(context);
        wm.updateAppWidget(mID, rv);
    }

    /**
     * When the count is 0, the first load since a reset, the content is replaced by a loading
     * message and spinner at full opacity. On later refreshes the shown predictions stay and only
     * the progress bar is revealed.
     */
    public void startLoading(Context context)
    {
        if(mRefreshCount == 0)
        {
            // setMessage pushes its own update, and the full-opacity colours are pushed in the
            // separate update below.
            setMessage(context, context.getString(R.string.loading_route_predictions), true);

            // Use the full transparency scale
            RemoteViews rv = getRemoteViews(context);
            setTransparency(rv, 1.0f);
            AppWidgetManager wm = AppWidgetManager.getInstance(context);
            wm.updateAppWidget(mID, rv);
        }
        else
        {
            // add a progress so the user knows we are updating:
            RemoteViews rv = getRemoteViews(context);
            rv.setViewVisibility(R.id.fl_progress_bar, View.VISIBLE);
            AppWidgetManager wm = AppWidgetManager.getInstance(context);
            wm.updateAppWidget(mID, rv);
        }
    }

    /**
     * On failure, only the first try since a reset replaces the content with a failure message and
     * a time stamp. Later failures keep the older predictions and only turn the as-of time red. On
     * success the first prediction fills the primary slot and updatePredictionsV7 adds the rest.
     */
    public void onPredictionsUpdated(Context context, boolean failed)
    {
        RemoteViews rv = getRemoteViews(context);

        if(failed)
        {
            mLog.I("No predictions available");

            if(mRefreshCount == 0)
            {
                mLog.I("First try, showing loading failed message");

                rv.setTextViewText(R.id.tv_as_of, DateTime.getCurrentTime(true));

                setMessage(rv, context.getString(R.string.last_refresh_failed), false);
            }

            // The red as-of time marks a failed refresh even when earlier predictions are still on
            // screen.
            rv.setTextColor(R.id.tv_as_of, Color.argb(255, 255, 0, 0));
        }
        else
        {
            // uh-oh, also need to update the next predictions if we have them:
            List<Prediction> predictions = mTracker.getPredictions();
            mLog.I("Refreshing " + predictions.size() + " predictions");

            // Set back to black on each success, so a red time from an earlier failure does not
            // stay.
            rv.setTextColor(R.id.tv_as_of, Color.argb(255, 0, 0, 0));

            if(predictions.size() > 0)
            {
                mLog.I("At least one prediction, updating primary prediction");

                Prediction p = predictions.get(0);

                rv.setTextViewText(R.id.tv_next_route, mTracker.getTrek().getTransitSystem().getRouteFormat(p.getRoute()));

                rv.setViewVisibility(R.id.ll_predictions, View.VISIBLE);
                rv.setViewVisibility(R.id.tv_status, View.GONE);

                // A prediction without a bus shows an empty heading rather than failing.
                rv.setTextViewText(R.id.tv_next_heading, p.getBus() != null ? p.getBus().getDestination() : "");

                // The primary slot passes short minute and hour formats, while the extra rows use
                // the no-argument getETAString; a leading asterisk flags predictions whose
                // isRealTime is false.
                String eta = p.getETAString("%1$s M", "%1$s H+");
                if(!p.isRealTime())
                {
                    eta = "* "+eta;
                }

                rv.setTextViewText(R.id.tv_next_prediction, eta);
            }
            else
            {
                rv.setViewVisibility(R.id.ll_predictions, View.GONE);
                rv.setViewVisibility(R.id.tv_status, View.VISIBLE);
                rv.setTextViewText(R.id.tv_status, context.getString(R.string.no_predictions));
            }

            updatePredictionsV7(context, rv, predictions);
        }

        rv.setViewVisibility(R.id.fl_progress_bar, View.INVISIBLE);
        rv.setViewVisibility(R.id.tv_as_of, View.VISIBLE);

        // Counted after drawing and on failure too, so the hitRefreshLimit check in the service's
        // completion handler already sees this load.
        ++mRefreshCount;

        // A CANCEL intent built after the increment, handed to TrekActionActivity under the "Stop
        // Widget" label; it carries the new count.
        Intent widgetServiceIntent = getServiceIntent(context, false);

        rv.setOnClickPendingIntent(R.id.rl_single_trek_widget_root,
          PendingIntent.getActivity(context, 0,
                  TrekActionActivity.getIntent(context, "SingleTrekWidget-"+mID,
                          mTracker, widgetServiceIntent, "Stop Widget"), PendingIntent.FLAG_UPDATE_CURRENT));


        AppWidgetManager wm = AppWidgetManager.getInstance(context);
        wm.updateAppWidget(mID, rv);
    }

    public void setMessage(Context context, String message, boolean progressBar)
    {
        RemoteViews rv = getRemoteViews(context);

        setMessage(rv, message, progressBar);

        AppWidgetManager wm = AppWidgetManager.getInstance(context);
        wm.updateAppWidget(mID, rv);
    }

    /**
     * Only edits rv, and the caller pushes it. A false progressBar uses GONE, so the bar takes no
     * space.
     */
    private void setMessage(RemoteViews rv, String message, boolean progressBar)
    {
        rv.setViewVisibility(R.id.ll_predictions, View.GONE);
        rv.setViewVisibility(R.id.tv_status, View.VISIBLE);
        rv.setTextViewText(R.id.tv_status, message);
        rv.setViewVisibility(R.id.fl_progress_bar, progressBar ? View.VISIBLE : View.GONE );
    }

    /**
     * true gives UPDATE and false gives CANCEL. Extras don't count when Android matches intents,
     * so the data URI made from the widget ID (for example "42") keeps each widget's
     * PendingIntents and alarms apart. toBundle snapshots the current state, including the refresh
     * count.
     */
    public Intent getServiceIntent(Context context, boolean updateOrCancel)
    {
        Intent serviceIntent = new Intent(context, SingleTrekWidgetService.class);
        serviceIntent.setAction(updateOrCancel ? "UPDATE" : "CANCEL");
        serviceIntent.setData(Uri.parse(String.valueOf(mID)));
        serviceIntent.putExtra(INTENT_EXTRA_INSTANCE_DATA, toBundle());
        return serviceIntent;
    }

    /**
     * Each call returns a new RemoteViews of the same layout, so changes made to one are not in
     * another.
     */
    private RemoteViews getRemoteViews(Context context)
    {
        return new RemoteViews(context.getPackageName(), R.layout.wdg_single_trek);
    }

    /**
     * Below Froyo the layout's own colours stay. Otherwise the root, header and the two text views
     * all get the same alpha, for example 204 at scale 1.0 or 102 at 0.5.
     */
    private void setTransparency(RemoteViews rv, float scale)
    {
        int apiLevel = Device.getSdkVersion();
        if(apiLevel < Build.VERSION_CODES.FROYO)
        {
            return;
        }

        int alpha = (int)(TRANSPARENCY * scale);
        // TODO: Copy colors from main layout.
        rv.setInt(R.id.rl_single_trek_widget_root, "setBackgroundColor", Color.argb(alpha, 102, 102, 102));
        rv.setInt(R.id.rl_header, "setBackgroundColor", Color.argb(alpha, 34, 34, 34));

        int textColor = Color.argb(alpha, 204, 204, 204);
        rv.setTextColor(R.id.tv_trek_name, textColor);
        rv.setTextColor(R.id.tv_status, textColor);
    }

    /**
     * Clears the container below the primary slot, then adds one row for each prediction from
     * index 1 up to count. removeAllViews and addView are found by reflection, and a failure is
     * logged without stopping the loop. With 5 predictions, the home screen gets rows for indexes
     * 1 and 2 and the lock screen gets rows 1 to 4; a list of one or none adds no rows.
     */
    private void updatePredictionsV7(Context context, RemoteViews rv, List<Prediction> predictions)
    {
        try
        {
            RemoteViews.class.getMethod("removeAllViews", int.class).invoke(rv, R.id.ll_predictions_after_next);
        }
        catch(Exception e)
        {
            mLog.X("Failed to invoke removeAllViews", e);
        }

        // Show all predictions on the lock screen, just the first 3 on the home screen.
        int count = isOnLockScreen(context) ? predictions.size() : Math.min(3, predictions.size());

        for(int i = 1; i < count; ++i)
        {
            Prediction prediction = predictions.get(i);
            String routeFormat = mTracker.getTrek().getTransitSystem().getRouteFormat(prediction.getRoute());

            RemoteViews prediction_rv = new RemoteViews(context.getPackageName(), R.layout.wdg_single_trek_prediction);
            prediction_rv.setTextViewText(R.id.tv_prediction_route, routeFormat);

            String eta = prediction.getETAString();
            if(!prediction.isRealTime())
            {
                eta = "* "+eta;
            }
            prediction_rv.setTextViewText(R.id.tv_prediction_time, eta);

            try
            {
                RemoteViews.class.getMethod("addView", int.class, RemoteViews.class).
                  invoke(rv, R.id.ll_predictions_after_next, prediction_rv);
            }
            catch(Exception e)
            {
                mLog.X("Failed to invoke addView", e);
            }
        }

        // The as-of time is stamped here on every successful load.
        rv.setTextViewText(R.id.tv_as_of, DateTime.getCurrentTime(true));
    }

    /**
     * Reads the host category through getAppWidgetOptions, found by reflection. A missing category
     * reads as -1, and any exception gives false, so home-screen behaviour is the fallback.
     */
    private boolean isOnLockScreen(Context context)
    {
        try
        {
            AppWidgetManager wm = AppWidgetManager.getInstance(context);
            Method m = AppWidgetManager.class.getMethod("getAppWidgetOptions", int.class);
            Bundle b = (Bundle)m.invoke(wm, mID);
            int category = b.getInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, -1);
            return category == AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD;
        }
        catch(NoSuchMethodException e)
        {
            mLog.W("getWidgetOptions does not exist, no lock screen" + Logger.printException(e));
        }
        catch(Exception e)
        {
            mLog.X("Unexpected error checking if widget is on lock screen: ", e);
        }

        return false;
    }
}
