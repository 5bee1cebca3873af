package core.lib.xml;

import core.lib.Directory;
import core.lib.FileHelper;
import core.lib.log.Logger;

import java.io.File;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xmlpull.v1.XmlPullParser;

public class XML {

    private static final Logger mLog = Logger.getLogger();

    /**
     * Escapes the five XML special characters. "&" must be replaced first, or the "&" inside every
     * entity written later would be escaped again: "a<b" gives "a&lt;b", but with "&" done last it
     * would give "a&amp;lt;b". A null string throws NullPointerException at the first contains
     * call.
     */
    public static String sanitize(String s) {

        // Parse special XML chars as &...; types

        if(s.contains("&")) {
            s = s.replace("&", "&amp;");
        }

        if(s.contains("\"")) {
            s = s.replace("\"", "&quot;");
        }

        if(s.contains("'")) {
            s = s.replace("'", "&apos;");
        }

        if(s.contains("<")) {
            s = s.replace("<", "&lt;");
        }

        if(s.contains(">")) {
            s = s.replace(">", "&gt;");
        }

        return s;
    }

    /**
     * Concatenates the text of all direct text child nodes of a given node
     */
    public static String getFullNodeValue(Node node) {
        String result = "";
        NodeList nodes = node.getChildNodes();
        for(int i = 0; i < nodes.getLength(); i++) {
            Node elem = nodes.item(i);
            if(elem.getNodeType() == Node.TEXT_NODE) {
                result += elem.getNodeValue();
            }
        }

        return result;
    }

