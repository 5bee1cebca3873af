package core.lib.dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

/**
 * Dialog with a text field, filled from the message. OK reports the dialog id and the text to the
 * Listener of the parent fragment, or else of the activity.
 */
public class EditTextDialog extends BaseDialog {

    public interface Listener {
        void onTextConfirmed(int id, String text);
    }

    @Override
    protected AlertDialog.Builder getBuilder() {
        AlertDialog.Builder builder = super.getBuilder();

        // The message is the field's initial text, not a line shown above it.
        builder.setMessage(null);

        final EditText editText = new EditText(getActivity());
        // With an id the typed text survives recreation of the dialog.
        editText.setId(android.R.id.edit);
        editText.setSingleLine(true);
        editText.setText(getMessage());
        builder.setView(editText);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Listener listener = getListener(Listener.class);
                if (listener != null)
                    listener.onTextConfirmed(getID(), editText.getText().toString());
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);

        return builder;
    }
}
