// Stand-in for the Google Play services Drive class com.google.android.gms.drive.Metadata.
package com.google.android.gms.drive;

import java.io.File;

public final class Metadata {

    private final File mFile;

    Metadata(File file) {
        mFile = file;
    }

    public DriveId getDriveId() {
        return new DriveId(mFile);
    }

    public String getTitle() {
        return mFile.getName();
    }
}
