/*
 * Describes a transit route by system ID and ID, with optional short and long names and colors,
 * and converts it to and from bundles and XML elements. equals needs the same system ID and
 * non-null equal IDs, and hashCode uses the same two fields. Reading XML accepts alternate
 * attribute names and falls back to the short name when no ID is given. needsUpdate checks the
 * selected city's transit system, and copyFrom takes only the colors from another route.
 */
package trek.lib;

import android.os.Bundle;

import core.lib.Bundleable;
import core.lib.log.Logger;
import core.lib.xml.XmlData;
import core.lib.xml.Xmlable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

// Needed a class to hold route IDs and names
public class Route implements Xmlable, Bundleable
{
	// May contain attributes such as TS,ID,SN,LN,PC,SC
	public static final String XML_NAME = "Rt"; 
	
	private static final Logger mLog = Logger.getLogger();
	
	public int     mTransitSystemID = 0;
	public String  mID = null;
	
	private String mShortName    = null;
	private String mLongName     = null;		
	private String mPrimaryColor = null;
	private String mSecondaryColor = null;
	
	public String getID() { return mID; }
	public String getLongName() { return mLongName; }
	public String getShortName() { return mShortName; }
	public String getPrimaryColor() { return mPrimaryColor; }
	public String getSecondaryColor() { return mSecondaryColor; }
	
	public boolean hasColor() 
	{ 
		// A route counts as colored only when both colors are present.
		return mPrimaryColor != null && mSecondaryColor != null;  
	}
	
	public String toString()
	{
		// For example, short name "5" and long name "Main St" give "5 - Main St"; with neither
		// name the result is null.
		if( mLongName != null && mShortName != null )
			return mShortName + " - " + mLongName;
		else if( mLongName != null )
			return mLongName;
		else if( mShortName != null )
			return mShortName;
		else
			return null;
	}
  
	public Route(int transitSystemID, String routeID, String shortName, String longName)
	{
		mTransitSystemID = transitSystemID;
		mID = routeID;
		mShortName    = shortName;
		mLongName     = longName;		
	}
			
	public Route(XmlData data) { fromXmlData(data); }
	public Route(Bundle bundle) { fromBundle(bundle); }

	@Override
	public boolean equals(Object obj)
	{
	   if(obj instanceof Route)
	   {
			Route route = (Route)obj;

			// Because matches rejects null, a route with a null ID is not equal even to itself.
			return mTransitSystemID == route.mTransitSystemID && matches(mID,route.mID);			
	   }
	   
	   return false;
	}

	@Override
	public int hashCode()
	{
		// Uses the same two fields as equals, so equal routes hash alike. A null ID hashes as 0.
		return mTransitSystemID ^ (mID == null ? 0 : mID.hashCode());
	}
			
	// Serialization to Bundle
	public Bundle toBundle()
    {    	
    	Bundle retVal = new Bundle();
    	// These short keys are the same names the XML attributes use.
    	retVal.putInt("TS", mTransitSystemID);
    	retVal.putString("ID", mID);
    	retVal.putString("SN", mShortName);
    	retVal.putString("LN", mLongName);
    	retVal.putString("PC", mPrimaryColor);
    	retVal.putString("SC", mSecondaryColor);    	
    	return retVal;
    }
	
	public void fromBundle(Bundle bundle)
	{
    	mTransitSystemID = bundle.getInt("TS");
    	mID = bundle.getString("ID");
    	mShortName = bundle.getString("SN");
    	mLongName = bundle.getString("LN");
    	mPrimaryColor = bundle.getString("PC");
    	mSecondaryColor = bundle.getString("SC");

    	return;		
	}
	
	// Serialization to XML
	public Element toXmlElement(Document doc)
	{
		Element route = doc.createElement(XML_NAME);
		
		route.setAttribute("TS", String.valueOf(mTransitSystemID));
		route.setAttribute("ID", mID);
		
		if( mShortName != null )
			route.setAttribute("SN", mShortName);
		if( mLongName != null )
			route.setAttribute("LN", mLongName.replace("&", "&amp;"));
		if( mPrimaryColor != null )
			route.setAttribute("PC", mPrimaryColor);
		if( mSecondaryColor != null )
			route.setAttribute("SC", mSecondaryColor);
		return route;
	}

	public void fromXmlData(XmlData xmlData)
	{
		// Transit system and ID attributes are optional
		if( xmlData.hasAttribute("TS") )
			mTransitSystemID = xmlData.getIntAtt("TS");		
		if( xmlData.hasAttribute("ID") )
			mID = xmlData.getStringAtt("ID");		
		
		// Fall back to the alternate attribute names
		mShortName    = xmlData.getStringAtt("SN");
		// When SN gives null, the Number attribute is tried, so both attribute spellings load the
		// same field.
		if( mShortName == null )
			mShortName = xmlData.getStringAtt("Number");
		
		mLongName     = xmlData.getStringAtt("LN");
		if( mLongName == null )	
			mLongName = xmlData.getStringAtt("Name");

		if( mLongName != null )
		{
			mLog.I("Renaming Route name: "+mLongName);
			mLongName = mLongName.replace("&amp;", "&");
		}
		
		// Colors are optional
		mPrimaryColor = xmlData.getStringAtt("PC");
		mSecondaryColor = xmlData.getStringAtt("SC");

		if( mID == null )
		{
			// The ID falls back to the short name; if that is also null, the ID stays null and
			// this route never equals another.
			mID = mShortName;
			mLog.W("ID was empty, set it to short name: "+mID);
		}
		else
			mLog.I("Set ID to "+mID);
		
		mLog.I(" Loaded "+toString());
	}
	
	// True if the transit system provides route colors but this route has none yet
	public boolean needsUpdate() 
	{ 
		// needsUpdate depends on the selected city having a system for this route's system ID.
		TransitSystem ts = TreKing.I().getSelectedCity().getSystem(mTransitSystemID);		
		return ts.hasRouteColors() && !hasColor();
	}
	
	// Copies only the colors from the other route
	public void copyFrom(Route route)
	{
		// Names and IDs are left as they are; only the two colors change.
		mPrimaryColor = route.mPrimaryColor;
		mSecondaryColor = route.mSecondaryColor;
	}

	private boolean matches(String myProp, String reqProp)
	{
		// A null ID never matches
		if( myProp==null || reqProp == null )
			return false;

		return myProp.equals(reqProp);		
	}
}
