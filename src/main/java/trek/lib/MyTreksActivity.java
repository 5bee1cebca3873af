/*
 * Shows the treks saved under one label as an expandable list, with one group per trek tracker and
 * its predictions as children. The label travels as the intent's data string, set by start, and it
 * filters the add and delete events of the shared MyTreks store so that only this label's list
 * changes. Opening a context menu records the pressed group and child index in fields, which menu
 * selection and the rename and delete dialog callbacks later read. Resume starts the adapter's
 * handlers and auto refresh, and pause stops them and saves the store.
 */
package trek.lib;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;

import androidx.annotation.NonNull;

import core.lib.AndroidUtil;
import core.lib.Event;
import core.lib.app.BaseActivity;
import core.lib.dialogs.ConfirmationDialog;
import core.lib.dialogs.EditTextDialog;
import core.lib.log.Logger;

import java.util.List;

import trek.lib.activities.MapActivity;
import trek.lib.data.TreKingAppSettings;
import trek.lib.dialogs.AlertMinutesChooserDialog;
import trek.lib.dialogs.FreeVersionDialog;
import trek.lib.dialogs.LabelPickerDialog;
import trek.lib.hack.MyTreks;
import trek.lib.hack.TrekActions;
import trek.lib.ui.PredictionContextMenu;

public class MyTreksActivity extends BaseActivity implements EditTextDialog.Listener, ConfirmationDialog.Listener {
	private static final Logger mLog = Logger.getLogger();
	/**
	 * e carries the label, the trek and its index, and the index is passed straight to the adapter
	 * as the insert position.
	 */
	private Event.Handler<MyTreks.TrekEventArgs> mOnTrekAdded = new Event.Handler<MyTreks.TrekEventArgs>() {
		@Override
		public void handle(MyTreks.TrekEventArgs e) {
			// Only add the trek if the label passed equals the label that's defined for this activity
			String intentLabel = MyTreksActivity.this.getIntent().getDataString();
			// Events for other labels are dropped because this adapter only holds this label's
			// treks.
			if (intentLabel.equals(e.getLabel()))
				mTreksAdapter.addTrek(e.getTrek(), e.getIndex());
		}
	};
	private Event.Handler<MyTreks.TrekEventArgs> mOnTrekDeleted = new Event.Handler<MyTreks.TrekEventArgs>() {
		@Override
		public void handle(MyTreks.TrekEventArgs e) {
			// Only delete the trek if the label passed equals the label that's defined for this activity
			String intentLabel = MyTreksActivity.this.getIntent().getDataString();
			if (intentLabel.equals(e.getLabel()))
				mTreksAdapter.deleteTrek(e.getIndex());
		}
	};
	
	private TrekGroupAdapter mTreksAdapter = null;
	private ExpandableListView mExpandableListView = null;
	/**
	 * Group and child of the last long-pressed row, -1 until a context menu opens; both are saved
	 * with the instance state so dialog callbacks after recreation still target the same trek.
	 */
	private int mGroupIndex = -1;
	private int mChildIndex = -1;
	
	/**
	 * The label is stored as the intent's data URI and read back with getDataString in onCreate,
	 * in both event handlers and in both dialog callbacks.
	 */
	public static void start(Context context, String label) {
		Intent intent = new Intent(context, MyTreksActivity.class);
		intent.setData(Uri.parse(label));
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initWithLayout(R.layout.act_my_treks);
		
		// The store is loaded before the label's treks are looked up.
		TreKing.I().mMyTreks.load(true, true);
		String label = getIntent().getDataString();
		getSupportActionBar().setTitle(label);
		
		List<Trek> treks = TreKing.I().mMyTreks.mLabelToTreksMap.get(label);
		mLog.D("Instance state bundle: " + savedInstanceState);
		mLog.D("Intent: " + getIntent());
		mLog.D("Loading with label -" + label + "- , treks: " + treks);
		mExpandableListView = (ExpandableListView)findViewById(R.id.elv_my_treks);
		mExpandableListView.setEmptyView(findViewById(R.id.tv_my_treks_empty));
		mTreksAdapter = new TrekGroupAdapter(label, treks, mExpandableListView);
		mExpandableListView.setAdapter(mTreksAdapter);
		registerForContextMenu(mExpandableListView);
		// Registered here and removed in onDestroy; without that pairing the store would keep
		// calling handlers that point into a destroyed activity.
		TreKing.I().mMyTreks.EvTrekAdded.add(mOnTrekAdded);
		TreKing.I().mMyTreks.EvTrekDeleted.add(mOnTrekDeleted);
		
		// Figure out which trek groups to show expanded
		if (savedInstanceState == null) {
			// Only on a fresh start: a single trek is always expanded, and several are expanded
			// only when the setting asks for it. On recreation, predictions come from the saved
			// bundle and expansion is replayed in onRestoreInstanceState.
			if (mTreksAdapter.getGroupCount() == 1)
				mExpandableListView.expandGroup(0);
			else if (TreKingAppSettings.I().shouldMyTreksAutoExpand())
				for (int i = 0; i < mTreksAdapter.getGroupCount(); i++)
					mExpandableListView.expandGroup(i);
		} else
			mTreksAdapter.restorePredictions(savedInstanceState.getBundle("Predictions"));
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		TreKing.I().mMyTreks.EvTrekAdded.remove(mOnTrekAdded);
		TreKing.I().mMyTreks.EvTrekDeleted.remove(mOnTrekDeleted);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("GroupIndex", mGroupIndex);
		outState.putInt("ChildIndex", mChildIndex);
		
		// One flag per index up to the list view's count, replayed index by index in
		// onRestoreInstanceState.
		boolean expandedState[] = new boolean[mExpandableListView.getCount()];
		for (int i = 0; i < mExpandableListView.getCount(); i++)
			expandedState[i] = mExpandableListView.isGroupExpanded(i);
		outState.putBooleanArray("ExpandedState", expandedState);
		// Saved here and handed back to the adapter in onCreate under the same "Predictions" key.
		outState.putBundle("Predictions", mTreksAdapter.savePredictionsToBundle());
	}
	
