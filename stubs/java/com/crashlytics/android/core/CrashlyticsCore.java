// Stand-in for Crashlytics' CrashlyticsCore (the crash-reporting core handed to Crashlytics.Builder).
package com.crashlytics.android.core;

public class CrashlyticsCore
{
	public static class Builder
	{
		/**
		 * Nothing is sent anywhere, so reports are kept whether or not the core is disabled.
		 */
		public Builder disabled(boolean disabled)
		{
			return this;
		}

		public CrashlyticsCore build()
		{
			return new CrashlyticsCore();
		}
	}
}
