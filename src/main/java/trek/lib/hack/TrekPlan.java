/*
 * Holds one route from a directions response as a list of steps and renders it as HTML. A plan is
 * built by fromJSON, which goes through loadFromJson and then parseSteps, and parseSteps calls
 * itself for nested steps. A plan can also be restored from a Bundle or from XML. Both of those
 * stored forms tag every top-level step with a transit flag, so reading back picks Step or
 * TransitStep. getHtml renders a full page from each step's getHTML, and getHtmlSummary renders
 * one line of step summaries joined by arrows. Step icons are cached on disk, and the first render
 * of an icon starts its download.
 */
package trek.lib.hack;

import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import core.lib.App;
import core.lib.Bundleable;
import core.lib.CacheDirectory;
import core.lib.Convert;
import core.lib.Xml;
import core.lib.cache.CacheURLDataTask;
import core.lib.log.Logger;
import core.lib.xml.XmlData;
import core.lib.xml.Xmlable;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Fields are public and are filled directly by loadFromJson, fromBundle and fromXmlData, and the
 * HTML builders read them the same way.
 */
public class TrekPlan implements Bundleable, Xmlable {
   
   /**
    * Shared by TrekPlan and its nested step classes for parse, cache and summary logging.
    */
   private static final Logger mLog = Logger.getLogger();
   /**
    * Subdirectory of the app cache where step icons are stored under the last segment of their
    * URL; see Step.getImagePath.
    */
   private static final String CACHE_DIRECTORY = "Directions";
   /**
    * In meters, compared with Step.mDistanceInMeters; getHtmlSummary hides shorter top-level steps
    * unless the whole plan is walking.
    */
   private static final int MIN_DISTANCE_FOR_SUMMARY = 225;

// Datatypes
   
   private static class Step implements Bundleable, Xmlable {
      
      /**
       * Put into the width and height attributes of every icon tag, both step icons and the
       * summary arrow image.
       */
      protected static final int ICON_SIZE = 24;
      
      /**
       * Numeric distance from the JSON value field; only this form is compared with
       * MIN_DISTANCE_FOR_SUMMARY, while the text forms are only displayed.
       */
      public int mDistanceInMeters = 0;
      public String mDistanceText = null;
      public String mDuration = null;
      public String mInstructions = null;
      public String mIconURL = null;
      /**
       * fromXmlData appends to this initial list, while fromBundle and parseSteps replace it.
       */
      public List<Step> mSubSteps = new ArrayList<Step>();
      
      /**
       * Leaves every field at its default; parseSteps and TransitStep fill the public fields
       * afterwards.
       */
      private Step() {
      // Do nothing.
      }
      
      public Step(Bundle bundle) {
         fromBundle(bundle);
      }
      
      public Step(XmlData xData) {
         fromXmlData(xData);
      }
      
      @Override
      public String toString() {
         // Used for logging, and through describeHtml only for TransitStep, which overrides it.
         return mInstructions + " (" + mDistanceText + ", " + mDuration + ")";
      }
   
   // Bundleable Implementation
   
      @Override
      public Bundle toBundle() {
         Bundle bundle = new Bundle();
         
         // TrekPlan.fromBundle reads this flag to choose the class; TransitStep.toBundle calls
         // this method first and then overwrites the flag with true.
         bundle.putBoolean("IsTransit", false);
         
      // Add the children.
         bundle.putParcelableArrayList("SubSteps", Convert.toBundleList(mSubSteps));
         
         bundle.putInt("DistanceInMeters", mDistanceInMeters);
         bundle.putString("Distance", mDistanceText);
         bundle.putString("Duration", mDuration);
         bundle.putString("Instructions", mInstructions);
         bundle.putString("IconURL", mIconURL);
         
         return bundle;
      }
      
      @Override
      public void fromBundle(Bundle bundle) {
      // Restore each of the data variables.
         mDistanceInMeters = bundle.getInt("DistanceInMeters");
         mDistanceText = bundle.getString("Distance");
         mDuration = bundle.getString("Duration");
         mInstructions = bundle.getString("Instructions");
         mIconURL = bundle.getString("IconURL");
         
      // Restore each of the Steps.
         ArrayList<Parcelable> list = bundle.getParcelableArrayList("SubSteps");
         // Replaces the list rather than appending to it, so restoring the same object twice does
         // not duplicate sub-steps.
         mSubSteps = new ArrayList<Step>(list.size());
         Iterator<Parcelable> iter = list.iterator();
         while (iter.hasNext()) {
            // Each element is expected to be a Bundle as written by toBundle; any other Parcelable
            // throws ClassCastException here.
            Bundle childBundle = (Bundle) iter.next();
            mSubSteps.add(new Step(childBundle));
         }
      }
      
