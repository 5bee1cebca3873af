package core.lib;

public class Objects
{
	/**
	 * True when both are null, or when a equals b.
	 */
	public static boolean areNullOrEqual(Object a, Object b)
	{
		return a == null ? b == null : a.equals(b);
	}
}
