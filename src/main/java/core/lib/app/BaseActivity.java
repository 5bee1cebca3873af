package core.lib.app;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewStub;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.elrimex.sdk.ElriMex;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import core.lib.App;
import core.lib.ContextDelegate;
import core.lib.R;
import core.lib.analytics.Analytics;
import core.lib.dialogs.BaseDialog;
import core.lib.dialogs.DialogManager;
import core.lib.log.Logger;

/**
 * Base for app activities. It passes pause, resume and destroy to the dialog manager and the
 * optional banner ad, and reports screen views and menu clicks to analytics.
 */
public abstract class BaseActivity extends AppCompatActivity
{
	private final static String STATE_KEY_DIALOG_MANAGER = "DialogManager";
	private final static Logger mLogger = Logger.getLogger();
	/**
	 * This is replaced by the parceled copy in onRestoreInstanceState, so dialogs carry over when
	 * the activity is recreated.
	 */
	private DialogManager mDialogManager = new DialogManager();
	private AdView mAdView = null;
	protected ContextDelegate mDelegate = new ContextDelegate(this);

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		mLogger.logMethod();
		if (mAdView != null)
			mAdView.destroy();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		mLogger.logMethod();
		mDialogManager.resume(getSupportFragmentManager());
		// mAdView stays null when no ad was inflated (paid version, no layout or no stub), hence
		// the null checks here and in onPause and onDestroy.
		if (mAdView != null)
			mAdView.resume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		mLogger.logMethod();
		mDialogManager.pause();
		if (mAdView != null)
			mAdView.pause();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		mLogger.logMethod(this);
		// This runs on every start, so coming back to the activity counts as another screen view.
		trackScreenView();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		mLogger.logMethod();
		mDelegate.onStop();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// DialogManager has to be Parcelable. The same key is read back in onRestoreInstanceState.
		outState.putParcelable(STATE_KEY_DIALOG_MANAGER, mDialogManager);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		mDialogManager = savedInstanceState.getParcelable(STATE_KEY_DIALOG_MANAGER);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean retVal = super.onOptionsItemSelected(item);
		trackMenuItemClick(item);
		// The home/up item finishes this activity instead of navigating to a parent. The
		// superclass result is still returned.
		if (item.getItemId() == android.R.id.home)
			finish();
		return retVal;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		trackMenuItemClick(item);
		return super.onContextItemSelected(item);
	}

	public void showDialog(BaseDialog dialog, @NonNull String tag)
	{
		mDialogManager.showDialog(dialog, getSupportFragmentManager(), tag);
	}

	public void dismissDialog(@NonNull String tag)
	{
		mDialogManager.dismissDialog(getSupportFragmentManager(), tag);
	}

	/**
	 * Use this for activities which do not have any associated layout.
	 */
	protected void initNoLayout()
	{
		//Calling this with 0 as ID does nothing.
		initWithLayout(0);
	}

	/**
	 * Call this to handle common init. It will also include an ad if you are not
	 * using the paid version. If the ad does not show up you probably
	 * forgot to include the ad stub into your layout.
	 *
	 * @param layoutResID This is a mandatory field otherwise this won't know what layout to display.
	 */
	protected void initWithLayout(int layoutResID)
	{
		// An ID of 0 means no layout, so nothing is set and no ad is loaded.
		if (layoutResID == 0)
			return;
		setContentView(layoutResID);
		// The paid version never gets an ad.
		if (App.I().isPaidVersion())
			return;
		ViewStub stub = findViewById(R.id.ad_view_stub);
		if (stub == null)
		{
			mLogger.W("No ad view stub found in " + getTitle());
			return;
		}
		AdRequest.Builder builder = new AdRequest.Builder();
		// The test flag follows debug mode and is set before the ad request goes out.
		ElriMex.setTestingFlag(App.I().isDebugMode());

		mAdView = (AdView) stub.inflate();
		mAdView.loadAd(builder.build());
	}

	/**
	 * Call this method to have a help menu item displayed for the activity. If the
	 * help is not found, it will still be shown, but the link will not work.
	 */
	protected void addHelpOption(int helpPageRID, Menu optionsMenu)
	{
		String site = App.I().getSiteURL();
		// For example, a help page string of faq gives the site URL followed by /help/faq.
		String helpPage = "/help/" + getString(helpPageRID);
		String url = site + helpPage;
		MenuItem item = optionsMenu.add(R.string.help);
		// isLocal is false, so WebActivity loads this as a URL and names the screen under App
		// Site.
		item.setIntent(WebActivity.getIntent(BaseActivity.this, url, false));
		item.setIcon(android.R.drawable.ic_menu_help);
	}

	/**
	 * Get the name of the screen to be used in the Analytics.
	 */
	public String getAnalyticsScreenName()
	{
		String screenName = null;
		String activityName = getClass().getSimpleName();
		String[] analyticsScreens = getResources().getStringArray(
				R.array.analytics_screens);
		// Each entry has the form ActivityName=Screen Name, and the first match wins. If no entry
		// matches, this returns null.
		for (String pair : analyticsScreens)
		{
			mLogger.V("Checking " + pair);
			String[] words = pair.split("=");
			if (activityName.equals(words[0]))
			{
				screenName = words[1];
				mLogger.I("Got analytics name " + screenName + " for "
						+ activityName);
				break;
			}
		}
		if (screenName == null)
			mLogger.E("Did not find an analytics screen name for "
					+ activityName);
		return screenName;
	}

	/**
	 * Track that this screen is being viewed.
	 */
	protected void trackScreenView()
	{
		String screenName = getAnalyticsScreenName();
		if (screenName == null)
			mLogger.W(getClass().getSimpleName() + " did not provide an analytics screen name");
		else
			Analytics.I().trackScreenView(screenName);
	}

	private void trackMenuItemClick(MenuItem item)
	{
		String type = "Clicked Menu Item";
		// The home item is logged as Home and other items by their title.
		String value = item.getItemId() == android.R.id.home ? "Home" : item.getTitle().toString();
		Analytics.I().trackEvent(getAnalyticsScreenName(), type, value);
	}

	protected static void noop()
	{

	}
}
