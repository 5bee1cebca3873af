// Stand-in for Dropbox's AuthActivity: holds the result of the last sign-in.
package com.dropbox.core.android;

import android.app.Activity;
import android.content.Intent;

public class AuthActivity extends Activity
{
	/**
	 * The last sign-in's result, with its token in the extra ACCESS_TOKEN; null when none.
	 */
	public static Intent result = null;
}
