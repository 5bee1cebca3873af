/*
 * Implements XmlPullParser by passing calls to a platform pull parser, with an optional rewind
 * added. In resettable mode the input is kept in a marked buffer, and each call to next, nextTag,
 * nextText or nextToken is recorded in order as a Function before it runs. setResetPoint remembers
 * how many calls are recorded. reset rewinds the buffer to its first byte, restarts the delegate
 * on it and replays that many calls, leaving the parser on the event it was on when the point was
 * set. Without resetting, nothing is recorded, setResetPoint does nothing and reset returns false.
 */
package core.lib.xml;

import android.util.Xml;

import core.lib.log.Logger;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

// Used internally by XmlData
public class XmlParser implements XmlPullParser {

    private static final Logger mLog = Logger.getLogger();
    private boolean mIsResettable = false;
    /**
     * Number of recorded calls that reset replays. It is 0 until set, and then reset rewinds to
     * the document start.
     */
    private int mResetPoint = 0;
    /**
     * Null unless resettable; holds every byte read since the mark so that reset can return to
     * byte 0.
     */
    private BufferedInputStream mOriginalStream = null;
    /**
     * Null unless resettable; one entry per advancing call, in call order.
     */
    private List<Function> mParseHistory = null;

    private XmlPullParser mParser = null;

    public XmlParser(InputStream is, boolean isResettable) throws XmlPullParserException {

        mIsResettable = isResettable;
        if(mIsResettable) {
            mParseHistory = new ArrayList<>();
            mOriginalStream = new BufferedInputStream(is);
            // A read limit of Integer.MAX_VALUE keeps the mark valid however far parsing goes, so
            // every byte read stays in memory.
            mOriginalStream.mark(Integer.MAX_VALUE);
        }

        mParser = Xml.newPullParser();
        // In resettable mode the delegate must read from the buffered stream, because only that
        // stream can be rewound.
        mParser.setInput(isResettable ? mOriginalStream : is, null);
    }

    public XmlParser(XmlPullParser parser) {
        // History and buffer stay null here; mIsResettable stays false, so no method touches them.
        mParser = parser;
    }

    public boolean isResettable() {
        return mIsResettable;
    }

    public void setResetPoint() {
        // Example: after five next calls the history has five entries and the point becomes 5;
        // reset drops any calls made after that.
        if(mIsResettable)
            mResetPoint = mParseHistory.size();
    }

    public boolean reset() {

        if(!mIsResettable)
            return false;

        try {
            // The prefix is copied out first because subList is a view of mParseHistory. The
            // clear, and the replay that adds to mParseHistory again, would otherwise act on the
            // list being read.
            List<Function> deltaHistory = new ArrayList<>();
            deltaHistory.addAll(mParseHistory.subList(0, mResetPoint));
            mParseHistory.clear();
            // Rewinds the buffer to the marked first byte; setInput then restarts the delegate at
            // the document start.
            mOriginalStream.reset();
            mParser.setInput(mOriginalStream, null);

            // Each replay goes through this class's own methods, so the history is rebuilt entry
            // by entry: with a point of 5 and 8 recorded calls, it holds 5 again afterwards.
            for(Function f : deltaHistory) {
                f.execute();
            }
        } catch (Exception e) {
            // On failure the history holds only the calls replayed before the error.
            mLog.X("XmlParser.reset() error ", e);
            return false;
        }

        return true;
    }

    /**
     * Calls that don't move the parser are passed straight through and not recorded, so reset
     * doesn't replay them.
     */
    @Override
    public void defineEntityReplacementText(String entityName, String replacementText) throws XmlPullParserException {
            mParser.defineEntityReplacementText(entityName, replacementText);
    }

    @Override
    public int getAttributeCount() {
        return mParser.getAttributeCount();
    }

    @Override
    public String getAttributeName(int index) {
        return mParser.getAttributeName(index);
    }

    @Override
    public String getAttributeNamespace(int index) {
        return mParser.getAttributeNamespace(index);
    }

    @Override
    public String getAttributePrefix(int index) {
        return mParser.getAttributePrefix(index);
    }

    @Override
    public String getAttributeType(int index) {
        return mParser.getAttributeType(index);
    }

    @Override
    public String getAttributeValue(int index) {
        return mParser.getAttributeValue(index);
    }

    @Override
    public String getAttributeValue(String namespace, String name) {
        return mParser.getAttributeValue(namespace, name);
    }

    @Override
    public int getColumnNumber() {
        return mParser.getColumnNumber();
    }

    @Override
    public int getDepth() {
        return mParser.getDepth();
    }

