// Stand-in for the Google Play services Drive class com.google.android.gms.drive.MetadataChangeSet.
package com.google.android.gms.drive;

public final class MetadataChangeSet {

    final String mTitle;
    /**
     * createFile here reads only the title; the mime type is stored unused.
     */
    final String mMimeType;

    private MetadataChangeSet(String title, String mimeType) {
        mTitle = title;
        mMimeType = mimeType;
    }

    public static final class Builder {

        private String mTitle;
        private String mMimeType;

        public Builder() {
        }

        public Builder setTitle(String title) {
            mTitle = title;
            return this;
        }

        public Builder setMimeType(String mimeType) {
            mMimeType = mimeType;
            return this;
        }

        public MetadataChangeSet build() {
            return new MetadataChangeSet(mTitle, mMimeType);
        }
    }
}
