// Stand-in for Dropbox's LookupError: why a path could not be read.
package com.dropbox.core.v2.files;

public enum LookupError
{
	NOT_FOUND,
	NOT_FILE;

	public boolean isNotFound()
	{
		return this == NOT_FOUND;
	}
}
