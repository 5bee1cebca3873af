package core.lib.data;

import android.app.Activity;

import core.lib.hack.Result;

/**
 * Implements CloudStore with no backing service: its name is empty, it is neither enabled nor
 * syncing, it ignores every lifecycle and account-link call, and each import or export yields a
 * failed Result with empty text.
 */
public class NullCloudStore extends CloudStore
{
	@Override
	public String getName()
	{
		return "";
	}

	@Override
	public boolean isEnabled()
	{
		return false;
	}

	@Override
	public boolean isSyncing()
	{
		return false;
	}

	@Override
	public void onActivityStarted(Activity activity)
	{
	}

	@Override
	public void onActivityStopped(Activity activity)
	{
	}

	@Override
	public void onAccountLinkStarted(Activity activity)
	{
	}

	@Override
	public void onAccountLinked()
	{
	}

	@Override
	public void onAccountLinkCanceled()
	{
	}

	@Override
	public void unlinkAccount()
	{
	}

	@Override
	public Result<Void> importFile(FileInfo file)
	{
		// Always reports a failure.
		return new Result<Void>("", "", Result.RESULT_FAILED);
	}

	@Override
	public Result<Void> exportFile(FileInfo file)
	{
		// Always reports a failure.
		return new Result<Void>("", "", Result.RESULT_FAILED);
	}
}
