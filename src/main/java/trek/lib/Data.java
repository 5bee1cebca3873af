/*
 * Holds the user's trek groups in static state and moves them to and from XML storage. A save
 * writes a TreKing root with a Groups element to a local file named after the app, then to a
 * backup on the SD card, and in the paid version also copies the settings file there. A load tries
 * the local file first, then the backup, and deletes whichever copy fails to load. After a backup
 * load it restores settings in the paid version and marks the data for save through DataEditor, so
 * the local copy is rewritten. DataEditor changes the same group list in place.
 */
package trek.lib;

import android.content.Context;
import android.content.SharedPreferences;

import core.lib.App;
import core.lib.AppDirectory;
import core.lib.Event;
import core.lib.SDCard;
import core.lib.Xml;
import core.lib.log.Logger;
import core.lib.xml.XML;
import core.lib.xml.XmlData;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlPullParserException;

public class Data
{
   private static final Logger mLog = Logger.getLogger();

   /**
    * Starts true and becomes false only after a stream load succeeds; nothing here sets it back.
    */
   private static boolean mNeedsToBeLoaded = true;

   /**
    * Returned directly by getGroupList, so callers such as DataEditor change this very list.
    */
   private static ArrayList<TrekGroup> mGroups = new ArrayList<>();

   public static boolean needsToBeLoaded() { return mNeedsToBeLoaded; }
   public static ArrayList<TrekGroup> getGroupList() { return mGroups; }

   /**
    * Save the current data locally, and backup the data on the SD card.
    * @param context
    * @return Whether the save operations succeeded or not.
    */
   public static boolean save(Context context)
   {
      boolean result = true;

      Document doc = Xml.createXmlDoc();
      Node root = doc.createElement("TreKing");
      doc.appendChild(root);

      Node groups = doc.createElement("Groups");
      root.appendChild(groups);

      // Each group writes its own element, so the file keeps the list order.
      for (TrekGroup group : mGroups)
      {
         groups.appendChild(group.toXmlElement(doc));
      }

      // Save the file out locally.
      String name = App.I().getName();
      // An app named "MyApp" gives "MyApp.xml".
      String fileName = String.format("%1$s.xml", name);
      // The three writes are independent: each is tried even after an earlier one fails, and the
      // result is false if any failed.
      if (!XML.save(doc, AppDirectory.I(), fileName))
      {
         mLog.W("Saving " + fileName + " locally failed!");
         // A failed write is followed by deleting that file, so it leaves no file behind when the
         // delete succeeds.
         if (AppDirectory.I().delete(fileName))
         {
            mLog.I(fileName + " deleted locally.");
         }
         result = false;
      }

      // Backup to the SD card.
      String backupFilename = context.getString(R.string.backup_auto_file, name);
      if (!XML.save(doc, SDCard.I(), backupFilename))
      {
         mLog.W("Saving " + backupFilename + " to SD card failed!");

         if (SDCard.I().delete(backupFilename))
         {
            mLog.I(backupFilename + " deleted from SD");
         }

         result = false;
      }

      // Save out the settings to the SD card.
      if (App.I().isPaidVersion())
      {
         String settingsFilename = context.getString(R.string.settings_auto_backup_xml);
         if (!saveSettings(context, settingsFilename))
         {
            mLog.W("Saving " + settingsFilename + " settings failed!");

            if (SDCard.I().delete(settingsFilename))
            {
               mLog.I(settingsFilename + " deleted from SD");
            }

            result = false;
         }
      }

      return result;
   }

   public static boolean load(Context context, FileInputStream in, boolean clearExisting)
   {
      try
      {
         mLog.I("Loading - Clear?: " + clearExisting);

         XmlData data = new XmlData(in, true);

         // With clearExisting true the stream replaces the list. Otherwise its groups are
         // appended, and the data is marked for save because memory now differs from the saved
         // file.
         if (clearExisting)
         {
            mGroups.clear();
         }
         else
         {
            // Otherwise, we need to save the file.
            DataEditor.markForSave();
         }

         while (data.skipToElement("Group"))
         {
            TrekGroup group = new TrekGroup(data);

            // Fix any stops that don't have a location.
            for (Trek trek : group.getTreks())
            {
               TransitSystem ts = trek.getTransitSystem();
               boolean supportsStops = ts.supports(TransitSystem.API_STOP_LOCATIONS);

               Stop stop = trek.getStartingStop();
               // Only the starting stop of each trek is checked, and only for systems that support
               // stop locations.
               if (supportsStops && stop.getLocation().isEmpty())
               {
                  mLog.W("Saved Stop: " + stop + " has invalid location.");
                  lookUpStopLocation(stop);
               }
            }

            // Groups are added one by one, so on a parse error the groups read before it stay in
            // the list while false is returned.
            mGroups.add(group);
         }

         mNeedsToBeLoaded = false;

         return true;
      }
      catch (XmlPullParserException e)
      {
         mLog.X("Error loading data", e);
      }

      return false;
   }

