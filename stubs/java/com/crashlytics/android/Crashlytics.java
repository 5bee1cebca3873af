// Stand-in for Crashlytics (com.crashlytics.android.Crashlytics): keeps logs, exceptions, keys and the user email.
package com.crashlytics.android;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Kit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Crashlytics extends Kit
{
	public static final List<String> sLogs = new ArrayList<>();
	public static final List<Throwable> sExceptions = new ArrayList<>();
	public static final Map<String, String> sKeys = new HashMap<>();
	public static String sUserEmail;

	public static synchronized void log(String msg)
	{
		sLogs.add(msg);
	}

	public static synchronized void logException(Throwable throwable)
	{
		sExceptions.add(throwable);
	}

	public static synchronized void setString(String key, String value)
	{
		sKeys.put(key, value);
	}

	public static synchronized void setUserEmail(String email)
	{
		sUserEmail = email;
	}

	public static class Builder
	{
		/**
		 * The core is ignored in this stub, unlike Crashlytics, whose builder uses it as its
		 * crash-reporting core.
		 */
		public Builder core(CrashlyticsCore core)
		{
			return this;
		}

		public Crashlytics build()
		{
			return new Crashlytics();
		}
	}
}
