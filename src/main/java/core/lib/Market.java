package core.lib;

/**
 * The store the app is distributed through: Google Play.
 */
public class Market
{
	private static Market mMarket;

	public static Market I()
	{
		if (mMarket == null)
			mMarket = new Market();

		return mMarket;
	}

	public String getName()
	{
		return "Google Play";
	}

	/**
	 * This app's store page.
	 */
	public String getPackageURL()
	{
		return getPackageURL(App.I().getPackageName());
	}

	public String getPackageURL(String pkg)
	{
		return "https://play.google.com/store/apps/details?id=" + pkg;
	}

	/**
	 * The developer responses page for this store, relative to the app's site.
	 */
	public String getResponseURL()
	{
		return "/responses/googleplay";
	}
}
