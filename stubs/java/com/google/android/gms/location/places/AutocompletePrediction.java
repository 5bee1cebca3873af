// Stand-in for the Google Play services Places interface com.google.android.gms.location.places.AutocompletePrediction.
package com.google.android.gms.location.places;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.CharacterStyle;

import java.util.Locale;

/** A place from the stand-in's list that matched the typed text. */
public final class AutocompletePrediction {

    private final String mFullText;
    private final String mQuery;

    AutocompletePrediction(String fullText, String query) {
        mFullText = fullText;
        mQuery = query;
    }

    /** The place's name and address, with each occurrence of the typed text in the given style. */
    public CharSequence getFullText(CharacterStyle matchStyle) {
        if (matchStyle == null || mQuery.isEmpty())
            return mFullText;
        SpannableString text = new SpannableString(mFullText);
        String lower = mFullText.toLowerCase(Locale.US);
        String query = mQuery.toLowerCase(Locale.US);
        for (int i = lower.indexOf(query); i >= 0; i = lower.indexOf(query, i + query.length()))
            text.setSpan(CharacterStyle.wrap(matchStyle), i, i + query.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return text;
    }

    /** Predictions are immutable here, so a frozen one is the same object. */
    public AutocompletePrediction freeze() {
        return this;
    }
}
