/*
 * Loads a city from XML and builds each of its transit systems by reflection, keeping them in a
 * map sorted by system name. Lookup by name or numeric ID, the two stop searches, stop lookup by
 * ID and the cache rebuild each loop over that map, so results follow name order. The two stop
 * searches share the same setup: a server URL, the app cache directory and a grid path built from
 * the city and system names with spaces turned into dashes. Each search and the ID lookup reports
 * its total elapsed time to analytics.
 */
package trek.lib;

import android.content.Context;

import core.lib.App;
import core.lib.CacheDirectory;
import core.lib.FileHelper;
import core.lib.MapBounds;
import core.lib.MapPoint;
import core.lib.SDCard;
import core.lib.StopWatch;
import core.lib.analytics.Analytics;
import core.lib.log.Logger;
import core.lib.xml.XmlData;
import core.lib.xml.XmlLoadable;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

public class City implements XmlLoadable
{
   private static final Logger mLog = Logger.getLogger();

   private String mName = null;
   /**
    * Keyed by each system's own mName and sorted by that string, so every pass over values()
    * visits systems in name order.
    */
   private TreeMap<String, TransitSystem> mSystems = null;

   public City(XmlData data)
   {
      // The map must exist before fromXmlData runs, because loading fills it.
      mSystems = new TreeMap<>();
      fromXmlData(data);
   }

   public String getName() { return mName; }

   @Override
   public void fromXmlData(XmlData data)
   {
      mName = data.getStringAtt("Nm");

      mLog.I("Loading city " + mName + " from xml data.");

      // Get the transit systems.
      while (data.skipToElement("TS", "TSs"))
      {
         String className = data.getStringAtt("Cl");
         // The class is looked up in this class's own package, so a "Cl" value of "Foo" becomes
         // "trek.lib.Foo".
         String fullClassName = getClass().getPackage().getName() + "." + className;
         mLog.I("Loading transit system " + fullClassName);

         try
         {
            // The named class must be a TransitSystem with a public (City, XmlData) constructor,
            // and it reads its own part of the XML from the same cursor.
            TransitSystem system = (TransitSystem)Class.forName(fullClassName)
                                                       .getConstructor(City.class, XmlData.class)
                                                       .newInstance(this, data);
            // A second system with the same name replaces the first.
            mSystems.put(system.mName, system);
         }
         catch (Exception e)
         {
            // Any reflection or constructor failure is logged and that one system is skipped, and
            // loading goes on with the next element.
            mLog.X("Failed to create class from name " + fullClassName, e);
         }
      }
   }

   @Override
   public String toString()
   {
      return mName;
   }

   public TransitSystem getSystem(String name)
   {
      TransitSystem system = null;

      try
      {
         // TreeMap with natural ordering throws NullPointerException on a null key, so this catch
         // fires for a null name; it dumps the map's keys and values to the log and rethrows.
         system = mSystems.get(name);
      }
      catch (NullPointerException e)
      {
         mLog.E("Exceptioned when trying to get api " + name);
         mLog.E("Current contents:");
         mLog.E("Strings:");
         for (String str : mSystems.keySet())
         {
            mLog.E(str);
         }
         mLog.E("Transit Systems");
         for (TransitSystem s : mSystems.values())
         {
            mLog.E(s.toString());
         }

         throw e;
      }

      // An unknown name is not an error to the caller: it gets null after the available systems
      // are logged.
      if (system == null)
      {
         mLog.E("Transit System is null for " + name + " !?");
         if (mSystems.isEmpty())
         {
            mLog.E("Agencies list is empty!?");
         }
         else
         {
            mLog.E("Available Systems:");
            for (TransitSystem s : mSystems.values())
               mLog.E(s.toString());
         }
      }

      return system;
   }

   public TransitSystem getSystem(int id)
   {
      // TODO: Is there a more efficient way to find the system?
      for (TransitSystem system : mSystems.values())
      {
         // Linear scan in name order; the first system with a matching ID wins.
         if (system.mID == id)
         {
            return system;
         }
      }

      mLog.W("No transit system found for id " + id);
      return null;
   }

   public Collection<TransitSystem> getTransitSystems()
   {
      // Returns the map's live values view, in name order.
      return mSystems.values();
   }

