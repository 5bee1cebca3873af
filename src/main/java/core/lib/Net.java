package core.lib;

import android.util.Base64;

import core.lib.log.Logger;
import core.lib.xml.XML;

import org.w3c.dom.Document;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP access for the app. Nothing here throws: failures are logged and give null.
 */
public class Net
{
	private static final Logger mLog = Logger.getLogger();

	/**
	 * The connection is not yet connected, so callers can still set the method and properties.
	 */
	public static HttpURLConnection getConnection(String url)
	{
		try
		{
			return (HttpURLConnection) new URL(url).openConnection();
		}
		catch (Exception e)
		{
			mLog.X("Failed to open connection to " + url, e);
			return null;
		}
	}

	/**
	 * GETs the URL. Returns the body, or null when the request fails or the status is not 2xx.
	 */
	public static InputStream getInputStream(String url)
	{
		return getInputStream(getConnection(url), url);
	}

	/**
	 * The same as getInputStream(url), with HTTP basic authentication.
	 */
	public static InputStream getInputStream(String url, String user, String password)
	{
		HttpURLConnection connection = getConnection(url);
		if (connection != null)
		{
			String credentials = Base64.encodeToString((user + ":" + password).getBytes(), Base64.NO_WRAP);
			connection.setRequestProperty("Authorization", "Basic " + credentials);
		}
		return getInputStream(connection, url);
	}

	/**
	 * Returns null when the body can't be fetched or parsed.
	 */
	public static Document getDocument(String url)
	{
		InputStream in = getInputStream(url);
		if (in == null)
			return null;

		try
		{
			return XML.load(in);
		}
		finally
		{
			try
			{
				in.close();
			}
			catch (IOException e)
			{
				mLog.W("Failed to close stream from " + url);
			}
		}
	}

	private static InputStream getInputStream(HttpURLConnection connection, String url)
	{
		if (connection == null)
			return null;

		try
		{
			int code = connection.getResponseCode();
			if (code < 200 || code >= 300)
			{
				mLog.W("GET " + url + " returned " + code);
				connection.disconnect();
				return null;
			}
			return connection.getInputStream();
		}
		catch (Exception e)
		{
			mLog.X("Failed to get data from " + url, e);
			connection.disconnect();
			return null;
		}
	}
}
