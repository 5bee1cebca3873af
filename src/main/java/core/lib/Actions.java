/*
 * Two string constants, each equal to its own name, used as action identifiers.
 */
package core.lib;

public class Actions
{
	public static final String CANCEL = "CANCEL";
	public static final String UPDATE = "UPDATE";
}
