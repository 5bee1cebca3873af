/*
 * Shows a screen of follow-up actions for a trek that is already being tracked. The screen is
 * built from an Intent that getIntent packs with the tracker bundle, a cancel message and a cancel
 * Intent. onCreate rebuilds the tracker from that bundle and wires the buttons: arrival and
 * destination alerts, map view, watching, help, and cancel, which starts the stored cancel Intent
 * as a service. Dialogs carry the IDs below, and the MessageDialog listener callbacks use those
 * IDs to decide whether the screen closes.
 */
package trek.lib.hack;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import core.lib.App;
import core.lib.app.BaseActivity;
import core.lib.app.WebActivity;
import core.lib.dialogs.MessageDialog;
import core.lib.log.Logger;

import trek.lib.R;
import trek.lib.Ride;
import trek.lib.Trek;
import trek.lib.TrekTracker;
import trek.lib.activities.MapActivity;
import trek.lib.dialogs.AlertMinutesChooserDialog;
import trek.lib.dialogs.FreeVersionDialog;

/**
 * Contains additional actions that can be performed on the trek we just started tracking.
 * 
 * You can watch the trek.
 * 
 * You can view the trek on a map.
 * 
 * You can receive an alert when the vehicle we are tracking gets within X minutes of our stop.
 * 
 * You can set an alert for reaching the destination stop, bound to the vehicle of the first
 * prediction if there is one.
 */
public class TrekActionActivity extends BaseActivity implements MessageDialog.Listener {

	private static final Logger mLog = Logger.getLogger();

	/**
	 * Request codes set on dialogs so onPositiveButtonClicked and onDismissed can tell which
	 * dialog answered; they must stay distinct.
	 */
	private static final int DLG_ID_ARRIVAL_ALERT = 1;
	private static final int DLG_ID_FREE_VERSION = 2;

	/**
	 * Sets the caller's cancelIntent action to CANCEL in place before embedding it, so the passed
	 * object itself changes. The activity class string travels as the Intent's data Uri, which
	 * onCreate does not read back.
	 */
	public static Intent getIntent( Context ctx, String actionActivityClass, TrekTracker tracker, Intent cancelIntent,
			String cancelMsg ) {
		cancelIntent.setAction( "CANCEL" );

		Intent i = new Intent( ctx, TrekActionActivity.class );
		i.setData( Uri.parse( actionActivityClass ) );
		i.putExtra( "Tracker", tracker.toBundle() );
		i.putExtra( "CancelMessage", cancelMsg );
		i.putExtra( "CancelIntent", cancelIntent );
		return i;
	}

	private Intent mCancelIntent = null;
	private TrekTracker mTracker = null;

	// ////////////////////////////////////////////////////////////////
	// lifecycle methods
	// ////////////////////////////////////////////////////////////////
	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		mLog.logMethod();
		super.onCreate( savedInstanceState );

		requestWindowFeature( Window.FEATURE_NO_TITLE );
		initWithLayout( R.layout.trek_action );

		Intent trekStarted = getIntent();

		// These extra keys must match the ones getIntent writes; every listener below works on
		// this rebuilt tracker.
		mTracker = new TrekTracker( trekStarted.getBundleExtra( "Tracker" ) );
		mCancelIntent = trekStarted.getParcelableExtra( "CancelIntent" );

		((TextView)findViewById( R.id.tv_trek_name )).setText( mTracker.getTrek().getName() );

		findViewById( R.id.btn_set_arrival_alert ).setOnClickListener( new View.OnClickListener(){
			@Override
			public void onClick( View v ) {
				AlertMinutesChooserDialog dlg = AlertMinutesChooserDialog.get( mTracker, getAnalyticsScreenName() );
				dlg.setID( DLG_ID_ARRIVAL_ALERT );
				dlg.show( getSupportFragmentManager(), null );
			}
		} );