	@Override
	protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mGroupIndex = savedInstanceState.getInt("GroupIndex");
		mChildIndex = savedInstanceState.getInt("ChildIndex");
		
		// Android calls this after onCreate, so the list view and adapter already exist when
		// groups are expanded or collapsed here.
		boolean expandedState[] = savedInstanceState.getBooleanArray("ExpandedState");
		for (int i = 0; i < expandedState.length; i++)
			if (expandedState[i] == true)
				mExpandableListView.expandGroup(i);
			else
				mExpandableListView.collapseGroup(i);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Handlers are restored before auto refresh starts; stopAdapter undoes this in the reverse
		// order.
		startAdapter();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		stopAdapter();
		// The store is saved on every pause, so renames, moves and deletes made on this screen
		// persist.
		TreKing.I().mMyTreks.save(true);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.my_treks, menu);
		addHelpOption(R.string.help_my_treks, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.mi_my_treks_trek_tracker) {
			Intent intent = new Intent(this, TrekTrackerActivity.class);
			startActivity(intent);
		}

		// The superclass still sees every item, including the trek tracker item handled above.
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo)menuInfo;
		int type = ExpandableListView.getPackedPositionType(info.packedPosition);

		// For a group row Android returns -1 as the child position, so mChildIndex is -1 whenever
		// a group menu opens.
		mGroupIndex = ExpandableListView.getPackedPositionGroup(info.packedPosition);
		mChildIndex = ExpandableListView.getPackedPositionChild(info.packedPosition);
		
		switch (type) {
		case ExpandableListView.PACKED_POSITION_TYPE_GROUP:
			getMenuInflater().inflate(R.menu.my_treks_trek_context, menu);
			menu.setHeaderTitle(R.string.cmi_trek_title);
			List<TrekTracker> trekTrackers = mTreksAdapter.getTrekTrackers();
			Util.updateMoveMenu(menu, mGroupIndex, trekTrackers.size());
			
			// mGroupIndex indexes the tracker list directly, which relies on the adapter's groups
			// and its tracker list sharing one order.
			TrekTracker tt = trekTrackers.get(mGroupIndex);
			Trek selectedTrek = tt.getTrek();
			TransitSystem ts = selectedTrek.getTransitSystem();
			
			boolean supportsStopLocations = ts.supports(TransitSystem.API_STOP_LOCATIONS);
			boolean supportsLocatingVehicles = ts.supports(TransitSystem.API_VEHICLE_LOCATIONS);
			
			// Hide the map option when the system supports neither feature
			if (!supportsStopLocations && !supportsLocatingVehicles)
				menu.removeItem(R.id.cmi_map);
			
			break;
		case ExpandableListView.PACKED_POSITION_TYPE_CHILD:
			TrekTracker trekTracker = mTreksAdapter.getTrekTracker(mGroupIndex);
			// While predictions refresh, no items are inflated and only a toast is shown.
			if (trekTracker.isRefreshing())
				AndroidUtil.toastS(this, "Please wait until predictions have refreshed.");
			else {
				PredictionContextMenu.create(trekTracker.getTrek(), getMenuInflater(), menu);
				
				// Stop the auto refresh while we do predictions...
				mTreksAdapter.stopAutoRefresh();
			}
			break;
		case ExpandableListView.PACKED_POSITION_TYPE_NULL:
			break;
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The superclass result is returned only when none of the branches below matches the item.
		boolean handled = super.onContextItemSelected(item);
		
		// Get the trek tracker for the context menu
		TrekTracker trekTracker = mTreksAdapter.getTrekTracker(mGroupIndex);
		
		// Handle any prediction-related stuff
		if (PredictionContextMenu.handleSelection(item.getItemId(), trekTracker, mChildIndex, this))
			return true;
		
		// And then handle all the trek-specific stuff
		if (item.getItemId() == R.id.cmi_alert) {
			AlertMinutesChooserDialog dialog = AlertMinutesChooserDialog.get(trekTracker, getAnalyticsScreenName());
			dialog.show(getSupportFragmentManager(), null);
			return true;
		} else if (item.getItemId() == R.id.cmi_map) {
			MapActivity.start(this, trekTracker, 0);
			return true;
		} else if (item.getItemId() == R.id.cmi_watch) {
			FreeVersionDialog freeVersionDialog = TrekActions.startWatching(trekTracker, this);
			if (freeVersionDialog != null)
				freeVersionDialog.show(getSupportFragmentManager(), null);
			return true;
		} else if (item.getItemId() == R.id.cmi_labels) {
			LabelPickerDialog dialog = LabelPickerDialog.get(trekTracker.getTrek(), true);
			dialog.show(getSupportFragmentManager(), null);
			return true;
		} else if (item.getItemId() == R.id.cmi_up) {
			mTreksAdapter.moveTrek(mGroupIndex, mGroupIndex - 1);
			return true;
		} else if (item.getItemId() == R.id.cmi_to_top) {
			mTreksAdapter.moveTrek(mGroupIndex, 0);
			return true;
		} else if (item.getItemId() == R.id.cmi_down) {
			mTreksAdapter.moveTrek(mGroupIndex, mGroupIndex + 1);
			return true;
		} else if (item.getItemId() == R.id.cmi_to_bottom) {
			// The last position is the group count minus one; for example, with 4 treks the trek
			// moves to index 3.
			mTreksAdapter.moveTrek(mGroupIndex, mTreksAdapter.getGroupCount() - 1);
			return true;
		} else if (item.getItemId() == R.id.cmi_rename_trek) {
			// The current name is preloaded as the message; the entered text comes back in
			// onTextConfirmed, which renames the trek at mGroupIndex.
			EditTextDialog dialog = new EditTextDialog();
			dialog.setTitle(R.string.rename).setMessage(trekTracker.getTrek().getName());
			dialog.show(getSupportFragmentManager(), null);
			return true;
		} else if (item.getItemId() == R.id.cmi_edit) {
			Intent intent = new Intent(this, TrekTrackerActivity.class);
			intent.setAction(Intent.ACTION_EDIT);
			intent.putExtra("Trek", trekTracker.getTrek().toBundle());
			startActivity(intent);
			return true;
		} else if (item.getItemId() == R.id.cmi_delete) {
			// The answer comes back in onConfirmed, which deletes the trek at mGroupIndex;
			// onCanceled does nothing.
			ConfirmationDialog dialog = new ConfirmationDialog();
			dialog.setTitle(R.string.my_treks_dlg_delete_trek_title);
			dialog.setMessage(getString(R.string.my_treks_dlg_delete_trek_msg, trekTracker.getTrek().getName()));
			dialog.show(getSupportFragmentManager(), null);
			return true;
		}
		return handled;
	}
	
	@Override
	public void onContextMenuClosed(Menu menu) {
		super.onContextMenuClosed(menu);
		
		// Start the auto refresh back up, since we're done here
		mTreksAdapter.startAutoRefresh();
	}
	
	@Override
	public void onTextConfirmed(int requestCode, String enteredText) {
		String label = getIntent().getDataString();
		// notifyDataSetChanged makes the list redraw the new name.
		TreKing.I().mMyTreks.renameTrek(label, mGroupIndex, enteredText);
		mTreksAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onCanceled(int requestCode) {}
	
	@Override
	public void onConfirmed(int requestCode) {
		String label = getIntent().getDataString();
		TreKing.I().mMyTreks.deleteTrek(label, mGroupIndex);
		// Redraws the list after the store has dropped the trek.
		mTreksAdapter.notifyDataSetChanged();
		AndroidUtil.toastS(this, getString(R.string.my_treks_toast_trek_deleted));
	}
	
	/**
	 * Null-checked because the adapter field is only set once onCreate reaches it.
	 */
	private void startAdapter() {
		if (mTreksAdapter != null) {
			mTreksAdapter.restoreAllHandlers();
			mTreksAdapter.startAutoRefresh();
		}
	}
	
	private void stopAdapter() {
		if (mTreksAdapter != null) {
			mTreksAdapter.stopAutoRefresh();
			mTreksAdapter.removeAllHandlers();
		}
	}
}
