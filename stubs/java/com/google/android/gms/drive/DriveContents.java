// Stand-in for the Google Play services Drive interface com.google.android.gms.drive.DriveContents.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Reads come from the file; writes are held until commit() writes them to the file. */
public final class DriveContents {

    private final File mFile;
    private final ByteArrayOutputStream mWritten = new ByteArrayOutputStream();

    DriveContents(File file) {
        mFile = file;
    }

    public InputStream getInputStream() {
        try {
            return new FileInputStream(mFile);
        } catch (FileNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public OutputStream getOutputStream() {
        return mWritten;
    }

    /**
     * Ignores the change set; the library also applies its metadata, such as a new title, on
     * commit.
     */
    public PendingResult<Status> commit(GoogleApiClient client, MetadataChangeSet changeSet) {
        try (FileOutputStream out = new FileOutputStream(mFile)) {
            mWritten.writeTo(out);
        } catch (IOException e) {
            return new PendingResult<>(new Status(8, e.toString()));
        }
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }
}
