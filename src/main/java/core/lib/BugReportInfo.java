/*
 * Mutable bug-report options, defaulting to a silent automatic report without settings;
 * populateIntent copies them into an Intent as four extras.
 */
package core.lib;

import android.content.Intent;

public class BugReportInfo
{
	public boolean IncludeSettings = false;
	public boolean Silent = true;
	public String Email = "Automatic Report";
	public String Description = null;

	public void populateIntent(Intent intent)
	{
		intent.putExtra("Silent", Silent);
		intent.putExtra("Email", Email);
		intent.putExtra("Description", Description);
		intent.putExtra("Settings", IncludeSettings);
	}
}
