/*
 * Lets the user pick how many minutes ahead of arrival to be alerted, then asks the notification
 * service to schedule that alert. The factory stores the tracker, an optional specific ride and an
 * analytics category as Bundles in the fragment arguments. The OK handler rebuilds them from those
 * Bundles, sends an UPDATE intent to TrekNotificationService, records an analytics event and then
 * notifies the listener. Free builds are held to 5 minutes both in the picker and when the intent
 * is built.
 */
package trek.lib.dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import core.lib.AndroidUtil;
import core.lib.App;
import core.lib.Convert;
import core.lib.Event;
import core.lib.analytics.Analytics;
import core.lib.dialogs.MessageDialog;
import core.lib.view.SlidingNumberPicker;

import java.util.List;

import trek.lib.R;
import trek.lib.Ride;
import trek.lib.TransitSystem;
import trek.lib.TrekNotificationService;
import trek.lib.TrekTracker;

public class AlertMinutesChooserDialog extends MessageDialog
{
	private SlidingNumberPicker mSlidingNumberPicker = null;
	private TextView mTVMinutes = null;

	private final static String ARG_KEY_CATEGORY = "Category";
	private final static String ARG_KEY_RIDE = "Ride";
	private final static String ARG_KEY_TREK_TRACKER = "TrekTracker";

	public static AlertMinutesChooserDialog get(TrekTracker tracker, String trackingCategory)
	{
		// Without a ride the alert targets the next arriving vehicle instead of a specific one,
		// which also selects a different title.
		return get(tracker, null, trackingCategory);
	}

	public static AlertMinutesChooserDialog get(TrekTracker tracker, Ride ride, String trackingCategory)
	{
		final AlertMinutesChooserDialog dialog = new AlertMinutesChooserDialog();
		// Only Bundles go into the arguments, so the OK handler has to reconstruct TrekTracker and
		// Ride from them rather than hold object references.
		dialog.getArguments().putBundle(ARG_KEY_TREK_TRACKER, tracker.toBundle());
		dialog.getArguments().putString(ARG_KEY_CATEGORY, trackingCategory);
		if (ride != null)
		{
			dialog.setTitle(R.string.dlg_alert_minutes_arrival_this_title);
			dialog.getArguments().putBundle(ARG_KEY_RIDE, ride.toBundle());
		}
		else
		{
			dialog.setTitle(R.string.dlg_alert_minutes_arrival_next_title);
		}
		return dialog;
	}

	@Override
	protected AlertDialog.Builder getBuilder()
	{
		setNegativeButton(android.R.string.cancel);
		final AlertDialog.Builder builder = super.getBuilder();

		final View view = AndroidUtil.inflate(getActivity(), R.layout.dlg_alert_minutes_chooser);

		mSlidingNumberPicker = (SlidingNumberPicker)view.findViewById(R.id.snp_dlg_alert_minutes);
		mSlidingNumberPicker.EvValueChanged.add(new Event.Handler<Integer>()
		{
			@Override
			public void handle(Integer value)
			{
				setMinutesMessage(value);
				// In the free version any value other than 5 shows the upgrade prompt and resets
				// the picker to 5; for example, sliding to 10 opens the prompt and then calls
				// setValue(5).
				if (App.I().isFreeVersion() && value != 5)
				{
					FreeVersionDialog fvd = FreeVersionDialog.create(FreeVersionDialog.Feature.VehicleAlertMinutes);
					fvd.setTitle(R.string.feature_limited);
					fvd.setMessage(String.format(AlertMinutesChooserDialog.this.getString(R.string.alert_demo_message), App.I().getName(), 5));
					fvd.show(getChildFragmentManager(), null);
					mSlidingNumberPicker.setValue(5);
				}
			}
		});
		if (App.I().isFreeVersion())
		{
			// The free version also disables the picker.
			mSlidingNumberPicker.setEnabled(false, true);
		}

		mTVMinutes = (TextView)view.findViewById(R.id.tv_dlg_alert_minutes);
		// The change handler only runs on later changes, so the message is seeded here from the
		// picker's starting value.
		setMinutesMessage(mSlidingNumberPicker.getValue());

		builder.setView(view);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				final Bundle arguments = getArguments();
				TrekTracker tracker = new TrekTracker(arguments.getBundle(ARG_KEY_TREK_TRACKER));
				Ride ride = null;
				if (arguments.containsKey(ARG_KEY_RIDE))
				{
					ride = new Ride(arguments.getBundle(ARG_KEY_RIDE));
				}
				final TransitSystem transitSystem = tracker.getTrek().getTransitSystem();
				// The value starts at 5 and is replaced from the picker only in the paid version,
				// so any other build sends a 5-minute alert whatever the picker shows.
				int retval = 5;
				if (App.I().isPaidVersion())
				{
					retval = mSlidingNumberPicker.getValue();
				}
				Intent intent = new Intent(getActivity(), TrekNotificationService.class);
				intent.setAction("UPDATE");
				intent.putExtra("Trek", tracker.getTrek().toBundle());
				intent.putExtra("Time", retval);
				intent.putExtra("IsDestinationAlert", false);
				// SpecificVehicle is true only when a ride was given, and in that case the ride is
				// sent under the Bus key.
				intent.putExtra("SpecificVehicle", ride != null);
				if (ride != null)
				{
					intent.putExtra("Bus", ride.toBundle());
				}
				else if (transitSystem.supports(TransitSystem.API_VEHICLE_IDS))
				{
					// Pass a list of vehicles to ignore for next vehicles. Vehicles that are scheduled to get here
					// before the scheduled time the user has selected will be skipped (not used to alert)
					final List<Ride> ridesToIgnore = tracker.getVehiclesArrivingBeforeTime(retval);
					// When the tracker returns null, the intent carries no ignore list and the
					// service gets only the time.
					if (ridesToIgnore != null)
					{
						intent.putParcelableArrayListExtra("VehiclesToIgnore", Convert.toBundleList(ridesToIgnore));
					}
				}
				AndroidUtil.toastS(getActivity(), retval + " Minute Alert Set");
				getActivity().startService(intent);

				// The label joins the caller's category and the minutes; for example, category
				// "Map" with 10 minutes gives "Map:10".
				final String label = getArguments().getString(ARG_KEY_CATEGORY) + ":" + String.valueOf(retval);
				Analytics.I().trackEvent("Alerts", "Set Arrival Alert", label);

				final MessageDialog.Listener listener = getListener();
				if (listener != null)
				{
					// The listener is called only after the service has been started, and it
					// receives this dialog's ID.
					listener.onPositiveButtonClicked(AlertMinutesChooserDialog.this.getID());
				}
			}
		});
		return builder;
	}

	private void setMinutesMessage(int minutes)
	{
		// 0 and 1 each have a fixed string, and larger values use a formatted string that is
		// parsed as HTML so the resource can contain markup.
		if (minutes == 0)
		{
			mTVMinutes.setText(R.string.dlg_alert_minutes_arrival_msg_arriving);
		}
		else if (minutes == 1)
		{
			mTVMinutes.setText(R.string.dlg_alert_minutes_arrival_msg_1_minute);
		}
		else
		{
			mTVMinutes.setText(Html.fromHtml(getString(R.string.dlg_alert_minutes_arrival_msg_minutes, minutes)));
		}
	}
}
