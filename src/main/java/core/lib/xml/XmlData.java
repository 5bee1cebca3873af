/*
 * Wraps a streaming pull parser so that calling code reads XML forward by element name, text value
 * and typed attribute. Static factories open a source (a file or app asset URI, an http or https
 * stream, a File, an InputStream or a StringBuilder) and return null after logging when it can't
 * be opened or the parser can't start. All reads share one XmlParser whose position moves forward.
 * Each skipToElement overload delegates to the three-argument version, which can bound a search by
 * a parent's closing tag and, on a resettable parser, rewind to where the search began. Getters
 * read whatever event the parser sits on, so they follow a skip that lands on a start tag.
 */
package core.lib.xml;

import android.content.Context;
import android.net.Uri;

import core.lib.Net;
import core.lib.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

// A class for inserting a secondary layer of separation between xml parsing and calling code
public class XmlData {

    private static final Logger mLog = Logger.getLogger();

    /**
     * Chooses a source by scheme. File URIs under the android_asset prefix open from the app's
     * assets, other file URIs open from their path, and http or https go through Net. Any other
     * scheme is logged and gives null.
     */
    public static XmlData fromUri(Context context, Uri uri) {

        XmlData result = null;

        switch(uri.getScheme()) {
            case "file":
                // Declared in the file case but still in scope for the http case, since all cases
                // share one switch block; each case assigns it before use.
                InputStream is = null;
                try {
                    if(uri.toString().startsWith("file:///android_asset/")) {
                        String fileName = uri.toString().replace("file:///android_asset/", "");
                        is = context.getAssets().open(fileName);
                    } else {
                        is = new FileInputStream(new File(uri.getPath()));
                    }

                    result = XmlData.fromInputStream(is);
                } catch (Exception e) {
                    mLog.X("Failed to create XmlData from File: "+uri, e);
                    return null;
                }
                break;
            case "http":
            case "https":
                is = Net.getInputStream(uri.toString());
                if(is == null) {
                    // A null stream from Net means the fetch failed, so null is returned here too.
                    return null;
                }
                // Unlike the file case, a parser failure isn't caught here: fromInputStream logs
                // it and returns null itself.
                result = XmlData.fromInputStream(is);
                break;
            default:
                mLog.E("Invalid URI scheme: " + uri.getScheme());
                return null;
        }

        return result;
    }

    /**
     * The parser made here is not resettable. Returns null if it can't be created, and then closes
     * the stream, which nothing else reads.
     */
    public static XmlData fromInputStream(InputStream is) {

        XmlData result = null;

        try {
            result = new XmlData(is);
        } catch (XmlPullParserException e) {
            mLog.X("Failed to create XmlData from InputStream: "+is, e);
            try {
                is.close();
            } catch (IOException ce) {
                // Null is returned either way.
            }
            return null;
        }

        return result;
    }

    public static XmlData fromFile(File file) {
        XmlData result = null;
        try {
            // A missing or unreadable file makes the FileInputStream constructor throw
            // FileNotFoundException, which is logged below. Parser failures come back as null from
            // fromInputStream.
            result = fromInputStream(new FileInputStream(file));
        } catch (FileNotFoundException e) {
            mLog.X("Failed to create XmlData from File: "+file, e);
            return null;
        }

        return result;
    }

    public static XmlData fromStringBuilder(StringBuilder data) {
        XmlData result = null;
        try {
            // Only a parser setup failure is caught, and the log message contains the whole text.
            result = new XmlData(data);
        } catch (XmlPullParserException e) {
            mLog.X("Failed to create XmlData from StringBuilder data: "+data, e);
            return null;
        }

        return result;
    }

    /**
     * Shared by every method; its current event decides what the getters return.
     */
    private XmlParser mParser = null;

    /**
     * With isResettable true the parser buffers the stream so that skipToElement can rewind. The
     * other constructors pass false or wrap an existing parser.
     */
    public XmlData(InputStream stream, boolean isResettable) throws XmlPullParserException {
        mParser = new XmlParser(stream, isResettable);
    }

    public XmlData(StringBuilder s) throws XmlPullParserException {
        // getBytes uses the platform default charset; the parser gets no encoding name and detects
        // one itself.
        byte[] bytes = s.toString().getBytes();
        InputStream is = new ByteArrayInputStream(bytes);
        mParser = new XmlParser(is, false);
    }

    /**
     * The result is never resettable, and reads advance the given parser itself.
     */
    public XmlData(XmlPullParser parser) {
        mParser = new XmlParser(parser);
    }

    public XmlData(InputStream stream) throws XmlPullParserException {
        this(stream, false);
    }

    public String getName() {
        return mParser.getName();
    }

