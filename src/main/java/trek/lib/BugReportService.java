package trek.lib;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;

import androidx.core.app.NotificationCompat;

import com.crashlytics.android.Crashlytics;

import core.lib.App;
import core.lib.ContextDelegate;
import core.lib.FileHelper;
import core.lib.Market;
import core.lib.Net;
import core.lib.StopWatch;
import core.lib.analytics.Analytics;
import core.lib.log.LogFile;
import core.lib.log.Logger;
import core.lib.system.Device;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.TreeMap;

import trek.lib.hack.SavedDirections;
import trek.lib.hack.SavedQueries;

@SuppressWarnings("ConstantConditions")
public class BugReportService extends IntentService
{
	////
	//// Members
	////
	private final static Logger mLog = Logger.getLogger();
	
	/**
	 * This is reset from each intent. IntentService handles intents one at a time, so one call
	 * never sees another call's value.
	 */
	private boolean              mSilent = false;
	private ContextDelegate      mHelper = new ContextDelegate(this);
	
	/**
	 * This placeholder stands in for data that was not requested or could not be read, so those
	 * fields never reach the encoder as null.
	 */
	private static final String NOT_PROVIDED = "Not Provided";

	////
	//// Spreadsheet Upload Mapping
	////
	private final static String DESCRIPTION       = "entry.1000002";
	private final static String EMAIL             = "entry.1000004";
	private final static String MARKET            = "entry.1000005";
	private final static String MANUFACTURER      = "entry.1000006";
	private final static String MODEL             = "entry.1000007";
	private final static String ANDROID_VERSION   = "entry.1000008";
	private final static String SDK_VERSION       = "entry.1000009";
	private final static String NETWORK           = "entry.1000010";
	private final static String BRAND             = "entry.1000011";
	private final static String APP_LOG           = "entry.1000003";
	private final static String MY_TREKS          = "entry.1000013";
	private final static String QUERIES           = "entry.1000014";
	private final static String SAVED_DIRECTIONS  = "entry.1000018";
	private final static String SETTINGS          = "entry.1000015";
	private final static String FAVORITE_ROUTES   = "entry.1000017";
	private final static String APP_NAME          = "entry.2429892";
	private final static String APP_VERSION       = "entry.1000001";


	public BugReportService()
	{
		// The name is used for the IntentService worker thread. The platform needs the public
		// no-argument constructor to create the service.
		super("BugReportService");
		mLog.I("Initializing (constructor)");
	}
	

	@Override
	protected void onHandleIntent(Intent intent)
	{
		//Check to see if the intent is null
		if (intent == null)
		{
			// getBooleanExtra and createDataTable both need a non-null intent.
			mLog.E("Intent was null");
			return;
		}
		
		//If running silent, then don't show notifications
		mSilent = intent.getBooleanExtra("Silent", false);
		mLog.I("Running silent: " + mSilent);
		
		//Assemble the data from the intent and the app and upload it to the spreadsheet
		updateNotification("Preparing bug report ...");
		
		//Create the alarm to stop the service in case it hangs too long.
		long when = System.currentTimeMillis() + DateUtils.MINUTE_IN_MILLIS * 5;
		// If the upload does not count as finished, this alarm starts the service again five
		// minutes later with the same intent. The same PendingIntent is later passed to cancel()
		// to remove the alarm.
		PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, 0);
		AlarmManager alarms = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		alarms.set(AlarmManager.RTC, when, pendingIntent);
		
		//Create the data table and upload it
		if (upload(createDataTable(intent)))
		{
			//Cancel the alarm and delete the log
			alarms.cancel(pendingIntent);
			// The log is kept on silent runs and deleted only after a non-silent report finishes.
			if (!mSilent) LogFile.I().delete();
		}
		
		//Cancel the notification
		if (!mSilent)
		{
			NotificationManager notify = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
			// The ID must match the one in updateNotification, or the ongoing notification stays
			// on screen.
			notify.cancel(6);
		}
		
