/*
 * Re-applies the stored favorites filter each time the list opens. On cancel it restores the state
 * captured at opening, so filter toggles made during a canceled pick are undone.
 */
package trek.lib.hack;

import android.content.Context;

import core.lib.log.Logger;

import trek.lib.FilterableSpinner;
import trek.lib.Route;
import trek.lib.data.TreKingAppSettings;

/** 
 * Spinner that lists routes in a RouteSelectionView with a favorites filter toggle.
 */
public class RouteSpinner extends FilterableSpinner< Route >
{
	/**
	 * Filter setting captured by the last performClick.
	 */
	public boolean	mLastFavoriteState	= false;
	public Logger	mLog				= Logger.getLogger();
	
	
	public RouteSpinner( Context context, String title )
	{
		super( context, title, new RouteSelectionView( context ) );
	}
	
	
	@Override
	public boolean performClick()
	{
		boolean success = super.performClick();
		RouteSelectionView listView = ( RouteSelectionView )getListView();
		mLastFavoriteState = TreKingAppSettings.I().isFavoriteRoutesFilterEnabled();
		mLog.I( "Got setting: " + mLastFavoriteState + ", setting master" );
		listView.setMasterFilter( mLastFavoriteState );
		return success;
	}
	
	
	@Override
	protected void onDialogCanceled( boolean entryMade )
	{
		// The base method always receives false here, whatever was passed in.
		super.onDialogCanceled( false );
		RouteSelectionView listView = ( RouteSelectionView )getListView();
		listView.setMasterFilter( mLastFavoriteState );
	}
}