   // Xmlable Implementation
      
      @Override
      public Element toXmlElement(Document doc) {
         // TransitStep uses the same element name St, and the IT attribute tells the two apart
         // when TrekPlan.fromXmlData reads them back.
         Element node = doc.createElement("St");
      // Add the version.
         node.setAttribute("V", Integer.toString(App.I().getVersionCode()));
         node.setAttribute("IT", Boolean.toString(false));
         
      // Add the distance. 
         Element distanceElement = doc.createElement("Dis");
         distanceElement.setAttribute("Val", Integer.toString(mDistanceInMeters));
         // Both forms of the distance sit on one Dis element, the number as Val and the display
         // text as Txt.
         distanceElement.setAttribute("Txt", mDistanceText);
         node.appendChild(distanceElement);
         
         Xml.addChild(doc, node, "Dur", mDuration);
         Xml.addChild(doc, node, "Ins", mInstructions);
         Xml.addChild(doc, node, "Ic", mIconURL);
         
      // Now add the sub-steps.
         Element subStepsElement = doc.createElement("SSts");
         // Sub-steps nest recursively inside SSts; a step with no sub-steps still gets an empty
         // SSts element.
         Iterator<Step> iter = mSubSteps.iterator();
         while (iter.hasNext()) {
            Step step = iter.next();
            subStepsElement.appendChild(step.toXmlElement(doc));
         }
         node.appendChild(subStepsElement);
         
         return node;
      }
      
      @Override
      public void fromXmlData(XmlData xData) {
      // Peel off the distance data.
         xData.skipToElement("Dis", TrekPlan.XML_NODE_NAME);
         mDistanceInMeters = xData.getIntAtt("Val");
         mDistanceText = xData.getStringAtt("Txt");
         
         mDuration = xData.getValue("Dur");
         mInstructions = xData.getValue("Ins");
         mIconURL = xData.getValue("Ic");
         
      // Now for the sub-steps.
         xData.skipToElement("SSts", "St");
         // Each St that skipToElement finds inside SSts is read recursively as a sub-step, until
         // the call returns false.
         while (xData.skipToElement("St", "SSts")) {
            mSubSteps.add(new Step(xData));
         }
      }
   
   // Implementation
      
      public StringBuilder getHTML()
      {
         // Builds a two-column table with the icon cell and the description cell. A full-width row
         // with a numbered list follows only when sub-steps exist, so a step without them produces
         // no empty list.
         StringBuilder html = new StringBuilder();
                  
         html.append("<table>");
         
         html.append("<tr><td id=\"step-icon\" ");
         html.append(">");
         html.append(getImageHtml());
         html.append("</td><td id=\"step\">");
         html.append(describeHtml(this));
         html.append("</td></tr>");
         
         if (mSubSteps.size() > 0) {
            html.append("<tr><td id=\"substeps\" colspan=\"2\"><ol>");
         }
         
         Iterator<Step> iter = mSubSteps.iterator();
         while (iter.hasNext()) {
            Step step = iter.next();
            html.append("<li>");
            html.append(describeHtml(step));
            html.append("</li>");
         }
         
         if (mSubSteps.size() > 0) {
            html.append("</ol></td></tr>");
         }
         html.append("</table>");
         
         return html;
      }
      
      public StringBuilder getHTMLSummary()
      {
         // The icon followed by the distance text, for example a walking icon and then the encoded
         // distance text of that step.
         return (new StringBuilder(getImageHtml())).append(" ").append(htmlText(mDistanceText));
      }
      
      private static String describeHtml(Step step) {
         // Transit steps describe themselves through toString. Other steps insert mInstructions
         // without encoding, because it comes from the html_instructions field and already holds
         // markup, while distance and duration are encoded.
         if (step instanceof TransitStep) {
            return htmlText(step.toString());
         }
         return step.mInstructions + " (" + htmlText(step.mDistanceText) + ", " + htmlText(step.mDuration) + ")";
      }
      
