/*
 * Application subclass that sets up process-wide state at start and then serves as a static access
 * point through I(). onCreate stores the instance and reads the debuggable flag. It then starts
 * crash reporting (turned off in debug builds) and loads configuration from the manifest's
 * application meta-data. Finally it sets the default Realm configuration and initializes mobile
 * ads only for the free version. The other methods expose the loaded values, package version info,
 * resources, preferences and the AppSettings object built by reflection.
 */
package core.lib;

import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.core.CrashlyticsCore;
import com.google.android.gms.ads.MobileAds;

import core.lib.data.AppSettings;
import core.lib.data.CoreLibRealmModule;
import core.lib.log.Logger;
import core.lib.system.Device;
import core.lib.xml.XmlData;

import io.fabric.sdk.android.Fabric;
import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.io.File;

public class App extends MultiDexApplication
{
	protected static final Logger mLog = Logger.getLogger();

	/**
	 * Set in onCreate; I() returns null before then.
	 */
	private static App mApp = null;
	private boolean mIsDebugMode;
	private boolean mIsFreeVersion;
	private boolean mIsBetaVersion;
	private String mAppSite = null;
	private String mAppServer = null;
	private String mBugReportSpreadSheetURL = null;
	private String mVersionFile = null;

	private AppSettings mAppSettings = null;

	public static App I()
	{
		return mApp;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		MultiDex.install(this);

		mApp = this;
		Logger.setApp(this);
		// Runs first because initializeFabricSDK and loadConfig both read isDebugMode().
		setDebugMode();
		initializeFabricSDK();
		loadConfig();

		mLog.I("Setting default configuration");
		Realm.init(this);
		// deleteRealmIfMigrationNeeded makes a schema change drop the stored data instead of
		// migrating it.
		Realm.setDefaultConfiguration(new RealmConfiguration.Builder()
			.modules(new CoreLibRealmModule(), Realm.getDefaultModule())
			.deleteRealmIfMigrationNeeded()
			.build());

		// Depends on loadConfig having already read the IsFree flag.
		if (isFreeVersion())
			MobileAds.initialize(this, getString(R.string.ad_mob_app_id));
	}

	public boolean isDebugMode()
	{
		return mIsDebugMode;
	}

	public boolean isFreeVersion()
	{
		return mIsFreeVersion;
	}

	public boolean isPaidVersion()
	{
		return !mIsFreeVersion;
	}

	public boolean isBetaVersion()
	{
		return mIsBetaVersion;
	}

	public String getName()
	{
		return getString(R.string.app_name);
	}

	public String getSiteURL()
	{
		return mAppSite;
	}

	public String getServerURL()
	{
		return mAppServer;
	}

	public String getVersionFileURL()
	{
		// Plain concatenation, so a site or file name missing from meta-data shows up as the text
		// "null".
		return mAppSite + "/files/" + mVersionFile;
	}

	public String getBugReportSpreadSheetURL()
	{
		return mBugReportSpreadSheetURL;
	}

	public int getVersionCode()
	{
		try
		{
			PackageManager pm = getPackageManager();
			PackageInfo info = pm.getPackageInfo(getPackageName(), 0);
			return info.versionCode;
		}
		catch (NameNotFoundException e)
		{
			mLog.X("Could not find " + getPackageName(), e);
			// -1 signals failure; isNewVersion then compares against -1.
			return -1;
		}
	}

	public String getVersionString()
	{
		try
		{
			PackageManager pm = getPackageManager();
			PackageInfo info = pm.getPackageInfo(getPackageName(), 0);
			return info.versionName;
		}
		catch (NameNotFoundException e)
		{
			mLog.X("Could not find " + getPackageName(), e);
			return null;
		}
	}

	public boolean isNewInstall()
	{
		AppSettings settings = AppSettings.I();
		// A stored last version code of -1 is taken to mean the app has not run before.
		return settings.getLastVersionCode() == -1;
	}

	public boolean isNewVersion()
	{
		AppSettings settings = AppSettings.I();
		// For a new install the stored -1 is lower than any non-negative version code, so this is
		// true then as well.
		return settings.getLastVersionCode() < getVersionCode();
	}

	public XmlData getXmlData(int xmlResource)
	{
		return new XmlData(getResources().getXml(xmlResource));
	}

