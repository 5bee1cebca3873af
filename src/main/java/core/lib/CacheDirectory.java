/*
 * Holds one lazily created, shared Directory instance whose root stays unset until a caller sets
 * it.
 */
package core.lib;

public class CacheDirectory extends Directory {
	private static CacheDirectory mCacheDirectory = null;

	public static CacheDirectory I() {
		if (mCacheDirectory == null)
			mCacheDirectory = new CacheDirectory();
		return mCacheDirectory;
	}
}
