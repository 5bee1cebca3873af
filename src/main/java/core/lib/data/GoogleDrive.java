/*
 * Bridges the app's cloud-store interface to a bound Drive service and turns the service's
 * connection events into enabled-state and syncing-status events. Each started activity binds the
 * service, and the activity is kept only until it stops, as the host for Play services error
 * dialogs and resolution screens. After an account is linked, failed connects are retried every
 * 500 ms until one succeeds; a later failure just ends syncing and reports the store as disabled.
 * Single-file transfers are forwarded to the bound service, while the batch methods also start the
 * service for the length of the batch so it keeps running even if no activity stays bound.
 */
package core.lib.data;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import core.lib.App;
import core.lib.hack.Result;
import core.lib.log.Logger;

import java.util.List;

/**
 * Connects to Google Drive
 */
public class GoogleDrive extends CloudStore
{
    private static final Logger mLog = Logger.getLogger();

    /**
     * Set once the bind completes and cleared on disconnect, so every method that dereferences it
     * without a check needs a bound service.
     */
    private GoogleDriveService mService;
    /**
     * Non-null only between onActivityStarted and onActivityStopped; used as the host for error
     * dialogs and resolution screens.
     */
    private Activity mActivity;

    /**
     * Receives the service's connection events while this store is attached and maps them to
     * syncing status and enabled events.
     */
    private final GoogleDriveService.GoogleApiConnectionListener mListener = new GoogleDriveService.GoogleApiConnectionListener()
    {
        @Override
        public void onConnectionStarted()
        {
            mLog.logMethod();
            setSyncing(true);
            // Enabled is reported as true while connecting, even though isEnabled still returns
            // false until the client is connected.
            EvEnabledStateChanged.fire(true);
        }

        @Override
        public void onConnectionSucceeded()
        {
            mLog.logMethod();
            // The initial connect is done, so a later suspension or failure is reported.
            mIsDoingInitialConnect = false;
            setSyncing(false);
            EvEnabledStateChanged.fire(true);
        }

        @Override
        public void onConnectionFailed()
        {
            mLog.logMethod();
            // The flag stays true until a connect succeeds, so during the initial connect every
            // failure or suspension schedules another non-user connect 500 ms later on the current
            // thread's looper.
            if(mIsDoingInitialConnect)
            {
                mLog.D("Doing initial connect, continuing to try...");
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // A non-user connect means a failure is not sent to the resolution or
                        // error-dialog paths again.
                        mService.connect(false);
                    }
                }, 500);
            }
            else
            {
                mLog.D("Failed likely due to not being signed in, done.");
                setSyncing(false);
                EvEnabledStateChanged.fire(false);
            }
        }

        @Override
        public void onConnectionFailed(int errorCode)
        {
            // Reached for a user-requested connect whose failure has no resolution; shows Play
            // services' error dialog for that code over the current activity.
            GooglePlayServicesUtil.showErrorDialogFragment(errorCode, mActivity, 0);
        }

        @Override
        public void onConnectionFailed(ConnectionResult result)
        {
            try
            {
                // Reached for a user-requested connect whose failure has a resolution; starts it
                // from the current activity with request code 0.
                result.startResolutionForResult(mActivity, 0);
            }
            catch(IntentSender.SendIntentException e)
            {
                mLog.X("Exception starting resolution for " + result, e);
            }
        }
    };

    private final ServiceConnection mServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            mLog.D("Component: " + componentName + ", Binder: " + iBinder);
            GoogleDriveService.GoogleDriveBinder binder = (GoogleDriveService.GoogleDriveBinder) iBinder;
            // The binder cast holds because the service returns its own in-process binder.
            mService = binder.getService();
            mService.setGoogleApiClientListener(mListener);
            // The service already began a connect in its onCreate, before this listener was
            // attached, so the current state is broadcast here to bring observers up to date.
            EvEnabledStateChanged.fire(isEnabled());
            EvSyncStatusChanged.fire(isSyncing());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            mLog.D("Component: " + componentName);
            mService.setGoogleApiClientListener(null);
            mService = null;
        }
    };
    /**
     * True from onAccountLinked until the first successful connect; while true, failures cause
     * retries instead of disabling the store.
     */
    private boolean mIsDoingInitialConnect = false;
    /**
     * Changed only through setSyncing, so an event fires only when the value actually changes.
     */
    private boolean mIsSyncing = false;

    @Override
    public void onActivityStarted(Activity activity)
    {
        mLog.logMethod();
        mActivity = activity;
        // BIND_AUTO_CREATE creates the service if it is not running, and its onCreate starts a
        // non-user connect.
        mActivity.bindService(getServiceIntent(), mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onActivityStopped(Activity activity)
    {
        mLog.logMethod(this);
        // The listener is detached before unbinding so that later service callbacks no longer
        // reach this store. The service is null if it was never bound or has disconnected.
        if(mService != null)
        {
            mService.setGoogleApiClientListener(null);
        }
        mActivity.unbindService(mServiceConnection);
        mActivity = null;
    }

    @Override
    public void onAccountLinkStarted(Activity activity)
    {
        mLog.logMethod();
        // A user-requested connect lets a failure reach the resolution screen or the error dialog.
        mService.connect(true);
    }

    @Override
    public void onAccountLinked()
    {
        mLog.logMethod();
        // Set before connecting so that a failure of this connect enters the retry path.
        mIsDoingInitialConnect = true;
        mService.connect(false);
    }

    @Override
    public void onAccountLinkCanceled()
    {
        mLog.logMethod();
        setSyncing(false);
        EvEnabledStateChanged.fire(false);
    }

    @Override
    public void unlinkAccount()
    {
        mLog.logMethod();
        // Passing true also clears the client's chosen account.
        mService.disconnect(true);
        EvEnabledStateChanged.fire(false);
    }

    @Override
    public Result<Void> exportFile(FileInfo localFileStream)
    {
        // The store name is passed as the folder name that the service's result reports use.
        return mService.exportFile(localFileStream, getName());
    }

    @Override
    public Result<Void> importFile(FileInfo localFileStream)
    {
        return mService.importFile(localFileStream, getName());
    }

    @Override
    public boolean isEnabled()
    {
        mLog.logMethod(this);
        mLog.D("Service currently=" + mService);
        // Enabled requires both a bound service and a connected client.
        return (mService != null && mService.isEnabled());
    }

    @Override
    public boolean isSyncing()
    {
        return mIsSyncing;
    }

    @Override
    public List<Result<Void>> exportFiles(List<FileInfo> files)
    {
        // Starting the service for the whole batch keeps it alive across the per-file calls; it is
        // stopped again once all results are collected.
        App.I().startService(getServiceIntent());
        List<Result<Void>> results = super.exportFiles(files);
        App.I().stopService(getServiceIntent());
        return results;
    }

    @Override
    public List<Result<Void>> importFiles(List<FileInfo> files)
    {
        App.I().startService(getServiceIntent());
        List<Result<Void>> results = super.importFiles(files);
        App.I().stopService(getServiceIntent());
        return results;
    }

    private Intent getServiceIntent()
    {
        return new Intent(App.I(), GoogleDriveService.class);
    }

    private void setSyncing(boolean syncing)
    {
        // Repeated calls with the same value log only; for example, setSyncing(true) twice fires
        // one event.
        if(syncing != mIsSyncing)
        {
            mLog.D("Updating syncing status to " + syncing);
            mIsSyncing = syncing;
            EvSyncStatusChanged.fire(mIsSyncing);
        }
        else
        {
            mLog.D("Sync status " + syncing + " did not change");
        }
    }

    @Override
    public String getName()
    {
        return "Google Drive";
    }
}
