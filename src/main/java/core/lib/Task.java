/*
 * Runs work through AsyncTask and, when initProgressDialog gave an activity, keeps a
 * ProgressDialog up from onPreExecute until onPostExecute or onCancelled. Cancelling that dialog
 * cancels the task, so onCancelled, not onPostExecute, removes it. Subclasses publish a four-slot
 * (title, message, current, max) array through the showProgress overloads, and onProgressUpdate
 * applies it to the dialog. The dialog is shown and dismissed under one tag built from this task
 * object.
 */
package core.lib;

import android.os.AsyncTask;

import androidx.fragment.app.FragmentActivity;

import core.lib.app.BaseActivity;
import core.lib.dialogs.ProgressDialog;
import core.lib.log.Logger;

/**
 * Background task. EvTaskCompleted and the OnTaskFinishedListener get the result on the main thread
 * when the task finishes; neither is called when it is cancelled. Progress goes to a dialog only if
 * initProgressDialog was called before execute.
 */
public abstract class Task<Param, Res> extends AsyncTask<Param, Object, Res>
{
	protected static Logger mLog = Logger.getLogger();

	public final Event<Res> EvTaskCompleted = new Event<Res>();

	private OnTaskFinishedListener<Res> mOnTaskFinishedListener = null;
	private FragmentActivity mProgressActivity = null;
	private boolean mIsProgressCancelable = true;
	private ProgressDialog mProgressDialog = null;

	public interface OnTaskFinishedListener<T>
	{
		void onTaskFinished(T result);
	}

	public void setOnTaskFinishedListener(OnTaskFinishedListener<Res> listener)
	{
		mOnTaskFinishedListener = listener;
	}

	public void initProgressDialog(FragmentActivity activity, boolean cancelable)
	{
		mProgressActivity = activity;
		mIsProgressCancelable = cancelable;
	}

	public void initProgressDialog(FragmentActivity activity)
	{
		initProgressDialog(activity, true);
	}

	/**
	 * Interrupts doInBackground; onPostExecute is then skipped and onCancelled runs instead.
	 */
	public void cancel()
	{
		cancel(true);
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();

		// Without an activity mProgressDialog stays null, so progress updates and
		// dismissProgressDialog do nothing.
		if (mProgressActivity == null)
			return;

		mProgressDialog = new ProgressDialog();
		mProgressDialog.setCancelable(mIsProgressCancelable);
		mProgressDialog.EvCanceled.add(new Event.Handler<Void>()
		{
			@Override
			public void handle(Void value)
			{
				Task.this.cancel();
			}
		});

		// A BaseActivity shows the dialog through its own showDialog under the tag; other
		// activities use the fragment manager. dismissProgressDialog takes the same branch, so
		// each dialog is removed the way it was added.
		if (mProgressActivity instanceof BaseActivity)
			((BaseActivity)mProgressActivity).showDialog(mProgressDialog, getProgressTag());
		else
			mProgressDialog.show(mProgressActivity.getSupportFragmentManager(), getProgressTag());
	}

	/**
	 * Values are (title, message, current, max) as the showProgress overloads publish them; null
	 * leaves that part unchanged.
	 */
	@Override
	protected void onProgressUpdate(Object... values)
	{
		super.onProgressUpdate(values);

		// Updates after cancellation are dropped. Only slots 0 and 1 are read here; the current
		// and max slots are not.
		if (mProgressDialog == null || isCancelled())
			return;

		if (values.length > 0 && values[0] != null)
			mProgressDialog.setTitle(values[0].toString());

		if (values.length > 1 && values[1] != null)
			mProgressDialog.setMessage(values[1].toString());
	}

	@Override
	protected void onPostExecute(Res result)
	{
		super.onPostExecute(result);
		// The dialog is dismissed first, then EvTaskCompleted fires, then the listener runs, both
		// with the same result.
		dismissProgressDialog();

		EvTaskCompleted.fire(result);
		if (mOnTaskFinishedListener != null)
			mOnTaskFinishedListener.onTaskFinished(result);
	}

	@Override
	protected void onCancelled()
	{
		super.onCancelled();
		dismissProgressDialog();
	}

	protected void showProgress(String message)
	{
		// Null slots leave that part of the dialog unchanged, so showProgress("Saving") replaces
		// only the message.
		publishProgress(null, message, null, null);
	}

	protected void showProgress(String title, String message)
	{
		publishProgress(title, message, null, null);
	}

	protected void showProgress(int progress)
	{
		publishProgress(null, null, progress, null);
	}

	protected void showProgress(int current, int max)
	{
		publishProgress(null, null, current, max);
	}

	private String getProgressTag()
	{
		// Depends only on this object, so the tag computed at show matches the one computed at
		// dismiss.
		return getClass().getName() + "@" + System.identityHashCode(this);
	}

	private void dismissProgressDialog()
	{
		if (mProgressDialog == null)
			return;

		if (mProgressActivity instanceof BaseActivity)
			((BaseActivity)mProgressActivity).dismissDialog(getProgressTag());
		else
			mProgressDialog.dismissAllowingStateLoss();
		// Cleared so a later update or a second dismiss finds no dialog and returns early.
		mProgressDialog = null;
	}
}