      protected String getImagePath() {
         // The text after the last slash becomes the cache file name, so an icon URL ending in
         // /icons/walk.png is cached as walk.png, and two URLs with the same final segment share
         // one file.
         String urlString = mIconURL.substring(mIconURL.lastIndexOf('/') + 1);
         File localFile = CacheDirectory.I().getFile(CACHE_DIRECTORY, urlString);
         // On a cache miss the download starts and the remote URL is returned, so this render
         // loads the icon from the network and later renders use the local file.
         if (localFile.exists() == false) {
            mLog.D(localFile + " does not exist, downloading for next time");
            (new CacheURLDataTask()).start(mIconURL, localFile);
            return mIconURL;
         } else {
            mLog.D(localFile + " found, using it for image");
            return "file://" + localFile.getPath();
         }
      }
      
      protected StringBuilder getImageHtml() {
         StringBuilder imgHtml = new StringBuilder();
         
         // A step of a travel mode without an icon (cycling, say) shows no image.
         if (TextUtils.isEmpty(mIconURL)) {
            // Returns an empty builder so callers can append it without a separate check.
            return imgHtml;
         }
         
         imgHtml.append("<img src=\"");
         // The path is encoded because it lands inside a quoted attribute.
         imgHtml.append(htmlText(getImagePath()));
         imgHtml.append("\" width=\"");
         imgHtml.append(ICON_SIZE);
         imgHtml.append("\" height=\"");
         imgHtml.append(ICON_SIZE);
         imgHtml.append("\" />");
         
         return imgHtml;
      }
      
   }
   /**
    * A step ridden on a line with stops. It adds stop, time and line data, keeps the base fields
    * through Step, and overrides both stored forms and both HTML renderings.
    */
   private static class TransitStep extends Step {
      
      public int mNumStops = 0;
      public String mArriveStop = null;
      public String mArriveTime = null;
      public String mDepartStop = null;
      public String mDepartTime = null;
      public String mHeading = null;
      
      public String mLineName = null;
      public String mLineShortName = null;
      public String mLineColor = null;
      public String mLineTextColor = null;
      
      /**
       * parseSteps fills the fields directly after calling this constructor.
       */
      public TransitStep() {
         super();
      }
      
      public TransitStep(Bundle bundle) {
         // Calls the empty constructor rather than Step(Bundle). Field initializers in this class
         // run after the superclass constructor returns, so values set by fromBundle during
         // super(bundle) would be reset to null and 0.
         super();
         fromBundle(bundle);
      }
      
      public TransitStep(XmlData xData) {
         super();
         fromXmlData(xData);
      }
      
      @Override
      public String toString() {
         // Example: line Red Line, heading Airport, 12 stops and 25 mins give "Red Line to Airport
         // (12 stops, 25 mins)".
         String descStr = mLineName + " to " + mHeading;
         descStr = descStr + " (" + mNumStops + " stops, " + mDuration + ")";
         return descStr;
      }
      
   // Bundleable Implementation
      
      @Override
      public Bundle toBundle() {
         // The base fields are written first, and the base flag is then overwritten so
         // TrekPlan.fromBundle recreates a TransitStep.
         Bundle bundle = super.toBundle();
         
         bundle.putBoolean("IsTransit", true);
         
         bundle.putInt("NumStops", mNumStops);
         bundle.putString("ArriveStop", mArriveStop);
         bundle.putString("ArriveTime", mArriveTime);
         bundle.putString("DepartStop", mDepartStop);
         bundle.putString("DepartTime", mDepartTime);
         bundle.putString("Heading", mHeading);
         
         bundle.putString("LineShortName", mLineShortName);
         bundle.putString("LineName", mLineName);
         bundle.putString("LineColor", mLineColor);
         bundle.putString("LineTextColor", mLineTextColor);
         
         return bundle;
      }
      
      @Override
      public void fromBundle(Bundle bundle) {
         // Restores the base fields first; the transit keys do not overlap the base keys.
         super.fromBundle(bundle);
         
         mNumStops = bundle.getInt("NumStops");
         mArriveStop = bundle.getString("ArriveStop");
         mArriveTime = bundle.getString("ArriveTime");
         mDepartStop = bundle.getString("DepartStop");
         mDepartTime = bundle.getString("DepartTime");
         mHeading = bundle.getString("Heading");
         
         mLineName = bundle.getString("LineName");
         mLineShortName = bundle.getString("LineShortName");
         mLineColor = bundle.getString("LineColor");
         mLineTextColor = bundle.getString("LineTextColor");
      }
      
   // Xmlable Implementation
      
