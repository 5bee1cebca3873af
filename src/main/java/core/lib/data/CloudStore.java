/*
 * Base class for a cloud backend. A backend reports its link and sync state, handles the steps of
 * linking an account, and moves single files in or out. exportFiles and importFiles run the
 * per-file abstract methods over a list, and the two events let views track state changes fired by
 * subclasses. FileInfo pairs a local file with the file name used at the destination.
 */
package core.lib.data;

import android.app.Activity;

import core.lib.Event;
import core.lib.hack.Result;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class CloudStore
{
    public static final int RESULT_SKIPPED = 1;

    /**
     * File information used as the DTO for importing and exporting to and from cloud stores
     */
    public static final class FileInfo
    {
        private File mLocalFile;
        private String mDestinationFileName;

        public FileInfo(File localFile, String destinationFileName)
        {
            mLocalFile = localFile;
            mDestinationFileName = destinationFileName;
        }

        public File getLocalFile()
        {
            return mLocalFile;
        }

        public String getDestinationFileName()
        {
            return mDestinationFileName;
        }

        @Override
        public String toString()
        {
            return mLocalFile.toString() + " => " + mDestinationFileName;
        }
    }

    public abstract String getName();

    public abstract boolean isEnabled();
    public abstract boolean isSyncing();
    public abstract void onActivityStarted(Activity activity);
    public abstract void onActivityStopped(Activity activity);
    public abstract void onAccountLinkStarted(Activity activity);
    public abstract void onAccountLinked();
    public abstract void onAccountLinkCanceled();
    public abstract void unlinkAccount();

    /**
     * Calls exportFile once per entry, in order, so results match files one to one. An empty list
     * gives an empty list, and a failed Result does not stop the files after it.
     */
    public List<Result<Void>> exportFiles(List<FileInfo> files)
    {
        List<Result<Void>> results = new ArrayList<>();
        for (FileInfo file : files)
        {
            results.add(exportFile(file));
        }

        return results;
    }

    /**
     * Same per-file loop as exportFiles, but calls importFile.
     */
    public List<Result<Void>> importFiles(List<FileInfo> files)
    {
        List<Result<Void>> results = new ArrayList<>();
        for (FileInfo file : files)
        {
            results.add(importFile(file));
        }

        return results;
    }

    /**
     * Subclasses fire these with the new state. CloudStoreView subscribes to both to refresh its
     * controls.
     */
    public Event<Boolean> EvEnabledStateChanged = new Event<>();
    public Event<Boolean> EvSyncStatusChanged = new Event<>();

    public abstract Result<Void> exportFile(FileInfo file);
    public abstract Result<Void> importFile(FileInfo file);
}
