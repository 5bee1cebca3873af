/*
 * Holds a saved pair of trip endpoints, A and B, with an optional display name, and converts it to
 * and from an Android Bundle and an XML element. Each endpoint is an Input that keeps the entered
 * text plus a flag marking it as the localized "my location" entry, so equality and output treat
 * every such input alike. The Bundle and XmlData constructors delegate to fromBundle or
 * fromXmlData, which rebuild both inputs. XML reading accepts endpoints either as attributes or as
 * child Input elements.
 */
package trek.lib.hack;

import android.os.Bundle;

import core.lib.App;
import core.lib.Bundleable;
import core.lib.xml.XmlData;
import core.lib.xml.Xmlable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import trek.lib.R;

public class TrekPlannerQuery implements Bundleable, Xmlable
{
	public static final String XML_NODE_NAME = "TPQ";

	//================================================================================================================
	public class Input implements Bundleable, Xmlable
	{
		/**
		 * Tag of each endpoint element; the outer fromXmlData also searches for it when reading
		 * inputs stored as children.
		 */
		public static final String XML_NODE_NAME = "Ip";

		private String mValue = null;							// value as it was entered
		/**
		 * True when the text matched the localized my-location string at construction, or when it
		 * was restored as such; toString then returns the current localized string instead of
		 * mValue.
		 */
		private boolean mIsUserLocation = false;

		/**
		 * value must not be null because it is compared at once. The comparison uses the string
		 * resource of the running locale, so only text equal to that label at this moment marks
		 * the input as the user's location.
		 */
		public Input(String value)
		{
			mValue = value;
			mIsUserLocation = mValue.equals(getMyLocation());
		}

		public Input(Bundle bundle)
		{
			fromBundle(bundle);
		}

		public Input(XmlData xmlData)
		{
			fromXmlData(xmlData);
		}

		//============================================================================================================
		@Override
		public Bundle toBundle()
		{
			Bundle bundle = new Bundle();
			bundle.putString("Val", mValue);
			bundle.putBoolean("UL", mIsUserLocation);
			return bundle;
		}

		//------------------------------------------------------------------------------------------------------------
		@Override
		public void fromBundle(Bundle bundle)
		{
			mValue = bundle.getString("Val");
			mIsUserLocation = bundle.getBoolean("UL");
		}

		//------------------------------------------------------------------------------------------------------------
		@Override
		public Element toXmlElement(Document document)
		{
			final Element element = document.createElement(XML_NODE_NAME);
			element.setAttribute("V", Integer.toString(App.I().getVersionCode()));
			// Writes toString rather than mValue, so a user-location input stores the current
			// localized label, while UL keeps the flag so reading back does not depend on that
			// label.
			element.setAttribute("Val", toString());
			element.setAttribute("UL", Boolean.toString(mIsUserLocation));
			return element;
		}

		//------------------------------------------------------------------------------------------------------------
		@Override
		public void fromXmlData(XmlData xmlData)
		{
			// Restores the flag directly instead of recomputing it from the text as the String
			// constructor does.
			mValue = xmlData.getStringAtt("Val");
			mIsUserLocation = xmlData.getBoolAtt("UL");
		}

		//------------------------------------------------------------------------------------------------------------
		@Override
		public boolean equals(Object o)
		{
			if (!(o instanceof Input))
			{
				return false;
			}

			Input mq = (Input)o;

			// Two user-location inputs are equal whatever text they carry, for example labels
			// saved under different locales; otherwise the entered text decides.
			if (mIsUserLocation == true && mq.mIsUserLocation == true)
			{
				return true;
			}

			return (mValue.equals(mq.mValue));
		}

		//------------------------------------------------------------------------------------------------------------
		@Override
		public int hashCode()
		{
			// A user-location input hashes alike whatever text it holds, as equals treats it.
			return mIsUserLocation ? 1 : mValue.hashCode() ^ 2;
		}

		//------------------------------------------------------------------------------------------------------------
		@Override
		public String toString()
		{
			return mIsUserLocation ? getMyLocation() : getValue();
		}

		//------------------------------------------------------------------------------------------------------------
		public String getValue()
		{
			return mValue;
		}

		//------------------------------------------------------------------------------------------------------------
		public void setValue(String value)
		{
			mValue = value;
		}

		//------------------------------------------------------------------------------------------------------------
		public boolean isUserLocation()
		{
			return mIsUserLocation;
		}

		//------------------------------------------------------------------------------------------------------------
		private String getMyLocation()
		{
			return App.I().getString(R.string.my_location);
		}
	}

