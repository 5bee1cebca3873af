package core.lib.app.alerts.developer;

import core.lib.DateTime;
import core.lib.xml.XmlData;
import core.lib.xml.XmlLoadable;

import java.util.Date;
import java.util.TimeZone;

/**
 * One entry of an alert feed, read from the current position of the XML data.
 */
public class DeveloperAlert implements XmlLoadable
{
	/**
	 * The tag name for this class.
	 */
	public static final String XML_NAME = "entry";
	/**
	 * Times are parsed in GMT. The 'Z' is matched as literal text, not read as a zone.
	 */
	private static final String pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
	private String mID;
	private String mTitle;
	private String mLink;
	private Date mPublishedDate;
	private Date mUpdatedDate;

	/**
	 * Create a new instance of the class that should be initialized.
	 *
	 * @param data The xml data in which to pull the values from.
	 */
	public DeveloperAlert(XmlData data)
	{
		fromXmlData(data);
	}

	/**
	 * Initialize this instance from the given XML data.
	 *
	 * @param data The xml data to initialize from.
	 */
	@Override
	public void fromXmlData(XmlData data)
	{
		mID = data.getValue("id");
		String publishedString = data.getValue("published");
		String updatedString = data.getValue("updated");
		TimeZone tz = TimeZone.getTimeZone("GMT");
		mPublishedDate = DateTime.parseDateTime(publishedString, pattern, tz);
		mUpdatedDate = DateTime.parseDateTime(updatedString, pattern, tz);
		mTitle = data.getValue("title");
		// Two link elements are skipped to and href is taken from the second one. The first link
		// in an entry is not used.
		data.skipToElement("link");
		data.skipToElement("link");
		mLink = data.getStringAtt("href");
	}

	/**
	 * Get the time this was first published to the feed.
	 */
	public Date getPublishedDate()
	{
		return mPublishedDate;
	}

	/**
	 * Get the time this was last updated on the feed.
	 */
	public Date getUpdatedDate()
	{
		return mUpdatedDate;
	}

	public String getID()
	{
		return mID;
	}

	public String getTitle()
	{
		return mTitle;
	}

	public String getLink()
	{
		return mLink;
	}
}
