// Stand-in for Fabric (io.fabric.sdk.android.Fabric): keeps the kits it is started with.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric
{
	private static Fabric sInstance;

	private final Kit[] mKits;

	private Fabric(Kit[] kits)
	{
		mKits = kits;
	}

	public static Fabric with(Fabric fabric)
	{
		sInstance = fabric;
		return fabric;
	}

	/**
	 * The started kit of the given class, or null when Fabric was not started with one.
	 */
	public static <T extends Kit> T getKit(Class<T> kitClass)
	{
		if (sInstance != null)
		{
			for (Kit kit : sInstance.mKits)
			{
				if (kitClass.isInstance(kit))
					return kitClass.cast(kit);
			}
		}
		return null;
	}

	public static class Builder
	{
		private Kit[] mKits = new Kit[0];

		public Builder(Context context)
		{
		}

		/**
		 * Debug output is not kept apart here, so the flag changes nothing.
		 */
		public Builder debuggable(boolean debuggable)
		{
			return this;
		}

		public Builder kits(Kit... kits)
		{
			mKits = kits;
			return this;
		}

		public Fabric build()
		{
			return new Fabric(mKits);
		}
	}
}
