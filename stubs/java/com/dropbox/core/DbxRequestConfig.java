// Stand-in for Dropbox's DbxRequestConfig: the settings of a client (here only its identifier, which no request uses).
package com.dropbox.core;

public class DbxRequestConfig
{
	public DbxRequestConfig(String clientIdentifier)
	{
	}
}
