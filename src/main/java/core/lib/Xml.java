/*
 * Builds empty DOM documents and writes them out as indented XML text by hand. getData starts at
 * the document element and hands it to writeNode, which recurses into child nodes one tab deeper
 * and passes names, attribute values and text through sanitize. Elements with no child nodes close
 * as self-closing tags. Elements that contain an element get their closing tag on its own indented
 * line, while text-only elements stay on one line.
 */
package core.lib;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Xml {

    public static Document createXmlDoc() {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            return db.newDocument();
        } catch (ParserConfigurationException e) {
            // If the factory cannot build a parser, this returns null, so callers must check the
            // result before using it.
            return null;
        }
    }

    public static String sanitize(String data) { // FIXME: Actually check for valid XML characters.
        // "&" has to be replaced first. Otherwise the "&" in the entities added below would be
        // escaped again, and "<" would become "&amp;lt;".
        if (data.contains("&"))
            data = data.replace("&", "&amp;");

        // Double quotes become entities because writeNode wraps every attribute value in double
        // quotes; for example, a"b is written as a&quot;b.
        if (data.contains("\""))
            data = data.replace("\"", "&quot;");

        if (data.contains("<"))
            data = data.replace("<", "&lt;");

        if (data.contains(">"))
            data = data.replace(">", "&gt;");

        return data;
    }

    public static StringBuilder getData(Document xml) {
        StringBuilder xmlData = new StringBuilder();
        // Writing starts at depth zero, so the root element gets no leading newline or indent.
        writeNode(xml.getDocumentElement(), xmlData, 0);
        return xmlData;
    }

    public static void addChild(Document doc, Element parent, String name, String body) {
        Element neChild = doc.createElement(name);
        // The body is stored as the element's text content, so writeNode later prints it inline
        // between the child's tags.
        neChild.setTextContent(body);
        parent.appendChild(neChild);
    }

    private static void writeNode(Node node, StringBuilder data, int depth) {
        // Only nested nodes start on a new line; a node at depth 2 gets a newline and then two
        // tabs.
        if (depth > 0) {
            data.append("\n");
            indent(data, depth);
        }

        data.append("<" + sanitize(node.getNodeName()));
        NamedNodeMap aMap = node.getAttributes();

        for (int nx = 0; nx < aMap.getLength(); nx++) {
            data.append(" " + sanitize(aMap.item(nx).getNodeName()) + "=\"" + sanitize(aMap.item(nx).getNodeValue()) + "\"");
        }
        NodeList cList = node.getChildNodes();
        int cSize = cList.getLength();

        // A node with no child nodes at all, not even text, prints as a self-closing tag such as
        // <item />.
        if (cSize == 0) {
            data.append(" />");
        } else {
            data.append(">");
            boolean hasElementNodes = false;
            for (int nx = 0; nx < cSize; nx++) {
                Node kid = cList.item(nx);
                // Text is appended inline without a newline; any other child recurses one level
                // deeper and marks that the closing tag needs its own line.
                if (kid.getNodeType() == Node.TEXT_NODE) {
                    data.append(sanitize(kid.getNodeValue()));
                } else {
                    writeNode(cList.item(nx), data, depth + 1);
                    if (!hasElementNodes)
                        hasElementNodes = true;
                }
            }

            // For example, <a><b>x</b></a> at depth 0 prints <a>, then a newline, a tab and
            // <b>x</b>, then a newline and </a> with no indent.
            if (hasElementNodes) {
                data.append("\n");
                indent(data, depth);
            }

            data.append("</" + sanitize(node.getNodeName()) + ">");
        }
    }

    private static void indent(StringBuilder data, int depth) {
        // Indentation is one tab per depth level.
        for (int dx = 0; dx < depth; dx++)
            data.append("\t");
    }
}
