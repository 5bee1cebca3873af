// Stand-in for the Google Play services Drive class com.google.android.gms.drive.MetadataBuffer.
package com.google.android.gms.drive;

import java.util.ArrayList;
import java.util.List;

public final class MetadataBuffer {

    private final List<Metadata> mItems;

    MetadataBuffer(List<Metadata> items) {
        mItems = new ArrayList<>(items);
    }

    public int getCount() {
        return mItems.size();
    }

    public Metadata get(int index) {
        return mItems.get(index);
    }

    /** Nothing is held outside this object, so releasing only empties it. */
    public void release() {
        mItems.clear();
    }
}
