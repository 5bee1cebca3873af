// Stand-in for the Google Play services Drive class com.google.android.gms.drive.DriveId.
package com.google.android.gms.drive;

import java.io.File;

public final class DriveId {

    private final File mFile;

    DriveId(File file) {
        mFile = file;
    }

    public DriveFile asDriveFile() {
        return new DriveFile(mFile);
    }
}