      @Override
      public Element toXmlElement(Document doc) {
         // Writes the transit fields as children of an outer St with IT set to true, then appends
         // the whole base element from Step.toXmlElement as a nested St. fromXmlData depends on
         // this nesting.
         Element node = doc.createElement("St");
         
      // Add the version.
         node.setAttribute("V", Integer.toString(App.I().getVersionCode()));
         node.setAttribute("IT", Boolean.toString(true));
         
      // Now add the transit data.
         Xml.addChild(doc, node, "Sts", Integer.toString(mNumStops));
         Xml.addChild(doc, node, "AS", mArriveStop);
         Xml.addChild(doc, node, "AT", mArriveTime);
         Xml.addChild(doc, node, "DS", mDepartStop);
         Xml.addChild(doc, node, "DT", mDepartTime);
         Xml.addChild(doc, node, "Hd", mHeading);
         
         Xml.addChild(doc, node, "LN", mLineName);
         Xml.addChild(doc, node, "LSN", mLineShortName);
         Xml.addChild(doc, node, "LC", mLineColor);
         Xml.addChild(doc, node, "LTC", mLineTextColor);
         
         node.appendChild(super.toXmlElement(doc));
         
         return node;
      }
      
      @Override
      public void fromXmlData(XmlData xData) {
      // Peel off the base information.
         mNumStops = Integer.parseInt(xData.getValue("Sts"));
         
         mArriveStop = xData.getValue("AS");
         mArriveTime = xData.getValue("AT");
         mDepartStop = xData.getValue("DS");
         mDepartTime = xData.getValue("DT");
         mHeading = xData.getValue("Hd");
         
         mLineName = xData.getValue("LN");
         mLineShortName = xData.getValue("LSN");
         mLineColor = xData.getValue("LC");
         mLineTextColor = xData.getValue("LTC");
         
      // Move to the nested element holding the base step data.
         xData.skipToElement("St", "St");
         // The base reader then takes distance, duration, instructions, icon and sub-steps from
         // the nested St written by super.toXmlElement.
         super.fromXmlData(xData);
      }
      
   // Implementation
      
      @Override
      public StringBuilder getHTML()
      {
         // One inline style, built from the line's background and text colors, goes on both the
         // icon cell and the line-name cell.
         StringBuilder transitStyleStr = new StringBuilder();
         transitStyleStr.append("style=\"background-color:");
         transitStyleStr.append(htmlText(mLineColor));
         transitStyleStr.append("; color:");
         transitStyleStr.append(htmlText(mLineTextColor));
         transitStyleStr.append("\"");
         
         // The icon source comes from getImagePath directly, without going through getImageHtml.
         StringBuilder html = new StringBuilder()
            .append("<table>")
            .append("<tr><td id=\"step-icon\" ")
            .append(transitStyleStr)
            .append("><img src=\"")
            .append(htmlText(getImagePath()))
            .append("\" width=\"")
            .append(ICON_SIZE)
            .append("\" height=\"")
            .append(ICON_SIZE)
            .append("\" /></td>")
            .append("<td id=\"step\" ");
         
         html.append(transitStyleStr);
         html.append(">");
         // When a short name exists it goes before the long name, for example "12 Crosstown
         // towards Downtown".
         if (mLineShortName != null) {
            html.append(htmlText(mLineShortName));
            html.append(" ");
         }
         // The row below lists three items: boarding with time and stop, the ride with stop count
         // and duration, and leaving with time and stop.
         html.append(htmlText(mLineName))
            .append(" towards ")
            .append(htmlText(mHeading))
            .append("</td></tr>")
            
            .append("<tr><td colspan=\"2\" id=\"substeps\"><ul>")
            .append("<li><span id=\"time\">")
            .append(htmlText(mDepartTime))
            .append("</span>: Get on at <span id=\"stop\">")
            .append(htmlText(mDepartStop))
            .append("</span></li>")
            
            .append("<li>")
            .append("Ride for <span id=\"num_stops\">")
            .append(mNumStops)
            .append("</span> stops (<span id=\"duration\">")
            .append(htmlText(mDuration))
            .append("</span>)")
            
            .append("<li><span id=\"time\">")
            .append(htmlText(mArriveTime))
            .append("</span>: Get off at <span id=\"stop\">")
            .append(htmlText(mArriveStop))
            .append("</span></li>")
            
            .append("</ul></td></tr>")
            .append("</table>");
         
         return html;
      }
      