	//================================================================================================================
	private String mName = null;
	private Input mInputA = null;
	private Input mInputB = null;

	/**
	 * Leaves the name null, so toString returns null until setName is called.
	 */
	public TrekPlannerQuery(String inputA, String inputB)
	{
		this(null, inputA, inputB);
	}

	public TrekPlannerQuery(String name, String inputA, String inputB)
	{
		mName = name;
		mInputA = new Input(inputA);
		mInputB = new Input(inputB);
	}

	public TrekPlannerQuery(Bundle bundle)
	{
		fromBundle(bundle);
	}

	public TrekPlannerQuery(XmlData xmlData)
	{
		fromXmlData(xmlData);
	}

	//----------------------------------------------------------------------------------------------------------------
	public Input getInputA()
	{
		return mInputA;
	}

	//----------------------------------------------------------------------------------------------------------------
	public Input getInputB()
	{
		return mInputB;
	}

	//----------------------------------------------------------------------------------------------------------------
	public String getName()
	{
		return mName;
	}

	//----------------------------------------------------------------------------------------------------------------
	public void setName(String name)
	{
		mName = name;
	}

	//--------------------------------------------------------------------------------------------------------------------
	@Override
	public String toString()
	{
		return mName;
	}

	//--------------------------------------------------------------------------------------------------------------------
	@Override
	public boolean equals(Object o)
	{
		// The name is ignored: queries match when both endpoints match in order, so A-to-B differs
		// from B-to-A.
		if (!(o instanceof TrekPlannerQuery))
		{
			return false;
		}

		TrekPlannerQuery mq = (TrekPlannerQuery)o;

		return (mInputA.equals(mq.mInputA) && mInputB.equals(mq.mInputB));
	}

	//--------------------------------------------------------------------------------------------------------------------
	@Override
	public int hashCode()
	{
		// XOR is symmetric, so a query and its reverse share a hash even though equals tells them
		// apart.
		return mInputA.hashCode() ^ mInputB.hashCode();
	}

	//====================================================================================================================
	@Override
	public Bundle toBundle()
	{
		Bundle bundle = new Bundle();
		bundle.putString("Nm", mName);
		bundle.putBundle("A", mInputA.toBundle());
		bundle.putBundle("B", mInputB.toBundle());
		return bundle;
	}

	//--------------------------------------------------------------------------------------------------------------------
	@Override
	public void fromBundle(Bundle bundle)
	{
		// Both input bundles "A" and "B" must be present, because Input's Bundle constructor reads
		// from the given bundle directly.
		mName = bundle.getString("Nm");
		mInputA = new Input(bundle.getBundle("A"));
		mInputB = new Input(bundle.getBundle("B"));
	}

	//====================================================================================================================
	@Override
	public Element toXmlElement(Document document)
	{
		final Element element = document.createElement(XML_NODE_NAME);
		// V records the app version code at the time of writing.
		element.setAttribute("V", String.valueOf(App.I().getVersionCode()));
		element.setAttribute("Nm", mName);

		element.appendChild(mInputA.toXmlElement(document));
		element.appendChild(mInputB.toXmlElement(document));

		return element;
	}

	//--------------------------------------------------------------------------------------------------------------------
	@Override
	public void fromXmlData(XmlData xmlData)
	{
		mName = xmlData.getStringAtt("Nm");
		if (mName == null)
		{
			// fall back to the older attribute name
			mName = xmlData.getStringAtt("Name");
		}

		// Attribute-form endpoints go through the String constructor, so their user-location flag
		// is recomputed against the current localized label.
		if (xmlData.hasAttribute("A"))
		{
			String inputA = xmlData.getStringAtt("A");
			mInputA = new Input(inputA);
		}
		if (xmlData.hasAttribute("B"))
		{
			String inputB = xmlData.getStringAtt("B");
			mInputB = new Input(inputB);
		}

		// inputs stored as child elements
		if (xmlData.skipToElement(Input.XML_NODE_NAME, XML_NODE_NAME))
		{
			// When child Input elements exist, the first one read becomes A and the next one, if
			// found, becomes B, replacing any endpoints built from attributes above. With neither
			// form present, an endpoint stays null.
			mInputA = new Input(xmlData);
			if (xmlData.skipToElement(Input.XML_NODE_NAME))
			{
				mInputB = new Input(xmlData);
			}
		}
	}

	//--------------------------------------------------------------------------------------------------------------------
	public boolean isFromOrToUserLocation()
	{
		// True when either endpoint stands for the user's location, judged by the stored flag
		// rather than the text.
		return mInputA.isUserLocation() || mInputB.isUserLocation();
	}
}
