/*
 * Exports the given files to a cloud store on the background thread, showing a localized progress
 * message first and returning one Result per file.
 */
package core.lib.data;

import core.lib.App;
import core.lib.R;
import core.lib.hack.Result;

import java.util.List;

/**
 * Task for exporting to a cloud store.
 */
public class CloudExportTask extends CloudTask
{
    @Override
    protected List<Result<Void>> doInBackground(CloudStore cloudStore, List<CloudStore.FileInfo> files)
    {
        showProgress(App.I().getString(R.string.export_task_progress));
        return cloudStore.exportFiles(files);
    }
}
