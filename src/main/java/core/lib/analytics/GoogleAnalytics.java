package core.lib.analytics;

import com.google.android.gms.analytics.HitBuilders.EventBuilder;
import com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder;
import com.google.android.gms.analytics.HitBuilders.TimingBuilder;
import com.google.android.gms.analytics.Tracker;

import core.lib.App;
import core.lib.R;

import java.util.HashMap;
import java.util.Map;

/**
 * @brief Google Analytics implementation of the Analytics interface.
 *
 * Make sure to have the <version_name>_R.string.google_analytics_tracking_id value
 * set in your values.xml.
 */
public class GoogleAnalytics extends AnalyticsApi {

    private Tracker mTracker;
    private Map<Integer, String> mCustomDimensions;

    /**
     * @brief Creates a Google Analytics Tracker instance for us to use to send events.
     */
    public GoogleAnalytics() {
        // The class is fully qualified because this wrapper has the same simple name.
        com.google.android.gms.analytics.GoogleAnalytics instance = com.google.android.gms.analytics.GoogleAnalytics.getInstance(App.I());

        // Debug builds run dry, so hits are built but not sent, and exception reporting is
        // switched off.
        instance.setDryRun(App.I().isDebugMode());

        mTracker = instance.newTracker(App.I().getString(R.string.google_analytics_tracking_id));
        mTracker.enableExceptionReporting(!App.I().isDebugMode());

        mCustomDimensions = new HashMap<Integer, String>();
    }

    /**
     * @brief Implementation of the Add Screen View interface function for Google Analytics.
     *
     * @param screenName Name of the screen.
     */
    @Override
    public void trackScreenView(String screenName) {
        // The screen name stays set on the tracker, so it also applies to later hits.
        mTracker.setScreenName(screenName);

        ScreenViewBuilder screenBuilder = new ScreenViewBuilder();
        addCustomDimensions(screenBuilder);

        mTracker.send(screenBuilder.build());
    }

    /**
     * @brief Implementation of the public trackEvent for Google Analytics.
     *
     * @param category      Category of the event.
     * @param action        Action taken for the event.
     * @param label         Additional information about the event.
     * @param milliseconds  Time the event took (to measure event duration).
     */
    @Override
    public void trackEvent(String category, String action, String label, long milliseconds) {
        // Google Analytics doesn't use milliseconds in the event.
        // Instead it sends two different calls to the cloud, an event and a timing.

        // Send a event.
        EventBuilder event = new EventBuilder(category, action);
        // Dimensions must be added before build(), because the built map is what gets sent.
        addCustomDimensions(event);
        mTracker.send(event.setLabel(label).build());

        // Send a time entry.
        if (milliseconds != 0) {
            TimingBuilder timing = new TimingBuilder();
            timing.setCategory(category).setVariable(action);
            timing.setLabel(label).setValue(milliseconds);
            addCustomDimensions(timing);
            mTracker.send(timing.build());
        }
    }

    /**
     * @brief Implementation of the public trackCustomValue for Google Analytics.
     *
     * Serves as a way to show analytics that support easy adding of custom dimensions.
     *
     * @param key   Key of the event.
     * @param value Custom value of the event.
     */
    @Override
    public void trackCustomValue(String key, String value) {
        // The key must parse as an int dimension index, or parseInt throws NumberFormatException.
        // The value is not sent now; it is attached to every later screen view, event and timing,
        // and a repeated key replaces the earlier value.
        mCustomDimensions.put(Integer.parseInt(key), value);
    }

    /**
     * @brief Adds all the custom dimensions to any tracker using them.
     *
     * @param builder   Builder to include the custom dimensions on.
     */
    private void addCustomDimensions(ScreenViewBuilder builder) {
        // HashMap order is unspecified, but each index is set only once, so the order does not
        // change the result.
        for (Map.Entry<Integer, String> entry : mCustomDimensions.entrySet())
            builder.setCustomDimension(entry.getKey(), entry.getValue());
    }

    /**
     * @brief Adds all the custom dimensions to any tracker using them.
     *
     * @param builder   Builder to include the custom dimensions on.
     */
    private void addCustomDimensions(EventBuilder builder) {
        for (Map.Entry<Integer, String> entry : mCustomDimensions.entrySet())
            builder.setCustomDimension(entry.getKey(), entry.getValue());
    }

    /**
     * @brief Adds all the custom dimensions to any tracker using them.
     *
     * @param builder   Builder to include the custom dimensions on.
     */
    private void addCustomDimensions(TimingBuilder builder) {
        for (Map.Entry<Integer, String> entry : mCustomDimensions.entrySet())
            builder.setCustomDimension(entry.getKey(), entry.getValue());
    }
}
