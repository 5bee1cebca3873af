/*
 * Pages a list of developer alerts: each page is a data-bound view inflated directly into the
 * container and tagged with its alert, so a click can report that alert to an optional listener.
 * The page view itself is the key object returned by instantiateItem, which is why
 * isViewFromObject compares identity and destroyItem removes the object as a view.
 */
package core.lib.app.alerts.developer;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.databinding.BindingAdapter;
import androidx.viewpager.widget.PagerAdapter;

import core.lib.databinding.DeveloperAlertViewBinding;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class DeveloperAlertPagerAdapter extends PagerAdapter
{
	private List<DeveloperAlertInfo> mAlerts;
	private OnDeveloperAlertClickedListener mOnDeveloperAlertClickedListener;

	public interface OnDeveloperAlertClickedListener
	{
		void onDeveloperAlertClicked(DeveloperAlertInfo clickedAlert);
	}

	/**
	 * Data binding calls this for a view that sets both alertTimestamp and alertTimestampFormat;
	 * the date is formatted with the feed's pattern in the device's default time zone and locale.
	 */
	@BindingAdapter({"alertTimestamp", "alertTimestampFormat"})
	public static void setTimestamp(TextView view, Date timestamp, String timestampFormat)
	{
		DateFormat format = new SimpleDateFormat(timestampFormat, Locale.getDefault());
		format.setTimeZone(TimeZone.getDefault());
		view.setText(format.format(timestamp));
	}

	public DeveloperAlertPagerAdapter(List<DeveloperAlertInfo> alerts)
	{
		mAlerts = alerts;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position)
	{
		DeveloperAlertViewBinding binding = DeveloperAlertViewBinding.inflate(LayoutInflater.from(container.getContext()),
				container, true);
		binding.setAlert(mAlerts.get(position));
		View retVal = binding.getRoot();
		retVal.setTag(mAlerts.get(position));
		retVal.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// A click before any listener is set is ignored; the alert comes from the view's
				// tag rather than a captured position.
				if (mOnDeveloperAlertClickedListener != null)
				{
					DeveloperAlertInfo alert = (DeveloperAlertInfo) v.getTag();
					mOnDeveloperAlertClickedListener.onDeveloperAlertClicked(alert);
				}
			}
		});
		return retVal;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object)
	{
		container.removeView((View) object);
	}

	@Override
	public int getCount()
	{
		return mAlerts.size();
	}

	public void setOnDeveloperAlertClickedListener(OnDeveloperAlertClickedListener onDeveloperAlertClickedListener)
	{
		mOnDeveloperAlertClickedListener = onDeveloperAlertClickedListener;
	}

	@Override
	public boolean isViewFromObject(View view, Object object)
	{
		return view == object;
	}
}