      @Override
      public StringBuilder getHTMLSummary()
      {
         // The icon, then a span in the line colors holding the short name, or else the long name,
         // or else nothing.
         StringBuilder html = new StringBuilder();
         html.append(getImageHtml()).append(" ");
         html.append("<span id=\"transit-summary\" style=\"background-color:").append(htmlText(mLineColor));
         html.append("; color:").append(htmlText(mLineTextColor)).append("\">");
         if (mLineShortName != null) {
            html.append(htmlText(mLineShortName));
         } else if (mLineName != null) {
            html.append(htmlText(mLineName));
         } 
         html.append("</span>");
         
         return html;
      }
      
   }
   
// Members
   
   public List<Step> mSteps = new ArrayList<Step>();
   /**
    * Set only by fromBundle and fromXmlData; loadFromJson does not assign it, and toString returns
    * it.
    */
   public String mName = null;
   
   public String mDepartLocation = null;
   public String mArriveLocation = null;
   
   /**
    * Display texts; loadFromJson leaves them null when the JSON has no departure_time or
    * arrival_time.
    */
   public String mDepartTime = null;
   public String mArriveTime = null;
   
   /**
    * Display texts for the whole plan, taken from the text fields of the distance and duration
    * objects.
    */
   public String mDistance = null;
   public String mDuration = null;

   
// Xmlable Implementation
   
   public static final String XML_NODE_NAME = "TP";
   
// Implementation
   
   public static TrekPlan fromJSON(JSONObject rawData) {
      // Returns null after logging when the JSON lacks a required key or holds the wrong type
      // there, because getString, getJSONObject, getJSONArray and getInt throw JSONException;
      // callers must check for null.
      TrekPlan newPlan = null;
      try {
         newPlan = new TrekPlan(rawData);
      } catch (JSONException e) {
         mLog.X("Failed to create TrekPlan from json " + rawData, e);
      }
      
      return newPlan;
   }
   
   /**
    * Private, so JSON construction goes through fromJSON, which turns the exception into a null
    * result.
    */
   private TrekPlan(JSONObject rawData) throws JSONException {
      loadFromJson(rawData);
   }
   
   public TrekPlan(Bundle bundle) {
      fromBundle(bundle);
   }
   
   public TrekPlan(XmlData xData) {
      fromXmlData(xData);
   }
   
   @Override
   public String toString() {
      return mName;
   }
   
// Bundleable Implementation
   
   @Override
   public Bundle toBundle() {
      Bundle bundle = new Bundle();
      
      bundle.putString("Name", mName);
      
      bundle.putString("DepartLocation", mDepartLocation);
      bundle.putString("ArriveLocation", mArriveLocation);
      
      bundle.putString("DepartTime", mDepartTime);
      bundle.putString("ArriveTime", mArriveTime);
      
      bundle.putString("Distance", mDistance);
      bundle.putString("Duration", mDuration);
      
      bundle.putParcelableArrayList("Steps", Convert.toBundleList(mSteps));
      
      return bundle;
   }
   
   @Override
   public void fromBundle(Bundle bundle) {
      mName = bundle.getString("Name");
      
      mDepartLocation = bundle.getString("DepartLocation");
      mArriveLocation = bundle.getString("ArriveLocation");
      
      mDepartTime = bundle.getString("DepartTime");
      mArriveTime = bundle.getString("ArriveTime");
      
      mDistance = bundle.getString("Distance");
      mDuration = bundle.getString("Duration");
      
      ArrayList<Parcelable> stepList = bundle.getParcelableArrayList("Steps");
      mSteps = new ArrayList<Step>(stepList.size());
      Iterator<Parcelable> iter = stepList.iterator();
      while (iter.hasNext()) {
         Bundle childBundle = (Bundle) iter.next();
         
         boolean isTransit = childBundle.getBoolean("IsTransit");
         // The IsTransit flag of each child Bundle picks the class, so data written by
         // TransitStep.toBundle comes back as a TransitStep.
         Step step = isTransit ? new TransitStep(childBundle) : new Step(childBundle);
         
         mSteps.add(step);
      }
   }
   
// Xmlable Implementation
   
