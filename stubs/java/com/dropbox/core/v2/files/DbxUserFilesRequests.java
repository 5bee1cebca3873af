// Stand-in for Dropbox's DbxUserFilesRequests: upload and download of the account's files.
package com.dropbox.core.v2.files;

import java.io.File;

public class DbxUserFilesRequests
{
	private final File mFolder;

	public DbxUserFilesRequests(File folder)
	{
		mFolder = folder;
	}

	/**
	 * path starts with a slash, from the account's root.
	 */
	public UploadBuilder uploadBuilder(String path)
	{
		return new UploadBuilder(new File(mFolder, path));
	}

	public DownloadBuilder downloadBuilder(String path)
	{
		return new DownloadBuilder(new File(mFolder, path), path);
	}
}
