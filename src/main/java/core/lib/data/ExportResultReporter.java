/*
 * Builds export Results by passing export-specific string resources to ResultReporter's overloads:
 * success with the store name, failure with the exception text, and skipped with no argument.
 */
package core.lib.data;

import core.lib.R;
import core.lib.hack.Result;

class ExportResultReporter extends ResultReporter
{
    @Override
    public Result<Void> getSuccessResult(String cloudStoreName)
    {
        return getSuccessResult(R.string.export_result_succeeded_description, cloudStoreName);
    }

    @Override
    public Result<Void> getFailedResult(String exception)
    {
        return getFailedResult(R.string.export_result_failed_description, exception);
    }

    @Override
    public Result<Void> getSkippedResult()
    {
        return getSkippedResult(R.string.export_result_skipped_description);
    }
}