    @Override
    public int getEventType() throws XmlPullParserException {
        return mParser.getEventType();
    }

    @Override
    public boolean getFeature(String name) {
        return mParser.getFeature(name);
    }

    @Override
    public String getInputEncoding() {
        return mParser.getInputEncoding();
    }

    @Override
    public int getLineNumber() {
        return mParser.getLineNumber();
    }

    @Override
    public String getName() {
        return mParser.getName();
    }

    @Override
    public String getNamespace() {
        return mParser.getNamespace();
    }

    @Override
    public String getNamespace(String prefix) {
        return mParser.getNamespace(prefix);
    }

    @Override
    public int getNamespaceCount(int depth) throws XmlPullParserException {
        return mParser.getNamespaceCount(depth);
    }

    @Override
    public String getNamespacePrefix(int pos) throws XmlPullParserException {
        return mParser.getNamespacePrefix(pos);
    }

    @Override
    public String getNamespaceUri(int pos) throws XmlPullParserException {
        return mParser.getNamespaceUri(pos);
    }

    @Override
    public String getPositionDescription() {
        return mParser.getPositionDescription();
    }

    @Override
    public String getPrefix() {
        return mParser.getPrefix();
    }

    @Override
    public Object getProperty(String name) {
        return mParser.getProperty(name);
    }

    @Override
    public String getText() {
        return mParser.getText();
    }

    @Override
    public char[] getTextCharacters(int[] holderForStartAndLength) {
        return mParser.getTextCharacters(holderForStartAndLength);
    }

    @Override
    public boolean isAttributeDefault(int index) {
        return mParser.isAttributeDefault(index);
    }

    @Override
    public boolean isEmptyElementTag() throws XmlPullParserException {
        return mParser.isEmptyElementTag();
    }

    @Override
    public boolean isWhitespace() throws XmlPullParserException {
        return mParser.isWhitespace();
    }

    @Override
    public int next() throws XmlPullParserException, IOException {

        // Recorded before the delegate runs.
        if(mIsResettable)
            mParseHistory.add(new Next());
        return mParser.next();
    }

    private class Next implements Function {

        @Override
        public void execute() throws XmlPullParserException, IOException {
            // Calls through XmlParser.this rather than mParser, so that the replayed call is
            // recorded again.
            XmlParser.this.next();
        }
    }

    /**
     * nextTag skips whitespace to the next tag and moves the parser, so it is recorded like next.
     */
    @Override
    public int nextTag() throws XmlPullParserException, IOException {

        if(mIsResettable)
            mParseHistory.add(new NextTag());
        return mParser.nextTag();
    }

    private class NextTag implements Function {

        @Override
        public void execute() throws XmlPullParserException, IOException {
            XmlParser.this.nextTag();
        }
    }

    /**
     * nextText moves from a start tag to its end tag, so it counts as an advance.
     */
    @Override
    public String nextText() throws XmlPullParserException, IOException {

        if(mIsResettable)
            mParseHistory.add(new NextText());
        return mParser.nextText();
    }

    private class NextText implements Function {

        @Override
        public void execute() throws XmlPullParserException, IOException {
            XmlParser.this.nextText();
        }
    }

    /**
     * nextToken also reports comments and other tokens that next passes over; replaying the same
     * method gives the same position.
     */
    @Override
    public int nextToken() throws XmlPullParserException, IOException {

        if(mIsResettable)
            mParseHistory.add(new NextToken());
        return mParser.nextToken();
    }

    private class NextToken implements Function {

        @Override
        public void execute() throws XmlPullParserException, IOException {
            XmlParser.this.nextToken();
        }
    }

    @Override
    public void require(int type, String namespace, String name) throws XmlPullParserException, IOException {
            // require only checks the current event and doesn't move the parser, so it isn't
            // recorded.
            mParser.require(type, namespace, name);
    }

    @Override
    public void setFeature(String name, boolean state) throws XmlPullParserException {
        mParser.setFeature(name, state);
    }

    @Override
    public void setInput(Reader in) throws XmlPullParserException {
        // Only the delegate gets the new input; reset still reads from mOriginalStream.
        mParser.setInput(in);
    }

    @Override
    public void setInput(InputStream inputStream, String inputEncoding) throws XmlPullParserException {
        mParser.setInput(inputStream, inputEncoding);
    }

    @Override
    public void setProperty(String name, Object value) throws XmlPullParserException {
        mParser.setProperty(name, value);
    }

    /**
     * One recorded advancing call, replayed in order by reset.
     */
    private interface Function {

        void execute() throws XmlPullParserException, IOException;
    }
}
