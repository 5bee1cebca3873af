/*
 * Builds and handles the context menu for one bus prediction. create inflates the menu and drops
 * the destination-alert entry where it cannot apply. handleSelection maps the chosen item to an
 * arrival-alert or a destination-alert dialog.
 */
package trek.lib.ui;

import android.view.ContextMenu;
import android.view.MenuInflater;

import core.lib.App;
import core.lib.app.BaseActivity;

import trek.lib.R;
import trek.lib.Trek;
import trek.lib.TrekTracker;
import trek.lib.dialogs.AlertMinutesChooserDialog;
import trek.lib.dialogs.FreeVersionDialog;
import trek.lib.hack.TrekActions;

public class PredictionContextMenu
{
	public static void create(Trek trek, MenuInflater inflater, ContextMenu menu)
	{
		inflater.inflate(R.menu.trek_group_bus_context_menu, menu);
		menu.setHeaderTitle(App.I().getString(R.string.prediction_context_menu_title));
		// Hidden when the transit system lacks destination alerts or the trek has no destination
		// stop, so handleSelection only receives cmi_alert_destination when both hold.
		if (trek.getTransitSystem().hackSupportsDestinationAlerts() == false || trek.getDestinationStop() == null)
		{
			menu.removeItem(R.id.cmi_alert_destination);
		}
	}
	
	//------------------------------------------------------------------------------------------------------------
	public static boolean handleSelection(int menuItemId, TrekTracker trekTracker, int position, BaseActivity activity)
	{
		// position indexes the tracker's current predictions list and must be in range. Returns
		// true when the id is one of this menu's items, so the caller stops further handling.
		if (menuItemId == R.id.cmi_alert_arrival)
		{
			AlertMinutesChooserDialog minutesChooserDialog = AlertMinutesChooserDialog.get(
				trekTracker, trekTracker.getPredictions().get(position).getBus(), activity.getAnalyticsScreenName());

			minutesChooserDialog.show(activity.getSupportFragmentManager(), null);

			return true;
		}

		if (menuItemId == R.id.cmi_alert_destination)
		{
			Trek trek = trekTracker.getTrek();

			FreeVersionDialog dialog = TrekActions.setDestinationAlert(
				activity, trek, trekTracker.getPredictions().get(position).getBus());

			// setDestinationAlert may return no dialog; the selection still counts as handled.
			if (dialog != null)
			{
				dialog.show(activity.getSupportFragmentManager(), null);
			}

			return true;
		}

		return false;
	}
}
