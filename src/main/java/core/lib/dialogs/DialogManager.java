/*
 * Queues show and dismiss requests for BaseDialog fragments while paused and replays them in order
 * on resume; when not paused it acts at once. A queued show keeps only the dialog's class, tag and
 * arguments, so resume creates a new instance by reflection. The paused flag and the queue are
 * written to a Parcel, so the manager can be saved in a Bundle and restored with its pending
 * requests. resume needs a FragmentManager that can commit the replayed transactions.
 */
package core.lib.dialogs;

import android.os.Bundle;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;

import core.lib.log.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Can remember dialogs' properties and restore their states.
 */
public class DialogManager implements Parcelable {
    private static final Logger sLog = Logger.getLogger();

    /**
     * Stored in Message.what to tell queued requests apart; resume throws on any other value.
     */
    private static final int MESSAGE_TYPE_SHOW = 0;
    private static final int MESSAGE_TYPE_DISMISS = 1;

    private static final String ARG_KEY_TAG = "Tag";
    private static final String ARG_KEY_CLASS = "Class";
    private static final String ARG_KEY_FRAGMENT_ARGUMENTS = "FragmentArguments";

    /**
     * While true, showDialog and dismissDialog only queue; resume resets it to false.
     */
    private boolean mIsPaused = false;
    /**
     * Holds pending requests in arrival order. Each Message comes from the pool and is recycled
     * after resume replays it.
     */
    private List<Message> mMessages = new ArrayList<>();

    public DialogManager() {}

    /**
     * Reads the fields in the order writeToParcel writes them: the paused byte first, then the
     * typed message list.
     */
    private DialogManager(Parcel source) {
        mIsPaused = source.readByte() != 0;
        source.readTypedList(mMessages, Message.CREATOR);
    }

    public void showDialog(@NonNull BaseDialog dlg, @NonNull FragmentManager fm, @NonNull String tag) {
        // The instance passed in is not kept while paused; resume creates a new one of the same
        // class.
        if (mIsPaused)
            addShowMessage(dlg, tag);
        else
            dlg.show(fm, tag);
    }

    public void dismissDialog(@NonNull FragmentManager fm, @NonNull String tag) {
        if (mIsPaused)
            addDismissMessage(tag);
        else
            dismiss(fm, tag);
    }

    /**
     * Pause dialogs saving - no dismissing/showing will happen.
     */
    public void pause() {
        mIsPaused = true;
    }

    /**
     * Handle pending/scheduled actions.
     */
    public void resume(FragmentManager fm) {
        for (Message msg : mMessages) {
            switch (msg.what) {
                case MESSAGE_TYPE_SHOW:
                    showDialog(fm, msg);
                    break;

                case MESSAGE_TYPE_DISMISS:
                    dismiss(fm, msg.getData().getString(ARG_KEY_TAG));
                    break;

                default: {
                    final String msgText = "Unexpected message type: " + msg.what;
                    sLog.E(msgText);
                    // An unknown type stops the replay with an exception, which leaves the queue
                    // uncleared and the manager still paused.
                    throw new RuntimeException(msgText);
                }
            }
            // Each message goes back to the pool once used, and the list is cleared below, so no
            // recycled message is touched again.
            msg.recycle();
        }

        mMessages.clear();
        mIsPaused = false;
    }

    private void addShowMessage(@NonNull BaseDialog fragment, @NonNull String tag) {
        Message msg = Message.obtain();
        msg.what = MESSAGE_TYPE_SHOW;

        Bundle data = new Bundle();
        data.putString(ARG_KEY_TAG, tag);
        // The dialog's own arguments carry the ID, title, message and any subclass settings, such
        // as button labels.
        data.putBundle(ARG_KEY_FRAGMENT_ARGUMENTS, fragment.getArguments());
        // The class is saved so resume can recreate the dialog; Class is Serializable, so it
        // survives parcelling.
        data.putSerializable(ARG_KEY_CLASS, fragment.getClass());

        msg.setData(data);
        mMessages.add(msg);
    }

    private void showDialog(FragmentManager fm, Message msg) {
        Bundle data = msg.getData();
        //noinspection unchecked
        Class<? extends BaseDialog> dlgCls = (Class<? extends BaseDialog>) data.getSerializable(ARG_KEY_CLASS);
        try {
            // newInstance needs a public no-argument constructor. A failure here or in show is
            // logged and only that request is skipped; the rest still run.
            BaseDialog dialog = dlgCls.newInstance();
            dialog.setArguments(data.getBundle(ARG_KEY_FRAGMENT_ARGUMENTS));
            dialog.show(fm, data.getString(ARG_KEY_TAG));
        } catch (Exception e) {
            sLog.X("Failed to restore dialog class: " + dlgCls, e);
        }
    }

    private void addDismissMessage(@NonNull String tag) {
        Message msg = Message.obtain();
        msg.what = MESSAGE_TYPE_DISMISS;

        Bundle data = new Bundle();
        data.putString(ARG_KEY_TAG, tag);

        msg.setData(data);
        mMessages.add(msg);
    }

    private void dismiss(@NonNull FragmentManager fm, @NonNull String tag) {
        // The cast assumes any fragment under this tag is a BaseDialog; a tag that is not found is
        // ignored.
        BaseDialog dlg = (BaseDialog) fm.findFragmentByTag(tag);
        if (dlg != null)
            dlg.dismiss();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written as a single byte, 1 for paused, and read back as true when non-zero.
        dest.writeByte(mIsPaused ? (byte) 1 : 0);
        // Each Message is written through its own Parcelable form, including its data Bundle, so
        // the dialog class and arguments travel with it.
        dest.writeTypedList(mMessages);
    }

    public static final Parcelable.Creator<DialogManager> CREATOR = new Parcelable.Creator<DialogManager>() {
        @Override
        public DialogManager createFromParcel(Parcel source) {
            return new DialogManager(source);
        }

        @Override
        public DialogManager[] newArray(int size) {
            return new DialogManager[size];
        }
    };
}
