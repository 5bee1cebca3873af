// Stand-in for the Google Play services Drive interface com.google.android.gms.drive.DriveFolder.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.query.Query;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class DriveFolder {

    private final File mDir;

    DriveFolder(File dir) {
        mDir = dir;
    }

    /** The folder's files that pass every filter of the query, in name order. */
    public PendingResult<DriveApi.MetadataBufferResult> queryChildren(GoogleApiClient client, Query query) {
        File[] files = mDir.listFiles(File::isFile);
        List<Metadata> matches = new ArrayList<>();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                Metadata metadata = new Metadata(file);
                if (query.matches(metadata))
                    matches.add(metadata);
            }
        }
        return new PendingResult<>(new DriveApi.MetadataBufferResult(new MetadataBuffer(matches)));
    }

    /**
     * Creates an empty file named by the change set's title (the app passes no contents). Titles
     * are file names here, so an existing file of that title is emptied.
     */
    public PendingResult<DriveFileResult> createFile(GoogleApiClient client, MetadataChangeSet changeSet, DriveContents contents) {
        File file = new File(mDir, changeSet.mTitle);
        try {
            new FileOutputStream(file).close();
        } catch (IOException e) {
            return new PendingResult<>(new DriveFileResult(new Status(8, e.toString()), null));
        }
        return new PendingResult<>(new DriveFileResult(Status.RESULT_SUCCESS, new DriveFile(file)));
    }

    public static final class DriveFileResult implements Result {

        private final Status mStatus;
        private final DriveFile mFile;

        DriveFileResult(Status status, DriveFile file) {
            mStatus = status;
            mFile = file;
        }

        @Override
        public Status getStatus() {
            return mStatus;
        }

        public DriveFile getDriveFile() {
            return mFile;
        }
    }
}
