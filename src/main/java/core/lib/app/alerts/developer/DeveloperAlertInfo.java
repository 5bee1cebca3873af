/*
 * Realm-stored record of one developer alert that joins the heading and time format of its feed
 * with the id, title, link and published date of one feed entry; ID is the primary key, so it must
 * be unique among stored records.
 */
package core.lib.app.alerts.developer;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

public class DeveloperAlertInfo extends RealmObject
{
	@PrimaryKey
	private String ID;
	private String Heading;
	private String Title;
	private String Url;
	private String TimestampFormat;
	private Date Timestamp;

	/**
	 * Realm needs a public no-argument constructor to build instances itself; the annotation only
	 * silences the unused warning.
	 */
	@SuppressWarnings("unused")
	public DeveloperAlertInfo()
	{
	}

	public DeveloperAlertInfo(DeveloperAlertFeed feed, DeveloperAlert alert)
	{
		setID(alert.getID());
		setHeading(feed.getHeading());
		setTitle(alert.getTitle());
		setUrl(alert.getLink());
		// The feed's pattern is stored with each alert so the date can be formatted later without
		// the feed.
		setTimestampFormat(feed.getTimeFormat());
		// Timestamp takes the published date, while the async task filters on the updated date.
		setTimestamp(alert.getPublishedDate());
	}

	public String getID()
	{
		return ID;
	}

	public void setID(String ID)
	{
		this.ID = ID;
	}

	public String getHeading()
	{
		return Heading;
	}

	public void setHeading(String heading)
	{
		Heading = heading;
	}

	public String getTitle()
	{
		return Title;
	}

	public void setTitle(String title)
	{
		Title = title;
	}

	public String getUrl()
	{
		return Url;
	}

	public void setUrl(String url)
	{
		Url = url;
	}

	public String getTimestampFormat()
	{
		return TimestampFormat;
	}

	public void setTimestampFormat(String timestampFormat)
	{
		TimestampFormat = timestampFormat;
	}

	public Date getTimestamp()
	{
		return Timestamp;
	}

	public void setTimestamp(Date timestamp)
	{
		Timestamp = timestamp;
	}
}
