/*
 * Builds one display row for a single arrival prediction by inflating the given layout and adding
 * it as the only child of this vertical LinearLayout. The row shows the route name, a formatted
 * ETA, optional vehicle and heading details, and arrival/departure and delay icons, all coloured
 * from the route's primary and secondary colours and sized by the app's prediction font setting.
 * When the prediction carries a destination prediction, a middle row is also shown with the
 * destination stop and the trip length. All work happens in the constructor, so the view is
 * complete once built.
 */
package trek.lib;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;

import core.lib.AndroidUtil;
import core.lib.App;
import core.lib.DateTime;

import trek.lib.data.TreKingAppSettings;

public class PredictionView
extends LinearLayout
{
	public PredictionView(Context context, Prediction prediction, int layoutId)
	{
		super(context);
		setOrientation(VERTICAL);
		
		View view = AndroidUtil.inflate(context, layoutId);

		addPrediction(view, prediction);
	}
	
	/**
	 * Fills the inflated view from the prediction and only then attaches it to this layout; the
	 * destination row, if any, is filled in afterwards on the same view object.
	 */
	private void addPrediction(View view, Prediction prediction)
	{
		Route route = prediction.getRoute();
	
		setColorsFromRoute(view, route);
		
		TextView routeTextView = (TextView)view.findViewById(R.id.bus_route_text_view);
		TextView etaTextView = (TextView)view.findViewById(R.id.bus_eta_text_view);
		
		String eta = prediction.getETAString();
		long time = prediction.getETA();
		// A negative ETA leaves the prediction's own ETA string unchanged, with no format and no
		// "* " marker.
		if (prediction.getETA() >= 0)
		{
			String format = TreKingAppSettings.I().getPredictionsTimeFormat();
			// "%t" becomes the clock time of the ETA and "%m" becomes the original ETA string, so
			// a format "%t (%m)" yields the time followed by that string in brackets.
			eta = format.replace("%t", DateTime.toString(time, false)).replace("%m", eta);
			if (!prediction.isRealTime())
			{
				// Predictions that are not real-time are marked with a leading asterisk.
				eta = "* " + eta;
			}
		}

		String shortName = route.getShortName();
		// A route with a short name shows as "Route " plus that name; otherwise the long name is
		// used as is.
		routeTextView.setText(shortName == null ? route.getLongName() : "Route " + shortName);
		etaTextView.setText(eta);

		float fontSize = TreKingAppSettings.I().getPredictionsFontSize();
		routeTextView.setTextSize(fontSize);
		etaTextView.setTextSize(fontSize);
		
		// Bus info view
		Ride bus = prediction.getBus();
		String destination = prediction.getHeading();
		Prediction destPrediction = prediction.getDestinationPrediction();
		
		boolean hasBus = bus != null;
		// The info row shows when ride info is enabled and a vehicle exists, or when there is no
		// vehicle but a heading is known and no destination prediction will take that space.
		boolean showBusInfo = (TreKingAppSettings.I().showRideInfo() && hasBus) ||
			(!hasBus && destination != null && destPrediction == null);

		if (showBusInfo)
		{
			TextView busNumberTextView = (TextView)view.findViewById(R.id.bus_number_text_view);
			if (hasBus)
			{
				busNumberTextView.setText(bus.getDisplayString());
			}
			else
			{
				// Hide the bus number label but keep it in its position to keep the layout consistent.
				busNumberTextView.setVisibility(INVISIBLE);
			}

			((TextView)view.findViewById(R.id.bus_destination_text_view)).setText("To " + prediction.getHeading());
		}
		else
		{
			// Hide the entire bus info row if we don't have any bus info to show
			view.findViewById(R.id.prediction_bus_info_row).setVisibility(View.GONE);
		}

		// Bus icons
		ImageView delayedIcon = (ImageView)view.findViewById(R.id.iv_stop_prediction_delayed_alert);
		delayedIcon.setVisibility(bus != null && bus.isDelayed() ? VISIBLE : GONE);

		ImageView arrivalDepartureIcon = (ImageView)view.findViewById(R.id.iv_stop_prediction_arrival_departure);
		// The icon shows only when a vehicle exists or the prediction states arrival or departure
		// explicitly; otherwise it keeps the layout's default visibility.
		boolean wasDepartingSet = bus != null || prediction.getIsDeparture() != null;
		if (wasDepartingSet)
		{
			boolean isDeparting = false;
			// A departing vehicle wins; otherwise an explicit flag from the prediction is used,
			// and with neither (a vehicle that is not departing and no flag) the arriving icon is
			// chosen.
			if (bus != null && bus.isDeparting())
			{
				isDeparting = true;
			}
			else if (prediction.getIsDeparture() != null)
			{
				isDeparting = prediction.getIsDeparture();
			}
			
			arrivalDepartureIcon.setVisibility(VISIBLE);
			int arrivalIcon = isDeparting ? R.drawable.ic_vehicle_departing_white_18dp : R.drawable.ic_vehicle_arriving_white_18dp;
			arrivalDepartureIcon.setImageResource(arrivalIcon);
		}

		// Set the bus icon colors based on the route color
		if (prediction.getRoute().hasColor())
		{
			// Both icons are tinted with the secondary colour, the same colour setColorsFromRoute
			// applies to the text.
			int tint = Color.parseColor(prediction.getRoute().getSecondaryColor());
			
			Drawable delayedDrawable = DrawableCompat.wrap(delayedIcon.getDrawable());
			DrawableCompat.setTint(delayedDrawable, tint);
			
			Drawable arrivalDepartureDrawable = DrawableCompat.wrap(arrivalDepartureIcon.getDrawable());
			DrawableCompat.setTint(arrivalDepartureDrawable, tint);
		}
		
		addView(view);
		
		if (prediction.getDestinationPrediction() != null)
		{
			addDestinationPrediction(view, prediction);
		}
	}

	private void addDestinationPrediction(View view, Prediction prediction)
	{
		Prediction destPrediction = prediction.getDestinationPrediction();

		String destinationLabel = destPrediction.getStop().toString();
		int rtPos = destinationLabel.indexOf('+');
		if (rtPos != -1)
		{
			// Keeps the text after the '+' and the character that follows it, so "A+ B" becomes
			// "B".
			destinationLabel = destinationLabel.substring(rtPos + 2);
		}

		TextView destinationTextView = (TextView)view.findViewById(R.id.dest_stop_text_view);
		destinationTextView.setText("To " + destinationLabel);

		TextView eta = (TextView)view.findViewById(R.id.dest_eta_text_view);
		
		if (App.I().isPaidVersion())
		{
			String destText = DateTime.toString(destPrediction.getETA(), false) + 
				" (" + DateTime.getDifferenceInMinutes(prediction.getETA(), destPrediction.getETA()) + " MIN Trip)";
			eta.setText(destText);
		}
		else
		{
			// Outside the paid version, the exact trip length is replaced by a bucket: under 10
			// minutes shows 5, under 20 shows 15, under 30 shows 25, and 30 or more is shown as
			// computed, for example 12 becomes "~15 MIN Trip" and 34 stays "~34 MIN Trip".
			int rangeMinutes = DateTime.getDifferenceInMinutes(prediction.getETA(), destPrediction.getETA());
			final int MINUTES_IN_RANGE = 10;
			if (rangeMinutes < MINUTES_IN_RANGE)
			{
				rangeMinutes = 5;
			}
			else if (rangeMinutes < MINUTES_IN_RANGE * 2)
			{
				rangeMinutes = 15;
			}
			else if (rangeMinutes < MINUTES_IN_RANGE * 3)
			{
				rangeMinutes = 25;
			}
			
			eta.setText("~" + rangeMinutes + " MIN Trip");
		}

		view.findViewById(R.id.prediciton_middle_row).setVisibility(VISIBLE);
	}

	/**
	 * The background goes on this layout rather than the inflated view, and each colour is applied
	 * only when the route supplies it; Color.parseColor throws IllegalArgumentException for a
	 * string it cannot parse.
	 */
	private void setColorsFromRoute(View view, Route route)
	{
		if (route.getPrimaryColor() != null)
		{
			int background = Color.parseColor(route.getPrimaryColor());
			setBackgroundColor(background);
		}
		
		if (route.getSecondaryColor() != null)
		{
			int textColor = Color.parseColor(route.getSecondaryColor());

			setTextViewTextColor(view, R.id.bus_route_text_view, textColor);
			setTextViewTextColor(view, R.id.bus_eta_text_view, textColor);
		
			setTextViewTextColor(view, R.id.dest_stop_text_view, textColor);
			setTextViewTextColor(view, R.id.dest_eta_text_view, textColor);
			
			setTextViewTextColor(view, R.id.bus_number_text_view, textColor);
			setTextViewTextColor(view, R.id.bus_destination_text_view, textColor);
		}
	}

	private void setTextViewTextColor(View view, int id, int color)
	{
		TextView textView = (TextView)view.findViewById(id);
		textView.setTextColor(color);
	}
}
