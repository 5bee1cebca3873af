/*
 * Shows a set of service alerts as swipeable pages with a dot indicator, titled with the number of
 * alerts, and an OK button that only closes it. The alerts are passed through the arguments as
 * Bundles and rebuilt into ServiceAlert objects each time the builder runs. A screen view is
 * recorded every time the dialog starts.
 */
package trek.lib.dialogs;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.viewpagerindicator.CirclePageIndicator;

import core.lib.Convert;
import core.lib.analytics.Analytics;
import core.lib.dialogs.BaseDialog;

import java.util.ArrayList;
import java.util.List;

import trek.lib.R;
import trek.lib.ServiceAlert;
import trek.lib.app.servicealerts.ServiceAlertsPagerAdapter;

public class ServiceAlertsDialog extends BaseDialog
{
	private static final String ARG_KEY_ALERTS = "Alerts";

	public static ServiceAlertsDialog get(List<ServiceAlert> alerts)
	{
		final ServiceAlertsDialog dialog = new ServiceAlertsDialog();
		dialog.getArguments().putParcelableArrayList(ARG_KEY_ALERTS, Convert.toBundleList(alerts));
		return dialog;
	}

	@Override
	protected AlertDialog.Builder getBuilder()
	{
		final AlertDialog.Builder builder = super.getBuilder();
		final ArrayList<ServiceAlert> alerts = new ArrayList<ServiceAlert>();
		List<Bundle> bundles = getArguments().getParcelableArrayList(ARG_KEY_ALERTS);
		// If the alerts argument is missing, the dialog shows an empty pager rather than failing,
		// and the title starts with 0.
		if (bundles != null)
		{
			for (Bundle bundle : bundles)
			{
				alerts.add(new ServiceAlert(bundle));
			}
		}
		final int count = alerts.size();
		String title = count + " " + getString(R.string.service_alert);
		// The plural is made by appending "s" only when the count is above 1: 1 gives the bare
		// word, 3 gives the word plus "s", and 0 also uses the bare word.
		if (count > 1)
		{
			title += "s";
		}
		builder.setTitle(title);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		final LayoutInflater inflater = LayoutInflater.from(getActivity());
		// The layout is inflated with no parent because setView hands it to the AlertDialog, which
		// supplies the container.
		final View layout = inflater.inflate(R.layout.service_alert_dialog, null, false);
		final ViewPager pager = (ViewPager)layout.findViewById(R.id.vp_service_alerts_dialog);
		final ServiceAlertsPagerAdapter adapter = new ServiceAlertsPagerAdapter(alerts);
		pager.setAdapter(adapter);
		final CirclePageIndicator pageIndicator = (CirclePageIndicator)layout.findViewById(R.id.cpi_service_alerts_dialog);
		// Binding the indicator to the pager makes its dots track the adapter's pages, one dot per
		// alert.
		pageIndicator.setViewPager(pager);
		builder.setView(layout);
		builder.setPositiveButton(android.R.string.ok, null);
		return builder;
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// track this view
		Analytics.I().trackScreenView("Service Alerts");
	}
}
