/*
 * A route list with a favorites-only toggle in its header. It forwards the adapter's favorite
 * toggles to the app's favorite routes, and ties the header toggle to the stored favorites filter
 * setting. In the free version both actions are refused with a dialog. setMasterFilter is the
 * shared path for changing the filter, used by the header toggle and by RouteSpinner.
 */
package trek.lib.hack;

import android.content.Context;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;

import core.lib.AndroidUtil;
import core.lib.App;
import core.lib.Event;
import core.lib.log.Logger;

import java.util.List;

import trek.lib.R;
import trek.lib.Route;
import trek.lib.TreKing;
import trek.lib.data.TreKingAppSettings;
import trek.lib.dialogs.FreeVersionDialog;

public class RouteSelectionView extends FilterableListView< Route >
{
	public Logger			mLog		= Logger.getLogger();
	public RouteSelectionAdapter	mAdapter	= null;
	public List< Route >	mOriginalList	= null;
	public ToggleButton		mToggleButton	= null;

	public RouteSelectionView( Context context )
	{
		super(context);
		
		mAdapter = new RouteSelectionAdapter( context );
		Event.Handler< RouteSelectionAdapter.RouteSelectionEventArgs > handler = new Event.Handler< RouteSelectionAdapter.RouteSelectionEventArgs >()
		{
			@Override
			public void handle( RouteSelectionAdapter.RouteSelectionEventArgs args )
			{
				if( App.I().isFreeVersion() )
				{
					showFreeVersionWarning();
					// Rebinding the rows resets the toggled button to the stored favorite state.
					mAdapter.notifyDataSetChanged();
					return;
				}
				
				if( args.IsFavorite )
				{
					// add to list
					TreKing.I().getFavoriteRoutes().addFavorite( args.SelectedRoute );
				}
				else
				{
					// remove from list
					TreKing.I().getFavoriteRoutes().removeFavorite( args.SelectedRoute );
					
					// then, if filtering by favorites, refresh the adapter's list
					// since a favorite was just removed
					if( mToggleButton.isChecked() )
					{
						setFilter( getFilter() );
					}
				}
			}
		};
		
		mAdapter.EvFavoriteRouteToggled.add( handler );
		
		setAdapter( mAdapter );
		initToggleButton( context );
	}
	
	
	/**
	 * When the toggle differs, setChecked fires the listener, which calls back here with a
	 * matching state and takes the else branch. Either way the setting ends up stored and the
	 * filter is rerun.
	 */
	public void setMasterFilter( boolean favorites )
	{
		mLog.I( "Setting master filter: " + favorites );
		if( mToggleButton.isChecked() != favorites )
		{
			mLog.I( "ToggleButton checked != " + favorites + ", setting" );
			mToggleButton.setChecked( favorites );
		}
		else
		{
			mLog.I( "ToggleButton checked == " + favorites + ", resetting filter" );
			TreKingAppSettings.I().setFavoriteRoutesFilterEnabled( favorites );
			setFilter( getFilter() );
		}
	}

	
	private void initToggleButton( Context context )
	{
		CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged( CompoundButton b, boolean favorites )
			{
				if( App.I().isFreeVersion() )
				{
					b.setChecked( false );
					showFreeVersionWarning();
					return;
				}
				
				mLog.I( "CheckedChanged to " + favorites );
				setMasterFilter( favorites );
			}
		};
		
		mToggleButton = ( ToggleButton )AndroidUtil.inflate( context, R.layout.tb_favorite );
		mToggleButton.setOnCheckedChangeListener( listener );
		// Set after the listener is attached, so a stored true runs setMasterFilter and applies
		// the filter.
		mToggleButton.setChecked( TreKingAppSettings.I().isFavoriteRoutesFilterEnabled() );
		
		// The layout must contain ll_header.
		LinearLayout layout = ( LinearLayout )findViewById( R.id.ll_header );
		layout.addView( mToggleButton );
	}
	
	
	private void showFreeVersionWarning()
	{
		// The context must be an AppCompatActivity for this cast and for the fragment manager.
		AppCompatActivity a = ( AppCompatActivity )getContext();
		FreeVersionDialog dlg = FreeVersionDialog.create( FreeVersionDialog.Feature.FavoriteRoutes );
		dlg.setTitle( R.string.feature_restricted );
		dlg.setMessage( a.getString( R.string.demo_message_favorite_routes, App.I().getName() ) );
		dlg.show( a.getSupportFragmentManager(), null );
	}
}
