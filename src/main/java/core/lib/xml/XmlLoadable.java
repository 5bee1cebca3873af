/*
 * Implemented by types that fill their state from an XmlData reader.
 */
package core.lib.xml;

public interface XmlLoadable {

    void fromXmlData(XmlData data);
}