   @Override
   public Element toXmlElement(Document doc) {
      // Writes a TP element with V and Nm attributes and text children for locations, times,
      // distance and duration. An Sts element then holds one St per step.
      Element node = doc.createElement(XML_NODE_NAME);
      
   // Add the version.
      node.setAttribute("V", Integer.toString(App.I().getVersionCode()));
      node.setAttribute("Nm", mName);
      
      Xml.addChild(doc, node, "DL", mDepartLocation);
      Xml.addChild(doc, node, "AL", mArriveLocation);
      Xml.addChild(doc, node, "DT", mDepartTime);
      Xml.addChild(doc, node, "AT", mArriveTime);
      Xml.addChild(doc, node, "Dis", mDistance);
      Xml.addChild(doc, node, "Dur", mDuration);
      
   // Add all the steps.
      Element stepsElement = doc.createElement("Sts");
      Iterator<Step> iter = mSteps.iterator();
      while (iter.hasNext()) {
         Step step = iter.next();
         stepsElement.appendChild(step.toXmlElement(doc));
      }
      node.appendChild(stepsElement);
      
      return node;
   }
   
   @Override
   public void fromXmlData(XmlData xData) {
      // Reads the values in the order toXmlElement writes them, then each St inside Sts; the IT
      // attribute picks the class before the step reads itself.
      mName = xData.getStringAtt("Nm");
      
      mDepartLocation = xData.getValue("DL");
      mArriveLocation = xData.getValue("AL");
      mDepartTime = xData.getValue("DT");
      mArriveTime = xData.getValue("AT");
      mDistance = xData.getValue("Dis");
      mDuration = xData.getValue("Dur");
         
      xData.skipToElement("Sts", XML_NODE_NAME);
      while (xData.skipToElement("St", "Sts")) {
         boolean isTransit = xData.getBoolAtt("IT");
         mSteps.add(isTransit ? new TransitStep(xData) : new Step(xData));
      }
   }
   
// Implementation
   
   public StringBuilder getHtml()
   {
      // Builds a full page: both addresses, a time summary, the A marker, each step's own table in
      // order, then the B marker. Styling comes from a stylesheet in the app assets.
      StringBuilder html = new StringBuilder();
      
      html.append("<html><title>Directions</title>");
      
      html.append("<head><link rel=\"stylesheet\" href=\"");
      html.append("file:///android_asset/");
      html.append("TrekPlan.css");
      html.append("\" type=\"text/css\">");
      html.append("</head>");
      
      html.append("<body>");
      
      html.append("<p id=\"address\">");
      html.append(htmlText(mDepartLocation));
      html.append("</p>");
      
      html.append("<p id=\"to\">To</p>");
      
      html.append("<p id=\"address\">");
      html.append(htmlText(mArriveLocation));
      html.append("</p>");
      
      html.append("<p id=\"time_summary\">");
      // A plan without times (a short walk) reads them back from its XML as empty texts.
      if (!TextUtils.isEmpty(mDepartTime) || !TextUtils.isEmpty(mArriveTime)) {
         html.append(htmlText(mDepartTime));
         html.append(" to ");
         html.append(htmlText(mArriveTime));
      } else {
         html.append("Short Walk");
      }
      html.append(" (");
      html.append(htmlText(mDistance));
      html.append(", ");
      html.append(htmlText(mDuration));
      html.append(")");
      html.append("</p>");
      
      html.append("<hr />");
      html.append("<table id=\"ABTable\">")
            .append("<tr>")
            .append("<td id=\"AB\">A</td>")
            .append("<td id=\"address\">")
            .append(htmlText(mDepartLocation))
            .append("</td>")
            .append("</tr>")
            .append("</table>");
      
      // getHTML dispatches to the TransitStep override for transit steps.
      Iterator<Step> iter = mSteps.iterator();
      while (iter.hasNext()) {
         Step step = iter.next();
         html.append(step.getHTML());
      }
      
      html.append("<table id=\"ABTable\">")
            .append("<tr><td id=\"AB\">B</td>")
            .append("<td id=\"address\">")
            .append(htmlText(mArriveLocation))
            .append("</td>")
            .append("</tr>")
            .append("</table>");
      
      html.append("</body>");
      
      html.append("</html>");
      
      return html;
   }
   