   /**
    * Find the stops within the given bounds. Returns a map of transit systems and their stops.
    * @param bounds - The bounds to find stops in.
    * @return A Map with all the stops found.
    */
   public Map<TransitSystem, Vector<Stop>> findAllStops(Context context, MapBounds bounds)
   {
      StopWatch metric = new StopWatch();

      String apiPath = TreKing.I().getServerURL();
      File cacheDir = context.getCacheDir();
      // For a city named "New York" and a system "Metro Rail", this prefix leads to the grid path
      // "New-York/Metro-Rail/Grid/".
      String gridFilePrefix = mName.replace(' ', '-') + "/";

      mLog.I("Getting stops from url " + apiPath);

      Map<TransitSystem, Vector<Stop>> results = new HashMap<>();

      for (TransitSystem system : mSystems.values())
      {
         // In the free version, every system whose name is not one of the two listed is skipped.
         if (App.I().isFreeVersion())
         {
            // Only fetch stops for CTA when on the lite version
            String name = system.toString();
            if (!name.equals("CTA Buses") && !name.equals("CTA Trains"))
               continue;
         }

         // This should be optimized, but for now let's just check if the two maps intersect.
         if (system.supports(TransitSystem.API_STOP_LOCATIONS))
         {
            // Systems whose coverage box does not overlap the requested bounds are skipped without
            // a query.
            if (system.getBounds().intersects(bounds))
            {
               String gridFilePath = gridFilePrefix + system.toString().replace(' ', '-') + "/Grid/";
               Vector<Stop> vector = system.findStopsInArea(bounds, gridFilePath, apiPath, cacheDir);

               if ((vector != null) && !vector.isEmpty())
               {
                  // Empty or null results are left out, so every key in the map has at least one
                  // stop.
                  results.put(system, vector);
                  if (App.I().isFreeVersion())
                  {
                     // The vector is already in the map, so cutting it down here also cuts the
                     // stored entry: five stops found become one.
                     vector.setSize(1);
                  }
               }
            }
         }
      }

      // The timing covers the whole loop over all systems, not a single request.
      long elapsed = metric.getElapsedTime();
      Analytics.I().trackEvent("Transit System Api Request", "Get Nearby Stops", elapsed);

      return results;
   }

   /**
    * Unlike the bounds version, every system that supports stop locations is queried here, with no
    * coverage check or free-version size limit.
    */
   public Vector<Stop> findAllStops(Context context, MapPoint point, float pixelDensityMeasure)
   {
      StopWatch metric = new StopWatch();

      String apiPath = TreKing.I().getServerURL();
      File cacheDir = context.getCacheDir();
      String gridFilePrefix = mName.replace(' ', '-') + "/";

      mLog.I("Getting stops from url " + apiPath);

      Vector<Stop> results = new Vector<>();

      for (TransitSystem system : mSystems.values())
      {
         if (App.I().isFreeVersion())
         {
            // Only fetch stops for CTA when on the lite version
            String name = system.toString();
            if (!name.equals("CTA Buses") && !name.equals("CTA Trains"))
               continue;
         }

         if (system.supports(TransitSystem.API_STOP_LOCATIONS))
         {
            String gridFilePath = gridFilePrefix + system.toString().replace(' ', '-') + "/Grid/";
            Vector<Stop> vector = system.findStopsInArea(point, pixelDensityMeasure, gridFilePath, apiPath, cacheDir);
            // Stops from all systems are merged into one vector in system name order.
            results.addAll(vector);
         }
      }

      long elapsed = metric.getElapsedTime();
      Analytics.I().trackEvent("Transit System Api Request", "Get Nearby Stops", elapsed);

      return results;
   }

   /**
    * Finds the stops with the given ID in every transit system of the city.
    * @param id
    */
   public List<Stop> findStopsByID(String id)
   {
      StopWatch metric = new StopWatch();

      List<Stop> results = new ArrayList<>();

      for (TransitSystem system : mSystems.values())
      {
         // Each system gives at most one stop for the ID, so the list holds at most one stop per
         // system.
         Stop s = system.getStopByID(id);
         if (s != null)
         {
            results.add(s);
         }
      }

      long elapsed = metric.getElapsedTime();
      Analytics.I().trackEvent("Transit System Api Request", "Get Stop By ID", id, elapsed);

      return results;
   }

   /**
    * Caches all the stops for a city.
    */
   public void updateCachedStopInformation()
   {
      // Turns file logging off for the rest of the run before the rebuild.
      Logger.setFileLogging(false);

      // Clear old grid files and stops files.
      CacheDirectory.I().delete();

      File cacheFolder = new File(SDCard.I().getRoot(), mName);
      // The city's folder on the SD card is removed so stale grid and stop files from earlier runs
      // do not remain.
      FileHelper.deleteDirectory(cacheFolder);

      for (TransitSystem system : mSystems.values())
      {
         File systemCacheFolder = new File(cacheFolder, system.toString().replace(' ', '-'));
         Collection<Stop> stops = system.getStopsList().values();
         if (stops.isEmpty())
         {
            mLog.E("List of stops for " + system + " is empty!");
         }
         else
         {
            // Grid files are written before the per-stop files, both under the system's dash-named
            // folder.
            system.cacheGridInformation(stops, systemCacheFolder);
            system.cacheIndividualStopInformation(stops, systemCacheFolder);
         }
      }
   }
}
