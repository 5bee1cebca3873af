/*
 * Two int constants, 0 and 1, under the names shown.
 */
package core.lib;

public class BR
{
	public static final int _all = 0;
	public static final int alert = 1;
}
