/*
 * Builds per-file import Result objects by passing import-specific description strings to the
 * ResultReporter helpers, which add the shared summary and status code.
 */
package core.lib.data;

import core.lib.R;
import core.lib.hack.Result;

class ImportResultReporter extends ResultReporter
{
	@Override
	public Result<Void> getSuccessResult(String filename)
	{
		return getSuccessResult(R.string.import_result_succeeded_description, filename);
	}

	@Override
	public Result<Void> getFailedResult(String filename)
	{
		return getFailedResult(R.string.import_result_failed_description, filename);
	}

	@Override
	public Result<Void> getSkippedResult()
	{
		return getSkippedResult(R.string.import_result_skipped_description);
	}
}
