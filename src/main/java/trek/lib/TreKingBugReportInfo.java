/*
 * Adds four flags to the base bug report that choose which user data goes with it; populateIntent
 * writes them as boolean extras after the base fields.
 */
package trek.lib;

import android.content.Intent;

import core.lib.BugReportInfo;

public class TreKingBugReportInfo extends BugReportInfo
{
	public boolean IncludeMyTreks = false;
	public boolean IncludeFavoriteRoutes = false;
	public boolean IncludeQueries = false;
	public boolean IncludeSavedDirections = false;
	
	
	@Override
	public void populateIntent(Intent txIntent)
	{
		super.populateIntent(txIntent);
		txIntent.putExtra("MyTreks", IncludeMyTreks);
		txIntent.putExtra("FavoriteRoutes", IncludeFavoriteRoutes);
		txIntent.putExtra("Queries", IncludeQueries);
		txIntent.putExtra("SavedDirections", IncludeSavedDirections);
	}
}
