/*
 * Lists the labels held in the shared TreKing MyTreks store and lets the user add, rename, reorder
 * and delete them. The adapter is built over the store's mLabels list, so each change made through
 * MyTreks is followed by notifyDataSetChanged. mLastSelectedIndex carries the chosen row from the
 * context menu into the dialog callbacks, with -1 meaning a new label. Changes are saved whenever
 * the activity pauses.
 */
package trek.lib;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import core.lib.analytics.Analytics;
import core.lib.app.BaseActivity;
import core.lib.dialogs.ConfirmationDialog;
import core.lib.dialogs.EditTextDialog;

public class LabelsActivity extends BaseActivity implements EditTextDialog.Listener, ConfirmationDialog.Listener {

	/**
	 * -1 means no row is selected, which makes onTextConfirmed add a label instead of renaming
	 * one.
	 */
	private int mLastSelectedIndex = -1;
	private ArrayAdapter<String> mAdapter = null;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initWithLayout(R.layout.labels_activity);

		// Load the labels list
		TreKing.I().mMyTreks.loadOrImport(true);

		// Setup the list
		mAdapter = new ArrayAdapter<String>(LabelsActivity.this, R.layout.labels_list_item, android.R.id.text1, TreKing.I().mMyTreks.mLabels);
		ListView list = (ListView)findViewById(android.R.id.list);
		list.setAdapter(mAdapter);
		list.setEmptyView(findViewById(android.R.id.empty)); 
		// A tap opens MyTreksActivity for the label at the tapped position and records an
		// analytics event.
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> av, View v, int index, long id) {
				String label = TreKing.I().mMyTreks.getLabel(index);
				MyTreksActivity.start(LabelsActivity.this, label);
				Analytics.I().trackEvent("Labels", "Selected Label");
			}
		});
        // A long press on a row then reaches onCreateContextMenu.
        registerForContextMenu(list);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves on every pause so label edits persist even if the activity is never resumed.
		TreKing.I().mMyTreks.save(true);
	}

    @Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Kept across recreation so a dialog answered after a rotation still acts on the same row.
		outState.putInt("LastSelectedIndex", mLastSelectedIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mLastSelectedIndex = savedInstanceState.getInt("LastSelectedIndex");
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.labels, menu);
        addHelpOption(R.string.help_labels, menu);
        return super.onCreateOptionsMenu(menu);
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.mi_labels_add_label) {
			// Reset to -1 so the shared text dialog's callback adds a label rather than renaming
			// one.
			mLastSelectedIndex = -1;
			EditTextDialog etd = new EditTextDialog();
			etd.setTitle(R.string.labels_dlg_add_label_title);
			etd.show(getSupportFragmentManager(), null);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(
			ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.labels_context, menu);
		menu.setHeaderTitle("Label Options");
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		// Recorded here because onContextItemSelected and the dialog callbacks all act on this
		// row.
		mLastSelectedIndex = info.position;
		Util.updateMoveMenu(menu, info.position, mAdapter.getCount());
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.cmi_rename) {
			EditTextDialog etd = new EditTextDialog();
			etd.setTitle(R.string.rename);
			etd.setMessage(TreKing.I().mMyTreks.getLabel(mLastSelectedIndex));
			etd.show(getSupportFragmentManager(), null);
		} else if (item.getItemId() == R.id.cmi_down) {
			// Moves the label one step, so row 2 goes to 3. mLastSelectedIndex is not updated
			// after any move; the next context menu records a fresh position.
			int newIndex = mLastSelectedIndex + 1;
			TreKing.I().mMyTreks.moveLabel(mLastSelectedIndex, newIndex);
			mAdapter.notifyDataSetChanged();
		} else if (item.getItemId() == R.id.cmi_up) {
			int newIndex = mLastSelectedIndex - 1;
			TreKing.I().mMyTreks.moveLabel(mLastSelectedIndex, newIndex);
			mAdapter.notifyDataSetChanged();
		} else if (item.getItemId() == R.id.cmi_to_bottom) {
			// With 5 labels the last index is 4.
			int last = mAdapter.getCount() - 1;
			TreKing.I().mMyTreks.moveLabel(mLastSelectedIndex, last );
			mAdapter.notifyDataSetChanged();
		} else if (item.getItemId() == R.id.cmi_to_top) {
			TreKing.I().mMyTreks.moveLabel(mLastSelectedIndex, 0);
			mAdapter.notifyDataSetChanged();
		} else if (item.getItemId() == R.id.cmi_delete) {
			// Only asks for confirmation; the label is deleted in onConfirmed if the user accepts.
			ConfirmationDialog cd = new ConfirmationDialog();
			cd.setTitle(R.string.labels_dlg_delete_title);
			cd.setMessage(R.string.labels_dlg_delete_msg);
			cd.setIcon(android.R.drawable.ic_dialog_alert);
			cd.show(getSupportFragmentManager(), null);
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onTextConfirmed(int requestCode, String text) {
		// requestCode is not checked here. An index of -1, set by the add menu item, means add;
		// any row index means rename that row.
		if (mLastSelectedIndex == -1) {
			TreKing.I().mMyTreks.addLabel(text);
		} else {
			TreKing.I().mMyTreks.renameLabel(mLastSelectedIndex, text);
		}
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onConfirmed(int requestCode) {
		// Deletes the row recorded when the context menu opened.
		TreKing.I().mMyTreks.deleteLabel(mLastSelectedIndex);
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * A cancelled dialog changes nothing, so there is nothing to do.
	 */
	@Override
	public void onCanceled(int requestCode) {
		
	}
	
}
