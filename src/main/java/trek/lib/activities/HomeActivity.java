/*
 * Runs the app's home screen: each home button opens another screen, and a numeric search box
 * finds a stop by ID and opens the tracker for the first match. On a fresh start it checks for a
 * prior crash, for a new install or update, for the server version status and for exported data to
 * import, then may redirect to a configured start screen. Background tasks are stored under name
 * keys, and onCreate reattaches them through ActivityTask.transfer so their results reach the
 * current instance after recreation. Every dialog carries an integer ID that the listener
 * callbacks switch on to pick the follow-up action. Developer alerts are fetched, stored in Realm
 * and shown in a dismissable pager.
 */
package trek.lib.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.viewpager.widget.ViewPager;

import core.lib.ActivityTask;
import core.lib.AndroidUtil;
import core.lib.App;
import core.lib.CacheDirectory;
import core.lib.DateTime;
import core.lib.Event;
import core.lib.Market;
import core.lib.PreferenceFragmentActivity;
import core.lib.Task;
import core.lib.VersionChecker;
import core.lib.VersionCheckerTask;
import core.lib.VersionInfo;
import core.lib.VersionStatus;
import core.lib.analytics.Analytics;
import core.lib.app.BaseActivity;
import core.lib.app.WebActivity;
import core.lib.app.alerts.developer.DeveloperAlertAsyncTask;
import core.lib.app.alerts.developer.DeveloperAlertInfo;
import core.lib.app.alerts.developer.DeveloperAlertPagerAdapter;
import core.lib.data.AppSettings;
import core.lib.dialogs.ConfirmationDialog;
import core.lib.dialogs.MessageDialog;
import core.lib.log.LogFile;
import core.lib.log.Logger;
import core.lib.xml.XmlData;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import trek.lib.AboutFragment;
import trek.lib.BugReportActivity;
import trek.lib.Data;
import trek.lib.DataEditor;
import trek.lib.DialogFactory;
import trek.lib.FindStopsByIDTask;
import trek.lib.LabelsActivity;
import trek.lib.QuickTreksActivity;
import trek.lib.R;
import trek.lib.SettingsFragment;
import trek.lib.Stop;
import trek.lib.TreKing;
import trek.lib.Trek;
import trek.lib.TrekSupportFragment;
import trek.lib.TrekTrackerActivity;
import trek.lib.data.TreKingAppSettings;

