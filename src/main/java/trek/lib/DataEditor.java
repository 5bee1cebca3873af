/*
 * Static editing operations on Data's group list. Each change logs and sets a dirty flag, and
 * commitChanges saves through Data.save only when that flag is set. The flag is cleared only after
 * a successful save, so a failed save is tried again at the next commit. Indices are not checked,
 * so an out-of-range index throws from the list.
 */
package trek.lib;

import android.content.Context;

import core.lib.log.Logger;

public class DataEditor
{
   private static final Logger mLog = Logger.getLogger();

   /**
    * Set by every edit here and by markForSave from Data; cleared only in commitChanges.
    */
   private static boolean mNeedsSave = false;

   /**
    * Flag to save the data on commit.
    */
   public static void markForSave() { mNeedsSave = true; }

   public static void addTrekGroup(TrekGroup g)
   {
      mLog.I("Adding TrekGroup " + g.getName());
      Data.getGroupList().add(g);
      mNeedsSave = true;
   }

   public static void renameTrekGroup(int index, String name)
   {
      mLog.I("Renaming TrekGroup at " + index + " to " + name);
      Data.getGroupList().get(index).setName(name);
      mNeedsSave = true;
   }

   public static void moveTrekGroup(int from, int to)
   {
      mLog.I("Moving TrekGroup at " + from + " to " + to);
      Util.move(Data.getGroupList(), from, to);
      mNeedsSave = true;
   }

   public static void deleteTrekGroup(int index)
   {
      mLog.I("Deleting TrekGroup at " + index);
      Data.getGroupList().remove(index);
      mNeedsSave = true;
   }

   public static void addTrek(Trek trek, int groupIndex)
   {
      final TrekGroup group = Data.getGroupList().get(groupIndex);
      // Appends at the end: a group with 3 treks gets the new one at position 3.
      addTrek(trek, groupIndex, group.getTreks().size());
   }

   public static void addTrek(Trek trek, int groupIndex, int position)
   {
      mLog.I("Adding Trek " + trek + " to " + groupIndex + " at " + position);
      Data.getGroupList().get(groupIndex).getTreks().add(position, trek);
      mNeedsSave = true;
   }

   public static void moveTrek(int groupIndex, int from, int to)
   {
      mLog.I("Moving Trek in group " + groupIndex + " from " + from + " to " + to);
      Util.move(Data.getGroupList().get(groupIndex).getTreks(), from, to);
      mNeedsSave = true;
   }

   public static void deleteTrek(int groupIndex, int position)
   {
      mLog.I("Deleting Trek in group " + groupIndex + " at " + position);
      Data.getGroupList().get(groupIndex).getTreks().remove(position);
      mNeedsSave = true;
   }

   public static void renameTrek(int groupIndex, int position, String name)
   {
      mLog.I("Renaming Trek in group " + groupIndex + " at " + position + " to " + name);
      Data.getGroupList().get(groupIndex).getTreks().get(position).setName(name);
      mNeedsSave = true;
   }

   public static boolean commitChanges(Context context)
   {
      mLog.I("Commiting changes");

      // Returns false both when nothing changed and when the save failed, so callers cannot tell
      // the two apart from the result.
      if (mNeedsSave)
      {
         mLog.I("Save Needed");

         // The save will try to delete the same file in the case of an error.
         if (Data.save(context))
         {
            mLog.I("Data Saved");
            mNeedsSave = false;
            return true;
         }

         mLog.I("Data Save Failed");
      }
      else
      {
         mLog.I("No Save Needed");
      }

      return false;
   }
}
