package core.lib.cache;

import core.lib.FileHelper;
import core.lib.Net;
import core.lib.Task;
import core.lib.log.Logger;

import java.io.File;
import java.io.InputStream;

/**
 * Task for downloading data from a URL and caching it in a file
 */
public class CacheURLDataTask extends Task<Object, File>
{
	private static final Logger mLog = Logger.getLogger();

    /**
     * Caches the data from the given URL into the file
     *
     * @param url The URL to get the data from
     * @param toFile The file to cache the data into
     */
    public void start(String url, File toFile)
    {
        execute(url, toFile);
    }

    @Override
    protected File doInBackground(Object... params)
    {
        // Parameters arrive in the order start passes them: the URL string first, then the target
        // file.
        String fromURL = (String)params[0];
        File toFile = (File)params[1];

        showProgress("Connecting to " + fromURL);
        InputStream getDataStream = Net.getInputStream(fromURL);

        // The task returns null rather than a file, so callers must treat a null result as
        // failure.
        if (getDataStream == null)
        {
            mLog.W("Failed to get data form " + fromURL);
            return null;
        }

        // Only a successful copy returns the file. A failed copy also yields null.
        if (FileHelper.copy(getDataStream, toFile, 1024))
        {
            mLog.D("Cached data to " + toFile);
            return toFile;
        }
        else
        {
            mLog.W("Failed to ached to " + toFile);
            return null;
        }
    }
}
