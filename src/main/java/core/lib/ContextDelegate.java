/*
 * Flushes the shared log file when onStop is called; the given context is ignored.
 */
package core.lib;

import android.content.Context;

import core.lib.log.LogFile;

public class ContextDelegate {
	public ContextDelegate(Context context) {
	}
	
	public void onStop() {
		LogFile.I().flush();
	}
}