    /**
     * Moves forward from the current position and returns true with the parser on the first
     * START_TAG of that name, at any depth. The current tag itself is never matched because next()
     * runs first. Returns false at end of document, or after logging an error.
     */
    public static boolean skipToElement(XmlPullParser elem, String element) {

        // Only use this sparingly, or use the methods in XmlData

        try {
            while (true) {
                int next = elem.next();
                if (next == XmlPullParser.END_DOCUMENT) {
                    return false;
                }

                if (next == XmlPullParser.START_TAG) {
                    if (elem.getName().equals(element)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            mLog.X("Error skipping to element "+element+" in XPP "+elem, e);
        }

        return false;
    }

    /**
     * Returns null if parsing fails. The whole input text goes into the log message.
     */
    public static Document getDocFromText(String text) {

        Document doc = null;
        try {
            InputSource is = new InputSource(new StringReader(text));
            doc = getDocBuilder().parse(is);
        } catch (Exception e) {
            mLog.X("Error parsing "+text+" to XML", e);
        }

        return doc;
    }

    /**
     * Each feature is set on its own, so one the parser doesn't support doesn't stop the others
     * from being turned off. Returns null if no builder can be created. The load methods then
     * catch the resulting exception and return null.
     */
    private static DocumentBuilder getDocBuilder() {

        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Turn off external entity and DTD loading where the parser supports these features
            String[] externalFeatures = {
                    "http://xml.org/sax/features/external-general-entities",
                    "http://xml.org/sax/features/external-parameter-entities",
                    "http://apache.org/xml/features/nonvalidating/load-external-dtd"
            };
            for(String feature : externalFeatures) {
                try {
                    dbf.setFeature(feature, false);
                } catch (ParserConfigurationException unsupported) {
                    // Not supported by this parser; its defaults are kept
                }
            }
            return dbf.newDocumentBuilder();
        } catch (ParserConfigurationException pce) {
            mLog.X("Failed to create new document builder.", pce);
        }

        return null;
    }

    /**
     * Only builds an empty document, nothing is parsed, so the entity and DTD features are not set
     * here.
     */
    public static Document createXmlDoc() {
        try {
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            return docBuilder.newDocument();
        } catch (ParserConfigurationException e) {
            mLog.X("Error when creating new Xml Document", e);
            return null;
        }
    }

    /**
     * Returns null on any failure. The stream is not closed here.
     */
    public static Document load(InputStream stream) {
        DocumentBuilder db;
        Document doc;
        try {
            db = getDocBuilder();
            doc = db.parse(stream);
        } catch (Exception e) {
            mLog.X("Error loading XML from InputStream "+stream, e);
            return null;
        }

        return doc;
    }

    public static Document load(File file) {
        DocumentBuilder db;
        Document doc;
        try {
            db = getDocBuilder();
            doc = db.parse(file);
        } catch (Exception e) {
            mLog.X("Error loading XML from File "+file, e);
            return null;
        }

        return doc;
    }

    public static boolean save(Document document, Directory dir, String fileName) {
        return dir.saveToFile(getData(document), fileName);
    }

    public static boolean save(Document document, File file) {
        return FileHelper.saveToFile(getData(document), file);
    }

    /**
     * The output starts at the root element, with no XML declaration before it.
     */
    public static StringBuilder getData(Document document) {
        StringBuilder s = new StringBuilder();
        Element docElement = document.getDocumentElement(); // It has a root element

        // Recursively building the whole xml
        writeNode(docElement, s, 0);

        return s;
    }

    /**
     * Writes the node and all child nodes to fileWriter
     * WARNING: recursive
     * @param currentNode the current node to write
     * @param fileWriter the StringBuilder to write to
     * @param currentLayer Incremented when going in the recursion. Starts usually with 0.
     */
    private static void writeNode(Node currentNode, StringBuilder fileWriter, int currentLayer) {

        // The root at layer 0 gets no leading newline, so the output doesn't start with an empty
        // line. Deeper elements each start on a new line, with one tab per level.
        if(currentLayer > 0) {
            fileWriter.append("\n");
            indent(fileWriter, currentLayer);
        }

        int elementCount = 0;

        fileWriter.append("<"+sanitize(currentNode.getNodeName()));

        // Write all attributes
        NamedNodeMap attributes = currentNode.getAttributes();
        for(int attrCount = 0; attrCount < attributes.getLength(); attrCount++) {
            if(attributes.item(attrCount).getNodeValue() == null)
                mLog.W("Attribute "+attributes.item(attrCount).getNodeName()+" has a null value for parent "+currentNode.getNodeName());
            fileWriter.append(" "+sanitize(attributes.item(attrCount).getNodeName())+"=\""+sanitize(attributes.item(attrCount).getNodeValue())+"\"");
        }

        // Get all (direct) child nodes
        NodeList nodeList = currentNode.getChildNodes();
        // Counts every child node, text included, so an element with only text is not written as
        // self-closing.
        elementCount = nodeList.getLength();
        if(elementCount == 0) {
            // No childs
            fileWriter.append(" />");
            return;
        }

        // Now there are two possibilities:
        // A: normal Element with child Elements (call this function recursively)
        // B: tagname with one TEXT_NODE as content

        fileWriter.append(">");

        // The closing tag goes on its own indented line only if a non-text child was written.
        // "<name>Bob</name>" stays on one line, while "<a><b/></a>" becomes "<a>", "\t<b />" and
        // "</a>" on three lines.
        boolean considerLayer = false;

        for(int curPos = 0; curPos < elementCount; curPos++) {

            Node curNode = nodeList.item(curPos);
            if(curNode.getNodeType() == Node.TEXT_NODE || curNode.getNodeType() == Node.CDATA_SECTION_NODE) {
                // Text is copied as it is, whitespace-only text nodes included, next to the
                // newlines and tabs added here. CDATA is written as escaped text; comments and
                // processing instructions are left out.
                fileWriter.append(sanitize(curNode.getNodeValue()));
            } else if(curNode.getNodeType() == Node.ELEMENT_NODE) {
                writeNode(nodeList.item(curPos), fileWriter, currentLayer+1);
                if(!considerLayer)
                    considerLayer = true;
            }
        }

        if(considerLayer) {
            fileWriter.append("\n");
            indent(fileWriter, currentLayer);
        }

        fileWriter.append("</"+sanitize(currentNode.getNodeName())+">");
    }

    private static void indent(StringBuilder fileWriter, int amount) {
        for(int i = 0; i < amount; i++)
            fileWriter.append("\t");
    }
}
