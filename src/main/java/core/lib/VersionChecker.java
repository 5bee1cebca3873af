package core.lib;

import core.lib.analytics.Analytics;
import core.lib.analytics.Analytics.Action;
import core.lib.analytics.Analytics.Category;
import core.lib.data.AppSettings;
import core.lib.log.Logger;
import core.lib.xml.XmlData;

import java.io.InputStream;

/**
 * @class VersionChecker
 * @brief Simple class to help an application check whether it's in date or not.
 *
 * This class is a bit more detailed than might be required at a first pass. It checks
 * for two different versioning scenarios:
 *      1. Beta Versions, that "expire" after a certain date
 *      2. Release Versions, which check for updates at most once a week, and continually use the version.
 */
public class VersionChecker {
    private static final Logger mLog = Logger.getLogger();

    /**
     * @brief Returns the status about the current version.
     */
    public static VersionStatus getVersionStatus() {
        // This always queries the server. needServerCheck decides whether a call is worthwhile.
        VersionInfo info = getVersionInfoFromServer();

        // If the server returns nothing, report the check as failed.
        if (info == null) {
            String reason = App.I().isBetaVersion() ? "Beta" : "Release";
            Analytics.I().trackEvent(Category.VERSION_CHECK, Action.VERSION_CHECK_FAILED, reason);

            mLog.W("VersionInfo was null");
            return VersionStatus.CHECK_FAILED;
        }

        // The info is saved before any branch returns, so every outcome except CHECK_FAILED leaves
        // the latest Code and Date in settings for needServerCheck.
        AppSettings.I().saveServerVersionInfo(info);

        // If in Beta mode, check to see if our expiration date is still valid.
        // Additionally, if there's a newer Beta then the one we have, and we can update.
        if (App.I().isBetaVersion()) {
            // For a beta, the server Date is the expiry. Once it has passed, expiry is reported
            // even if a newer Code also exists.
            if (info.Date < System.currentTimeMillis()) {
                Analytics.I().trackEvent(Category.VERSION_CHECK, Action.BETA_EXPIRED);
                mLog.I("Beta Version Expired.");
                return VersionStatus.BETA_EXPIRED;
            } else if (App.I().getVersionCode() < info.Code) {
                String reason = App.I().getVersionCode() + " -> " + info.Code;
                Analytics.I().trackEvent(Category.VERSION_CHECK, Action.BETA_NEEDS_UPDATING, reason);
                mLog.I("New Beta Update Available " + reason);
                return VersionStatus.BETA_UPDATE_AVAILABLE;
            } else {
                Analytics.I().trackEvent(Category.VERSION_CHECK, Action.BETA_SILL_VALID);
                return VersionStatus.BETA_VALID;
            }
        }

        // If not in beta mode, just check to see if there's a new version available.
        if (App.I().getVersionCode() < info.Code
            && info.Date < getCheckTime()) {
            mLog.I("Release Version is out of date.");

            String reason = App.I().getVersionCode() + " -> " + info.Code;
            Analytics.I().trackEvent(Category.VERSION_CHECK, Action.RELEASE_OUT_OF_DATE, reason);

            return VersionStatus.RELEASE_OUT_OF_DATE;
        }
        else {
            Analytics.I().trackEvent(Category.VERSION_CHECK, Action.RELEASE_VALID);
            return VersionStatus.RELEASE_VALID;
        }
    }

    /**
     * @brief Returns true if the saved version info is missing or older than the check time,
     * or if a beta version is outdated or expired.
     */
    public static boolean needServerCheck() {
        // Debug builds never ask the server.
        if (App.I().isDebugMode())
            return false;

        VersionInfo info = AppSettings.I().getServerVersionInfo();

        if (info == null) {
            mLog.W("VersionInfo came back null from preferences.");
            return true;
        }


        // If last saved was before the last check time, let's check again.
        if (info.LastSaved < getCheckTime()) {
            mLog.I("Last save time earlier than target check time, checking again.");
            return true;
        }

        // If this is a beta version with a version update available
        if (App.I().isBetaVersion()) {
            int appCode = App.I().getVersionCode();
            if (appCode < info.Code) {
                mLog.I("Beta version and app code " + appCode + " < " + info.Code);
                return true;
            }

            // Beta version with an expired time.
            if (info.Date < System.currentTimeMillis()) {
                mLog.I("Beta version and time is expired.");
                return true;
            }
        }

        return false;
    }

    private static VersionInfo getVersionInfoFromServer() {
        // A null stream, a parse error or a missing attribute all give null, which
        // getVersionStatus reports as CHECK_FAILED.
        InputStream in = Net.getInputStream(App.I().getVersionFileURL());

        if (in == null)
            return null;

        VersionInfo info;

        try {
            XmlData xml = new XmlData(in);
            // The file must hold a Version element with a Date attribute in MM-dd-yyyy form and an
            // integer Code attribute. LastSaved is left at 0 here.
            xml.skipToElement("Version");

            String dateStr = xml.getStringAtt("Date");

            info = new VersionInfo();
            info.Date = DateTime.parseDateTime(dateStr, "MM-dd-yyyy").getTime();
            info.Code = xml.getIntAtt("Code");

        } catch (Exception e) {
            mLog.X("Error reading version file " + App.I().getVersionFileURL(), e);
            return null;
        }

        return info;
    }

    /**
     * @brief If the last time checked was before this the app is out of date.
     */
    private static long getCheckTime() {
        // One day is 86,400,000 ms and one week is 604,800,000 ms. Both fit in an int, so the int
        // multiplication does not overflow before widening to long.
        long time = 0;

        if (App.I().isBetaVersion())
            time = 1000 * 60 * 60 * 24;         // 1 day
        else
            time = 1000 * 60 * 60 * 24 * 7;     // 1 week

        return System.currentTimeMillis() - time;
    }
}
