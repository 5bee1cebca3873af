/*
 * Android service that owns one Play services client, limited to the Drive app folder, and serves
 * it to in-process clients through a local binder. Client connection callbacks go to a single
 * replaceable listener, which falls back to a no-op listener so callbacks never reach null.
 * Failures are split by whether the last connect was requested by the user and whether Play
 * services offers a resolution. Export and import match local files to app-folder files by title,
 * block on each Drive call with await(), and return a reporter's skipped, failed or success
 * result.
 */
package core.lib.data;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;

import core.lib.App;
import core.lib.FileHelper;
import core.lib.R;
import core.lib.hack.Result;
import core.lib.log.Logger;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class GoogleDriveService extends Service
{
    private static final Logger mLog = Logger.getLogger();

    /**
     * Used whenever no client listener is attached, so callbacks arriving before binding or after
     * unbinding are dropped.
     */
    private final GoogleApiConnectionListener mNullListener = new GoogleApiConnectionListener()
    {
        @Override
        public void onConnectionStarted()
        {

        }

        @Override
        public void onConnectionSucceeded()
        {

        }

        @Override
        public void onConnectionFailed()
        {

        }

        @Override
        public void onConnectionFailed(int errorCode)
        {

        }

        @Override
        public void onConnectionFailed(ConnectionResult result)
        {

        }
    };
    /**
     * Overwritten by each connect call, so only the most recent request decides how a failure is
     * handled.
     */
    private boolean mUserRequestedConnect;

    /**
     * Gives in-process callers a direct reference to this service instance.
     */
    public class GoogleDriveBinder extends Binder
    {
        public GoogleDriveService getService()
        {
            return GoogleDriveService.this;
        }
    }

    private GoogleApiClient mGoogleApiClient;
    private final GoogleApiClient.ConnectionCallbacks mConnectionCallbacks = new GoogleApiClient.ConnectionCallbacks()
    {
        @Override
        public void onConnected(Bundle bundle)
        {
            mLog.D("Connected. Bundle: " + bundle);
            mClientListener.onConnectionSucceeded();
        }

        @Override
        public void onConnectionSuspended(int cause)
        {
            mLog.D("Connection Suspended. Int: " + cause);
            // A suspension is reported the same way as a non-user failure, with no resolution
            // attempt.
            mClientListener.onConnectionFailed();
        }
    };
    private final GoogleApiClient.OnConnectionFailedListener mFailedListener = new GoogleApiClient.OnConnectionFailedListener()
    {
        @Override
        public void onConnectionFailed(ConnectionResult result)
        {
            mLog.D("Failed to connect");
            // User-requested with a resolution goes to the ConnectionResult overload,
            // user-requested without one goes to the error-code overload, and any other failure
            // goes to the no-argument overload.
            if(mUserRequestedConnect)
            {
                if(result.hasResolution())
                {
                    mLog.D("Connection has resolution, going to start link activity");
                    mClientListener.onConnectionFailed(result);
                }
                else
                {
                    mLog.D("Failed to connect and there is no resolution." + result);
                    mClientListener.onConnectionFailed(result.getErrorCode());
                }
            }
            else
            {
                mLog.D("Not triggered by user, not going to try to resolve");
                mClientListener.onConnectionFailed();
            }
        }
    };
    private final IBinder mBinder = new GoogleDriveBinder();
    private GoogleApiConnectionListener mClientListener = mNullListener;


    @Override
    public IBinder onBind(Intent intent)
    {
        return mBinder;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        mLog.D("Initializing client");
        // Adding only the app-folder scope limits file queries and creation to the app's private
        // Drive folder.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Drive.API)
                .addScope(Drive.SCOPE_APPFOLDER)
                .build();
        // Both listeners are registered before the first connect so that its outcome is delivered.
        mGoogleApiClient.registerConnectionFailedListener(mFailedListener);
        mGoogleApiClient.registerConnectionCallbacks(mConnectionCallbacks);
        connect(false);
    }

    @Override
    public void onDestroy()
    {
        mLog.logMethod();
        super.onDestroy();
        // Callbacks are unregistered before disconnecting, so the disconnect no longer reaches any
        // listener.
        mGoogleApiClient.unregisterConnectionCallbacks(mConnectionCallbacks);
        mGoogleApiClient.unregisterConnectionFailedListener(mFailedListener);
        mGoogleApiClient.disconnect();
    }

    public void setGoogleApiClientListener(GoogleApiConnectionListener onConnectionCompleteListener)
    {
        mLog.D("Setting listener to : " + onConnectionCompleteListener);
        // A null argument restores the no-op listener, so callers can detach by passing null.
        mClientListener = onConnectionCompleteListener == null ? mNullListener : onConnectionCompleteListener;
    }

    public void connect(boolean userRequestedConnect)
    {
        mLog.D("Connecting. By user?=" + userRequestedConnect);
        mClientListener.onConnectionStarted();
        // Recorded before connect() because the outcome arrives later through the registered
        // callbacks, which read this flag.
        mUserRequestedConnect = userRequestedConnect;
        mGoogleApiClient.connect();
    }

    public void disconnect(boolean clearAccount)
    {
        mLog.D("Disconnecting. Clear account too?=" + clearAccount);
        if(clearAccount)
        {
            // Clearing the default account means a later user-requested connect has to pick an
            // account again; the disconnect below runs in both cases.
            mGoogleApiClient.clearDefaultAccountAndReconnect();
        }
        mGoogleApiClient.disconnect();
    }

    public boolean isEnabled()
    {
        // The null check covers calls made before onCreate has built the client.
        boolean enabled = mGoogleApiClient != null && mGoogleApiClient.isConnected();
        mLog.D("Enabled?=" + enabled);
        return enabled;
    }

    public Result<Void> exportFile(CloudStore.FileInfo localFile, String destinationFolderName)
    {
        mLog.D("Uploading " + localFile + " for " + destinationFolderName);
        ExportResultReporter resultReporter = new ExportResultReporter();
        // A missing local file is reported as skipped without contacting Drive.
        if(!localFile.getLocalFile().exists())
        {
            return resultReporter.getSkippedResult();
        }
        try
        {
            // The file is matched by title; the first export creates it, and later exports
            // overwrite that same file.
            DriveFile file = openDriveFile(localFile.getDestinationFileName());
            if(file == null)
            {
                file = createDriveFile(localFile.getDestinationFileName());
            }
            // Opened write-only, so the committed contents replace whatever the file held before.
            DriveApi.DriveContentsResult contentsResult = file.open(mGoogleApiClient,
                    DriveFile.MODE_WRITE_ONLY, null).await();
            DriveContents contents = contentsResult.getDriveContents();
            InputStream input = new FileInputStream(localFile.getLocalFile());
            OutputStream output = contents.getOutputStream();
            FileHelper.copy(input, output, 1024);
            // The commit status decides between success and a failure carrying the status message.
            Status status = contents.commit(mGoogleApiClient, null).await();
            if(status.isSuccess())
            {
                return resultReporter.getSuccessResult(destinationFolderName);
            }
            else
            {
                return resultReporter.getFailedResult(status.getStatusMessage());
            }
        }
        catch(Exception e)
        {
            return resultReporter.getSkippedResult();
        }
    }

    public Result<Void> importFile(CloudStore.FileInfo localFile, String sourceFolderName)
    {
        mLog.D("Downloading " + localFile + " for " + sourceFolderName);
        ImportResultReporter resultReporter = new ImportResultReporter();
        DriveFile file = openDriveFile(localFile.getDestinationFileName());
        if(file == null)
        {
            // A file that is absent from the app folder is reported as skipped, leaving the local
            // file untouched.
            return resultReporter.getSkippedResult();
        }
        DriveApi.DriveContentsResult contentsResult = file.open(mGoogleApiClient, DriveFile.MODE_READ_ONLY, null).await();
        if(!contentsResult.getStatus().isSuccess())
        {
            // A failed open returns the Drive status message as the failure reason.
            return resultReporter.getFailedResult(contentsResult.getStatus().getStatusMessage());
        }
        DriveContents contents = contentsResult.getDriveContents();
        InputStream input = contents.getInputStream();
        boolean copySuccessful = FileHelper.copy(input, localFile.getLocalFile(), 1024);
        if(copySuccessful)
        {
            return resultReporter.getSuccessResult(sourceFolderName);
        }
        else
        {
            // A failed local copy is reported with a message taken from the app's string
            // resources.
            return resultReporter.getFailedResult(App.I().getString(R.string.import_result_failed_to_copy));
        }
    }

    private DriveFile openDriveFile(String fileName)
    {
        mLog.D("Opening " + fileName);
        Query.Builder queryBuilder = new Query.Builder();
        queryBuilder.addFilter(Filters.eq(SearchableField.TITLE, fileName));
        Query query = queryBuilder.build();
        // Searches only the direct children of the app folder for an exact title match; if several
        // files share the title, the first is used.
        DriveApi.MetadataBufferResult results = Drive.DriveApi.getAppFolder(mGoogleApiClient).queryChildren(mGoogleApiClient, query).await();
        MetadataBuffer metadataBuffer = results.getMetadataBuffer();
        if(metadataBuffer.getCount() == 0)
        {
            // The metadata buffer is released on both return paths.
            metadataBuffer.release();
            return null;
        }
        DriveId driveId = metadataBuffer.get(0).getDriveId();
        metadataBuffer.release();
        return driveId.asDriveFile();
    }

    private DriveFile createDriveFile(String fileName)
    {
        mLog.D("Creating " + fileName);
        MetadataChangeSet.Builder metadata = new MetadataChangeSet.Builder();
        metadata.setTitle(fileName);
        // Every created file gets the text/xml MIME type, whatever its name.
        metadata.setMimeType("text/xml");
        MetadataChangeSet set = metadata.build();
        // Passing null contents creates an empty file, which exportFile then writes.
        DriveFolder.DriveFileResult driveFileResult = Drive.DriveApi.getAppFolder(mGoogleApiClient).createFile(mGoogleApiClient, set, null).await();
        return driveFileResult.getDriveFile();
    }

    /**
     * Three failure overloads: no arguments for non-user failures and suspensions, an error code
     * for user-requested failures without a resolution, and a ConnectionResult for user-requested
     * failures that have one.
     */
    public interface GoogleApiConnectionListener
    {
        void onConnectionStarted();

        void onConnectionSucceeded();

        void onConnectionFailed();

        void onConnectionFailed(int errorCode);

        void onConnectionFailed(ConnectionResult result);
    }
}
