package core.lib.data;

import core.lib.ActivityTask;
import core.lib.hack.Result;

import java.util.List;

/**
 * An Task for importing and exporting to a cloud store.
 */
public abstract class CloudTask extends ActivityTask<Object, List<Result<Void>>>
{
    /**
     * Starts the import or export task for the given cloud store
     */
    public void start(CloudStore cloudStore, List<CloudStore.FileInfo> files)
    {
        // Arguments pass through execute as Object varargs. doInBackground unpacks them in this
        // same order.
        this.execute(cloudStore, files);
    }

    @Override
    protected List<Result<Void>> doInBackground(Object... args)
    {
        CloudStore cloudStore = (CloudStore)args[0];
        // Unchecked cast. The element type is only guaranteed by start.
        List<CloudStore.FileInfo> files = (List<CloudStore.FileInfo>)args[1];
        return doInBackground(cloudStore, files);
    }

    /**
     * Subclasses perform the transfer and return the results for the files.
     */
    protected abstract List<Result<Void>> doInBackground(CloudStore cloudStore, List<CloudStore.FileInfo> files);
}
