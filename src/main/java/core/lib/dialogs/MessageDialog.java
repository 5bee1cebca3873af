/*
 * Builds a dialog with up to three buttons whose labels are stored in the fragment arguments, so
 * they are restored with the dialog. The positive button is always added and is labelled OK when
 * no text was set; the negative and neutral buttons appear only when given a label. Each click
 * reports the dialog's ID to a Listener on the parent fragment or, failing that, the activity, and
 * does nothing if neither implements it.
 */
package core.lib.dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import core.lib.App;

public class MessageDialog extends BaseDialog {

    /**
     * These are keys for the button labels. A missing positive label becomes OK; a missing
     * negative or neutral label means that button is not added.
     */
    private static final String ARG_KEY_BUTTON_POSITIVE = "PositiveButton";
    private static final String ARG_KEY_BUTTON_NEGATIVE = "NegativeButton";
    private static final String ARG_KEY_BUTTON_NEUTRAL = "NeutralButton";

    /**
     * Listener for button click and dismiss dialog events.
     */
    public interface Listener extends BaseDialog.Listener {
        /**
         * Fired when positive button was clicked by a user.
         * @param id dialog ID
         */
        void onPositiveButtonClicked(int id);

        /**
         * Fired when negative button was clicked by a user.
         * @param id dialog ID
         */
        void onNegativeButtonClicked(int id);

        /**
         * Fired when neutral button was clicked by a user.
         * @param id dialog ID
         */
        void onNeutralButtonClicked(int id);
    }

    /**
     * Differs from a plain MessageDialog only by the warning icon; the caller still sets title,
     * message and buttons.
     */
    public static MessageDialog getWarnDialog() {
        MessageDialog dlg = new MessageDialog();
        dlg.setIcon(android.R.drawable.ic_dialog_alert);
        return dlg;
    }

    public MessageDialog setPositiveButton(String text) {
        getArguments().putString(ARG_KEY_BUTTON_POSITIVE, text);
        return this;
    }

    public MessageDialog setPositiveButton(int resId) {
        // The app's resources are used, as the fragment has no context before it is attached.
        return setPositiveButton(App.I().getString(resId));
    }

    public MessageDialog setNegativeButton(String text) {
        getArguments().putString(ARG_KEY_BUTTON_NEGATIVE, text);
        return this;
    }

    public MessageDialog setNegativeButton(int resId) {
        return setNegativeButton(App.I().getString(resId));
    }

    public MessageDialog setNeutralButton(String text) {
        getArguments().putString(ARG_KEY_BUTTON_NEUTRAL, text);
        return this;
    }

    public MessageDialog setNeutralButton(int resId) {
        setNeutralButton(App.I().getString(resId));
        return this;
    }

    @Override
    protected AlertDialog.Builder getBuilder() {
        AlertDialog.Builder builder = super.getBuilder();

        Bundle args = getArguments();

        // getString on the fragment needs an attached context, which is present here because
        // getBuilder runs from onCreateDialog.
        String positiveText = args.getString(ARG_KEY_BUTTON_POSITIVE);
        if (positiveText == null)
            positiveText = getString(android.R.string.ok);

        // The listener is looked up at click time, not when the dialog is built, so a recreated
        // host fragment or activity receives the click.
        builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // getID reads from the arguments, so the same ID reaches the listener after
                // recreation.
                Listener listener = getListener();
                if (listener != null)
                    listener.onPositiveButtonClicked(getID());
            }
        });

        String negativeText = args.getString(ARG_KEY_BUTTON_NEGATIVE);
        if (negativeText != null)
            builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    Listener listener = getListener();
                    if (listener != null)
                        listener.onNegativeButtonClicked(getID());
                }
            });

        String neutralText = args.getString(ARG_KEY_BUTTON_NEUTRAL);
        if (neutralText != null)
            builder.setNeutralButton(neutralText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    Listener listener = getListener();
                    if (listener != null)
                        listener.onNeutralButtonClicked(getID());
                }
            });

        return builder;
    }

    /**
     * Checks the parent fragment before the activity, like BaseDialog.getListener, but typed to
     * this Listener. Because this Listener extends BaseDialog.Listener, an activity that
     * implements it also gets onDismissed from BaseDialog.
     */
    protected Listener getListener() {
        Fragment parent = getParentFragment();
        if (parent != null && parent instanceof Listener)
            return (Listener) parent;
        return getActivity() instanceof Listener ? (Listener) getActivity() : null;
    }
}