   public StringBuilder getHtmlSummary()
   {
      // Builds one paragraph of step summaries joined by arrow images. Example: a 150 m walk, a
      // 4200 m bus and a 300 m walk are not all walking, so the 150 m walk is skipped, the bus is
      // shown first with no arrow, and the 300 m walk follows an arrow. If every step were
      // walking, all three would be shown.
      StringBuilder html = new StringBuilder();
      
      html.append("<body><head><link rel=\"stylesheet\" href=\"");
      html.append("file:///android_asset/");
      html.append("TrekPlan.css");
      html.append("\" type=\"text/css\">");
      html.append("</head>");
      
      html.append("<p id=\"trip-summary\">");
      
      // Computed once before the loop, because the result is the same for every step.
      boolean allWalking = isAllWalking();
      
      // Makes arrows appear only between shown steps and never before the first one.
      boolean shownStep = false;
      for (int i = 0; i < mSteps.size(); ++i) {
         Step step = mSteps.get(i);
         
         // Only the top-level step's own distance is tested; sub-step distances are not consulted.
         if (allWalking ==false && step.mDistanceInMeters < MIN_DISTANCE_FOR_SUMMARY) {
            mLog.I("Step " + step + " to short to show, skipping");
         } else {
            if (shownStep) {
               html.append(" <img src=\"");
               html.append("file:///android_asset/");
               html.append("right_arrow.png");
               html.append("\" width=\"");
               html.append(Step.ICON_SIZE);
               html.append("\" height=\"");
               html.append(Step.ICON_SIZE);
               html.append("\" /> ");
            }
            shownStep = true;
            
            mLog.I("Adding step " + step + "(" + step.mDistanceInMeters + "m)");
            html.append("<nobr>").append(step.getHTMLSummary()).append("</nobr>");
         }
         
      }
      html.append("</p>");
      
      html.append("</body>");
      
      return html;
   }
   
   /**
    * Plain-text description used for logging; null fields appear as the text null. Example: "From
    * A @ 9:00am to B @ 9:40am (5 km, 40 mins)".
    */
   public String getDesription() {
      StringBuilder desc = new StringBuilder();
      
      desc.append("From ").append(mDepartLocation);
      desc.append(" @ ").append(mDepartTime);
      desc.append(" to ").append(mArriveLocation);
      desc.append(" @ ").append(mArriveTime);
      
      desc.append(" (").append(mDistance).append(", ").append(mDuration).append(")");
      
      return desc.toString();
   }
   
   private void loadFromJson(JSONObject rawData) throws JSONException {
   
      // start_address, end_address, distance and duration are required, and a missing one throws;
      // the two time objects are read only when present.
      mDepartLocation = rawData.getString("start_address");
      if (rawData.has("departure_time")) {
         JSONObject timeObj = rawData.getJSONObject("departure_time");
         mDepartTime = timeObj.getString("text");
      }
      mArriveLocation = rawData.getString("end_address");
      if (rawData.has("arrival_time")) {
         JSONObject timeObj = rawData.getJSONObject("arrival_time");
         mArriveTime = timeObj.getString("text");
      }
      
      JSONObject distObj = rawData.getJSONObject("distance");
      mDistance = distObj.getString("text");
      JSONObject durationObj = rawData.getJSONObject("duration");
      mDuration = durationObj.getString("text");
      
      // Reads the steps array of this same object; parseSteps recurses into nested steps arrays.
      mSteps = parseSteps(rawData);
      
      Iterator<Step> iter = mSteps.iterator();
      while (iter.hasNext()) {
         Step step = iter.next();
         mLog.I("Found step " + step);
      }
      
      mLog.I("Loaded from json: " + getDesription());
   }
   