    /**
     * nextText expects a start tag, returns its text and leaves the parser on the matching end
     * tag; any exception is logged and null is returned.
     */
    public String getValue() {
        String s = null;
        try {
            s = mParser.nextText();
        } catch (Exception e) {
            mLog.X("Error calling nextText()", e);
        }

        return s;
    }

    /**
     * Moves to the next start tag with this name, below or after the current position, and reads
     * its text; null if the document ends first.
     */
    public String getValue(String element) {
        if(skipToElement(element))
            return getValue();
        else
            return null;
    }

    public boolean hasAttribute(String att) {
        // True when the current tag has this attribute with no namespace, even if its value is
        // empty.
        return getStringAtt(att) != null;
    }

    /**
     * A missing attribute passes null on: parseDouble and parseFloat then throw
     * NullPointerException, parseInt and parseLong throw NumberFormatException. Non-numeric text
     * throws NumberFormatException.
     */
    public double getDoubleAtt(String key) {
        return Double.parseDouble(getStringAtt(key));
    }

    /**
     * Only "true" in any letter case gives true; a missing attribute or other text gives false.
     */
    public boolean getBoolAtt(String key) {
        return Boolean.parseBoolean(getStringAtt(key));
    }

    public float getFloatAtt(String key) {
        return Float.parseFloat(getStringAtt(key));
    }

    public int getIntAtt(String key) {
        return Integer.parseInt(getStringAtt(key));
    }

    public long getLongAtt(String key) {
        return Long.parseLong(getStringAtt(key));
    }

    public String getStringAtt(String key) {
        return mParser.getAttributeValue(null, key);
    }

    /**
     * Returns the name of the next start tag in document order, whether child, sibling or later,
     * passing over text and end tags. Returns null at document end or on error.
     */
    public String skipToNextElement() {
        try {
            int nextEventType;
            do{
                nextEventType=mParser.next();
                if(nextEventType == XmlPullParser.END_DOCUMENT)
                    return null;
            }while(nextEventType!=XmlPullParser.START_TAG);
            return getName();
        } catch (Exception e) {
            mLog.X("Error when getting next element", e);
        }

        return null;
    }

    /**
     * Advances to a start tag named element and returns true with the parser on it. With parent
     * set, the search stops at the first end tag named parent. For a parser on list,
     * skipToElement("item", "list") returns false at the list end tag when no item lies between.
     * Without a reset the parser stays where the search stopped.
     */
    public boolean skipToElement(String element, String parent, boolean resetOnNotFound) {
        try {
            // After a search has hit the end, further calls return false at once.
            if(mParser.getEventType() == XmlPullParser.END_DOCUMENT) {
                mLog.W("Already at end of document.");
                return false;
            }

            // The point is taken before any advance, so a failed search rewinds to the event the
            // parser was on when called.
            if(resetOnNotFound) {
                if (mParser.isResettable()) {
                    mParser.setResetPoint();
                } else {
                    mLog.E(element+" (P="+parent+" requested resetOnFail but parser is not resetable!");
                }
            }

            while (true) {
                int next = mParser.next();
                if (next == XmlPullParser.END_DOCUMENT) {
                    mLog.I("Element "+element+" was not found.");
                    if(resetOnNotFound) {
                        if (mParser.isResettable()) {
                            mLog.W("Parser reset in "+ element);
                            mParser.reset();
                        } else {
                            mLog.E(element+" set resetOnFail but parser is not resettable!");
                        }
                    }
                    return false;
                }

                mLog.I("Looking for "+element+" in "+parent+" - now at "+getName());

                if(parent != null) {
                    // The end tag test comes before the start tag test. A nested element with the
                    // parent's name also ends the search at its own closing tag.
                    if (next == XmlPullParser.END_TAG) {
                        if(getName().equals(parent)) {
                            mLog.I("Element "+element+" was not found in "+parent);
                            if(resetOnNotFound) {
                                if (mParser.isResettable()) {
                                    mLog.W("Parser reset at "+ element +" in parent "+parent);
                                    mParser.reset();
                                } else {
                                    mLog.E("Requested resetOnFail but parser is not resettable!");
                                }
                            }
                            return false;
                        }
                    }
                }

                if (next == XmlPullParser.START_TAG) {
                    if (getName().equals(element)) {
                        // Found
                        return true;
                    }
                }
            }
        } catch (XmlPullParserException e) {
            // Both catches give false with no reset, leaving the parser wherever it failed.
            mLog.E("Error skipping to element "+element+", parent "+parent, e);
            return false;
        } catch (Exception e) {
            mLog.X("Error skipping to element "+element+", parent "+parent, e);
            return false;
        }
    }

    public boolean skipToElement(String element, String parent) {
        return skipToElement(element, parent, false);

    }

    public boolean skipToElement(String element, boolean resetOnNotFound) {
        return skipToElement(element, null, resetOnNotFound);
    }

    public boolean skipToElement(String element) {
        return skipToElement(element, null, false);
    }
}
