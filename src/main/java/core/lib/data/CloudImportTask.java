/*
 * Imports the given files from a cloud store on the background thread, showing a localized
 * progress message first and returning one Result per file.
 */
package core.lib.data;

import core.lib.App;
import core.lib.R;
import core.lib.hack.Result;

import java.util.List;

/**
 * Task for importing from a cloud store.
 */
public class CloudImportTask extends CloudTask
{
    @Override
    protected List<Result<Void>> doInBackground(CloudStore cloudStore, List<CloudStore.FileInfo> files)
    {
        showProgress(App.I().getString(R.string.import_task_progress));
        return cloudStore.importFiles(files);
    }
}