public class HomeActivity extends BaseActivity
    implements MessageDialog.Listener, ConfirmationDialog.Listener
{
    private static final Logger mLog = Logger.getLogger();
    /**
     * Task keys are used both when a task is started and in ActivityTask.transfer or cancel, so
     * the same string must appear in both places for a task to be found again.
     */
    private static final String DeveloperAlertTask = "DeveloperAlertTask";
    private static final String VersionCheckTask = "VersionCheckTask";
    private static final String FindStopsTask = "HomeActivityFindStopsTask";

    /**
     * Dialog IDs are set on each dialog and come back in the listener callbacks below; they must
     * stay distinct or the switch cases would run the wrong action.
     */
    private static final int DLG_ID_BUG_REPORT = 1;
    private static final int DLG_ID_VERSION_UPDATE = 2;
    private static final int DLG_ID_BETA_CHECK_FAILED = 3;
    private static final int DLG_ID_BETA_UPDATE_AVAILABLE = 4;
    private static final int DLG_ID_BETA_EXPIRED = 5;
    private static final int DLG_ID_UPGRADE = 6;

    /**
     * Handles results for both a fresh search and a task reattached in onCreate. An empty list
     * shows a warning. Otherwise only the first stop is used, so with three matching stops the
     * tracker opens for stops.get(0) alone.
     */
    private Event.Handler<List<Stop>> mFindStopsByIDHandler = new Event.Handler<List<Stop>>()
    {
        @Override
        public void handle(final List<Stop> stops)
        {
            if(stops.isEmpty())
            {
                final MessageDialog dlg = MessageDialog.getWarnDialog();
                dlg.setTitle(R.string.home_dlg_find_stop_failed_title);
                dlg.setMessage(R.string.home_dld_find_stop_failed_msg);
                dlg.show(getSupportFragmentManager(), null);
            }
            else
            {
                // The menu item is set only once onCreateOptionsMenu has run, and a reattached
                // task can finish before that, so the null check is required.
                if(mSearchMenuItem != null)
                    MenuItemCompat.collapseActionView(mSearchMenuItem);

                Intent intent = new Intent(App.I(), TrekTrackerActivity.class);
                intent.setAction(Intent.ACTION_VIEW);
                intent.putExtra("Trek", new Trek(stops.get(0)).toBundle());

                HomeActivity.this.startActivity(intent);
            }
        }
    };

    /**
     * Turns the server version status into UI. Statuses with no case here, and CHECK_FAILED on
     * non-beta builds, do nothing at all.
     */
    private Event.Handler<VersionStatus> mVersionHandler = new Event.Handler<VersionStatus>()
    {
        @Override
        public void handle(final VersionStatus status)
        {
            switch(status)
            {
                case CHECK_FAILED:
                    if(App.I().isBetaVersion())
                    {
                        String msg = "Unbled to verify Beta status.\n\n";
                        msg += "Please verify your internet connection and try again.";

                        final MessageDialog dlg = MessageDialog.getWarnDialog();
                        // Using this ID makes onDismissed finish the activity, so a beta that
                        // cannot be verified is not used.
                        dlg.setID(DLG_ID_BETA_CHECK_FAILED);
                        dlg.setTitle("Error").setMessage(msg);
                        dlg.show(getSupportFragmentManager(), (String)null);

                        Analytics.I().trackEvent("Version Check", "Showed Beta Verification Error");
                    }
                    break;

                case RELEASE_OUT_OF_DATE:
                    Analytics.I().trackEvent("Version Check", "Showed Release Out Of Date Warning");
                    showReleaseOutOfDateDialog();
                    break;

                case BETA_UPDATE_AVAILABLE:
                {
                    String msg = "A new version of this beta is now available.\n\n";
                    msg += "You must update to continue using this beta.";

                    final MessageDialog dlg = MessageDialog.getWarnDialog();
                    // With this ID the positive button opens the package page and dismissal
                    // finishes the activity.
                    dlg.setID(DLG_ID_BETA_UPDATE_AVAILABLE);
                    dlg.setTitle("New Version Available").setMessage(msg);
                    dlg.show(getSupportFragmentManager(), (String)null);

                    Analytics.I().trackEvent("Version Check", "Showed Beta Update Dialog");
                    break;
                }

                // The message is HTML rendered by Html.fromHtml. Buy Now reaches
                // onPositiveButtonClicked, Export Data reaches onNeutralButtonClicked, and
                // dismissal finishes the activity.
                case BETA_EXPIRED:
                {
                    String msg = "";

                    msg += "<small><p>Thank you for trying out this beta.</p>";
                    msg += "<p>If you don't already own it, you can buy the full version of the app now.";
                    msg += "<p>Press <b>Buy Now</b> to go to the Android Market to purchase. " +
                            "Your data will automatically transfer over.</p>";
                    msg += "<p>If you already own the official full version of this app, " +
                            "and would like to keep the data you created in this version, click <b>Export Data</b>, " +
                            "then, in the full version of the app, select <b>Menu => More => Manual Backup => Restore</b></p>";

                    msg += "You can now uninstall this version or leave it installed and check back periodically for a new beta release.</small>";

                    // A plain MessageDialog is built here instead of the warn preset, which lets
                    // it take the app icon and three buttons.
                    final MessageDialog dlg = new MessageDialog();
                    dlg.setID(DLG_ID_BETA_EXPIRED).setIcon(R.drawable.icon);
                    dlg.setTitle("Beta Expired").setMessage(Html.fromHtml(msg));
                    dlg.setPositiveButton("Buy Now");
                    dlg.setNeutralButton("Export Data");
                    dlg.setNegativeButton("Exit");
                    dlg.show(getSupportFragmentManager(), (String)null);

                    Analytics.I().trackEvent("Version Check", "Showed Beta Expired Warning");
                    break;
                }

                // checkVersion blocks the start-screen redirect on beta builds while this check
                // runs, so a valid beta performs the redirect here. The expiry date comes from the
                // stored server version info, formatted as MM/dd/yy in the device's time zone.
                case BETA_VALID:
                    final VersionInfo i = AppSettings.I().getServerVersionInfo();
                    final String ts = DateTime.toString(i.Date, "MM/dd/yy", TimeZone.getDefault().getID());
                    final String msg = "Beta Expires " + ts;

                    AndroidUtil.toastL(HomeActivity.this, msg);
                    Analytics.I().trackEvent("Version Check", "Showed Beta Validity Notice");
                    checkStartScreen();
                    break;
            }

        }
    };

    /**
     * Positive buttons come from MessageDialog. Both cases open a package URL with ACTION_VIEW.
     * The expired-beta case first makes a manual backup so data can be restored in another build,
     * and it passes an explicit package name.
     */
    @Override
    public void onPositiveButtonClicked(final int id)
    {
        switch(id)
        {
            case DLG_ID_BETA_UPDATE_AVAILABLE:
            {
                Analytics.I().trackEvent("Version Check", "Clicked Update Beta");

                final String url = Market.I().getPackageURL();
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                break;
            }

            case DLG_ID_BETA_EXPIRED:
            {
                Analytics.I().trackEvent("Version Check", "Clicked Buy");

                TreKing.I().createManualBackup(this);

                final String url = Market.I().getPackageURL("rez.mobile");
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                break;
            }
        }
    }

    /**
     * Export Data only makes the backup and opens nothing. The dialog's dismissal still finishes
     * the activity through onDismissed.
     */
    @Override
    public void onNeutralButtonClicked(final int id)
    {
        if(id == DLG_ID_BETA_EXPIRED)
        {
            Analytics.I().trackEvent("Version Check", "Clicked Export Data");
            TreKing.I().createManualBackup(this);
        }
    }

    /**
     * The negative button takes no action of its own here.
     */
    @Override
    public void onNegativeButtonClicked(final int id)
    {

    }

    /**
     * For the three beta dialogs, any reported dismissal ends the activity, so the user cannot
     * keep using a beta that failed verification, is outdated or has expired.
     */
    @Override
    public void onDismissed(final int id)
    {
        switch(id)
        {
            case DLG_ID_BETA_CHECK_FAILED:
            case DLG_ID_BETA_EXPIRED:
            case DLG_ID_BETA_UPDATE_AVAILABLE:
                finish();
                break;
        }
    }

    /**
     * Confirmation callbacks from ConfirmationDialog. Confirming a bug report keeps the log file
     * for the report screen to use.
     */
    @Override
    public void onConfirmed(final int id)
    {
        switch(id)
        {
            case DLG_ID_BUG_REPORT:
                startActivity(new Intent(this, BugReportActivity.class));
                break;

            case DLG_ID_VERSION_UPDATE:
            {
                final String url = Market.I().getPackageURL();
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                break;
            }

            // The package page opens whether or not the export succeeded; the toast is the only
            // sign of the export result.
            case DLG_ID_UPGRADE:
            {
                boolean exported = TreKing.I().mMyTreks.export();
                String msg = exported ? "Exported Treks" : "Failed to Export Treks";
                Toast.makeText(HomeActivity.this, msg, Toast.LENGTH_SHORT).show();

                String url = Market.I().getPackageURL("rez.mobile");
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                break;
            }
        }
    }

    /**
     * Declining a bug report drops the log, the same as the no-crash path in checkCrashState.
     */
    @Override
    public void onCanceled(int id)
    {
        if(id == DLG_ID_BUG_REPORT)
        {
            LogFile.I().delete();
        }
    }

    /**
     * These view references are null until onCreateOptionsMenu or loadStoredDeveloperAlerts assign
     * them.
     */
    private SearchView mSearchView = null;
    private MenuItem mSearchMenuItem = null;
    private TextView mDeveloperAlertCountTextView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        mLog.logMethod();
        super.onCreate(savedInstanceState);

        // The layout has to be set before any findViewById call below.
        initWithLayout(R.layout.act_home);

        registerActivityButton(R.id.hb_my_treks, LabelsActivity.class);
        registerActivityButton(R.id.hb_quick_treks, QuickTreksActivity.class);
        registerActivityButton(R.id.hb_trek_tracker, TrekTrackerActivity.class);
        registerActivityButton(R.id.hb_trek_planner, TrekPlannerActivity.class);

        findViewById(R.id.hb_map).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                trackHomeButtonClick(view);
                MapActivity.start(HomeActivity.this);
            }
        });

        // Only non-paid builds keep the upgrade button. Its confirmation is routed to the
        // DLG_ID_UPGRADE case in onConfirmed.
        View upgradeNowButton = findViewById(R.id.hb_upgrade_now);
        if (App.I().isPaidVersion())
            upgradeNowButton.setVisibility(View.GONE);
        else
            upgradeNowButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    String msg = App.I().getRawFileData(R.raw.ready_to_upgrade).toString();
                    Spanned text = Html.fromHtml(msg);

                    ConfirmationDialog dlg = new ConfirmationDialog();
                    dlg.setTitle(R.string.ready_to_upgrade).setMessage(text).setIcon(android.R.drawable.ic_menu_help);
                    dlg.setID(DLG_ID_UPGRADE);
                    dlg.show(getSupportFragmentManager(), (String)null);
                }
            });

        // A search task that was still running is handed to this instance. removeAllHandlers drops
        // the handler held by the previous instance, so results do not go to a destroyed activity.
        ActivityTask t = ActivityTask.transfer(FindStopsTask, this);
        if(t != null)
        {
            FindStopsByIDTask task = (FindStopsByIDTask)t;
            task.EvTaskCompleted.removeAllHandlers();
            task.EvTaskCompleted.add(mFindStopsByIDHandler);
        }

        // Same reattach step for the version check, so the version dialogs appear in this
        // instance.
        t = ActivityTask.transfer(VersionCheckTask, this);
        if(t != null)
        {
            VersionCheckerTask task = (VersionCheckerTask)t;
            task.EvTaskCompleted.removeAllHandlers();
            task.EvTaskCompleted.add(mVersionHandler);
        }

        // A running alert task is reused. A new one starts only on a fresh start, so a recreation
        // with no running task fetches nothing, although stored alerts are still loaded at the end
        // of onCreate.
        DeveloperAlertAsyncTask developerAlertTask = null;
        ActivityTask t2 = ActivityTask.transfer(DeveloperAlertTask, this);
        if(t2 != null)
        {
            developerAlertTask = (DeveloperAlertAsyncTask) t2;
        }
        else if(savedInstanceState == null)
        {
            final Date lastCheckTime = AppSettings.I().getDeveloperAlertsLastCheckTime();
            final XmlData xmlData = App.I().getXmlData(R.xml.developer_alert_feeds);
            developerAlertTask = new DeveloperAlertAsyncTask();
            developerAlertTask.init(DeveloperAlertTask, this);
            developerAlertTask.suppressDialog();
            developerAlertTask.start(this, xmlData, lastCheckTime);
        }

        if(developerAlertTask != null)
        {
            // On finish, the check time is recorded and the results are upserted in a single Realm
            // transaction. copyToRealmOrUpdate replaces existing entries with the same key instead
            // of adding duplicates. The panel is then reloaded.
            developerAlertTask.setOnTaskFinishedListener(new Task.OnTaskFinishedListener<List<DeveloperAlertInfo>>()
            {
                @Override
                public void onTaskFinished(List<DeveloperAlertInfo> results)
                {
                    AppSettings.I().updateDeveloperAlertsLastCheckTimeToNow();

                    Realm realm = Realm.getDefaultInstance();
                    realm.beginTransaction();
                    realm.copyToRealmOrUpdate(results);
                    realm.commitTransaction();
                    realm.close();

                    loadStoredDeveloperAlerts();
                }
            });
        }

        if(savedInstanceState == null) // Only on a fresh start, not on recreation
        {
            // A crash shows the bug-report dialog. Passing !crashed keeps the start-screen
            // redirect from hiding that dialog.
            final boolean crashed = checkCrashState();
            checkVersion(!crashed);

            checkForExportedData();
        }

        // Runs on every create, including recreation, so alerts already stored appear without a
        // new fetch.
        loadStoredDeveloperAlerts();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        mLog.logMethod();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        mLog.logMethod();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        mLog.logMethod();

        // Only non-beta builds cancel the version check. On beta builds its result decides whether
        // the app may be used, so it keeps running.
        if(!App.I().isBetaVersion())
            ActivityTask.cancel(VersionCheckTask);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        mLog.logMethod();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        mLog.logMethod();
    }

    /**
     * Sets up the find-stop search box. Each submit starts a task under the FindStopsTask key, so
     * onCreate can reattach it after recreation.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        getMenuInflater().inflate(R.menu.home, menu);

        addHelpOption(R.string.help_home, menu);

        mSearchMenuItem = menu.findItem(R.id.mi_home_find_stop_by_id);
        mSearchView = (SearchView)MenuItemCompat.getActionView(mSearchMenuItem);
        // Restricts the keyboard to digits for stop IDs.
        mSearchView.setInputType(InputType.TYPE_CLASS_NUMBER);
        mSearchView.setQueryHint(getString(R.string.find_stop_prompt));
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
            @Override
            public boolean onQueryTextSubmit(String s)
            {
                Analytics.I().trackEvent("Home", "Searched For Stop", s);

                FindStopsByIDTask task = new FindStopsByIDTask();
                task.EvTaskCompleted.add(mFindStopsByIDHandler);
                task.init(FindStopsTask, HomeActivity.this);
                task.execute(s);

                // Returning false lets the SearchView carry out its default submit handling as
                // well.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s)
            {
                return false;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The superclass is called first so its own items, such as the help option, are handled.
        // Its result is returned for items not matched here.
        boolean processed = super.onOptionsItemSelected(item);
        if(item.getItemId() == R.id.mi_trek_support)
        {
            PreferenceFragmentActivity.start(this, TrekSupportFragment.class, getString(R.string.trek_support), R.string.help_trek_support);
            return true;
        }
        else if(item.getItemId() == R.id.mi_settings)
        {
            PreferenceFragmentActivity.start(this, SettingsFragment.class, getString(R.string.settings), R.string.help_settings);
            return true;
        }
        else if(item.getItemId() == R.id.mi_about)
        {
            PreferenceFragmentActivity.start(this, AboutFragment.class, getString(R.string.about), R.string.help_about);
            return true;
        }
        return processed;
    }

    /**
     * Wires a home button so that it logs the button title and then starts the given activity
     * class.
     */
    private void registerActivityButton(final int id, final Class<?> cls)
    {
        findViewById(id).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                trackHomeButtonClick(view);
                startActivity(new Intent(HomeActivity.this, cls));
            }
        });
    }

    private void trackHomeButtonClick(View view)
    {
        // The title comes from the tv_home_btn_title child, so each home button layout has to
        // contain that TextView.
        final String title = ((TextView)view.findViewById(R.id.tv_home_btn_title)).getText().toString();
        Analytics.I().trackEvent("Home", "Clicked Home Button", title);
   }

    /**
     * startScreenAllowed only gates the start-screen redirect. It is cleared whenever a dialog or page
     * appears that the user should see first.
     */
    private void checkVersion(boolean startScreenAllowed)
    {
        // A new install shows the welcome dialog instead of redirecting. For example, a fresh
        // install that did not crash enters with true and leaves with false, so no start screen
        // opens.
        if(App.I().isNewInstall())
        {
            mLog.I("New Install");

            startScreenAllowed = false;
            DialogFactory.getWelcomeDialogFragment(this).show(getSupportFragmentManager(), null);
            DataEditor.markForSave();
        }
        else if(App.I().isNewVersion())
        {
            mLog.I("Update");

            // After an update the cache is cleared, and the optional what's-new page also blocks
            // the redirect.
            CacheDirectory.I().delete();
            AndroidUtil.toastS(this, "Cache Cleared For Latest Update");
            DataEditor.markForSave();
            if(TreKingAppSettings.I().showWhatsNew())
            {
                WebActivity.launch(this, "whats_new.html", true);
                startScreenAllowed = false;
            }
        }

        // Regardless of the alerts above, save off the current version code.
        AppSettings.I().saveCurrentAppVersionCode();

        // Beta builds show the checker's dialog. Release builds suppress it and rely on
        // mVersionHandler for any warning.
        if(VersionChecker.needServerCheck())
        {
            VersionCheckerTask task = new VersionCheckerTask();
            task.init(VersionCheckTask, this, false);
            task.EvTaskCompleted.add(mVersionHandler);

            if(!App.I().isBetaVersion())
                task.suppressDialog();
            else
                startScreenAllowed = false; // Beta message is more important

            task.execute();
        }

        // For beta builds that need a server check, the redirect is left to the BETA_VALID case in
        // mVersionHandler.
        if(startScreenAllowed)
        {
            checkStartScreen();
        }
    }

    /**
     * Returns the crash flag from settings. After a crash the log is kept and a bug-report
     * confirmation appears; otherwise the log is deleted at once.
     */
    private boolean checkCrashState()
    {
        boolean crashed = AppSettings.I().didAppCrash();
        if(crashed)
        {
            String msg = App.I().getRawFileData(R.raw.submit_bug_report).toString();
            Spanned text = Html.fromHtml(msg);

            ConfirmationDialog dlg = new ConfirmationDialog();
            dlg.setID(DLG_ID_BUG_REPORT).setIcon(android.R.drawable.ic_menu_help);
            dlg.setTitle(R.string.submit_bug_report).setMessage(text);
            dlg.show(getSupportFragmentManager(), null);
        }
        else
        {
            LogFile.I().delete();
        }
        return crashed;
    }

    /**
     * Paid builds import data exported by another build, for example by the upgrade path in
     * onConfirmed. Settings are restored only after treks were imported.
     */
    private void checkForExportedData()
    {
        if(App.I().isPaidVersion())
        {
            final boolean imported = TreKing.I().mMyTreks.importExported();
            if(imported)
            {
                AndroidUtil.toastS(HomeActivity.this, "Imported Data");

                if(Data.restoreSettings(this, R.string.settings_auto_backup_xml))
                {
                    AndroidUtil.toastS(HomeActivity.this, "Set Settings From Exported Data");
                }
            }
        }
    }

    /**
     * Posting through a Handler created on this thread delays the redirect until the current
     * message is done, so onCreate or the handler finishes before the next screen starts. When the
     * configured start screen is HomeActivity, nothing happens.
     */
    private void checkStartScreen()
    {
        Handler handler = new Handler(new Handler.Callback()
        {
            @Override
            public boolean handleMessage(Message msg)
            {
                Class autoStartCls = TreKingAppSettings.I().getStartScreen();
                if(autoStartCls != HomeActivity.class)
                {
                    HomeActivity.this.startActivity(new Intent(HomeActivity.this, autoStartCls));
                }
                return true;
            }
        });
        handler.sendEmptyMessage(0);
    }

    /**
     * Alerts load newest first by Timestamp. With none stored, the method returns before touching
     * any view, leaving the panel as it already is.
     */
    private void loadStoredDeveloperAlerts()
    {
        Realm realm = Realm.getDefaultInstance();
        RealmResults<DeveloperAlertInfo> storedDeveloperAlerts = realm.where(DeveloperAlertInfo.class).sort("Timestamp", Sort.DESCENDING).findAll();

        if(storedDeveloperAlerts.isEmpty())
            return;

        mDeveloperAlertCountTextView = (TextView) findViewById(R.id.tv_home_developer_alert_count);
        // A single alert needs no page counter, so the count label shows only for two or more
        // alerts.
        mDeveloperAlertCountTextView.setVisibility(storedDeveloperAlerts.size() == 1 ? View.GONE : View.VISIBLE);

        View closeButton = findViewById(R.id.iv_home_developer_alert_close);
        closeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                view.setOnClickListener(null); // prevents double click

                final View alertView = HomeActivity.this.findViewById(R.id.ll_home_alerts);

                // Sliding out first and clearing data when the animation ends keeps the panel
                // visible until it has left the screen.
                Animation animation = AnimationUtils.loadAnimation(HomeActivity.this, R.anim.slide_out_bottom);
                alertView.startAnimation(animation);
                animation.setAnimationListener(new Animation.AnimationListener()
                {
                    @Override
                    public void onAnimationStart(Animation animation)
                    {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation)
                    {
                        alertView.setVisibility(View.GONE);

                        // Deletes every stored alert, so they do not come back on the next create
                        // unless a later fetch stores new ones.
                        Realm r = Realm.getDefaultInstance();
                        r.beginTransaction();
                        r.delete(DeveloperAlertInfo.class);
                        r.commitTransaction();
                        r.close();

                        Analytics.I().trackEvent("Home", "Dismissed Developer Alerts");
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation)
                    {

                    }
                });
            }
        });

        final ViewPager viewPager = (ViewPager) findViewById(R.id.vp_alerts);

        // The results are copied into a plain list before they go to the adapter.
        ArrayList<DeveloperAlertInfo> developerAlerts = new ArrayList<>(storedDeveloperAlerts);
        DeveloperAlertPagerAdapter adapter = new DeveloperAlertPagerAdapter(developerAlerts);
        adapter.setOnDeveloperAlertClickedListener(new DeveloperAlertPagerAdapter.OnDeveloperAlertClickedListener()
        {
            @Override
            public void onDeveloperAlertClicked(DeveloperAlertInfo alert)
            {
                startActivity(WebActivity.getIntent(HomeActivity.this, alert.getUrl(), false));
                Analytics.I().trackEvent("Home", "Clicked Developer Alert", alert.getTitle());
            }
        });
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
                int count = viewPager.getAdapter().getCount();
                // The label flips to the next page once a swipe passes halfway. At position 0 with
                // offset 0.3, 0+(int)1.8 gives page 1; with offset 0.6, (int)2.1 gives page 2.
                String text = getString(R.string.home_developer_alerts_count, position + (int)(positionOffset + 1.5f), count);
                mDeveloperAlertCountTextView.setText(text);
            }

            @Override
            public void onPageSelected(int position) {}

            @Override
            public void onPageScrollStateChanged(int state) {}
        });

        View alertView = findViewById(R.id.ll_home_alerts);
        // The slide-in plays only when the panel is hidden, so reloading after a fetch does not
        // replay it on a panel already showing.
        if(alertView.getVisibility() == View.GONE)
        {
            alertView.setVisibility(View.VISIBLE);

            Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom);
            alertView.startAnimation(animation);
        }

        Analytics.I().trackEvent("Home", "Showed Developer Alerts", String.valueOf(storedDeveloperAlerts.size()));
    }

    /**
     * Confirming this dialog reaches the DLG_ID_VERSION_UPDATE case in onConfirmed, which opens
     * the package page.
     */
    private void showReleaseOutOfDateDialog()
    {
        String dlgMsg;
        dlgMsg = "This version of the application is out of date.";
        dlgMsg += " You should update as soon as possible to ensure you have the";
        dlgMsg += " latest features and bug fixes.\n\nContinuing to run this";
        dlgMsg += " version may lead to some features not working correctly or at all.";
        dlgMsg += "\n\nI'll bug you every week or so until you do.\n\n";
        dlgMsg += "Update now?";

        final ConfirmationDialog dlg = new ConfirmationDialog();
        dlg.setID(DLG_ID_VERSION_UPDATE);
        dlg.setTitle("Warning").setMessage(dlgMsg);
        dlg.setIcon(android.R.drawable.ic_dialog_alert);
        dlg.show(getSupportFragmentManager(), null);
    }

}
