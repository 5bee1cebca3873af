package core.lib;

/**
 * @brief An activity task for the VersionChecker class.
 */
public class VersionCheckerTask extends ActivityTask<Void, VersionStatus> {
    /**
     * Runs the blocking server check in the background and passes its VersionStatus on as the task
     * result.
     */
    @Override
    protected VersionStatus doInBackground(Void... params) {
        showProgress("Checking Beta Status...");
        return VersionChecker.getVersionStatus();
    }
}