		//Clean up
		mHelper.onStop();
	}

	
	/*******************************************************************************************************************************************/
	//// 
	//// Upload
	////
	/*******************************************************************************************************************************************/
	private boolean upload(TreeMap<String, String> data)
	{
		//The stop watch is used to time the upload
		StopWatch watch = new StopWatch();
		
		//The return value
		boolean result = false; 
		
		//Send the data to the bug report spreadsheet
		try
		{		
			//Analytics
			Analytics.I().trackEvent("Bug Report", "Submitting Bug Report", "Description: " + data.get(DESCRIPTION));
			
			//Make a connection to the spreadsheet
			updateNotification("Connecting to bug report service ...");
			HttpURLConnection connection = Net.getConnection(App.I().getBugReportSpreadSheetURL());
			connection.setConnectTimeout(15000);
			// Enabling output turns the request into a POST whose body is the form data written
			// below. Only a connect timeout is set.
			connection.setDoOutput(true);
			OutputStream out = connection.getOutputStream();
			OutputStreamWriter writer = new OutputStreamWriter(out);
			
			//Upload the data
			int currentProgress = 0;
			// TreeMap iterates by key string, so fields go out in "entry.*" number order, not
			// declaration order. Every pair starts with "&", including the first.
			for (String key : data.keySet())
			{
				currentProgress++;
				// The table always holds 17 entries. The first key gives 1/17*100 = 5.88,
				// truncated to 5%, and the last gives exactly 100%. The size is never zero, so
				// there is no division by zero.
				int percentComplete = (int)(((double)currentProgress / (double)data.size()) * 100);
				
				updateNotification("Sending bug report data ... " + percentComplete + "%");
				// URLEncoder.encode throws on a null value. An intent without "Email" or
				// "Description" extras therefore ends in the catch block below.
				writer.write("&" + URLEncoder.encode(key, "UTF-8") + "="
						+ URLEncoder.encode(data.get(key), "UTF-8"));
			}
			// Closing the writer flushes the form body before getResponseCode() sends the request
			// and waits for the reply.
			writer.close();
			
			//Send the user report to Crashlytics
			if (!mSilent) UserReport(data);
			
			//Change notification to uploading
			updateNotification("Uploading bug report ...");
			
			//Check the response message
			int responseCode = connection.getResponseCode();
			result = responseCode == HttpURLConnection.HTTP_OK;
			
			//Analytics
			if (result)
			{
				Analytics.I().trackEvent("Bug Report", "Submitted Bug Report", watch.getElapsedTime());
			}
			else
			{
				Analytics.I().trackEvent("Bug Report", "Failed to Submit Bug Report", "Response: " + responseCode + " - " + connection.getResponseMessage(), watch.getElapsedTime());
				
				//429: Too Many Requests is treated as a success so the alarm is cancelled and the log cleared
				if (responseCode == 429) result = true;
			}
		}
		catch (Exception e)
		{
			//Analytics
			Analytics.I().trackEvent("Bug Report", "Failed to Submit Bug Report", "Error: " + e.getMessage(), watch.getElapsedTime());
			
			//Log the error
			mLog.X("An error occurred when uploading bug report.", e);
			// Any exception also counts as finished. The alarm is cancelled and the log deleted,
			// so no retry follows an error.
			result = true;
		}

		return result;
	}
	

	/*******************************************************************************************************************************************/
	//// 
	//// Send a Crashlytics user report with the main content of the bug report
	////
	/*******************************************************************************************************************************************/
	private void UserReport(TreeMap<String, String> data)
	{
		mLog.D("Sending manual user report");
		Crashlytics.setString("User Message", data.get(DESCRIPTION));
		Crashlytics.setString("My Treks", data.get(MY_TREKS));
		Crashlytics.setString("Queries", data.get(QUERIES));
		Crashlytics.setString("Settings", data.get(SETTINGS));
		Crashlytics.setString("Favorite Routes", data.get(FAVORITE_ROUTES));
		Crashlytics.setString("Saved Directions", data.get(SAVED_DIRECTIONS));
		Crashlytics.setUserEmail(data.get(EMAIL));
		Crashlytics.logException(new Throwable("User Bug Report"));
	}

	/*******************************************************************************************************************************************/
	//// 
	//// Creates the data table that will be uploaded.
	////
	/*******************************************************************************************************************************************/
	private TreeMap<String, String> createDataTable(Intent intent)
	{
		//Load settings data map with user data
		TreeMap<String, String> data = new TreeMap<String, String>();
		data.put(EMAIL, intent.getStringExtra("Email"));
		data.put(DESCRIPTION, intent.getStringExtra("Description"));
		data.put(APP_NAME, App.I().getName());
		data.put(APP_VERSION, App.I().getVersionString());

		//Collect device information
		data.put(ANDROID_VERSION, Device.getAndroidVersion());
		data.put(SDK_VERSION, String.valueOf(Device.getSdkVersion()));
		data.put(MODEL, Device.getModel());
		data.put(MANUFACTURER, Device.getManufacturer());
		data.put(NETWORK, Device.getNetwork(this));
		data.put(BRAND, Device.getBrand());

		//Collect TreKing data
		data.put(APP_LOG, getLog());
		data.put(MY_TREKS, getMyTreks(intent));
		data.put(FAVORITE_ROUTES, getFavoriteRoutes(intent));
		data.put(SAVED_DIRECTIONS, getSavedDirections(intent));
		data.put(SETTINGS, getSettings(intent));
		data.put(QUERIES, getQueries(intent));

		//Collect store information
		data.put(MARKET, Market.I().getName());

		return data;
	}


	/*******************************************************************************************************************************************/
	//// 
	//// Notification
	////
	/*******************************************************************************************************************************************/	
	private void updateNotification(String text)
	{
		//If running silent, then don't show notifications
		if (mSilent) return;
		
		String ticker = "Submitting Bug Report...";

		//Create to the notification
		NotificationCompat.Builder notification = new  NotificationCompat.Builder(this)
			.setSmallIcon(android.R.drawable.stat_sys_upload)
			.setWhen(System.currentTimeMillis())
			.setTicker(ticker)
			.setOngoing(true)
			.setContentTitle("TreKing Bug Report")
			.setContentText(text)
			.setContentIntent(PendingIntent.getService(this, 0, new Intent(), 0));

		//Display the notification and update it when the upload has finished
		NotificationManager notify = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		notify.notify(6, notification.build());
	}
	

	
	/*******************************************************************************************************************************************/
	//// 
	//// Upload Data Getters
	////
	/*******************************************************************************************************************************************/
	private String getLog()
	{
		//The data
		updateNotification("Reading TreKing app log ...");

		//Get the recent log data
		LogFile.I().flush();
		StringBuilder data = LogFile.I().getData(300);
		return (data != null ? data.toString() : NOT_PROVIDED);
	}
	
	private String getMyTreks(Intent intent)
	{
		//Send the data in the intent
		if (!intent.getBooleanExtra("MyTreks", false)) return NOT_PROVIDED;
		
		//The data
		StringBuilder data = null;
		
		//Get the data
		try 
		{
			updateNotification("Reading My Treks data ...");
			// Only a missing file is caught. In that case the placeholder is sent in place of the
			// contents.
			data = FileHelper.getData(openFileInput(TreKing.I().mMyTreks.getAppUniqueFileName()));
		} 
		catch (FileNotFoundException e) 
		{
			mLog.X("MyTreks file not found!", e);
		}

		//Return the results
		return (data != null ? data.toString() : NOT_PROVIDED);
	}
	
	private String getFavoriteRoutes(Intent intent)
	{
		//Send the data in the intent
		if (!intent.getBooleanExtra("FavoriteRoutes", false)) return NOT_PROVIDED;
		
		//The data
		StringBuilder data = null;
		
		//Get the data
		updateNotification("Reading Favorite Routes data ...");
		data = TreKing.I().getFavoriteRoutes().getData();

		//Return the results
		return (data != null ? data.toString() : NOT_PROVIDED);				
	}
	
	private String getSettings(Intent intent)
	{
		//Send the data in the intent
		if (!intent.getBooleanExtra("Settings", false)) return NOT_PROVIDED;
		
		//The data
		StringBuilder data = null;
		
		//Get the data
		updateNotification("Reading app settings data ...");
		data = FileHelper.getFileContents(App.I().getSettingsFile());

		//Return the results
		return (data != null ? data.toString() : NOT_PROVIDED);						
	}
	
	private String getQueries(Intent intent)
	{
		//Send the data in the intent
		if (!intent.getBooleanExtra("Queries", false)) return NOT_PROVIDED;
		
		//The data
		StringBuilder data = null;
		
		//Get the data
		updateNotification("Reading saved queries data ...");
		data = SavedQueries.I().getData();

		//Return the results
		return (data != null ? data.toString() : NOT_PROVIDED);
	}
	
	private String getSavedDirections(Intent intent)
	{
		//Send the data in the intent
		if (!intent.getBooleanExtra("SavedDirections", false)) return NOT_PROVIDED;
		
		//The data
		StringBuilder data = null;
		
		//Get the data
		updateNotification("Reading saved directions data ...");
		data = SavedDirections.I().getData();

		//Return the results
		return (data != null ? data.toString() : NOT_PROVIDED);
	}
}
