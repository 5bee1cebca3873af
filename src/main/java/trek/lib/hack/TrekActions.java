/*
 * Static helpers that start background services for a trek and tell the caller whether a
 * free-version notice should be shown. startWatching always starts the watch service and then, in
 * the free version, returns a demo dialog. setDestinationAlert instead returns a
 * restricted-feature dialog in the free version without starting anything. Both return null when
 * the caller has no dialog to show.
 */
package trek.lib.hack;

import android.content.Intent;

import core.lib.AndroidUtil;
import core.lib.App;
import core.lib.analytics.Analytics;
import core.lib.app.BaseActivity;
import core.lib.log.Logger;

import trek.lib.Direction;
import trek.lib.R;
import trek.lib.Ride;
import trek.lib.Route;
import trek.lib.Stop;
import trek.lib.Trek;
import trek.lib.TrekNotificationService;
import trek.lib.TrekTracker;
import trek.lib.TrekWatchService;
import trek.lib.dialogs.FreeVersionDialog;

public class TrekActions {

	private static final Logger mLog = Logger.getLogger();

	public static FreeVersionDialog startWatching( TrekTracker tracker, BaseActivity ctx ) {
		String name = ctx.getAnalyticsScreenName();
		Analytics.I().trackEvent( "Watch", "Started Watching", name );
		mLog.I( "Starting watch for " + tracker + " started by " + name );

		Intent i = new Intent( ctx, TrekWatchService.class );
		i.setAction( "UPDATE" );
		i.putExtra( "Tracker", tracker.toBundle() );
		i.putExtra( "ShowLoading", true );
		// The service starts before the free-version check, so the free version still watches and
		// only gets a demo dialog back.
		ctx.startService( i );

		if ( App.I().isFreeVersion() ) {
			FreeVersionDialog dlg = FreeVersionDialog.create( FreeVersionDialog.Feature.Watch );
			dlg.setTitle( R.string.feature_demo );
			dlg.setMessage( R.string.watch_demo_message );
			return dlg;
		}

		return null;
	}

	/**
	 * Start an alert service to help out when we arrive at our destination!
	 * 
	 * @param activity the activity starting the alert
	 * @param trek the trek whose destination stop is watched
	 * @param vehicle the specific vehicle to watch, or null for any
	 * @return a dialog to show in the free version, otherwise null
	 */
	public static FreeVersionDialog setDestinationAlert( BaseActivity activity, Trek trek, Ride vehicle ) {
		// In the free version this returns before reading the trek, so no service starts, no event
		// is tracked and no toast appears.
		if ( App.I().isFreeVersion() ) {
			String msg = activity.getString( R.string.destination_alert_demo_message, App.I().getName() );
			FreeVersionDialog dlg = FreeVersionDialog.create( FreeVersionDialog.Feature.DestinationAlerts );
			dlg.setTitle( R.string.feature_restricted );
			dlg.setMessage( msg );
			return dlg;
		}

		Stop destinationStop = trek.getDestinationStop();
		Route route = trek.getRoute();
		Direction direction = trek.getDirection();
		boolean isAll = trek.tracksAllRoutes();

		// Builds a new trek named from route, short direction and stop; for example, route R,
		// direction N and stop S give "R N @ S". It uses the destination stop as its stop and
		// keeps the route, direction and all-routes flag.
		String fakeName = route.toString() + " " + direction.toShortString();
		String name = fakeName + " @ " + destinationStop.toString();
		Trek t = new Trek( name, route, direction, destinationStop, isAll );

		Intent i = new Intent( activity, TrekNotificationService.class );
		i.setAction( "UPDATE" );
		i.putExtra( "Trek", t.toBundle() );
		i.putExtra( "Time", 2 );
		i.putExtra( "IsDestinationAlert", true );
		i.putExtra( "FoundVehicle", false );
		// SpecificVehicle mirrors whether a Bus bundle is attached, so the service can tell a
		// vehicle-bound alert from one for any vehicle.
		i.putExtra( "SpecificVehicle", vehicle != null );
		if ( vehicle != null ) {
			i.putExtra( "Bus", vehicle.toBundle() );
		}
		activity.startService( i );

		String screenName = activity.getAnalyticsScreenName();
		Analytics.I().trackEvent( "Alerts", "Set Destination Alert", screenName );

		// The toast names the bound vehicle on a second line; without a vehicle it shows only the
		// first line.
		String msg = "Destination Alert Set";
		if ( vehicle != null ) {
			msg += "\n" + vehicle.toString();
		}
		AndroidUtil.toastS( activity, msg );
		return null;
	}

}
