// Stand-in for Dropbox's UploadBuilder: writes one file of the account's local folder.
package com.dropbox.core.v2.files;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UploadBuilder
{
	private final File mFile;

	UploadBuilder(File file)
	{
		mFile = file;
	}

	/**
	 * OVERWRITE, the only mode, replaces an existing file.
	 */
	public UploadBuilder withMode(WriteMode mode)
	{
		return this;
	}

	public void uploadAndFinish(InputStream in) throws IOException
	{
		mFile.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(mFile))
		{
			in.transferTo(out);
		}
	}
}
