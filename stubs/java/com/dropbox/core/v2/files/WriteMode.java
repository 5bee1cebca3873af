// Stand-in for Dropbox's WriteMode: what an upload does with an existing file.
package com.dropbox.core.v2.files;

public enum WriteMode
{
	OVERWRITE
}
