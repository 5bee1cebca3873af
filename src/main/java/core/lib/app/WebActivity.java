package core.lib.app;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;

import core.lib.App;
import core.lib.R;

/**
 * Shows a URL, a local asset page or raw HTML in a WebView. Links that leave the app site open in
 * another app.
 */
public class WebActivity extends BaseActivity
{
	public static final String EXTRA_TITLE_ID = "TitleID";
	public static final String EXTRA_LAYOUT_ID = "LayoutID";
	public static final String EXTRA_WEBVIEW_ID = "WebviewID";

	public static final String EXTRA_IS_LOCAL = "Local";
	private WebView mWebView = null;

	public static void launch(@NonNull Context context, @NonNull String url, boolean isLocal)
	{
		context.startActivity(getIntent(context, url, isLocal));
	}

	public static void launch(@NonNull Context context, @NonNull String url)
	{
		context.startActivity(getIntent(context, url));
	}

	public static Intent getIntent(@NonNull Context context, @NonNull String url,
			boolean isLocal)
	{
		Intent retVal = new Intent(context, WebActivity.class);
		retVal.setData(Uri.parse(url));
		retVal.putExtra(EXTRA_IS_LOCAL, isLocal);
		return retVal;
	}

	public static Intent getIntent(@NonNull Context context, @NonNull String url)
	{
		// Without EXTRA_IS_LOCAL, onCreate treats the data string as HTML markup rather than as a
		// URL.
		Intent retVal = new Intent(context, WebActivity.class);
		retVal.setData(Uri.parse(url));
		return retVal;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before any content view is set, so it comes before
		// initWithLayout and setContentView.
		requestWindowFeature(Window.FEATURE_PROGRESS);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		Intent intent = getIntent();
		int titleResID = intent.getIntExtra(EXTRA_TITLE_ID, 0);
		// A caller's layout is used only when both extras are given. The WebView ID names the
		// WebView inside that layout.
		if (intent.hasExtra(EXTRA_LAYOUT_ID) && intent.hasExtra(EXTRA_WEBVIEW_ID))
		{
			initWithLayout(intent.getIntExtra(EXTRA_LAYOUT_ID, 0));
			mWebView = findViewById(intent.getIntExtra(EXTRA_WEBVIEW_ID, 0));
		}
		else
		{
			// initNoLayout passes 0, which returns at once, so in this branch the content is only
			// the bare WebView.
			if (titleResID != 0)
				initNoLayout();
			mWebView = new WebView(this);
			setContentView(mWebView);
		}

		mWebView.setWebViewClient(new MyWebViewClient());
		mWebView.setWebChromeClient(new MyWebChromeClient());

		String data = intent.getDataString();
		if (intent.hasExtra(EXTRA_IS_LOCAL))
		{
			boolean isLocal = intent.getBooleanExtra(EXTRA_IS_LOCAL, false);
			if (isLocal)
				data = "file:///android_asset/" + data;
			mWebView.loadUrl(data);
		}
		else
			mWebView.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);
	}

	@Override
	public String getAnalyticsScreenName()
	{
		String retVal = null;
		//A page has to load before we can get a title and url if need be.
		if (mWebView.getProgress() != 100)
			return retVal;
		// Only an explicit isLocal of false counts as a site page. Raw HTML (extra absent) is
		// reported as Local.
		if (getIntent().hasExtra(EXTRA_IS_LOCAL) && !getIntent().getBooleanExtra(EXTRA_IS_LOCAL, false))
		{
			//This is a page of the app's site.
			String currentURL = mWebView.getUrl();
			String siteURL = App.I().getSiteURL();
			// Strips the site prefix, so a help page yields "WebView / App Site / /help/faq".
			retVal = "WebView / App Site / " + currentURL.replace(siteURL, "");
		}
		else
		{
			//this is a local url
			retVal = "WebView / Local / " + mWebView.getTitle();
		}
		return retVal;
	}

	private class MyWebViewClient extends WebViewClient
	{
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			super.onPageStarted(view, url, favicon);
			//Sets the title to loading so something will be in the title bar if this page takes a long time to load.
			getSupportActionBar().setTitle("Loading...");
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			super.onPageFinished(view, url);
			//Track this screen view.
			trackScreenView();
			//Build a 'bread crumb' like effect for the title by splitting the URL on '/'.
			//Then remove heading which is the site name which is after App.I().getSiteURL().
			//If the previous does not make sense simply pull the title from the page and use it.
			String httpURL = App.I().getSiteURL();
			// The site URL is searched for anywhere in the URL, not only at its start.
			int index = url.indexOf(httpURL);
			if (index == -1)
			{
				//This is a link to somewhere else or a page with no title so we just do the normal stuff.
				String title = mWebView.getTitle();
				if (title == null)
					title = "";
				getSupportActionBar().setTitle(title);
			}
			else
			{
				//This is a page within the current site.
				String localURL = url.substring(index + httpURL.length());
				// An empty path or "/" after the site URL is the root page.
				if (localURL.length() <= 1)
				{
					//This is the root page so localURL is something similar to '/'.
					getSupportActionBar().setTitle("Home");
				}
				else
				{
					//At this point local URL should start with a forward slash
					//Here we break up the URL and format each part.
					String[] crumbs = localURL.split("/");
					for (int i = 0; i < crumbs.length; i++)
					{
						String[] words = crumbs[i].split("-");
						StringBuilder bldr = new StringBuilder();
						for (int j = 0; j < words.length; j++)
						{
							// Empty words come from doubled, leading or trailing hyphens.
							if (words[j].length() == 0)
								continue;
							String word = words[j];
							char first = word.charAt(0);
							word = Character.toUpperCase(first) + word.substring(1);
							bldr.append(word);
							//Add each word back in with spaces. The last one will lead with a space. We will trim it later.
							bldr.append(' ');
						}
						//Here we trim off the extra space at the end.
						crumbs[i] = bldr.toString().trim();
					}

					//Now before we make the last part be the title of the page we will trim off the site name.
					String siteName = getString(R.string.web_activity_site_suffix);
					String title = mWebView.getTitle();
					if (title == null)
						title = "";
					title = title.replace(siteName, "");
					//The last part of the split url is the page name.
					crumbs[crumbs.length - 1] = title;

					//Finally we add back in the forward slash or / to the end of each part of the
					//url and put the title on the end instead of whatever the last part was.
					String finalTitle = "";
					for (String s : crumbs)
						finalTitle += s + "/";
					getSupportActionBar().setTitle(finalTitle);
				}
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			boolean ownURL = url.startsWith(App.I().getSiteURL());
			// .xml URLs open in another app even when they are on the site.
			boolean blackListed = url.endsWith(".xml");
			// Returning false keeps site pages inside this WebView. Everything else goes to an
			// ACTION_VIEW intent; a link that no installed app can open is not followed.
			if (ownURL && !blackListed)
				return false;
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			try
			{
				startActivity(intent);
			}
			catch (ActivityNotFoundException e)
			{
				// Nothing handles this scheme or type, so the page stays as it is.
			}
			return true;
		}
	}

	private class MyWebChromeClient extends WebChromeClient
	{
		@Override
		public void onProgressChanged(WebView view, int newProgress)
		{
			super.onProgressChanged(view, newProgress);
			// WebView progress runs 0-100 and window progress runs 0-10000, so 100 maps to the
			// full bar.
			setProgress(newProgress * 100);
		}
	}
}