		View vehicleDestAlert = findViewById( R.id.btn_set_next_vehicle_destination_alert );
		{
			Trek trek = mTracker.getTrek();
			boolean system_supports_it = trek.getTransitSystem().hackSupportsDestinationAlerts();
			boolean valid_trek = trek.getDestinationStop() != null;

			// The destination alert is wired only when the transit system allows it and the trek
			// has a destination stop; otherwise the button is disabled and taken out of the layout
			// with GONE.
			if ( system_supports_it && valid_trek ) {
				vehicleDestAlert.setOnClickListener( new View.OnClickListener(){
					@Override
					public void onClick( View v ) {
						// Binds the alert to the vehicle of the first prediction when there is
						// one; with an empty list, null is passed, meaning any vehicle.
						Ride r = mTracker.getPredictions().size() > 0
								? mTracker.getPredictions().get( 0 ).getBus()
								: null;

						FreeVersionDialog dlg = TrekActions.setDestinationAlert( TrekActionActivity.this,
								mTracker.getTrek(), r );
						// A dialog comes back only in the free version; the screen then stays open
						// until onDismissed sees DLG_ID_FREE_VERSION and finishes it.
						if ( dlg != null ) {
							dlg.setID( DLG_ID_FREE_VERSION );
							dlg.show( getSupportFragmentManager(), null );
						}
					}
				} );
			} else {
				vehicleDestAlert.setEnabled( false );
				vehicleDestAlert.setVisibility( View.GONE );
			}
		}

		findViewById( R.id.btn_view_on_map ).setOnClickListener( new View.OnClickListener(){
			@Override
			public void onClick( View v ) {
				// NO_HISTORY and EXCLUDE_FROM_RECENTS keep the map screen off the back stack and
				// out of the recents list.
				MapActivity.start( TrekActionActivity.this, mTracker, Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS );
			}
		} );

		findViewById( R.id.btn_watch ).setOnClickListener( new View.OnClickListener(){
			@Override
			public void onClick( View v ) {
				FreeVersionDialog dlg = TrekActions.startWatching( mTracker, TrekActionActivity.this );
				// Null means watching started with no free-version notice to show, so this screen
				// closes at once.
				if ( dlg == null ) {
					finish();
				} else {
					dlg.setID( DLG_ID_FREE_VERSION );
					dlg.show( getSupportFragmentManager(), null );
				}
			}
		} );

		View cancel = findViewById( R.id.btn_cancel );
		cancel.setOnClickListener( new View.OnClickListener(){
			@Override
			public void onClick( View v ) {
				// Starts the cancel Intent as a service with the CANCEL action that getIntent set,
				// then closes.
				startService( mCancelIntent );
				finish();
			}
		} );
		((Button)cancel).setText( trekStarted.getStringExtra( "CancelMessage" ) );

		findViewById( R.id.iv_help ).setOnClickListener( new View.OnClickListener(){
			@Override
			public void onClick( View v ) {
				Intent i = WebActivity.getIntent( TrekActionActivity.this, App.I().getSiteURL() + "/help/actions",
						false );
				startActivity( i );
			}
		} );
	}

	@Override
	protected void onStart() {
		mLog.logMethod();
		super.onStart();
	}

	@Override
	protected void onResume() {
		mLog.logMethod();
		super.onResume();
	}

	@Override
	protected void onPause() {
		mLog.logMethod();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		mLog.logMethod();
		super.onDestroy();
	}

	// ////////////////////////////////////////////////////////////////
	// dialog listener methods
	// ////////////////////////////////////////////////////////////////
	@Override
	public void onPositiveButtonClicked( int reqCode ) {
		// Only the arrival alert dialog's positive button closes the screen; any other code leaves
		// it open.
		switch ( reqCode ) {
		case DLG_ID_ARRIVAL_ALERT:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onNegativeButtonClicked( int reqCode ) {
	}

	@Override
	public void onNeutralButtonClicked( int reqCode ) {
	}

	@Override
	public void onDismissed( int reqCode ) {
		// Dismissing the free-version dialog, whether it came from watching or from the
		// destination alert, finishes the screen.
		switch ( reqCode ) {
		case DLG_ID_FREE_VERSION:
			finish();
			break;
		default:
			break;
		}
	}
}
