// Stand-in for the Google Play services Drive class com.google.android.gms.drive.query.SearchableField.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.metadata.SearchableMetadataField;

public final class SearchableField {

    public static final SearchableMetadataField<String> TITLE = new SearchableMetadataField<>("title");

    private SearchableField() {
    }
}
