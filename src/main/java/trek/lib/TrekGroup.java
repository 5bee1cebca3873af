/*
 * A named, ordered list of treks that converts to and from a "Group" XML element holding
 * "TrekTracker" children, and a Bundle holding a parcelable list of trek bundles. getTreks returns
 * the live list, so a caller that changes it changes the group. Both loaders add to the list
 * already held.
 */
package trek.lib;

import android.os.Bundle;

import core.lib.Bundleable;
import core.lib.log.Logger;
import core.lib.xml.XmlData;
import core.lib.xml.Xmlable;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TrekGroup implements Xmlable, Bundleable
{
	private static final Logger mLog = Logger.getLogger();

	private List<Trek> mTreks = new ArrayList<>();
	private String mName = null;

	public TrekGroup(String name)
	{
		setName(name);
	}

	public TrekGroup(XmlData xml)
	{
		fromXmlData(xml);
	}
	

	public TrekGroup(Bundle settings)
	{
		fromBundle(settings);
	}
	
	
	public String getName()
	{
		return mName;
	}

	public List<Trek> getTreks()
	{
		return mTreks;
	}

	public void setName(String name)
	{
		mName = name;
	}
	
	public Bundle toBundle()
	{
		Bundle options = new Bundle();

		options.putString("Name", getName());

		ArrayList<Bundle> treks = new ArrayList<>();

		for (Trek trek : mTreks)
		{
			treks.add(trek.toBundle());
		}

		options.putParcelableArrayList("Treks", treks);
		
		return options;
	}
	

	public void fromBundle(Bundle settings)
	{
		mName = settings.getString("Name");
		
		// getParcelableArrayList returns null when "Treks" is absent; toBundle always writes that
		// key.
		for (Bundle trekBundle : settings.<Bundle>getParcelableArrayList("Treks"))
		{
			mTreks.add(new Trek(trekBundle));
		}
	}
	

	public Element toXmlElement(Document doc)
	{
		Element element = doc.createElement("Group");
		element.setAttribute("Name", mName);

		for (Trek trek : mTreks)
		{
			element.appendChild(trek.toXmlElement(doc));
		}
		
		return element;
	}

	
	public void fromXmlData(XmlData xml)
	{
		mLog.I("Loading TrekGroup");
		
		setName(xml.getStringAtt("Name"));

		// Reads one Trek for each "TrekTracker" element until skipToElement, limited by "Group",
		// returns false.
		while (xml.skipToElement("TrekTracker", "Group"))
		{
			mTreks.add(new Trek(xml));
		}
	}
}
