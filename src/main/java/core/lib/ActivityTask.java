/*
 * Runs a background task tied to a FragmentActivity and shows a ProgressDialog that displays
 * progress text and can cancel the task. From onPreExecute until onPostExecute or onCancelled, the
 * task sits in a static map keyed by its name. A recreated activity can then rebind it through
 * transfer(), and cancel(name) can stop it from anywhere. init() supplies the name and activity
 * that all of these steps use: the name keys both the map and the dialog's fragment tag. The
 * activity is cast to BaseActivity to show and dismiss the dialog.
 */
package core.lib;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import core.lib.app.BaseActivity;
import core.lib.dialogs.ProgressDialog;

import java.util.HashMap;
import java.util.Map;

public abstract class ActivityTask<Param, Res> extends Task<Param, Res>
{
	/**
	 * Shared by all tasks; a task started under a name already present replaces that entry, and
	 * remove by name drops whatever is stored under it.
	 */
	private static Map<String, ActivityTask<?, ?>> mRunningTasks = new HashMap<String, ActivityTask<?, ?>>();

	private boolean mIsDialogSuppressed = false;
	private boolean mIsCancelable = true;
	private String mName = null;
	private FragmentActivity mActivity = null;

	private static final String ASSERT_MSG = "ActivityTask <mName> is null. Did you forget to call init()?";

	/**
	 * Returns null when no task of that name is running; otherwise later dialog work for the task
	 * goes through the new activity.
	 */
	public static ActivityTask<?, ?> transfer(String name, FragmentActivity context)
	{
		ActivityTask<?, ?> task = mRunningTasks.get(name);
		if (task != null)
		{
			task.transferTo(context);
			mLog.I("Transferring task " + name + " to instance " + context);
		}
		else
			mLog.I("Task " + name + " did not exist");

		return task;
	}

	public static void cancel(String name)
	{
		ActivityTask<?, ?> task = mRunningTasks.get(name);
		if (task != null)
		{
			task.cancel();
			mLog.I("Canceled task " + name);
		}
		else
			mLog.W("Task " + name + " did not exist");
	}

	public void init(String name, FragmentActivity context, boolean isCancelable)
	{
		mName = name;
		mActivity = context;
		mIsCancelable = isCancelable;
	}

	public void init(String name, FragmentActivity context)
	{
		init(name, context, true);
	}

	public void suppressDialog()
	{
		mIsDialogSuppressed = true;
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();

		// Registered before the dialog appears, so transfer() and cancel(name) can find the task
		// while it runs.
		mRunningTasks.put(mName, this);

		if (!mIsDialogSuppressed)
			onProgressUpdate();

		mLog.D("Starting " + mName);
	}

	@Override
	protected void onProgressUpdate(Object... values)
	{
		super.onProgressUpdate(values);

		if (mIsDialogSuppressed || isCancelled())
			return;

		ProgressDialog dialog = getDialog();

		// values[0] is the title and values[1] the message; the showProgress overloads always pass
		// four values, so both checks pass for them, and null entries are skipped.
		if (values.length > 1 && values[0] != null)
			dialog.setTitle(values[0].toString());

		if (values.length > 2 && values[1] != null)
			dialog.setMessage(values[1].toString());

		// Shows the dialog, tagged with the task name, only when it has no Dialog yet, so a
		// fragment found by tag and already on screen is not shown twice.
		if (dialog.getDialog() == null)
			((BaseActivity)mActivity).showDialog(dialog, mName);
	}

	@Override
	protected void onPostExecute(Res result)
	{
		super.onPostExecute(result);
		// Both ways of finishing go through onTaskFinished, which removes the map entry and
		// dismisses the dialog.
		onTaskFinished();
	}

	@Override
	protected void onCancelled()
	{
		super.onCancelled();
		onTaskFinished();
	}

	@Override
	protected void showProgress(String message)
	{
		// Every overload sends four values in the fixed order title, message, current, max, which
		// onProgressUpdate reads by position.
		publishProgress(null, message, null, null);
	}

	@Override
	protected void showProgress(String title, String message)
	{
		publishProgress(title, message, null, null);
	}

	@Override
	protected void showProgress(int progress)
	{
		publishProgress(null, null, progress, null);
	}

	@Override
	protected void showProgress(int current, int max)
	{
		publishProgress(null, null, current, max);
	}

	protected void transferTo(FragmentActivity context)
	{
		mActivity = context;
	}

	// --------------------------------- Helpers Methods ------------------------------------------

	private ProgressDialog getDialog()
	{
		// Reuses a dialog fragment already attached under the task name, such as one retained
		// across activity recreation, before making a new one.
		Fragment prev = mActivity.getSupportFragmentManager().findFragmentByTag(mName);

		if (prev != null)
			return (ProgressDialog)prev;

		ProgressDialog dialog = new ProgressDialog();
		dialog.setCancelable(mIsCancelable);
		dialog.setRetainInstance(true);
		// Cancelling the dialog cancels the task, so the user can stop the work from the dialog.
		dialog.EvCanceled.add(new Event.Handler<Void>()
		{
			@Override
			public void handle(Void value)
			{
				ActivityTask.this.cancel();
			}
		});

		return dialog;
	}

	private void onTaskFinished()
	{
		mRunningTasks.remove(mName);
		mLog.D(mName + " finished");
		((BaseActivity)mActivity).dismissDialog(mName);
	}
}
