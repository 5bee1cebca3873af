/*
 * Sets up the application and holds the state shared across screens: the city table, the favorite
 * routes and My Treks. On start, onCreate installs an exception handler, sets the SD card, files
 * and cache roots, creates the notification channels and reports the app state. loadConfig reads
 * the cities from an XML resource into a map keyed by name, which getCity looks up.
 * createManualBackup always backs up My Treks; only the paid version also backs up settings,
 * queries and favorite routes, with a toast for each result.
 */
package trek.lib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import core.lib.AndroidUtil;
import core.lib.App;
import core.lib.AppDirectory;
import core.lib.BugReportInfo;
import core.lib.CacheDirectory;
import core.lib.SDCard;
import core.lib.analytics.Analytics;
import core.lib.data.AppSettings;
import core.lib.xml.XmlData;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;

import trek.lib.core.notifications.TreKingNotificationChannelKt;
import trek.lib.data.TreKingAppSettings;
import trek.lib.hack.FavoriteRoutes;
import trek.lib.hack.MyTreks;
import trek.lib.hack.SavedQueries;

public class TreKing extends App
{
	private ExceptionHandler mExceptionHandler = null;
	private FavoriteRoutes mFavoriteRoutes = new FavoriteRoutes();
	/**
	 * A TreeMap keeps the cities sorted by name, and a later city with the same name replaces the
	 * earlier one.
	 */
	private Map<String, City> mCities = new TreeMap<String, City>();
	
	public MyTreks mMyTreks = new MyTreks();

	
	/**
	 * Casts the shared App instance, so this throws ClassCastException if the running application
	 * is any other App subclass.
	 */
	public static TreKing	I()
	{
	    return (TreKing) App.I();
	}

    
    public void onCreate()
    {
    	super.onCreate();

    	mLog.I("TreKing application started.");
    	
    	// Kept in a field so onTerminate can call resetDefaultHandler on it.
    	mExceptionHandler = new ExceptionHandler(this);

    	String sdCardPath = TreKingAppSettings.I().getSDCardPath();
		
    	// The SD card root is a "TreKing" folder inside the path read from settings.
    	SDCard.I().setRoot(new File(sdCardPath, "TreKing"));
    	AppDirectory.I().setRoot(getFilesDir());
		CacheDirectory.I().setRoot(getCacheDir());

        TreKingNotificationChannelKt.createNotificationChannels(this);

		Analytics.I().trackAppState();
    }
    
    
    public void onTerminate()
    {
    	mLog.I("TreKing application terminated.");
        super.onTerminate();
        // Uses the handler made in onCreate, so this relies on onCreate having run first.
        mExceptionHandler.resetDefaultHandler();
    }
    

    @Override
	protected void loadConfig(Bundle bundle)
	{
		super.loadConfig(bundle);
		
		XmlData xml = getXmlData(R.xml.app);
		
		xml.skipToElement("Cts");
		
		// Reads one City per "Ct" element after "Cts"; the loop ends when skipToElement, given
		// "Cts" as its limit, returns false.
		while (xml.skipToElement("Ct", "Cts"))
		{
			City newCity = new City(xml);
			mCities.put(newCity.getName(), newCity);
		}
	}


	public City getCity(String cityName)
    {
    	return mCities.get(cityName);
    }


    public City getSelectedCity()
    {
    	// Always looks up "Chicago", so this is null if the config has no city by that name.
    	return getCity("Chicago");
    }
	
	public FavoriteRoutes getFavoriteRoutes()
	{
		return mFavoriteRoutes;
	}


	public void submitBugReport(BugReportInfo bugReport)
	{
		Intent txIntent = new Intent(this, BugReportService.class);
		
		// populateIntent fills the extras, so a subclass such as TreKingBugReportInfo can add its
		// own fields before the service starts.
		bugReport.populateIntent(txIntent);
		startService(txIntent);
	}


	public void createManualBackup(Activity activity)
	{
		// Every version backs up My Treks; the block below runs only for the paid version.
		if (TreKing.I().mMyTreks.saveBackup())
		{
			AndroidUtil.toastS(activity, "Back Up My Treks Saved");
		}
		else
		{
			AndroidUtil.toastS(activity, "Failed To Save Back Up My Treks");
		}

        if (App.I().isPaidVersion())
        {
	        AppSettings settings = AppSettings.I();
			
			settings.saveBackup();
			
			if (Data.saveSettings(activity, getString(R.string.settings_manual_backup_file)))
			{
				AndroidUtil.toastS(activity, "Back Up Settings Saved");
			}
			else
			{
				AndroidUtil.toastS(activity, "Failed To Save Back Up Settings");
			}
			
			// Deletes "Queries_Manual_Backup.xml" from the SD card root before the saved queries
			// write their backup.
			SDCard.I().delete("Queries_Manual_Backup.xml");

			if (SavedQueries.I().saveBackup())
			{
				AndroidUtil.toastS(activity, "Back Up Queries Saved");
			}
			else
			{
				AndroidUtil.toastS(activity, "Failed To Save Back Up Queries");
			}
			
			if (TreKing.I().getFavoriteRoutes().saveBackup())
			{
				AndroidUtil.toastS(activity, "Back Up Favorite Routes Saved");
			}
			else
			{
				AndroidUtil.toastS(activity, "Failed To Save Back Up Favorite Routes");
			}
        }
	}

}
