package core.lib.analytics;

/**
 * A service implements the three abstract calls, and every overload below builds on them.
 * Overriding the key conversion is needed only for app custom values.
 */
public abstract class AnalyticsApi {
    public abstract void trackScreenView(String screenName);
    public abstract void trackEvent(String category, String action, String label, long time);
    public abstract void trackCustomValue(String key, String value);

    // ---------------------------------------------------------------------------------------------

    // Used to aide when tracking by "custom event values"/"custom dimensions"

    /**
     * @brief Tracks a boolean app custom value as "True" or "False".
     *
     * @param appCustomValueID  App level ID that represents the value.
     * @param value             Value to track.
     */
    public void trackAppCustomValue(int appCustomValueID, boolean value) {
        // Booleans are always sent as "True" or "False".
        trackAppCustomValue(appCustomValueID, booleanToString(value));
    }

    /**
     * @brief Tracks an integer app custom value.
     *
     * @param appCustomValueID  App level ID that represents the value.
     * @param value             Value to track.
     */
    public void trackAppCustomValue(int appCustomValueID, int value) {
        trackAppCustomValue(appCustomValueID, String.valueOf(value));
    }

    /**
     * @brief Tracks a float app custom value.
     *
     * @param appCustomValueID  App level ID that represents the value.
     * @param value             Value to track.
     */
    public void trackAppCustomValue(int appCustomValueID, float value) {
        trackAppCustomValue(appCustomValueID, String.valueOf(value));
    }

    /**
     * @brief Tracks an event when it has an easier to track "value" to associate with it.
     *
     * This is how we track events like the status of Google Drive and Dropbox.
     *
     * @param appCustomValueID  App level ID that represents the value.
     * @param value             Value to convert to API specific custom value ID.
     */
    public void trackAppCustomValue(int appCustomValueID, String value) {
        // The default conversion returns null, so a service must override it for these values to
        // carry a key. FabricAnswers drops calls whose key is null.
        trackCustomValue(convertAppCustomValueToApiCustomEventKey(appCustomValueID), value);
    }

    /**
     * @brief Converts an App level custom value ID to an API specific custom value key.
     *
     * @param appCustomValueID  App level ID that represents the value.
     *
     * @return API specific key to use when recording the custom value.
     */
    protected String convertAppCustomValueToApiCustomEventKey(int appCustomValueID) {
        // To be implemented by each analytics api.
        return null;
    }

    // ---------------------------------------------------------------------------------------------

    /**
     * @brief Serves as a way to trigger an event with simple / sane defaults.
     *
     * @param category      Category of the event.
     * @param action        Action taken for the event.
     */
    public void trackEvent(String category, String action) {
        // Label null and time 0. Both services treat 0 as no duration and skip the time part.
        trackEvent(category, action, null, 0);
    }

    /**
     * @brief Serves as a way to trigger an event with simple / sane defaults excluding time.
     *
     * @param category      Category of the event.
     * @param action        Action taken for the event.
     * @param label         Appended information to the event.
     */
    public void trackEvent(String category, String action, String label) {
        trackEvent(category, action, label, 0);
    }

    /**
     * @brief Serves as a way to trigger an event with simple / sane defaults excluding label.
     *
     * @param category      Category of the event.
     * @param action        Action taken for the event.
     * @param time          Time the event took to complete.
     */
    public void trackEvent(String category, String action, long time) {
        trackEvent(category, action, null, time);
    }

    /**
     * @brief Serves as way way to trigger an event with anything we need to send.
     *
     * @param category      Category of the event.
     * @param action        Action taken for the event.
     * @param value         State that the event is in.
     */
    public void trackEvent(String category, String action, boolean value) {
        trackEvent(category, action, booleanToString(value), 0);
    }

    /**
     * @brief Converts a boolean value to a "True" or "False" string.
     *
     * @param val       Boolean to convert to string.
     *
     * @return  If val is true, "True". If false, "False".
     */
    private String booleanToString(boolean val) {
        return (val ? "True" : "False");
    }
}
