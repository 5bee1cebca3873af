// Stand-in for Dropbox's DbxClientV2: a client for a linked account, whose files live in a local folder.
package com.dropbox.core.v2;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.files.DbxUserFilesRequests;

import java.io.File;

/**
 * The account's files live in the folder named by the system property stubs.dropbox.dir, by
 * default stubs-dropbox under java.io.tmpdir.
 */
public class DbxClientV2
{
	private final DbxUserFilesRequests mFiles;

	public DbxClientV2(DbxRequestConfig requestConfig, String accessToken)
	{
		if (accessToken == null)
			throw new IllegalArgumentException("'accessToken' should not be null");
		String folder = System.getProperty("stubs.dropbox.dir", new File(System.getProperty("java.io.tmpdir"), "stubs-dropbox").getPath());
		mFiles = new DbxUserFilesRequests(new File(folder));
	}

	public DbxUserFilesRequests files()
	{
		return mFiles;
	}
}