   /**
    * Load in the user's data. If any loading errors occur, the local and backup files
    * are deleted.
    * @param context
    * @return Whether the load was successful or not.
    */
   public static boolean load(Context context)
   {
      // We need to get and verify the internal data first. If that fails, logical steps
      // need to be taken.

      // Try to load internal file first. If that fails, delete the file.
      String fileName = String.format("%1$s.xml", App.I().getName());
      FileInputStream in = AppDirectory.I().getFileInputStream(fileName);
      // A missing local file gives a null stream and counts as a failed load, so it falls through
      // to the delete and the backup.
      if ((in != null) && load(context, in, true))
      {
         return true;
      }

      mLog.W("Failed to load local data from " + fileName);
      if (AppDirectory.I().delete(fileName))
      {
         mLog.I("Deleted local data.");
      }

      // Try to load backup file. If that fails, delete it.
      String backupFileName = context.getString(R.string.backup_auto_file, App.I().getName());
      FileInputStream backupIn = SDCard.I().getFileInputStream(backupFileName);
      // The backup also loads with clearExisting true, replacing anything a failed local load may
      // have appended.
      if ((backupIn != null) && Data.load(context, backupIn, true))
      {
         // If that succeeded, load the settings file as well.
         if (App.I().isPaidVersion())
         {
            mLog.I("Loaded data from SD card - restoring settings too.");
            // Settings restore failure is only logged; the data load still counts as a success.
            if (restoreSettings(context, R.string.settings_auto_backup_xml))
            {
               mLog.I("Restored settings from auto backup file.");
            }
            else
            {
               mLog.I("Failed to restore settings from auto backup file.");
            }
         }

         // Save out the local file.
         DataEditor.markForSave();

         return true;
      }

      mLog.W("Failed to load from local and backup data.");
      // Both copies failed, so the backup is deleted too and the caller starts with whatever the
      // list now holds.
      if (SDCard.I().delete(backupFileName))
      {
         mLog.I("Deleted sd card data.");
      }

      return false;
   }

   public static boolean saveSettings(Context context, String fileName)
   {
      File settingsFile = App.I().getSettingsFile();
      // Returns false with no write when the app has no settings file yet.
      if (!settingsFile.exists())
      {
         return false;
      }

      mLog.I("Saving settings " + settingsFile + " to " + fileName);

      Document doc = XML.load(settingsFile);
      if (doc == null)
      {
         mLog.W("Data.saveSettings - failed to load settings from " + settingsFile);
         return false;
      }

      // The settings document is copied unchanged to the SD card under the given name.
      return XML.save(doc, SDCard.I(), fileName);
   }

   public static boolean restoreSettings(Context context, int xmlFileId)
   {
      SDCard sdcard = SDCard.I();
      String filePath = context.getString(xmlFileId);
      FileInputStream in = sdcard.getFileInputStream(filePath);
      if (in == null)
      {
         return false;
      }

      Document doc = XML.load(in);
      if (doc != null)
      {
         mLog.I("Restoring settings from " + in);
      }
      else
      {
         return false;
      }

      // The editor starts from the current preferences, so keys missing from the file keep their
      // present values.
      SharedPreferences.Editor editor = App.I().getPrefs().edit();

      NodeList booleans = doc.getElementsByTagName("boolean");
      for (int i = 0; i < booleans.getLength(); ++i)
      {
         Node child = booleans.item(i);
         NamedNodeMap atts = child.getAttributes();

         // Each typed element must carry name and value attributes; a value that does not parse as
         // its type throws out of this method before commit, so nothing is saved.
         String key = atts.getNamedItem("name").getNodeValue();
         String val = atts.getNamedItem("value").getNodeValue();

         mLog.I("Adding boolean " + key + " " + val);
         editor.putBoolean(key, Boolean.parseBoolean(val));
      }

      NodeList floats = doc.getElementsByTagName("float");
      for (int i = 0; i < floats.getLength(); ++i)
      {
         Node child = floats.item(i);
         NamedNodeMap atts = child.getAttributes();

         String key = atts.getNamedItem("name").getNodeValue();
         String val = atts.getNamedItem("value").getNodeValue();

         mLog.I("Adding float " + key + " " + val);
         editor.putFloat(key, Float.parseFloat(val));
      }

      NodeList ints = doc.getElementsByTagName("int");
      for (int i = 0; i < ints.getLength(); ++i)
      {
         Node child = ints.item(i);
         NamedNodeMap atts = child.getAttributes();

         String key = atts.getNamedItem("name").getNodeValue();
         String val = atts.getNamedItem("value").getNodeValue();

         mLog.I("Adding int " + key + " " + val);
         editor.putInt(key, Integer.parseInt(val));
      }

      NodeList longs = doc.getElementsByTagName("long");
      for (int i = 0; i < longs.getLength(); ++i)
      {
         Node child = longs.item(i);
         NamedNodeMap atts = child.getAttributes();

         String key = atts.getNamedItem("name").getNodeValue();
         String val = atts.getNamedItem("value").getNodeValue();

         mLog.I("Adding long " + key + " " + val);
         editor.putLong(key, Long.parseLong(val));
      }

      NodeList strings = doc.getElementsByTagName("string");
      for (int i = 0; i < strings.getLength(); ++i)
      {
         Node child = strings.item(i);
         NamedNodeMap atts = child.getAttributes();

         String key = atts.getNamedItem("name").getNodeValue();
         // String values come from the element's text content, not from a value attribute.
         String val = XML.getFullNodeValue(child);

         mLog.I("Adding string " + key + " " + val);
         editor.putString(key, val);
      }

      // Returns commit's result, so a failed preference write returns false.
      return editor.commit();
   }

   private static void lookUpStopLocation(Stop stop)
   {
      StopUpdaterTask task = new StopUpdaterTask();
      task.EvTaskCompleted.add(new Event.Handler<Boolean>()
      {
         @Override
         public void handle(Boolean dataChanged)
         {
            // The handler marks data for save only when the task reports that the stop changed.
            if (dataChanged)
            {
               DataEditor.markForSave();
            }
         }
      });

      task.start(stop);
   }
}