	public StringBuilder getRawFileData(int rawData)
	{
		return FileHelper.getData(getResources().openRawResource(rawData));
	}

	public SharedPreferences getPrefs()
	{
		return PreferenceManager.getDefaultSharedPreferences(this);
	}

	public AppSettings getAppSettings()
	{
		return mAppSettings;
	}

	public File getSettingsFile()
	{
		String pkg = getPackageName();
		// Both parts are the package name, giving
		// "/data/data/<pkg>/shared_prefs/<pkg>_preferences.xml", the file that backs getPrefs().
		String settings = getPackageName();
		return new File("/data/data/" + pkg + "/shared_prefs/" + settings + "_preferences.xml");
	}

	protected void loadConfig(Bundle config)
	{
		// Keys missing from the Bundle read as false, null or 0.
		mIsBetaVersion = config.getBoolean("IsBeta");
		mIsFreeVersion = config.getBoolean("IsFree");
		mAppSite = config.getString("SiteURL");
		mVersionFile = config.getString("VersionFileURL");

		// On an emulator a fixed local server address replaces the configured one.
		if (Device.isEmulator())
			mAppServer = "http://192.168.0.114:4816/";
		else
		{
			mAppServer = config.getString(isDebugMode() ? "ServerTestURL" : "ServerURL");
			int version = config.getInt("ServerVersion");
			// The configured server URL is a format pattern filled with the version number; for
			// example, a pattern ending in "v%d/" with version 2 ends in "v2/".
			mAppServer = String.format(mAppServer, version);
		}

		// The spreadsheet URL is likewise a pattern filled with the spreadsheet ID.
		mBugReportSpreadSheetURL = String.format(config.getString("SpreadSheetURL"), config.getString("SpreadSheetID"));
		// Ampersands are escaped: "a?x=1&y=2" becomes "a?x=1&amp;y=2".
		mBugReportSpreadSheetURL = mBugReportSpreadSheetURL.replace("&", "&amp;");

		String appSettingsClassName = getString(R.string.app_settings_class_name);

		try
		{
			// The resource must hold a fully qualified AppSettings subclass with a public
			// no-argument constructor; any failure is logged and leaves mAppSettings null.
			mAppSettings = (AppSettings)Class.forName(appSettingsClassName).newInstance();
			mAppSettings.migrateSettings();
			mLog.I("Loaded app settings class " + appSettingsClassName);
		}
		catch (Exception e)
		{
			mLog.X("Failed to create settings from class name " + appSettingsClassName, e);
		}

		mLog.I("Loaded Config:");
		mLog.I(" Beta: " + mIsBetaVersion + ", Free: " + mIsFreeVersion);
		mLog.I(" Site: " + mAppSite);
		mLog.I(" Version File: " + mVersionFile);
		mLog.I(" Server URL: " + mAppServer);
		mLog.I(" SpreadSheet: " + mBugReportSpreadSheetURL);
	}

	private void loadConfig()
	{
		try
		{
			String pkg = getPackageName();
			PackageManager pm = getPackageManager();
			ApplicationInfo ai = pm.getApplicationInfo(pkg, PackageManager.GET_META_DATA);
			Bundle config = ai.metaData;
			loadConfig(config);
		}
		catch (NameNotFoundException e)
		{
			mLog.X("Package name not found", e);
		}
	}

	@SuppressWarnings("UnnecessaryLocalVariable")
	private void setDebugMode()
	{
		try
		{
			PackageManager pm = getPackageManager();
			ApplicationInfo info = pm.getApplicationInfo(getPackageName(), 0);
			boolean debuggable = (0 != (info.flags & ApplicationInfo.FLAG_DEBUGGABLE));
			// If the package lookup fails, mIsDebugMode keeps its default of false.
			mIsDebugMode = debuggable;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			mLog.X("Could not find " + getPackageName(), e);
		}
	}

	private void initializeFabricSDK()
	{
		CrashlyticsCore.Builder crashCore = new CrashlyticsCore.Builder();
		// Crash reporting is turned off in debuggable builds.
		crashCore.disabled(isDebugMode());

		Crashlytics.Builder crash = new Crashlytics.Builder();
		crash.core(crashCore.build());

		Fabric.Builder fabric = new Fabric.Builder(this);
		fabric.debuggable(isDebugMode()).kits(crash.build(), new Answers());

		Fabric.with(fabric.build());
	}
}
