// Stand-in for the Google Play services Drive class com.google.android.gms.drive.query.Query.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

import java.util.ArrayList;
import java.util.List;

public final class Query {

    private final List<Filter> mFilters;

    private Query(List<Filter> filters) {
        mFilters = filters;
    }

    /** True when the file passes every filter. */
    public boolean matches(Metadata metadata) {
        for (Filter filter : mFilters) {
            if (!filter.matches(metadata))
                return false;
        }
        return true;
    }

    public static final class Builder {

        private final List<Filter> mFilters = new ArrayList<>();

        public Builder() {
        }

        public Builder addFilter(Filter filter) {
            mFilters.add(filter);
            return this;
        }

        public Query build() {
            return new Query(new ArrayList<>(mFilters));
        }
    }
}
