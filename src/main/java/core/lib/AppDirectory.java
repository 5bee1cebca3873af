/*
 * Lazily created single shared Directory instance, returned by I().
 */
package core.lib;

public class AppDirectory extends Directory
{
	private static AppDirectory mAppDirectory;
	
	public static AppDirectory I()
	{
		if (mAppDirectory == null)
			mAppDirectory = new AppDirectory();
		
		return mAppDirectory;
	}
}
