// Stand-in for Dropbox's DownloadError: a download that failed on its path.
package com.dropbox.core.v2.files;

public class DownloadError
{
	private final LookupError mPathValue;

	DownloadError(LookupError pathValue)
	{
		mPathValue = pathValue;
	}

	public LookupError getPathValue()
	{
		return mPathValue;
	}

	@Override
	public String toString()
	{
		return "path/" + mPathValue;
	}
}
