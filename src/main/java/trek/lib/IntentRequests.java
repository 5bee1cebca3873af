/*
 * Distinct integer request codes for the settings and bug-report requests.
 */
package trek.lib;

public class IntentRequests {

	public static final int SETTINGS = 0;
	public static final int BUG_REPORT = 1;

}
