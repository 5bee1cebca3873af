/*
 * Lists the treks under one label in an expandable list. Each group row shows the trek's name, and
 * when expanded it also shows the tracker status, a service-alert button and a tappable error
 * summary. Reordering is applied to the adapter's list and then to My Treks under the same label
 * and positions, and expand and collapse events are sent to analytics.
 */
package trek.lib;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import core.lib.AndroidUtil;
import core.lib.analytics.Analytics;
import core.lib.hack.Message;
import core.lib.log.Logger;

import java.util.List;

public class TrekGroupAdapter extends GroupedTreksAdapter
{
	private static final Logger mLog = Logger.getLogger();
	private String	mLabel = null;

	public TrekGroupAdapter(String label, List<Trek> treks, ExpandableListView treksViewer)
	{
		super(treks, treksViewer);

		mLabel = label;
	}
	
	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
	{
		mLog.I("Getting tracker at " + groupPosition + " of " + getGroupCount());

		TrekTracker tracker = getTrekTracker(groupPosition);
		
		// A recycled row keeps its old state, so every view below has its visibility, text and
		// listener set on each call.
		if (convertView == null)
		{
			Context context = parent.getContext();
			convertView = AndroidUtil.inflate(context, R.layout.label_group);
		}

		TextView trekName = (TextView) convertView.findViewById(R.id.trek_name_tv);
		trekName.setText(tracker.getTrek().getName());
		
		TextView asOfTimeTV = (TextView) convertView.findViewById(R.id.as_of_time_tv);
		
		// The status time shows only while the row is expanded.
		asOfTimeTV.setVisibility((isExpanded ? View.VISIBLE : View.GONE));
		asOfTimeTV.setText(tracker.getStatus());

		List<?> alerts = tracker.getServiceAlerts();
		// The alert button shows only when the row is expanded and the tracker has at least one
		// alert.
		boolean hasAlert = isExpanded && (alerts != null) && (false == alerts.isEmpty());
		
		if (hasAlert)
		{
			mLog.I("Showing alert for " + tracker + ":" + alerts);
		}
			
		View alertButton = convertView.findViewById(R.id.btn_service_alert);
		alertButton.setVisibility(hasAlert ? View.VISIBLE : View.GONE);
		alertButton.setOnClickListener(super.mAlertClickListener);
		// Tagging the button with the tracker lets the shared click listener know which trek was
		// tapped.
		alertButton.setTag(tracker);

		TextView errorMessage = (TextView) convertView.findViewById(R.id.tv_error_message);
		Message errorString = tracker.getError();
		
		// The tag is set even when it is null, so a recycled row never carries another trek's
		// error.
		errorMessage.setTag(errorString);

		if (errorString == null)
		{
			errorMessage.setText(null);
			errorMessage.setVisibility(View.GONE);
			errorMessage.setOnClickListener(null);
		}
		else
		{
			// Shows the summary in brackets and underlined, through HTML.
			errorMessage.setText(Html.fromHtml("[<u>" + errorString.getSummary() + "</u>]"));
			errorMessage.setVisibility(isExpanded ? View.VISIBLE : View.GONE);
			errorMessage.setOnClickListener(super.mErrorClickListener);
		}
		
		return convertView;
	}

	@Override
	public void moveTrek(int from, int to)
	{
		super.moveTrek(from, to);
		
		// After the adapter's own list moves, the same from and to positions are applied to the
		// stored My Treks under this label.
		TreKing.I().mMyTreks.moveTrek(mLabel, from, to);
	}


	@Override
	public void onGroupExpanded(int groupPosition)
	{
		super.onGroupExpanded(groupPosition);
		Analytics.I().trackEvent("My Treks", "Expanded Trek");
	}


	@Override
	public void onGroupCollapsed(int groupPosition)
	{
		super.onGroupCollapsed(groupPosition);
		Analytics.I().trackEvent("My Treks", "Collapsed Trek");
	}
}
