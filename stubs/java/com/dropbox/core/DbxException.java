// Stand-in for Dropbox's DbxException: base of the errors a Dropbox request throws.
package com.dropbox.core;

public class DbxException extends Exception
{
	public DbxException(String message)
	{
		super(message);
	}
}
