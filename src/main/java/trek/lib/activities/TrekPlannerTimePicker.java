/*
 * A compound view for choosing when a planned trek departs or arrives, with a departing/arriving
 * drop-down button plus date and time buttons. The date and time buttons each keep their chosen
 * Calendar as the view tag, written by setDate and setTime. getTime merges the date tag's day with
 * the time tag's hour and minute into epoch milliseconds. The constructor wires the picker dialogs
 * to those setters and starts both buttons at the current moment. isDeparting compares the
 * drop-down button's text to the departing string, and that text is also what the instance-state
 * methods carry across recreation.
 */
package trek.lib.activities;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TimePicker;

import androidx.appcompat.widget.ListPopupWindow;

import core.lib.AndroidUtil;
import core.lib.analytics.Analytics;

import java.util.Calendar;
import java.util.GregorianCalendar;

import trek.lib.R;

public class TrekPlannerTimePicker extends LinearLayout
{
	/**
	 * The drop-down anchor button; its text is the only record of the departing/arriving choice.
	 */
	private Button mDepArrBtn = null;
	private ListPopupWindow mDepArrPopup = null;

	/*
	#########################################################################################################
	######################################## Constructors & Lifecycle #######################################
	######################################################################################################### 
	*/

	// region Constructors & Lifecycle

	public TrekPlannerTimePicker (Context context)
	{
		// Delegates with null attributes so both constructors share one setup.
		this(context, null);
	}

