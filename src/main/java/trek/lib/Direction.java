/*
 * Value object for a route direction label plus an ambiguity flag. It converts to and from a
 * Bundle and an XML element named "Dr", which holds the flag in an "Am" attribute and the label as
 * text. Equality and hashing use both the label and the flag.
 */
package trek.lib;

import android.os.Bundle;

import core.lib.Bundleable;
import core.lib.log.Logger;
import core.lib.xml.XmlData;
import core.lib.xml.Xmlable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Direction implements Xmlable, Bundleable
{
   private static final Logger mLog = Logger.getLogger();

   public static final String XML_NAME = "Dr";
   public static final String XML_OLD_NAME = "Direction";
   private static final String AMBIGUOUS = "Am";

   private boolean mIsAmbiguous = false;
   private String mDirectionString = null;

   public Direction(Bundle bundle) { fromBundle(bundle); }
   public Direction(XmlData data) { fromXmlData(data); }
   public Direction(String direction) { mDirectionString = direction; }

   public Direction(String direction, boolean ambiguous)
   {
      mDirectionString = direction;
      mIsAmbiguous = ambiguous;
   }

   @Override
   public boolean equals(Object o)
   {
      if (o instanceof Direction)
      {
         Direction other = (Direction) o;
         return mDirectionString.equals(other.mDirectionString) && mIsAmbiguous == other.mIsAmbiguous;
      }

      return false;
   }

   @Override
   public int hashCode()
   {
      // XOR with 1 or 2 keeps the same label with different flags apart in most cases.
      return mDirectionString.hashCode() ^ (mIsAmbiguous ? 1 : 2);
   }

   @Override
   public String toString() { return mDirectionString; }

   @Override
   public Bundle toBundle()
   {
      Bundle bundle = new Bundle();

      // The Bundle reuses the XML element name as the key for the label.
      bundle.putString(XML_NAME, mDirectionString);
      bundle.putBoolean(AMBIGUOUS, mIsAmbiguous);

      return bundle;
   }

   @Override
   public void fromBundle(Bundle bundle)
   {
      mDirectionString = bundle.getString(XML_NAME);
      mIsAmbiguous = bundle.getBoolean(AMBIGUOUS);
   }

   @Override
   public Element toXmlElement(Document doc)
   {
      Element elem = doc.createElement(XML_NAME);
      elem.setAttribute(AMBIGUOUS, String.valueOf(mIsAmbiguous));
      elem.appendChild(doc.createTextNode(mDirectionString));
      return elem;
   }

   @Override
   public void fromXmlData(XmlData data)
   {
      // When "Am" is absent the flag keeps its current value, which is false for a newly built
      // object.
      if (data.hasAttribute(AMBIGUOUS))
      {
         mIsAmbiguous = data.getBoolAtt(AMBIGUOUS);
      }

      mDirectionString = data.getValue();
      mLog.I("Loading " + mDirectionString);
   }

   /**
    * Returns the first letter of the direction string.
    */
   public String toShortString()
   {
      // An empty label throws StringIndexOutOfBoundsException; "North" gives "N".
      return mDirectionString.substring(0, 1);
   }

   public boolean isAmbiguous() { return mIsAmbiguous; }
}
