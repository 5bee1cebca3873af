/*
 * Creates the Result reported for each file an import or export processes. Subclasses implement
 * the three abstract methods by choosing a description string; the protected helpers pair it with
 * a shared summary string and a status code of RESULT_OK, RESULT_FAILED or
 * CloudStore.RESULT_SKIPPED.
 */
package core.lib.data;

import core.lib.App;
import core.lib.R;
import core.lib.hack.Result;

abstract class ResultReporter
{
	public abstract Result<Void> getSuccessResult(String filename);
	public abstract Result<Void> getFailedResult(String filename);
	public abstract Result<Void> getSkippedResult();

	protected Result<Void> getSuccessResult(int descriptionId, String filename)
	{
		String summary = App.I().getString(R.string.import_export_result_succeeded_summary);
		// The filename is passed as the format argument of the description resource; the skipped
		// description takes none.
		String description = App.I().getString(descriptionId, filename);

		return new Result<Void>(summary, description, Result.RESULT_OK);
	}

	protected Result<Void> getFailedResult(int descriptionId, String filename)
	{
		String summary = App.I().getString(R.string.import_export_result_failed_summary);
		String description = App.I().getString(descriptionId, filename);

		return new Result<Void>(summary, description, Result.RESULT_FAILED);
	}

	protected Result<Void> getSkippedResult(int descriptionId)
	{
		String summary = App.I().getString(R.string.import_export_result_skipped_summary);
		String description = App.I().getString(descriptionId);

		return new Result<Void>(summary, description, CloudStore.RESULT_SKIPPED);
	}
}
