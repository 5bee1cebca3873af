/*
 * Lists the TrekPlan entries held by the SavedDirections singleton, opens a tapped plan in
 * DirectionsActivity, and records analytics for selecting, deleting and renaming. The constructor
 * installs an adapter that wraps SavedDirections.I(), so list positions and the base class's
 * selected index are direct indexes into that shared list. A rename arrives through
 * onTextConfirmed, which edits the plan's name, marks the shared list as needing saving and
 * redraws the rows.
 */
package trek.lib.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import core.lib.AndroidUtil;
import core.lib.analytics.Analytics;
import core.lib.dialogs.EditTextDialog;

import trek.lib.R;
import trek.lib.hack.SavedDirections;
import trek.lib.hack.TrekPlan;
import trek.lib.hack.UserDataListAdapter;

/**
 * Fragment to view and manage saved directions.
 */
public class SavedDirectionsFragment extends UserDataListFragment implements
	EditTextDialog.Listener
{	
	public SavedDirectionsFragment()
	{
		// The adapter wraps the SavedDirections singleton, so every position used below indexes
		// SavedDirections.I().
		setListAdapter(new DirectionsAdapter());
		
		// The empty-list text and the context-menu title are passed to the base class through the
		// fragment arguments.
		Bundle args = getArguments(R.string.trek_planner_saved_directions_empty,
			R.string.trek_planner_saved_directions_cm_title);
		
		setArguments(args);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Only delete is tracked here, and the super call still handles every item, including
		// delete.
		if(item.getItemId() == R.id.cmi_delete)
		{
			Analytics.I().trackEvent("Trek Planner",
				"Deleted Saved Directions");
		}
		
		return super.onContextItemSelected(item);
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		// The position maps straight onto SavedDirections.I() because the adapter shows that same
		// list in order.
		TrekPlan plan = SavedDirections.I().get(position);
		
		DirectionsActivity.start(getActivity(), plan, true);
		
		Analytics.I().trackEvent("Trek Planner",
			"Selected Saved Directions");
	}
	
	@Override
	public void onTextConfirmed(int id, String text)
	{
		// The base class supplies the index of the plan that the rename applies to.
		int index = getSelectedItemIndex();
		TrekPlan plan = SavedDirections.I().get(index);
		plan.mName = text;
		
		DirectionsAdapter adapter = (DirectionsAdapter)getListAdapter();
		// Marking the shared list dirty records that stored data changed, and notifyDataSetChanged
		// redraws the row with its new name.
		adapter.getList().mNeedsSaving = true;
		adapter.notifyDataSetChanged();
		
		Analytics.I().trackEvent("Trek Planner",
			"Renamed Saved Directions");
	}
	
	/**
	 * Shows each saved plan's name in Android's built-in single-line row.
	 */
	private static class DirectionsAdapter extends UserDataListAdapter
	{
		public DirectionsAdapter()
		{
			super(SavedDirections.I());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			Context context = parent.getContext();
			
			// A recycled row already has its layout, so inflation happens only for new rows.
			if(convertView == null)
			{
				convertView = AndroidUtil.inflate(context, android.R.layout.simple_list_item_1);
			}
			
			TrekPlan directions = (TrekPlan)getItem(position);
			
			TextView name = (TextView)convertView.findViewById(android.R.id.text1);
			name.setText(directions.mName);
			
			return convertView;
		}
	}
}
