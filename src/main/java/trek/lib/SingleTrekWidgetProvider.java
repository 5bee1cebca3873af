/*
 * Manages the single-trek widgets, keeping each widget's state in an XML file named with
 * FILE_PREFIX plus the widget ID in the app directory. onUpdate loads each ID's file, resets that
 * widget to its tap-to-load state and starts background refreshes of stale stops. When such a
 * refresh reports a change, the instance is saved back to its file. Widgets with no file are only
 * logged and counted as new, and onDeleted removes each widget's file.
 */
package trek.lib;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

import core.lib.AppDirectory;
import core.lib.Event;
import core.lib.Xml;
import core.lib.analytics.Analytics;
import core.lib.log.Logger;
import core.lib.xml.XML;
import core.lib.xml.XmlData;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;

import org.w3c.dom.Document;
import org.xmlpull.v1.XmlPullParserException;

public class SingleTrekWidgetProvider extends AppWidgetProvider
{
    /**
     * saveToFile, onUpdate and onDeleted all build the same file name from this, so a change here
     * must hold for all three.
     */
    private static final String FILE_PREFIX = "SingleTrekWidget-";

    private static final Logger mLog = Logger.getLogger();

    /**
     * Saves the given widget instance to file.
     */
    public static boolean saveToFile(SingleTrekWidgetInstance instance)
    {
        Document doc = Xml.createXmlDoc();
        doc.appendChild(instance.toXmlElement(doc));
        return XML.save(doc, AppDirectory.I(), FILE_PREFIX + instance.getID());
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        mLog.I("Updating Ids=" + Arrays.toString(appWidgetIds));

        // For each widget that we need to update, go get the data & setup the widget per the user's last saved preference:
        for (int id : appWidgetIds)
        {
            // Load file with our widget data
            String fileName = FILE_PREFIX + id;

            mLog.I(" Loading widget for ID " + id + " from " + fileName);

            // A null stream means no saved file, so the widget gets no reset and is tracked as
            // new.
            FileInputStream fs = AppDirectory.I().getFileInputStream(fileName);
            if (fs != null)
            {
                try
                {
                    XmlData data = new XmlData(fs, true);
                    SingleTrekWidgetInstance instance = new SingleTrekWidgetInstance(data);

                    // Only shows the idle view; predictions load when the user taps, which starts
                    // the service with UPDATE.
                    instance.reset(context);

                    Analytics.I().trackEvent("Single Trek Widget", "Loaded Widget", "Existing");

                    checkStops(instance);
                }
                catch (XmlPullParserException e)
                {
                    // A parse failure is logged and the loop moves on to the next ID, leaving that
                    // widget's view as it was.
                    mLog.X("Failed to load XML from " + fileName + " for " + id, e);
                }
            }
            else
            {
                mLog.W("Data file " + fileName + " not found, probably new.");

                Analytics.I().trackEvent("Single Trek Widget", "Loaded Widget", "New");
            }
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds)
    {
        super.onDeleted(context, appWidgetIds);

        mLog.I("Deleting Ids=" + Arrays.toString(appWidgetIds));

        for(int id : appWidgetIds)
        {
            String fileName = FILE_PREFIX + id;
            // The path must match where XML.save wrote under AppDirectory; delete also returns
            // false when the file does not exist.
            File file = new File(AppDirectory.I().getRoot(), fileName);
            if(file.delete())
            {
                mLog.I("Deleted file for widget ID=" + id);
            }
            else
            {
                mLog.W("Failed to delete file for widget ID=" + id);
            }

            Analytics.I().trackEvent("Single Trek Widget", "Deleted Widget");
        }
    }

    /**
     * Starts a StopUpdaterTask for the starting stop and, if there is one, the destination stop,
     * but only when that stop needsUpdate. Both tasks share one handler, which saves the whole
     * instance each time a task reports dirty, so two changed stops mean two writes.
     */
    private void checkStops(final SingleTrekWidgetInstance instance)
    {
        // TODO: Wire dirty report false positives to analytics.
        Event.Handler<Boolean> dirtyHandler = new Event.Handler<Boolean>()
        {
            @Override
            public void handle(Boolean dirty)
            {
                if(dirty)
                {
                    saveToFile(instance);
                }
            }
        };

        Stop startingStop = instance.getTracker().getTrek().getStartingStop();
        if(startingStop.needsUpdate())
        {
            StopUpdaterTask startingStopTask = new StopUpdaterTask();
            startingStopTask.EvTaskCompleted.add(dirtyHandler);
            startingStopTask.start(startingStop);
        }

        Stop destinationStop = instance.getTracker().getTrek().getDestinationStop();
        if(destinationStop != null && destinationStop.needsUpdate())
        {
            StopUpdaterTask destinationStopTask = new StopUpdaterTask();
            destinationStopTask.EvTaskCompleted.add(dirtyHandler);
            destinationStopTask.start(destinationStop);
        }
    }
}
