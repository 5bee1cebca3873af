/*
 * Shows an information dialog with a do-not-show-again checkbox whose state is stored in
 * AppSettings under a per-dialog preference key. showIfNotHidden checks that setting first. If the
 * dialog was hidden, the listener runs at once as if OK had been pressed; otherwise the dialog is
 * shown. The checkbox writes the setting on every toggle, and the OK button calls the listener.
 */
package core.lib.dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import core.lib.AndroidUtil;
import core.lib.R;
import core.lib.data.AppSettings;

public class HideableDialog extends BaseDialog {
    /**
     * Kept as an argument so the preference key survives recreation along with the base arguments.
     */
    private static final String ARG_KEY_PREFERENCE_KEY = "PreferenceKey";

    /**
     * Held only in memory, so it is lost when the fragment is recreated.
     */
    private Listener mListener = null;

    /**
     * Listener for OK button click event.
     */
    public interface Listener {
        /**
         * Fired when OK button was clicked by a user.
         */
        void onOKButtonClick();
    }

    /**
     * The preference key is set only here; a dialog made with the plain constructor has a null
     * key.
     */
    public static HideableDialog getInstance(String preferenceKey) {
        HideableDialog dlg = new HideableDialog();
        dlg.getArguments().putString(ARG_KEY_PREFERENCE_KEY, preferenceKey);
        return dlg;
    }

    public void showIfNotHidden(FragmentManager fm, String tag, Listener listener) {
        mListener = listener;
        String preferenceKey = getArguments().getString(ARG_KEY_PREFERENCE_KEY);
        // When the dialog is hidden, nothing is shown and the listener is called directly, so
        // callers get the same callback either way; in that branch listener must not be null.
        if (AppSettings.I().isDoNotShowAgainDialogHidden(preferenceKey))
            listener.onOKButtonClick();
        else
            show(fm, tag);
    }

    @Override
    protected AlertDialog.Builder getBuilder() {
        AlertDialog.Builder builder = super.getBuilder();

        View view = AndroidUtil.inflate(getActivity(), R.layout.hidable_dialog);

        CheckBox cbDoNotShowAgain = view.findViewById(R.id.cb_do_not_show_again);
        cbDoNotShowAgain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean doNotShowAgain) {
                String key = getArguments().getString(ARG_KEY_PREFERENCE_KEY);
                // Saved on each toggle, so the choice is kept even if the dialog is closed without
                // OK, and unchecking shows the dialog again next time.
                AppSettings.I().setDoNotShowAgainDialogState(key, doNotShowAgain);
            }
        });

        TextView tvContent = view.findViewById(R.id.tv_content);
        tvContent.setText(getMessage());

        // Replaces any icon set through setIcon, because it is applied after the base builder.
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setView(view);
        // The base builder also set the message. Clearing it here keeps the text only in
        // tv_content instead of showing it twice.
        builder.setMessage(null);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The OK click goes to the listener passed to showIfNotHidden. A recreated dialog
                // no longer has it and falls back to a parent fragment or activity implementing
                // Listener.
                Listener l = mListener != null ? mListener : getListener(Listener.class);
                if (l != null)
                    l.onOKButtonClick();
            }
        });
        return builder;
    }
}
