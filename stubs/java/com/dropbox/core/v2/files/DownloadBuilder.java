// Stand-in for Dropbox's DownloadBuilder: reads one file of the account's local folder.
package com.dropbox.core.v2.files;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DownloadBuilder
{
	private final File mFile;
	private final String mPath;

	DownloadBuilder(File file, String path)
	{
		mFile = file;
		mPath = path;
	}

	/**
	 * Returns nothing in this stub, unlike Dropbox's download, which returns the file's metadata.
	 */
	public void download(OutputStream out) throws DownloadErrorException, IOException
	{
		if (!mFile.exists())
			throw new DownloadErrorException(mPath, new DownloadError(LookupError.NOT_FOUND));
		if (!mFile.isFile())
			throw new DownloadErrorException(mPath, new DownloadError(LookupError.NOT_FILE));
		try (InputStream in = new FileInputStream(mFile))
		{
			in.transferTo(out);
		}
	}
}
