/*
 * Collects developer alerts from a list of feeds: each feed element in the given XML supplies a
 * link, whose document is loaded and scanned for entries updated after a cutoff date, and each
 * match is kept as a DeveloperAlertInfo.
 */
package core.lib.app.alerts.developer;

import android.content.Context;
import android.net.Uri;

import core.lib.ActivityTask;
import core.lib.xml.XmlData;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DeveloperAlertAsyncTask extends ActivityTask<Object, List<DeveloperAlertInfo>>
{
	public void start(Context context, XmlData feedsData, Date newerThan)
	{
		// The arguments go in the order doInBackground reads them back by position: context, then
		// the feed list, then the cutoff.
		execute(context, feedsData, newerThan);
	}

	@Override
	protected List<DeveloperAlertInfo> doInBackground(Object... params)
	{
		Context context = (Context) params[0];
		XmlData feedsData = (XmlData) params[1];
		Date newerThan = (Date) params[2];

		ArrayList<DeveloperAlertInfo> retVal = new ArrayList<>();
		while (feedsData.skipToElement(DeveloperAlertFeed.XML_NAME))
		{
			DeveloperAlertFeed feed = new DeveloperAlertFeed(feedsData);
			XmlData alertsData = XmlData.fromUri(context, Uri.parse(feed.getLink()));
			// A feed whose link yields no data adds nothing, and the loop moves on to the next
			// feed.
			if (alertsData != null)
			{
				while (alertsData.skipToElement(DeveloperAlert.XML_NAME))
				{
					DeveloperAlert alert = new DeveloperAlert(alertsData);
					// The comparison is strict, so an alert updated exactly at newerThan is
					// dropped.
					if (alert.getUpdatedDate().after(newerThan))
						retVal.add(new DeveloperAlertInfo(feed, alert));
				}
			}
		}
		return retVal;
	}
}
