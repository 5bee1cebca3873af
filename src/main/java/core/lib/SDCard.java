package core.lib;

/**
 * The app's folder on external storage. The root is set by the app at start and from the
 * settings.
 */
public class SDCard extends Directory
{
	private static SDCard mSDCard;

	public static SDCard I()
	{
		if (mSDCard == null)
			mSDCard = new SDCard();

		return mSDCard;
	}
}
