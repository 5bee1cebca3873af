/*
 * Compound input field for the trip planner, made of a button and an autocomplete text box. The
 * box suggests saved query history from Realm together with place predictions from the Google
 * Places geo-data API. The Places client is built on the first attach, connected on every attach
 * and disconnected on detach. The adapter's filter uses this client on the filter thread. Typing
 * runs performFiltering, which blocks on a Places request inside a fixed bounding box.
 * publishResults then reloads matching history, copies the predictions and refreshes the list,
 * with history rows first.
 */
package trek.lib.app.trekplanner;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import core.lib.App;
import core.lib.log.Logger;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;

import trek.lib.R;

public class TrekPlannerInputView extends FrameLayout {

    private static final Logger sLog = Logger.getLogger();

    private Button                mButton;
    private AutoCompleteTextView  mInputView;
    /**
     * Built once, on the first attach, and reused on later attaches.
     */
    private GoogleApiClient       mGoogleApiClient;


    public TrekPlannerInputView(Context context) {
        this(context, null);
    }

    public TrekPlannerInputView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TrekPlannerInputView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // attachToRoot is true, so the children belong to this FrameLayout before the findViewById
        // calls below.
        LayoutInflater.from(context).inflate(R.layout.trek_planner_new_query_input, this, true);

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.TrekPlannerInputView);
        try {
            mButton = (Button) findViewById(R.id.btn_trek_planner_input);
            mButton.setText(array.getText(R.styleable.TrekPlannerInputView_inputButtonLabel));

            mInputView = (AutoCompleteTextView) findViewById(R.id.actc_trek_planner_input);
            mInputView.setText(array.getText(R.styleable.TrekPlannerInputView_inputText));
            mInputView.setHint(array.getText(R.styleable.TrekPlannerInputView_inputHint));

            // In layout-editor preview, the click listeners, the adapter and the free-version lock
            // are not set up.
            if (!isInEditMode()) {
                initializeControls();
            }
        } finally {
            array.recycle();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(getContext())
                    .addApi(Places.GEO_DATA_API)
                    .build();
        }

        // Connect runs on every attach and is paired with the disconnect in onDetachedFromWindow.
        mGoogleApiClient.connect();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        mGoogleApiClient.disconnect();
    }

    public String getInputText() {
        return mInputView.getText().toString();
    }

    public void setInputText(CharSequence text) {
        mInputView.setText(text);
    }

    /**
     * Returns false and shows the required-field error when the text is empty, and moves focus to
     * the field if requested. Otherwise it clears any earlier error and returns true.
     */
    public boolean validateInput(boolean requestFocus) {
        boolean passed = true;

        if (TextUtils.isEmpty(mInputView.getText().toString())) {
            mInputView.setError(getResources().getString(R.string.missing_required_field));
            if (requestFocus) {
                mInputView.requestFocus();
            }
            passed = false;
        } else {
            mInputView.setError(null);
        }

        return passed;
    }

    private void initializeControls() {
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Fills the field with the my_location string resource.
                mInputView.setText(R.string.my_location);
            }
        });

        mInputView.setAdapter(new AutocompleteAdapter());
        mInputView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // After a suggestion is picked, focus moves to the next focusable view below, if
                // there is one.
                View nextView = mInputView.focusSearch(View.FOCUS_DOWN);

                if (nextView != null) {
                    nextView.requestFocus();
                }
            }
        });

        // In the free version the field cannot be edited or focused, so only the button can fill
        // it.
        if (App.I().isFreeVersion()) {
            mInputView.setEnabled(false);
            mInputView.setFocusable(false);
            mInputView.setFocusableInTouchMode(false);
            mInputView.clearFocus();
        }
    }

    /**
     * Positions 0 to h-1 are history entries and the rest are predictions. For example, with 3
     * history entries and 5 predictions, getCount is 8 and position 4 maps to prediction index 1.
     */
    private class AutocompleteAdapter extends BaseAdapter implements Filterable {

        private static final int TYPE_HISTORY     = 0;
        private static final int TYPE_PREDICTION  = 1;

        /**
         * Passed to getFullText so the parts of a prediction that match the query are shown in
         * bold.
         */
        private final CharacterStyle mHighlightStyle;
        /**
         * Both lists are replaced, not changed in place, each time publishResults runs.
         */
        private List<QueryHistoryInfo>         mHistoryEntries;
        private List<AutocompletePrediction>   mPredictions;

        public AutocompleteAdapter() {
            mHighlightStyle = new StyleSpan(Typeface.BOLD);
            mHistoryEntries = new ArrayList<>();
            mPredictions = new ArrayList<>();
        }

        @Override
        public int getCount() {
            return mHistoryEntries.size() + mPredictions.size();
        }

        @Override
        public Object getItem(int position) {
            switch (getItemViewType(position)) {
                case TYPE_HISTORY: {
                    return mHistoryEntries.get(position).getQueryString();
                }
                case TYPE_PREDICTION: {
                    // Subtracting the history count turns the list position into an index into
                    // mPredictions.
                    int index = position - mHistoryEntries.size();
                    return mPredictions.get(index).getFullText(mHighlightStyle);
                }
            }
            // Reached only if getItemViewType returned a value other than the two types; it never
            // does.
            return null;
        }

        @Override
        public long getItemId(int position) {
            // IDs are just positions, so they change whenever the list is refreshed.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                // Both row types share one layout; only the icon differs between history and
                // prediction rows.
                convertView = inflater.inflate(R.layout.trek_planner_query_input_history_item, parent, false);
            }

            ImageView icon = convertView.findViewById(android.R.id.icon);
            icon.setImageResource(getItemViewType(position) == TYPE_HISTORY ? R.drawable.ic_restore_white_24dp : R.drawable.ic_place_white_24dp);

            TextView textView = convertView.findViewById(android.R.id.text1);
            textView.setText((CharSequence)getItem(position));

            return convertView;
        }

        @Override
        public int getViewTypeCount() {
            // Must match the two TYPE_ constants that getItemViewType returns.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return position < mHistoryEntries.size() ? TYPE_HISTORY : TYPE_PREDICTION;
        }

        @Override
        public Filter getFilter() {
            return new Filter() {

                @Override
                protected FilterResults performFiltering(CharSequence charSequence) {
                    // A null constraint returns no results, and publishResults then queries
                    // history with an empty string.
                    if (charSequence == null) {
                        return null;
                    }

                    // These corners form the bounds passed to the prediction request; the filter
                    // argument is null.
                    LatLng southwest = new LatLng(41.29904, -88.71844);
                    LatLng northeast = new LatLng(41.62238, -87.72305);
                    LatLngBounds bounds = new LatLngBounds(southwest, northeast);
                    PendingResult<AutocompletePredictionBuffer> pendingResult = Places.GeoDataApi.getAutocompletePredictions(
                            mGoogleApiClient,
                            charSequence.toString(),
                            bounds, null);
                    // await blocks until the request finishes; performFiltering runs on Filter's
                    // worker thread, so the UI thread is not held up.
                    AutocompletePredictionBuffer predictions = pendingResult.await();
                    Status status = predictions.getStatus();
                    // On success, the buffer is handed to publishResults, which releases it; on
                    // failure, it is released here and null is returned.
                    if (status.isSuccess()) {
                        FilterResults filterResults = new FilterResults();
                        filterResults.values = predictions;
                        filterResults.count = predictions.getCount();
                        return filterResults;
                    } else {
                        sLog.E("Failed to get results: " + status.getStatusMessage());
                        predictions.release();
                    }
                    return null;
                }

                @Override
                protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                    String query = charSequence == null ? "" : charSequence.toString();
                    Realm realm = Realm.getDefaultInstance();
                    // Case-insensitive substring match on the query text, with the newest searches
                    // first.
                    RealmResults<QueryHistoryInfo> results = realm.where(QueryHistoryInfo.class)
                            .contains("queryString", query, Case.INSENSITIVE)
                            .sort("searchDate", Sort.DESCENDING)
                            .findAll();
                    mHistoryEntries = new ArrayList<>(results);
                    mPredictions = new ArrayList<>();

                    if (filterResults != null) {
                        AutocompletePredictionBuffer buffer = (AutocompletePredictionBuffer) filterResults.values;
                        for (AutocompletePrediction prediction : buffer) {
                            // freeze copies each prediction so it stays usable after the buffer is
                            // released just below.
                            mPredictions.add(prediction.freeze());
                        }
                        buffer.release();
                    }

                    // Refreshes the dropdown with the new history and prediction rows.
                    notifyDataSetChanged();
                }
            };
        }
    }

}
