/*
 * A CloudStore that uses the Dropbox v2 API. The account counts as linked exactly when a non-empty
 * auth token is saved in AppSettings. onAccountLinkStarted opens the OAuth screen, and the next
 * onActivityStarted copies any token the SDK obtained into settings and fires the event if the
 * linked state changed. Each export or import builds a new client from the saved token, uses "/"
 * plus the destination name as the remote path, and returns a reporter-built Result instead of
 * throwing. isSyncing is always false.
 */
package core.lib.data;

import android.app.Activity;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.android.AuthActivity;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.DownloadErrorException;
import com.dropbox.core.v2.files.UploadBuilder;
import com.dropbox.core.v2.files.WriteMode;

import core.lib.App;
import core.lib.R;
import core.lib.hack.Result;
import core.lib.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class Dropbox extends CloudStore
{
    private static final Logger mLog = Logger.getLogger();

    @Override
    public String getName() { return "Dropbox"; }

    public Dropbox()
    {
        mLog.D(this + " initialized");
    }

    //region Account Link Flow
    @Override
    public void onActivityStarted(Activity activity)
    {
        mLog.logMethod(this);

        // This is where a token from a finished OAuth flow is picked up, when the linking activity
        // becomes visible again.
        updateAuthToken();
    }

    @Override
    public void onActivityStopped(Activity activity)
    {
        mLog.logMethod(this);
    }

    @Override
    public void onAccountLinkStarted(Activity activity)
    {
        Auth.startOAuth2Authentication(activity, App.I().getString(R.string.dropbox_app_key));
    }

    @Override
    public void onAccountLinked()
    {
        // Fires true whatever token is saved, then the current sync state.
        EvEnabledStateChanged.fire(true);
        EvSyncStatusChanged.fire(isSyncing());
    }

    @Override
    public void onAccountLinkCanceled()
    {
    }

    @Override
    public void unlinkAccount()
    {
        // Clears the SDK's static auth result together with the saved token. The event then
        // carries false, since isEnabled sees no token.
        AuthActivity.result = null;
        AppSettings.I().setDropBoxAuthToken(null);
        EvEnabledStateChanged.fire(isEnabled());
    }
    //endregion

    @Override
    public Result<Void> exportFile(FileInfo file)
    {
        mLog.logMethod(this);
        ExportResultReporter reporter = new ExportResultReporter();
        try
        {
            DbxClientV2 client = getClient();
            // For example, "AppSettings.xml" becomes "/AppSettings.xml".
            String dropboxFileName = "/" + file.getDestinationFileName();

            UploadBuilder ub = client.files().uploadBuilder(dropboxFileName);
            // An existing remote file with the same path is replaced.
            ub.withMode(WriteMode.OVERWRITE);

            // A local file that does not exist gives a skipped result instead of a failure.
            if (file.getLocalFile().exists())
            {
                try (FileInputStream in = new FileInputStream(file.getLocalFile()))
                {
                    ub.uploadAndFinish(in);
                }
                return reporter.getSuccessResult(getName());
            }
            else
            {
                return reporter.getSkippedResult();
            }
        }
        catch (Exception e)
        {
            mLog.X("Failed to upload file " + file, e);
            // Any exception, from building the client to the upload itself, becomes a failed
            // Result holding its toString.
            return reporter.getFailedResult(e.toString());
        }
    }

    @Override
    public Result<Void> importFile(FileInfo file)
    {
        mLog.logMethod(this);
        ImportResultReporter reporter = new ImportResultReporter();
        try
        {
            DbxClientV2 client = getClient();
            String dropboxFileName = "/" + file.getDestinationFileName();
            // Downloaded in full before the local file is opened, so a missing remote file or a
            // failed download leaves the local file as it was.
            ByteArrayOutputStream downloaded = new ByteArrayOutputStream();
            client.files().downloadBuilder(dropboxFileName).download(downloaded);
            try (FileOutputStream out = new FileOutputStream(file.getLocalFile()))
            {
                downloaded.writeTo(out);
            }
            return reporter.getSuccessResult(getName());
        }
        catch (DownloadErrorException e)
        {
            // A remote file that is not found gives a skipped result. Any other download error
            // counts as a failure.
            if (e.errorValue.getPathValue().isNotFound())
            {
                mLog.I(file.getDestinationFileName() + " did not exist for downloading");
                return reporter.getSkippedResult();
            }
            else
            {
                mLog.X("Failed to download file " + file, e);
                return reporter.getFailedResult(e.toString());
            }
        }
        catch (Exception e)
        {
            mLog.X("Failed to download file " + file, e);
            return reporter.getFailedResult(e.toString());
        }
    }

    @Override
    public boolean isEnabled()
    {
        mLog.logMethod(this);

        // The saved token is read on every call, so linking or unlinking takes effect at once.
        return !TextUtils.isEmpty(AppSettings.I().getDropboxAuthToken());
    }

    @Override
    public boolean isSyncing()
    {
        mLog.logMethod(this);

        return false;
    }

    @NonNull
    private DbxClientV2 getClient()
    {
        // The user agent is "<app name>/<version string>".
        String userAgent = App.I().getName() + "/" + App.I().getVersionString();
        DbxRequestConfig config = new DbxRequestConfig(userAgent);
        return new DbxClientV2(config, AppSettings.I().getDropboxAuthToken());
    }

    private void updateAuthToken()
    {
        // The state is captured before the token is updated, so the check below fires the event
        // only when linking actually changes it.
        boolean enabled = isEnabled();

        // An empty SDK token means no link has just completed, so the saved token stays as it is.
        if (!TextUtils.isEmpty(Auth.getOAuth2Token()))
        {
            AppSettings.I().setDropBoxAuthToken(Auth.getOAuth2Token());
        }

        if(enabled != isEnabled()) { EvEnabledStateChanged.fire(isEnabled()); }
    }
}
