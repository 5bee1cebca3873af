/*
 * Creates an object from a fully qualified class name through its no-argument constructor. Any
 * Throwable raised by the lookup or the construction is logged and leads to a null return.
 */
package core.lib.util;

import core.lib.log.Logger;

public class ReflectionUtil {
	public static <T> T newInstance(String clzName) {
		try {
			Class<?> clz = Class.forName(clzName);
			return (T)clz.newInstance();
		} catch(Throwable e) {
			sLog.X("Failed to instantiate class instance for " + clzName, e);
		}
		return null;
	}

	private static final Logger sLog = Logger.getLogger();
}
