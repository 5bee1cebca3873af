/*
 * A list fragment for user-editable lists held by a UserDataListAdapter, offering rename, move up,
 * move down and delete through a context menu. Subclasses build arguments with getArguments(int,
 * int) to supply the empty-list text and the context-menu title. They install the adapter through
 * setListAdapter, which rejects any other adapter type and calls load on the list. They can read
 * getSelectedItemIndex to learn which row the last context action targeted. That index survives
 * recreation through the saved state, and onPause calls save on the list only in the paid version.
 */
package trek.lib.activities;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import core.lib.App;
import core.lib.dialogs.EditTextDialog;

import trek.lib.R;
import trek.lib.hack.UserDataListAdapter;

public class UserDataListFragment extends ListFragment
{
	private static final String ARG_KEY_EMPTY_ID = "EmptyID";
	private static final String ARG_KEY_TITLE_ID = "TitleID";

	private static final String KEY_LAST_SELECTED_INDEX = "LastSelectedIndex";

	/**
	 * Row targeted by the last context action in this fragment, INVALID_POSITION until one
	 * happens; kept across recreation.
	 */
	private int mSelectedItemIndex = AdapterView.INVALID_POSITION;

	/*
	#########################################################################################################
	################################### Public Protected Classes & Methods ##################################
	#########################################################################################################
	*/

	// region Public Protected Classes & Methods

	protected Bundle getArguments (int emptyId, int titleId)
	{
		// Both resource ids are read back through getArguments() in onCreateView and
		// onCreateContextMenu, so the fragment's arguments must hold this bundle before those run.
		Bundle bundle = new Bundle();

		bundle.putInt(ARG_KEY_EMPTY_ID, emptyId);
		bundle.putInt(ARG_KEY_TITLE_ID, titleId);

		return bundle;
	}

	// endregion

	/*
	#########################################################################################################
	################################ Fragment + Public @Overrideable Methods ################################
	#########################################################################################################
	*/

	// region Fragment + Public @Overrideable Methods

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.frag_user_data_list, container, false);

		TextView textView = (TextView)view.findViewById(android.R.id.empty);
		// The empty-list text is a string resource id taken from the arguments.
		textView.setText(getArguments().getInt(ARG_KEY_EMPTY_ID));

		// On recreation the index written by onSaveInstanceState replaces INVALID_POSITION.
		if (savedInstanceState != null)
			mSelectedItemIndex = savedInstanceState.getInt(KEY_LAST_SELECTED_INDEX);

		return view;
	}

	@Override
	public void onViewCreated (View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// Registration makes long presses on rows call onCreateContextMenu.
		registerForContextMenu(getListView());
	}

	@Override
	public void onPause ()
	{
		super.onPause();
		// Outside the paid version nothing is saved on pause.
		if (App.I().isPaidVersion())
			getUserDataListAdapter().getList().save(true);
	}

	@Override
	public void onSaveInstanceState (Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt(KEY_LAST_SELECTED_INDEX, mSelectedItemIndex);
	}

	@Override
	public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		getActivity().getMenuInflater().inflate(R.menu.trek_planner_user_data_list_cm, menu);

		// get the title from the args
		menu.setHeaderTitle(getArguments().getInt(ARG_KEY_TITLE_ID));
		// With a single row both move items are removed, since position 0 is also the last
		// position.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;

		// if this is the list's first item then we can't move up
		if (info.position == 0)
			menu.removeItem(R.id.cmi_move_up);

		// if this is the list's last item then we can't move down
		if (info.position == getUserDataListAdapter().getCount() - 1)
			menu.removeItem(R.id.cmi_move_down);

		// tag the view so onContextItemSelected can tell that the item belongs to this fragment
		info.targetView.setTag(this);
	}

	@Override
	public boolean onContextItemSelected (MenuItem item)
	{
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		// Context item clicks can reach every fragment; the tag set in onCreateContextMenu lets
		// only the fragment that built the menu act, and the others return false.
		if (info.targetView.getTag() != this)
			return false;

		mSelectedItemIndex = info.position;

		boolean consumed = false;
		UserDataListAdapter adapter = getUserDataListAdapter();

		if (item.getItemId() == R.id.cmi_rename)
		{
			// The dialog starts with the item's current text; the rename itself is not applied in
			// this method.
			Object object = adapter.getList().get(mSelectedItemIndex);
			EditTextDialog dialog = new EditTextDialog();

			dialog.setTitle(R.string.rename).setMessage(object.toString());
			dialog.show(getChildFragmentManager(), null);

			consumed = true;
		}
		else if (item.getItemId() == R.id.cmi_move_up)
		{
			// Move up was removed from the menu for position 0, so position - 1 is at least 0
			// here.
			adapter.getList().move(info.position, info.position - 1);
			adapter.notifyDataSetChanged();
			consumed = true;
		}
		else if (item.getItemId() == R.id.cmi_move_down)
		{
			// Move down was removed for the last row, so position + 1 stays inside the list.
			adapter.getList().move(info.position, info.position + 1);
			adapter.notifyDataSetChanged();
			consumed = true;
		}
		else if (item.getItemId() == R.id.cmi_delete)
		{
			adapter.getList().remove(mSelectedItemIndex);
			// Redraws the rows from the changed list; mSelectedItemIndex still holds the removed
			// position.
			adapter.notifyDataSetChanged();
			consumed = true;
		}

		// Items not handled above go to the superclass.
		return consumed ? true : super.onContextItemSelected(item);
	}

	@Override
	public void setListAdapter (ListAdapter adapter)
	{
		// Also rejects null, since instanceof is false for null.
		if (adapter instanceof UserDataListAdapter == false)
			throw new IllegalArgumentException("Adapter must be of type UserDataListAdapter");

		super.setListAdapter(adapter);
		// load runs on each new adapter's list right after the adapter is installed.
		getUserDataListAdapter().getList().load(true, true);
	}

	// endregion

	/*
	#########################################################################################################
	############################################# Protected Methods #########################################
	#########################################################################################################
	*/

	// <editor-fold desc="Protected Methods">

	protected UserDataListAdapter getUserDataListAdapter ()
	{
		// Returns null if no adapter has been installed yet.
		return (UserDataListAdapter)getListAdapter();
	}

	protected int getSelectedItemIndex ()
	{
		return mSelectedItemIndex;
	}

	// </editor-fold>
}
