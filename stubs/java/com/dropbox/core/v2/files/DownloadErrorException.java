// Stand-in for Dropbox's DownloadErrorException: a failed download with its DownloadError.
package com.dropbox.core.v2.files;

import com.dropbox.core.DbxException;

public class DownloadErrorException extends DbxException
{
	public final DownloadError errorValue;

	DownloadErrorException(String path, DownloadError errorValue)
	{
		super("Exception in download of " + path + ": " + errorValue);
		this.errorValue = errorValue;
	}
}