   /**
    * Called on a route for its steps array, and again on any step that has its own steps array,
    * which fills mSubSteps. Entries without html_instructions are dropped, so the result can be
    * shorter than the array.
    */
   private List<Step> parseSteps(JSONObject rawData) throws JSONException {
      
      // getJSONArray throws when steps is absent, which makes the whole plan fail in fromJSON.
      JSONArray stepsJson = rawData.getJSONArray("steps");
      List<Step> rawSteps = new ArrayList<Step>(stepsJson.length());
      
      for (int i = 0; i < stepsJson.length(); ++i) {
         JSONObject stepData = stepsJson.getJSONObject(i);
         
         Step newStep = null;
         
      // Only load steps that will give direction.
         if (stepData.has("html_instructions")) {
            JSONObject distObj = stepData.getJSONObject("distance");
            JSONObject durationObj = stepData.getJSONObject("duration");
            // travel_mode is required for every kept step and decides between TransitStep and
            // Step.
            String travelMode = stepData.getString("travel_mode");
            
         // Transit steps have additional info we are going to need.
            if (travelMode.equals("TRANSIT")) {
               
               TransitStep transitStep = new TransitStep();
               
               newStep = transitStep;
               
               // These transit keys are required: arrival_stop, arrival_time, departure_stop,
               // departure_time, headsign, num_stops, line name and the line's vehicle icon.
               // short_name, color and text_color are optional and stay null when absent.
               JSONObject jTransitDetails = stepData.getJSONObject("transit_details");
               JSONObject jArrStop  = jTransitDetails.getJSONObject("arrival_stop");
               transitStep.mArriveStop = jArrStop.getString("name");
               JSONObject jArrTime = jTransitDetails.getJSONObject("arrival_time");
               transitStep.mArriveTime = jArrTime.getString("text");
               JSONObject jDepStop = jTransitDetails.getJSONObject("departure_stop");
               transitStep.mDepartStop = jDepStop.getString("name");
               JSONObject jDepTime = jTransitDetails.getJSONObject("departure_time");
               transitStep.mDepartTime = jDepTime.getString("text");
               transitStep.mHeading = jTransitDetails.getString("headsign");
               transitStep.mNumStops = jTransitDetails.getInt("num_stops");
               
               JSONObject jLine = jTransitDetails.getJSONObject("line");
               transitStep.mLineName = jLine.getString("name");
               if (jLine.has("short_name")) {
                  transitStep.mLineShortName = jLine.getString("short_name");
               }
               if (jLine.has("color")) {
                  transitStep.mLineColor = jLine.getString("color");
               }
               if (jLine.has("text_color")) {
                  transitStep.mLineTextColor = jLine.getString("text_color");
               }
               
               JSONObject jVehicle = jLine.getJSONObject("vehicle");
               // Prefixes http: to the vehicle icon value as it stands.
               transitStep.mIconURL = "http:" + jVehicle.getString("icon");
               
            } else {
               
               newStep = new Step();
               
               // Walking and driving icons come from the Files path of the app's server. Any other
               // mode logs an error and keeps a null icon, which getImageHtml renders as no image.
               if (travelMode.equals("WALKING")) {
                  newStep.mIconURL = App.I().getServerURL() + "Files/walk.png";
               } else if (travelMode.equals("DRIVING")) {
                  newStep.mIconURL = App.I().getServerURL() + "Files/drive.png";
               } else {
                  mLog.E("Unknown mode " + travelMode);
               }
               
            }
            
            // Kept as raw markup; describeHtml inserts it without encoding.
            newStep.mInstructions = stepData.getString("html_instructions");
         
            // The integer value of the distance in meters; getHtmlSummary compares it with
            // MIN_DISTANCE_FOR_SUMMARY.
            newStep.mDistanceInMeters = distObj.getInt("value");
            newStep.mDistanceText = distObj.getString("text");
            newStep.mDuration = durationObj.getString("text");
            
            // Recurses on the step object itself, whose steps array holds the sub-steps.
            if (stepData.has("steps")) {
               newStep.mSubSteps = parseSteps(stepData);
            } else {
               mLog.I("No Sub-Steps");
            }
            
            rawSteps.add(newStep);
            mLog.I("Next step: " + newStep.toString());
         }
      }
      
      return rawSteps;
   }
   
   /**
    * True when no step at any depth is a TransitStep. Any non-transit step counts, driving
    * included, and a plan with no steps gives true.
    */
   private boolean isAllWalking() {
      Iterator<Step> iter = mSteps.iterator();
      while (iter.hasNext()) {
         Step step = iter.next();
         if (isAllWalking(step) == false) {
            return false;
         }
      }
      return true;
   }
   
   /**
    * A transit step gives false at once; any other step is walking only if all its sub-steps are,
    * and the loop stops at the first one that is not.
    */
   private boolean isAllWalking(Step step) {
      boolean allWalking = false;
      if (step instanceof TransitStep) {
         allWalking = false;
      } else {
         allWalking = true;
         Iterator<Step> subStepIter = step.mSubSteps.iterator();
         while (subStepIter.hasNext()) {
            Step subStep = subStepIter.next();
            if (isAllWalking(subStep) == false) {
               allWalking = false;
               break;
            }
         }
      }
      
      return allWalking;
   }
   
   /**
    * Encodes with TextUtils.htmlEncode and passes null through as null; StringBuilder.append then
    * writes the text null.
    */
   private static String htmlText(String text) {
      return text == null ? null : TextUtils.htmlEncode(text);
   }
   
}
