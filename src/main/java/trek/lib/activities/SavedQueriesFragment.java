/*
 * Lists saved Trek Planner queries from the SavedQueries singleton, with a time picker inserted
 * above the list. Tapping a query passes it, together with the picker's departing flag and time,
 * to the host activity through TrekPlannerQueryListener. The host is captured in onAttach and
 * cleared in onDetach. In the free version, each time the view is built the saved list is emptied
 * and replaced with two fixed demo queries. A rename confirmed through onTextConfirmed updates the
 * query, marks the list dirty and refreshes the rows. Selecting, deleting and renaming are each
 * reported to Analytics.
 */
package trek.lib.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import core.lib.AndroidUtil;
import core.lib.App;
import core.lib.analytics.Analytics;
import core.lib.dialogs.EditTextDialog;

import trek.lib.R;
import trek.lib.hack.SavedQueries;
import trek.lib.hack.TrekPlannerQuery;
import trek.lib.hack.UserDataListAdapter;

/**
 * Fragment to view and manage saved Trek Planner queries.
 */
public class SavedQueriesFragment extends UserDataListFragment implements EditTextDialog.Listener
{
	/**
	 * This is the host activity cast in onAttach, and it is null while the fragment is detached.
	 */
	private TrekPlannerQueryListener mListener = null;
	/**
	 * A new picker is created in onCreateView, and its state is read on each list click.
	 */
	private TrekPlannerTimePicker mTimePicker = null;
	
    public SavedQueriesFragment()
    {
		setListAdapter(new QueriesAdapter());
		
		Bundle args = getArguments(R.string.trek_planner_saved_queries_empty,
			R.string.trek_planner_saved_querie_cm_title);
		
		setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        mTimePicker = new TrekPlannerTimePicker(getActivity());

        LinearLayout root = (LinearLayout)view.findViewById(R.id.ll_trek_planner_user_data_list_root);
        // Index 0 places the picker above the children already in the list root.
        root.addView(mTimePicker, 0);

        // The free version only offers fixed demo queries.
        if (App.I().isFreeVersion()) {
            TrekPlannerQuery bwQuery = new TrekPlannerQuery("(Demo Query) The Big Willy", "My Location", "Willis Tower");
            TrekPlannerQuery npQuery = new TrekPlannerQuery("(Demo Query) Navy Pier", "My Location", "600 E Grand Ave, Chicago, IL");

            // Removing index 0 until the count reaches zero empties a list of any size. With the
            // two adds, the list then holds exactly the two demo entries, so rebuilding the view
            // never duplicates them.
            while (SavedQueries.I().count() > 0) {
                SavedQueries.I().remove(0);
            }

            SavedQueries.I().add(bwQuery);
            SavedQueries.I().add(npQuery);

            QueriesAdapter adapter = (QueriesAdapter)getListAdapter();
            // The adapter wraps the same singleton, so it only needs a refresh to show the
            // replaced entries.
            adapter.notifyDataSetChanged();
        }

        return view;
    }

    @Override
    public void onResume()
	{
		super.onResume();
		
		QueriesAdapter adapter = (QueriesAdapter)getListAdapter();
		// The rows are refreshed on every resume so they match the current contents of
		// SavedQueries.
		adapter.notifyDataSetChanged();
	}
    
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {	
    	if(item.getItemId() == R.id.cmi_delete)
    	{
    		Analytics.I().trackEvent("Trek Planner", "Deleted Query");
    	}
    	
    	return super.onContextItemSelected(item);
    }
    
    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
		super.onListItemClick(l, v, position, id);
		
		TrekPlannerQuery query = SavedQueries.I().get(position);
        // The picker is read at click time, so the query uses whatever direction and time it shows
        // at that moment.
        mListener.onQueryStarted(query, mTimePicker.isDeparting(), mTimePicker.getTime());
		
		Analytics.I().trackEvent("Trek Planner", "Selected Query");
    }
    
    @Override
    public void onAttach(Activity activity)
    {
    	super.onAttach(activity);
    	// If the host does not implement TrekPlannerQueryListener, this cast throws
    	// ClassCastException.
    	mListener = (TrekPlannerQueryListener)activity;
    }
    
    @Override
    public void onDetach()
    {
    	super.onDetach();
    	mListener = null;
    }
    
	@Override
	public void onTextConfirmed(int id, String text)
	{
		Analytics.I().trackEvent("Trek Planner", "Renamed Query");
		
		// The base class supplies the index of the query whose name is being replaced.
		int index = getSelectedItemIndex();
		TrekPlannerQuery query = SavedQueries.I().get(index);
		query.setName(text);
		
		QueriesAdapter adapter = (QueriesAdapter)getListAdapter();
		// Marking the shared list dirty records the rename, and the refresh then shows the new
		// name.
		adapter.getList().mNeedsSaving = true;
		adapter.notifyDataSetChanged();
	}
	
	private static class QueriesAdapter extends UserDataListAdapter
	{
		public QueriesAdapter()
		{
			super(SavedQueries.I());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			Context context = parent.getContext();
			
			if(convertView == null)
			{
				// The custom row has three text views: the name and the two endpoints.
				convertView = AndroidUtil.inflate(context, R.layout.cstm_trek_planner_query_list_item);
			}
			
			TrekPlannerQuery query = (TrekPlannerQuery)getItem(position);
			
			TextView name = (TextView)convertView.findViewById(R.id.tv_trek_planner_query_name);
			TextView locA = (TextView)convertView.findViewById(R.id.tv_trek_planner_query_a);
			TextView locB = (TextView)convertView.findViewById(R.id.tv_trek_planner_query_b);
			
			name.setText(query.getName());
			// Each input's toString is formatted into its own string resource.
			locA.setText(context.getString(R.string.trek_planner_query_a, query.getInputA().toString()));
			locB.setText(context.getString(R.string.trek_planner_query_b, query.getInputB().toString()));
			
			return convertView;
		}
	}
}
