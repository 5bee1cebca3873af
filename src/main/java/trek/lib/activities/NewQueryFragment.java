/*
 * Collects a trip's two endpoints in two input views, then hands a planner query to the host
 * activity. The reverse button swaps the two texts. The go button validates both inputs, builds a
 * TrekPlannerQuery, and reads the departing flag and time from a time picker in the activity. It
 * passes these to the listener, which is the host activity, set in onAttach and cleared in
 * onDetach.
 */
package trek.lib.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import core.lib.analytics.Analytics;

import trek.lib.R;
import trek.lib.app.trekplanner.TrekPlannerInputView;
import trek.lib.hack.TrekPlannerQuery;

public class NewQueryFragment extends Fragment {

    
    /**
     * First endpoint of the query; holds the first TrekPlannerQuery argument and swaps text with
     * mInputViewB on reverse.
     */
    private TrekPlannerInputView        mInputViewA                  = null;
    private TrekPlannerInputView        mInputViewB                  = null;
    /**
     * The host activity, non-null only between onAttach and onDetach.
     */
    private TrekPlannerQueryListener    mListener                    = null;

    @Override public View          onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                                            View v = inflater.inflate(R.layout.frag_new_query, container, false);
                                            this.mInputViewA = (TrekPlannerInputView)v.findViewById(R.id.trek_planner_new_query_input_a);
                                            this.mInputViewB = (TrekPlannerInputView)v.findViewById(R.id.trek_planner_new_query_input_b);
                                            
                                            // Swaps only the raw input text of the two fields.
                                            v.findViewById(R.id.btn_trek_planner_reverse).setOnClickListener(new View.OnClickListener() { 
                                                @Override public void onClick(View v) {
                                                    Analytics.I().trackEvent("Trek Planner", "Clicked Reverse");
                                                    String a = NewQueryFragment.this.mInputViewA.getInputText();
                                                    String b = NewQueryFragment.this.mInputViewB.getInputText();
                                                    NewQueryFragment.this.mInputViewA.setInputText(b); 
                                                    NewQueryFragment.this.mInputViewB.setInputText(a); 
                                                }
                                            });
                                            v.findViewById(R.id.btn_trek_planner_go).setOnClickListener(new View.OnClickListener() { 
                                                @Override public void onClick(View v) {
	                                                Analytics.I().trackEvent("Trek Planner", "Clicked Go");
                                                    // Stops here when either input fails validation,
                                                    // before any query is built.
                                                    if(NewQueryFragment.this.validate() == false) { return; }
                                                    String a = NewQueryFragment.this.mInputViewA.getInputText();
                                                    String b = NewQueryFragment.this.mInputViewB.getInputText();
                                                    TrekPlannerQuery tpq = new TrekPlannerQuery(a, b);
                                                    // The time picker is looked up in the activity's
                                                    // views, not the fragment's, so the host layout must
                                                    // contain it.
                                                    TrekPlannerTimePicker tptp = (TrekPlannerTimePicker)NewQueryFragment.this.getActivity().findViewById(R.id.tptp_trek_planner_new_query);
                                                    // The picker's departing flag is passed on as
                                                    // toDestination.
                                                    boolean toDestination = tptp.isDeparting();
                                                    long timeInMs = tptp.getTime();
                                                    NewQueryFragment.this.mListener.onQueryStarted(tpq, toDestination, timeInMs);
                                                }
                                            });
                                            return v;
                                                                                                                                                    }
    /**
     * The host activity must implement TrekPlannerQueryListener; otherwise the cast throws
     * ClassCastException when the fragment attaches.
     */
    @Override public void          onAttach(Activity activity) {
                                            super.onAttach(activity);
			                                this.mListener = (TrekPlannerQueryListener)activity;
                                                                                                                                                    }
	@Override public void          onDetach() {
		                                    super.onDetach();
		                                    this.mListener = null;
                                                                                                                                                    }

	/**
	 * Calls validateInput on both views even after the first fails, because the call comes before
	 * && valid. Each call also receives the result so far. For example, if A fails, B gets false
	 * and still runs its validation, and the result is false.
	 */
	private boolean                validate() {
	                                        boolean valid = true;
	                                        valid = this.mInputViewA.validateInput(valid) && valid;
	                                        valid = this.mInputViewB.validateInput(valid) && valid;
	                                        return valid;                                                                                               }
}
