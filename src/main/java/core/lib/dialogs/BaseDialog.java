/*
 * Base for alert-style dialog fragments that keep their ID, title, message and icon in the
 * fragment arguments, so those values survive recreation and can be queued by DialogManager. The
 * setters write the arguments and also update a dialog that already exists. onCreateDialog builds
 * an AlertDialog from getBuilder, which subclasses extend with their own buttons and views.
 * Cancelling fires EvCanceled, and dismissal reports the ID to the hosting activity when it
 * implements Listener.
 */
package core.lib.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import core.lib.App;
import core.lib.Event;

public abstract class BaseDialog extends DialogFragment {

    /**
     * These are argument keys; an ID or icon that was never set reads back as 0 from getInt.
     */
    private static final String ARG_KEY_ID = "ID";
    private static final String ARG_KEY_TITLE = "Title";
    private static final String ARG_KEY_MESSAGE = "Message";
    private static final String ARG_KEY_ICON_ID = "IconID";

    /**
     * Fired with null after the dialog is cancelled, for example by the back key; other dismissals
     * do not fire it.
     */
    public Event<Void> EvCanceled = new Event<>();

    /**
     * Listener for dismiss dialog event.
     */
    public interface Listener {
        /**
         * Fired when specific persistent dialog is dismissed.
         * @param id dialog ID
         */
        void onDismissed(int id);
    }

    public BaseDialog() {
        // The arguments exist from construction, so the setters can write to them before the
        // fragment is shown, and getArguments is non-null in the methods below.
        setArguments(new Bundle());
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Runs each time the fragment creates its dialog, including after recreation, so the
        // dialog is rebuilt from the stored arguments.
        return getBuilder().create();
    }

    @Override
    public void onDestroyView() {
        // A retained fragment outlives its view. Removing the dismiss listener stops the old
        // dialog, when it is torn down with the view, from dismissing the fragment.
        if (getDialog() != null && getRetainInstance())
            getDialog().setOnDismissListener(null);

        super.onDestroyView();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        EvCanceled.fire(null);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        FragmentActivity activity = getActivity();
        // Only the activity is checked, not a parent fragment, so a dialog hosted by a fragment
        // reports nothing here.
        if (activity instanceof Listener) {
            Listener listener = (Listener) activity;
            if (listener != null)
                listener.onDismissed(getID());
        }
    }

    public BaseDialog setID(int id) {
        //noinspection ConstantConditions
        getArguments().putInt(ARG_KEY_ID, id);
        return this;
    }

    public CharSequence getTitle() {
        //noinspection ConstantConditions
        return getArguments().getCharSequence(ARG_KEY_TITLE);
    }

    public CharSequence getMessage() {
        //noinspection ConstantConditions
        return getArguments().getCharSequence(ARG_KEY_MESSAGE);
    }

    public BaseDialog setTitle(CharSequence title) {
        // A dialog that already exists is updated at once, while the argument keeps the value for
        // the next rebuild.
        if (getDialog() != null)
            getDialog().setTitle(title);

        //noinspection ConstantConditions
        getArguments().putCharSequence(ARG_KEY_TITLE, title);
        return this;
    }

    public BaseDialog setTitle(int resId) {
        return setTitle(App.I().getText(resId));
    }

    public BaseDialog setMessage(CharSequence message, boolean isHtml) {
        // The HTML is converted before it is stored, so the argument holds the styled text and a
        // rebuilt dialog shows it without converting again.
        if (isHtml)
            message = Html.fromHtml(message.toString());

        // The cast relies on getBuilder producing an AlertDialog, which holds for the dialogs
        // created by onCreateDialog.
        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null)
            dialog.setMessage(message);

        //noinspection ConstantConditions
        getArguments().putCharSequence(ARG_KEY_MESSAGE, message);
        return this;
    }

    public BaseDialog setMessage(CharSequence message) {
        return setMessage(message, false);
    }

    public BaseDialog setMessage(int resId, boolean isHtml) {
        return setMessage(App.I().getText(resId), isHtml);
    }

    public BaseDialog setMessage(int resId) {
        return setMessage(resId, false);
    }

    /**
     * The icon is only stored; an existing dialog keeps its icon until it is rebuilt.
     */
    public BaseDialog setIcon(int resId) {
        //noinspection ConstantConditions
        getArguments().putInt(ARG_KEY_ICON_ID, resId);
        return this;
    }

    /**
     * @return builder with basic initialized attributes.
     */
    protected AlertDialog.Builder getBuilder() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(getTitle());
        builder.setMessage(getMessage());
        // With no icon set, this passes 0, the getInt default.
        builder.setIcon(getArguments().getInt(ARG_KEY_ICON_ID));
        return builder;
    }

    protected int getID() {
        //noinspection ConstantConditions
        return getArguments().getInt(ARG_KEY_ID);
    }

    /**
     * @return Parent fragment if implements given interface or activity.
     */
    @SuppressWarnings("unchecked")
    protected <T> T getListener(Class<T> iface) {
        // The parent fragment is preferred over the activity, so a dialog shown from a fragment
        // reaches that fragment first; null means neither one implements iface.
        if (getParentFragment() != null && iface.isInstance(getParentFragment()))
            return (T) getParentFragment();
        if (iface.isInstance(getActivity()))
            return (T) getActivity();
        return null;
    }
}
