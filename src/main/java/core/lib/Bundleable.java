/*
 * Contract for objects that write their state to a Bundle and restore it from one.
 */
package core.lib;

import android.os.Bundle;

public interface Bundleable
{
	void fromBundle(Bundle data);
	Bundle toBundle();
}
