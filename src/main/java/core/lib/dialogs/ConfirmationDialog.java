package core.lib.dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Dialog with OK and Cancel. Both, and cancelling the dialog, report the dialog id to the Listener
 * of the parent fragment, or else of the activity.
 */
public class ConfirmationDialog extends BaseDialog {

    public interface Listener {
        void onConfirmed(int id);

        void onCanceled(int id);
    }

    @Override
    protected AlertDialog.Builder getBuilder() {
        AlertDialog.Builder builder = super.getBuilder();

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Listener listener = getListener(Listener.class);
                if (listener != null)
                    listener.onConfirmed(getID());
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                notifyCanceled();
            }
        });

        return builder;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Back or a touch outside counts as Cancel.
        notifyCanceled();
    }

    private void notifyCanceled() {
        Listener listener = getListener(Listener.class);
        if (listener != null)
            listener.onCanceled(getID());
    }
}
