package trek.lib.dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import core.lib.AndroidUtil;
import core.lib.Event;
import core.lib.analytics.Analytics;
import core.lib.dialogs.BaseDialog;
import core.lib.dialogs.EditTextDialog;

import java.util.List;

import trek.lib.R;
import trek.lib.TreKing;
import trek.lib.Trek;
import trek.lib.hack.MyTreks;

/**
 * Dialog that lists the saved labels with a checkbox next to each one, letting the user pick
 * the labels of a Trek and add new labels. The calling activity or fragment may optionally
 * implement the LabelPickerDialog.OnTrekLabelsUpdatedListener interface, which will be called
 * back when the Trek's labels have changed.
 */
public class LabelPickerDialog extends BaseDialog implements
		EditTextDialog.Listener
{
	// external keys
	private static final String ARG_KEY_TREK = "Trek";
	/**
	 * When true, OK writes changed labels to the saved treks. When false, the updated trek only
	 * reaches the optional listener.
	 */
	private static final String ARG_KEY_AUTO_COMMIT = "AutoCommit";

	// internal keys
	private static final String ARG_STATE_CHECKED_ITEMS = "CheckedItems";

	// fields
	private boolean[] mCheckedItems = null;

	// factory
	public static LabelPickerDialog get(Trek trek, boolean autoCommit)
	{
		// create the instance
		LabelPickerDialog instance = new LabelPickerDialog();

		// store args
		instance.getArguments().putBundle(ARG_KEY_TREK, trek.toBundle());
		instance.getArguments().putBoolean(ARG_KEY_AUTO_COMMIT, autoCommit);

		// return the newly created instance
		return instance;
	}

	// events
	private Event.Handler<String> mLabelAddedHandler = new Event.Handler<String>()
	{
		@Override
		public void handle(String s)
		{
			// The adapter reads labels live from MyTreks, so a refresh is enough to show a newly
			// added label.
			final BaseAdapter adapter = (BaseAdapter)((AlertDialog)getDialog()).getListView().getAdapter();
			adapter.notifyDataSetChanged();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Registered here and removed in onDestroy, so the handler is dropped when the dialog is
		// destroyed.
		TreKing.I().mMyTreks.EvLabelAdded.add(mLabelAddedHandler);
		// A fresh dialog takes its ticks from the trek's labels. A recreated one restores the
		// ticks saved in onSaveInstanceState, which may hold unconfirmed changes.
		if (savedInstanceState == null)
		{
			// get the list of labels
			final List<String> labels = TreKing.I().mMyTreks.mLabels;

			// get the trek
			final Trek trek = new Trek(getArguments().getBundle(ARG_KEY_TREK));

			// initialize the array of checked items
			mCheckedItems = new boolean[labels.size()];
			// Index c of mCheckedItems matches index c of mLabels. Labels added later fall past
			// the end of the array and start unchecked.
			for (int c = 0; c < mCheckedItems.length; ++c)
			{
				mCheckedItems[c] = trek.hasLabel(labels.get(c));
			}
		}
		else
		{
			mCheckedItems = savedInstanceState.getBooleanArray(ARG_STATE_CHECKED_ITEMS);
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		TreKing.I().mMyTreks.EvLabelAdded.remove(mLabelAddedHandler);
	}

	@Override
	public void onStart()
	{
		// super.onStart() shows the dialog, so its list view and buttons only exist after this
		// call.
		super.onStart();

		// update state of checked items
		final ListView listView = getListView();

		// set multiple choice mode
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		// update the checked state
		for (int c = 0; c < mCheckedItems.length; ++c)
		{
			listView.setItemChecked(c, mCheckedItems[c]);
		}

		// handle "Add" button
		((AlertDialog)getDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener()
		{
			// Setting the listener on the button itself, not through the builder, keeps the picker
			// open after Add is pressed.
			@Override
			public void onClick(View v)
			{
				EditTextDialog dialog = new EditTextDialog();
				dialog.setTitle(R.string.labels_dlg_add_label_title);
				dialog.show(getChildFragmentManager(), null);
			}
		});

		// track this view
		Analytics.I().trackScreenView("Label Chooser");
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// update checked items
		final ListView listView = getListView();
		// Reads the ticks back from the list, so unconfirmed changes survive recreation. The size
		// follows the list count, which includes labels added since creation.
		mCheckedItems = new boolean[listView.getCount()];
		for (int cItem = 0; cItem < mCheckedItems.length; ++cItem)
		{
			mCheckedItems[cItem] = listView.isItemChecked(cItem);
		}
		outState.putBooleanArray(ARG_STATE_CHECKED_ITEMS, mCheckedItems);
	}

	@Override
	protected AlertDialog.Builder getBuilder()
	{
		final AlertDialog.Builder builder = super.getBuilder();
		builder.setTitle(R.string.label_picker_dialog_title);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// get the list of labels
				final MyTreks myTreks = TreKing.I().mMyTreks;

				// get the list of checked selections
				final SparseBooleanArray checkedItems = getListView().getCheckedItemPositions();

				// get the trek
				final Trek trek = new Trek(getArguments().getBundle(ARG_KEY_TREK));
				boolean madeChanges = false;

				// iterate through the set of checked items
				for (int c = 0; c < myTreks.mLabels.size(); ++c)
				{
					// Every label is visited. Unchecked labels are removed, so the trek ends with
					// exactly the checked set.
					if (checkedItems.get(c))
					{
						// The call sits before || so it runs on every pass. With the operands
						// swapped, adds and removes would be skipped once madeChanges became true.
						madeChanges = trek.addLabel(myTreks.mLabels.get(c)) || madeChanges;
					}
					else
					{
						madeChanges = trek.removeLabel(myTreks.mLabels.get(c)) || madeChanges;
					}
				}

				// save the trek so long as we made changes
				if (madeChanges)
				{
					// commit the changes if auto-commit is enabled
					if (getArguments().getBoolean(ARG_KEY_AUTO_COMMIT))
					{
						// update the record
						myTreks.updateSavedTrekLabels(trek);
					}

					// tell the user the labels were updated
					AndroidUtil.toastS(getActivity(), R.string.label_picker_dialog_updated_toast);

					// notify the listener
					final OnTrekLabelsUpdatedListener listener = getListener(OnTrekLabelsUpdatedListener.class);
					// The listener is optional. The toast is shown either way.
					if (listener != null)
					{
						listener.onTrekLabelsUpdated(trek);
					}
				}
			}
		});

		// the "Add" button's click handling is attached in onStart
		builder.setNeutralButton(R.string.label_picker_dialog_add_button, null);
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Routes Cancel through onCancel, so it is handled like any other cancel of the
				// dialog.
				LabelPickerDialog.this.onCancel(dialog);
			}
		});

		// add the list of options
		builder.setAdapter(new LabelPickerAdapter(), null);

		return builder;
	}

	@Override
	public void onTextConfirmed(int id, String text)
	{
		// A false result is reported as a label that already exists, and nothing is added.
		if (TreKing.I().mMyTreks.addLabel(text))
		{
			AndroidUtil.toastS(getActivity(), getString(R.string.dlg_label_picker_label_added, text));
		}
		else
		{
			AndroidUtil.toastS(getActivity(), getString(R.string.dlg_label_picker_label_exists, text));
		}
	}

	private ListView getListView()
	{
		final AlertDialog dialog = (AlertDialog)getDialog();
		return dialog.getListView();
	}

	private static class LabelPickerAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return TreKing.I().mMyTreks.mLabels.size();
		}

		@Override
		public Object getItem(int position)
		{
			return TreKing.I().mMyTreks.getLabel(position);
		}

		@Override
		public long getItemId(int position)
		{
			// The position is used as the id, so ids only match labels while the list order stays
			// the same.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			TextView textView;
			if (convertView != null)
			{
				textView = (TextView)convertView;
			}
			else
			{
				// create the text view
				textView = (TextView)AndroidUtil.inflate(parent.getContext(), android.R.layout.simple_list_item_multiple_choice);
			}
			textView.setText(getItem(position).toString());
			return textView;
		}
	}

	public interface OnTrekLabelsUpdatedListener
	{
		void onTrekLabelsUpdated(Trek trek);
	}
}
