// Stand-in for the Google Play services Drive interface com.google.android.gms.drive.DriveApi.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.File;

/**
 * The app folder is a local folder: the system property stubs.drive.dir, by default
 * stubs-drive under java.io.tmpdir. Each file in it is a Drive file whose title is its name.
 */
public final class DriveApi {

    DriveApi() {
    }

    public DriveFolder getAppFolder(GoogleApiClient client) {
        File dir = new File(System.getProperty("stubs.drive.dir", new File(System.getProperty("java.io.tmpdir"), "stubs-drive").getPath()));
        dir.mkdirs();
        return new DriveFolder(dir);
    }

    public static final class DriveContentsResult implements Result {

        private final Status mStatus;
        private final DriveContents mContents;

        DriveContentsResult(Status status, DriveContents contents) {
            mStatus = status;
            mContents = contents;
        }

        @Override
        public Status getStatus() {
            return mStatus;
        }

        public DriveContents getDriveContents() {
            return mContents;
        }
    }

    public static final class MetadataBufferResult implements Result {

        private final MetadataBuffer mBuffer;

        MetadataBufferResult(MetadataBuffer buffer) {
            mBuffer = buffer;
        }

        @Override
        public Status getStatus() {
            return Status.RESULT_SUCCESS;
        }

        public MetadataBuffer getMetadataBuffer() {
            return mBuffer;
        }
    }
}
