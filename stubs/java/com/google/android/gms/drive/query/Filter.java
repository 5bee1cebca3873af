// Stand-in for the Google Play services Drive interface com.google.android.gms.drive.query.Filter.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.metadata.SearchableMetadataField;

/** A field-equals-value test; the title is the only searchable field here. */
public final class Filter {

    private final SearchableMetadataField<?> mField;
    private final Object mValue;

    Filter(SearchableMetadataField<?> field, Object value) {
        mField = field;
        mValue = value;
    }

    boolean matches(Metadata metadata) {
        return mField == SearchableField.TITLE && mValue.equals(metadata.getTitle());
    }
}
