/*
 * Sends screen views and events to Fabric Answers. Each event is logged as a custom event named
 * after its category, with the action, an optional label and an optional time as attributes.
 * Custom values go out as a separate event named Custom Variables.
 */
package core.lib.analytics;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.crashlytics.android.answers.CustomEvent;

public class FabricAnswers extends AnalyticsApi {

    @Override
    public void trackScreenView(String screenName) {
        ContentViewEvent contentView = new ContentViewEvent();
        contentView.putContentName(screenName);

        Answers.getInstance().logContentView(contentView);
    }

    @Override
    public void trackEvent(String category, String action, String label, long time) {
        CustomEvent event = new CustomEvent(category);

        event.putCustomAttribute("Action", action);

        // Labels are cut to their first 100 characters; a 30-character label passes unchanged.
        if (label != null)
            event.putCustomAttribute("Label", label.substring(0, Math.min(100, label.length())));

        // A time of zero is treated as no timing and left off the event.
        if (time != 0)
            event.putCustomAttribute("Time", time);

        Answers.getInstance().logCustom(event);
    }

    @Override
    public void trackCustomValue(String key, String value) {
        // A null key drops the value. App-level IDs arrive here as null because the inherited key
        // conversion returns null and is not overridden in this class.
        if (key != null) {
            CustomEvent event = new CustomEvent("Custom Variables");

            event.putCustomAttribute(key, value);

            Answers.getInstance().logCustom(event);
        }
    }
}
