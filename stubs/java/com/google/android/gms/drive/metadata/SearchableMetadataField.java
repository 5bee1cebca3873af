// Stand-in for the Google Play services Drive interface com.google.android.gms.drive.metadata.SearchableMetadataField.
package com.google.android.gms.drive.metadata;

public final class SearchableMetadataField<T> {

    private final String mName;

    public SearchableMetadataField(String name) {
        mName = name;
    }

    @Override
    public String toString() {
        return mName;
    }
}
