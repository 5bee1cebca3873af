/*
 * Serializes a list of Xmlable items into one XML document, with each item's element under a named
 * root, and saves it in the cache directory under the given file name.
 */
package core.lib;

import core.lib.log.Logger;
import core.lib.xml.XML;
import core.lib.xml.Xmlable;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Cache
{
	private static final Logger mLog = Logger.getLogger();
	
	public static <T extends Xmlable> void cacheData(final List<T> data, final String rootNode, final String cacheFilename)
	{
		// A null or empty list writes nothing, so any file already saved under that name stays as
		// it was.
		if (data == null || data.isEmpty())
		{
			mLog.W("Data for " + rootNode + " " + cacheFilename + " is empty, skipping caching.");
			return;
		}
			
		Document xml = Xml.createXmlDoc();
		Element elem = xml.createElement(rootNode);	
		
		for (Xmlable x : data)
			elem.appendChild(x.toXmlElement(xml));
		
		// The root is attached to the document only after all child elements have been built.
		xml.appendChild(elem);
		XML.save(xml, CacheDirectory.I(), cacheFilename);
	}
}
