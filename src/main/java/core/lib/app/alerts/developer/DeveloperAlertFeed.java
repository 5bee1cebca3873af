package core.lib.app.alerts.developer;

import core.lib.xml.XmlData;
import core.lib.xml.XmlLoadable;

/**
 * Describes one alert feed: where to fetch its entries (Link), plus the heading and time format
 * shown with each alert.
 */
public class DeveloperAlertFeed implements XmlLoadable
{
	/**
	 * The tag name for this class.
	 */
	public static final String XML_NAME = "DeveloperAlertFeed";
	private String mHeading;
	private String mName;
	private String mLink;
	private String mTimeFormat;

	/**
	 * Create a new instance of the class that should be initialized.
	 *
	 * @param data The xml data in which to pull the values from.
	 */
	public DeveloperAlertFeed(XmlData data)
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
		// Element names here are capitalized, unlike the lowercase entry fields read by
		// DeveloperAlert.
		mHeading = data.getValue("Heading");
		mName = data.getValue("Name");
		mLink = data.getValue("Link");
		mTimeFormat = data.getValue("TimeFormat");
	}

	public String getHeading()
	{
		return mHeading;
	}

	public String getName()
	{
		return mName;
	}

	public String getLink()
	{
		return mLink;
	}

	public String getTimeFormat()
	{
		return mTimeFormat;
	}
}
