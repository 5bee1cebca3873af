/*
 * Shows per-file import or export outcomes as a table inside a message dialog. addEntry appends
 * each file's name, status Message and result code, as a Bundle, to the fragment arguments;
 * getBuilder later rebuilds every Entry, inflates one row per entry, colours the status text by
 * result code and lets a tap on it open the message description in a popup.
 */
package core.lib.data;

import android.app.AlertDialog;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TextView;

import core.lib.Bundleable;
import core.lib.R;
import core.lib.dialogs.MessageDialog;
import core.lib.hack.Message;
import core.lib.hack.Result;

import java.util.ArrayList;

public class ImportExportResultDialog extends MessageDialog
{
	private static final String ARG_KEY_ENTRIES = "Entries";

	public void addEntry(String filename, Message statusMessage, int resultCode)
	{
		// The list lives in the fragment arguments, which must already exist, so entries added
		// before showing outlast fragment recreation; on the first call the key is absent and a
		// new list is started.
		ArrayList<Bundle> list = getArguments().getParcelableArrayList(ARG_KEY_ENTRIES);
		if (list == null)
			list = new ArrayList<Bundle>();

		list.add(new Entry(filename, statusMessage, resultCode).toBundle());
		getArguments().putParcelableArrayList(ARG_KEY_ENTRIES, list);
	}

	@Override
	protected AlertDialog.Builder getBuilder()
	{
		final int LAYOUT_ID_DIALOG_ENTRY = R.layout.import_export_result_dialog_entry;

		TableLayout tableLayout = new TableLayout(getActivity());
		int padding = getResources().getDimensionPixelSize(R.dimen.import_export_results_dialog_padding);
		tableLayout.setPadding(padding, padding, padding, padding);

		ArrayList<Bundle> entries = getArguments().getParcelableArrayList(ARG_KEY_ENTRIES);
		for (Bundle bundle : entries)
		{
			Entry entry = new Entry(bundle);

			View view = View.inflate(getActivity(), LAYOUT_ID_DIALOG_ENTRY, null);
			tableLayout.addView(view);

			TextView tvName = view.findViewById(R.id.tv_import_export_result_dialog_entry_name);
			tvName.setText(entry.mName);

			TextView tvStatus = view.findViewById(R.id.tv_import_export_result_dialog_entry_status);
			tvStatus.setText(entry.mMessage.getSummary());
			// The click listener reads the Message back from the tag of the tapped view to show
			// its description.
			tvStatus.setTag(entry.mMessage);
			// Underlining is ORed into the existing paint flags so the others are kept.
			tvStatus.setPaintFlags(tvStatus.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			tvStatus.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					Message message = (Message) view.getTag();

					TextView tvPopupMessage = new TextView(view.getContext());
					tvPopupMessage.setText(message.getDescription());

					PopupWindow popupWindow = new PopupWindow(tvPopupMessage);
					popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.import_export_result_popup_background));
					// With a background drawable set, this lets a touch outside the popup dismiss
					// it.
					popupWindow.setOutsideTouchable(true);
					popupWindow.setWindowLayoutMode(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					popupWindow.showAsDropDown(view);
				}
			});

			// Result codes: -1 failed, 0 succeeded, 1 skipped.
			int colorResource = 0;
			// For example, an entry created with Result.RESULT_OK gets the succeeded colour.
			switch (entry.mResultCode)
			{
				case Result.RESULT_FAILED:
					colorResource = R.color.import_export_result_failed;
					break;
				case Result.RESULT_OK:
					colorResource = R.color.import_export_result_succeeded;
					break;
				case CloudStore.RESULT_SKIPPED:
					colorResource = R.color.import_export_result_skipped;
					break;
				default:
					break;
			}

			tvStatus.setTextColor(getResources().getColor(colorResource));
		}

		// The parent's builder is reused; only its view is replaced by the table.
		AlertDialog.Builder builder = super.getBuilder();
		builder.setView(tableLayout);
		return builder;
	}

	/////////////////////////////////////////////////////////////////////////
	// Helper Data Structures
	/////////////////////////////////////////////////////////////////////////
	private static class Entry implements Bundleable
	{
		/**
		 * Each Entry is one table row and round-trips through a Bundle under the keys Name,
		 * Message and ResultCode, with the Message nested as its own Bundle.
		 */
		private String mName;
		private Message mMessage;
		private int mResultCode;

		private Entry(String name, Message message, int resultCode)
		{
			mName = name;
			mMessage = message;
			mResultCode = resultCode;
		}

		private Entry(Bundle bundle)
		{
			fromBundle(bundle);
		}

		@Override
		public Bundle toBundle()
		{
			Bundle bundle = new Bundle();
			bundle.putString("Name", mName);
			bundle.putBundle("Message", mMessage.toBundle());
			bundle.putInt("ResultCode", mResultCode);

			return bundle;
		}

		@Override
		public void fromBundle(Bundle bundle)
		{
			mName = bundle.getString("Name");
			mMessage = new Message(bundle.getBundle("Message"));
			mResultCode = bundle.getInt("ResultCode");
		}
	}
}
