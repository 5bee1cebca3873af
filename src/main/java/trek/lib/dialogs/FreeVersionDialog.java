/*
 * Shows an upgrade prompt tied to one Feature, which is kept in the arguments and used only as the
 * analytics label for each button click. Upgrade exports the saved treks, shows a toast saying
 * whether that worked, and then opens the store page for a fixed package. Not now only records the
 * click. Because the dialog is not cancelable, back presses and outside touches do not close it,
 * so the user has to press one of the two buttons.
 */
package trek.lib.dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import core.lib.AndroidUtil;
import core.lib.Market;
import core.lib.analytics.Analytics;
import core.lib.dialogs.MessageDialog;

import trek.lib.R;
import trek.lib.TreKing;
import trek.lib.hack.MyTreks;

public class FreeVersionDialog extends MessageDialog
{
	public static enum Feature
	{
		AllTransitSystems,
		DestinationAlerts,
		FavoriteRoutes,
		MapPlotStops,
		MapRefresh,
		MapRoutePaths,
		MapStopPredictions,
		SingleTrekWidget,
		TripPlanner,
		QuickTreks,
		VehicleAlertMinutes,
		Watch,
	};

	private static final String ARG_KEY_FEATURE = "Feature";

	public static FreeVersionDialog create(Feature feature)
	{
		final Bundle args = new Bundle();
		// Enum values are Serializable, so the feature can be stored in the Bundle directly and
		// read back with a cast.
		args.putSerializable(ARG_KEY_FEATURE, feature);
		final FreeVersionDialog dialog = new FreeVersionDialog();
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	protected AlertDialog.Builder getBuilder()
	{
		final AlertDialog.Builder builder = super.getBuilder();

		builder.setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				trackAction("Clicked Upgrade From Free Version Dialog");

				// Export Treks
				final MyTreks treks = TreKing.I().mMyTreks;
				final String toastMessage;
				if (treks.export())
				{
					toastMessage = "Exported Treks";
				}
				else
				{
					toastMessage = "Failed to Export Treks";
				}
				AndroidUtil.toastS(getActivity(), toastMessage);

				// Launch market
				final String packageUrl = Market.I().getPackageURL("rez.mobile");
				// The store page opens whether the export succeeded or failed.
				final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(packageUrl));
				startActivity(intent);
			}
		});
		builder.setNegativeButton(R.string.not_now, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				trackAction("Clicked Cancel Free Version Dialog");
			}
		});
		builder.setIcon(android.R.drawable.ic_dialog_info);
		setCancelable(false);
		return builder;
	}

	private void trackAction(String action)
	{
		final Bundle args = getArguments();
		final FreeVersionDialog.Feature feature = (FreeVersionDialog.Feature)args.getSerializable(FreeVersionDialog.ARG_KEY_FEATURE);
		// If the feature argument is missing, the event is sent with a null label and no exception
		// is thrown.
		final String label = feature == null ? null : feature.name();
		Analytics.I().trackEvent("Free Version", action, label);
	}
}
