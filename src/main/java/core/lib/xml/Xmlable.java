/*
 * Adds writing: implementers build their own Element inside a given Document.
 */
package core.lib.xml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public interface Xmlable extends XmlLoadable {

    Element toXmlElement(Document document);
}