	public TrekPlannerTimePicker (Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// Inflates into this layout itself, so the findViewById lookups below search the inflated
		// children.
		AndroidUtil.inflate(context, R.layout.cstm_trek_planner_time_picker, this);

		// can't update widgets in edit mode
		if (isInEditMode() == true)
			return ;

		initDepartingArriving();

		final Button dateButton = (Button)findViewById(R.id.btn_trek_planner_date);
		DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener()
		{
			@Override
			public void onDateSet (DatePicker datePicker, int year, int month, int dayOfMonth)
			{
				// The picked day at midnight, since no hour or minute is given; getTime later
				// copies the hour and minute from the time button's tag, e.g. a picked 5 March and
				// a 14:30 time give 5 March 14:30.
				GregorianCalendar gregorianCalendar = new GregorianCalendar(year, month, dayOfMonth);

				setDate(gregorianCalendar, dateButton);
				Analytics.I().trackEvent("Trek Planner", "Changed Date / Time");
			}
		};

		dateButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick (View view)
			{
				// Each click opens the dialog on today's date, not on the date already chosen.
				GregorianCalendar gregorianCalendar = new GregorianCalendar();
				new DatePickerDialog(getContext(), dateSetListener, gregorianCalendar.get(Calendar.YEAR),
						gregorianCalendar.get(Calendar.MONTH), gregorianCalendar.get(Calendar.DAY_OF_MONTH)).show();
			}
		});

		final Button timeButton = (Button)findViewById(R.id.btn_trek_planner_time);
		TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener()
		{
			@Override
			public void onTimeSet (TimePicker view, int hour, int minute)
			{
				// Today's date with the picked hour and minute; getTime reads only those two
				// fields of this calendar.
				GregorianCalendar gregorianCalendar = new GregorianCalendar();

				gregorianCalendar.set(Calendar.HOUR_OF_DAY, hour);
				gregorianCalendar.set(Calendar.MINUTE, minute);

				setTime(gregorianCalendar, timeButton);
				Analytics.I().trackEvent("Trek Planner", "Changed Date / Time");
			}
		};

		timeButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick (View v)
			{
				GregorianCalendar gregorianCalendar = new GregorianCalendar();
				// Also opens on the current time; false selects the 12-hour clock view in the
				// dialog.
				new TimePickerDialog(getContext(), timeSetListener, gregorianCalendar.get(Calendar.HOUR_OF_DAY),
						gregorianCalendar.get(Calendar.MINUTE), false).show();
			}
		});

		// One calendar becomes the tag of both buttons, so until a dialog replaces either tag they
		// share the same object.
		GregorianCalendar gregorianCalendar = new GregorianCalendar();

		setDate(gregorianCalendar, dateButton);
		setTime(gregorianCalendar, timeButton);
	}

	@Override
	protected Parcelable onSaveInstanceState ()
	{
		Bundle bundle = new Bundle();

		// The superclass state is nested under its own key so onRestoreInstanceState can hand it
		// back unchanged.
		bundle.putParcelable("Super", super.onSaveInstanceState());
		bundle.putString("DepartingArriving", mDepArrBtn.getText().toString());

		return bundle;
	}

	@Override
	protected void onRestoreInstanceState (Parcelable state)
	{
		Bundle bundle = (Bundle)state;

		// Restores the button text, which isDeparting reads.
		mDepArrBtn.setText(bundle.getString("DepartingArriving"));
		super.onRestoreInstanceState(bundle.getParcelable("Super"));
	}

	// endregion

	/*
	#########################################################################################################
	################################################ Accessors ##############################################
	#########################################################################################################
	*/

	// region Accessors

	public boolean isDeparting ()
	{
		// True only when the button text equals the departing string exactly; any other text
		// returns false.
		return mDepArrBtn.getText().toString().equals(getContext().getString(R.string.trek_planner_departing));
	}

	public long getTime ()
	{
		// Reads the Calendar tags written by setDate and setTime.
		Calendar date = (Calendar)((Button)findViewById(R.id.btn_trek_planner_date)).getTag();
		Calendar time = (Calendar)((Button)findViewById(R.id.btn_trek_planner_time)).getTag();

		// The date calendar is changed in place, so its hour and minute now follow the time tag,
		// while its seconds and milliseconds stay as they were.
		date.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
		date.set(Calendar.MINUTE, time.get(Calendar.MINUTE));

		return date.getTimeInMillis();
	}

	// endregion

	/*
	#########################################################################################################
	############################################## Private Methods ##########################################
	#########################################################################################################
	*/

	// region Private Methods

	private void setTime (GregorianCalendar calendar, Button button)
	{
		// Time only, with 12:00 shown as a time rather than replaced by a noon word.
		int flags = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_NO_NOON | DateUtils.FORMAT_ABBREV_RELATIVE;

		// The tag holds this calendar object itself, which getTime later reads.
		button.setTag(calendar);
		button.setText(DateUtils.formatDateTime(getContext(), calendar.getTimeInMillis(), flags));
	}

	private void setDate (GregorianCalendar calendar, Button button)
	{
		// Weekday plus date, with weekday and month names abbreviated.
		int flags = DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;

		button.setTag(calendar);
		button.setText(DateUtils.formatDateTime(getContext(), calendar.getTimeInMillis(), flags));
	}

	private void initDepartingArriving ()
	{
		mDepArrBtn = (Button)findViewById(R.id.tv_time_picker_depart_or_arriving);
		mDepArrPopup = new ListPopupWindow(getContext());

		// setup the anchor button
		mDepArrBtn.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick (View view)
			{
				// keep the button unfocusable while the popup is showing
				mDepArrBtn.setFocusable(false);
				mDepArrPopup.show();
			}
		});

		// setup the popup window
		ArrayAdapter<String> itemsAdapter = new ArrayAdapter<String>(getContext(),
				android.R.layout.simple_list_item_1, android.R.id.text1,
				getContext().getResources().getStringArray(R.array.time_picker_departing_arriving));

		// Entries come from the departing/arriving string array; the chosen entry's text becomes
		// the button text that isDeparting compares.
		mDepArrPopup.setAdapter(itemsAdapter);
		mDepArrPopup.setAnchorView(mDepArrBtn);

		// set the dropdown width
		mDepArrPopup.setContentWidth(
				getResources().getDimensionPixelSize(R.dimen.trek_planner_departing_arriving_dropdown_width));

		mDepArrPopup.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick (AdapterView<?> adapterView, View view, int i, long l)
			{
				// The item is looked up through the popup's list adapter at the clicked index.
				Object item = mDepArrPopup.getListView().getAdapter().getItem(i);

				mDepArrBtn.setText(item.toString());
				// Dismissing fires the dismiss listener below, which makes the button focusable
				// again.
				mDepArrPopup.dismiss();

				String timePickerOption = item.toString();
				Analytics.I().trackEvent("Trek Planner", "Arrival / Departure Toggled", timePickerOption);
			}
		});

		// make the button focusable again once the popup closes
		mDepArrPopup.setOnDismissListener(new PopupWindow.OnDismissListener()
		{
			@Override
			public void onDismiss ()
			{
				mDepArrBtn.setFocusable(true);
			}
		});
	}

	// endregion
}
