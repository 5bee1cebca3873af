/*
 * Background task that turns each input string into a list of Geocoder addresses and returns them
 * in a map keyed by that string. Each lookup asks the Geocoder up to five times, half a second
 * apart. If all five attempts fail, the top-level lookup downloads a map search page, cuts out its
 * results block and parses it with HtmlCleaner. It then geocodes each result's place title, or an
 * alternate text node, and finally the text of every link on the page. Those nested lookups pass
 * fallback=false, so the web search goes at most one level deep. Progress text goes through
 * showProgress, and cancellation is checked between steps.
 */
package core.lib;

import android.location.Address;
import android.location.Geocoder;

import core.lib.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;

public class AddressFinderTask extends ActivityTask<String, Map<String, List<Address>>>
{
	private static final Logger mLog = Logger.getLogger();

	@Override
	protected Map<String, List<Address>> doInBackground(String... addresses)
	{
		// Values may be null or empty when nothing was found; a repeated input string keeps only
		// its last lookup.
		Map<String, List<Address>> addr = new HashMap<String, List<Address>>();

		for (String s : addresses)
			addr.put(s, getAddresses(s, true));

		return addr;
	}

	private List<Address> getAddresses(String address, boolean fallback)
	{
		mLog.I("Looking for valid address for " + address + ". Search?: " + fallback);

		showProgress(App.I().getString(R.string.task_address_finder_title),
				App.I().getString(R.string.task_address_finder_msg, address));

		Geocoder coder = new Geocoder(App.I());
		int tries = 0;
		List<Address> addr = null;

		// The pre-increment gives tries 1 through 5, so the Geocoder is called at most five times.
		while (++tries <= 5)
		{
			try
			{
				mLog.I("Looking for up to 10 addresses for " + address);
				addr = coder.getFromLocationName(address, 10);
				// addr is kept between tries. If a later try throws, the result of the previous
				// try is what gets checked.
				// The Geocoder gives null when it finds nothing or has no backend service.
				mLog.I("Found: " + (addr == null ? 0 : addr.size()) + " addresses for " + address);
			}
			catch(IOException e)
			{
				mLog.X("Error getting address for " + address, e);
			}

			// The half-second wait also follows the fifth failure, before falling through; an
			// interrupt is only logged and the retries go on.
			if (addr == null || addr.size() == 0)
			{
				try
				{
					mLog.I("No addresses found for " + address + ", trying again.");
					// Wait half a second before retrying.
					Thread.sleep(500);
				}
				catch(InterruptedException e)
				{
					mLog.X("InterruptedException while waiting to retry addresses", e);
				}
			}
			else
				return addr;
		}

		mLog.I("Didn't find any addresses.");

		// Only top-level calls search the web; nested calls pass false, so a search result can
		// never start another search.
		if (fallback)
		{
			mLog.I("Searching for address for " + address);
			return searchForAddress(address);
		}

		mLog.I("Returning null");

		return null;
	}

	private List<Address> searchForAddress(String address)
	{
		mLog.I("Searching for " + address);
		showProgress("Searching For Address", "Connecting...");

		StringBuilder searchURL = new StringBuilder();
		searchURL.append("http://maps.google.com/maps");
		searchURL.append("?hl=en&ie=UTF-8&q=");
		searchURL.append(URLEncoder.encode(address));
		searchURL.append("&sa=N&tab=wl&um=1&output=html");

		mLog.I("Searching at " + searchURL);

		// Each step returns null when cancelled or when the previous step produced nothing, so a
		// cancelled search yields null rather than partial results.
		if (isCancelled()) return null;

		InputStream html = Net.getInputStream(searchURL.toString());

		if (html == null || isCancelled()) return null;
		showProgress("Downloading...");

		StringBuilder data = FileHelper.getData(html);

		if (data == null || isCancelled()) return null;
		showProgress("Extracting...");

		// The attribute value includes its quote marks because it is matched against raw HTML
		// text.
		String results = getHtmlNode(data.toString(), "div", "class", "\"noprint res\"");

		if (results == null || isCancelled()) return null;
		showProgress("Parsing...");

		HtmlCleaner parser = new HtmlCleaner();
		TagNode root = parser.clean(results);

		if (root == null)
			return null;

		showProgress("Retrieving Results...");

		// Each result entry is an element whose class attribute is "one"; its title is looked up
		// inside it.
		TagNode[] matches =  root.getElementsByAttValue("class", "one", true, true);
		List<Address> addr = new ArrayList<Address>();

		for (TagNode match : matches)
		{
			if (isCancelled()) return null;

			TagNode result = match.findElementByAttValue("class", "pp-place-title", true, true);

			if (result != null)
			{
				String match_address = result.getText().toString();
				if (match_address == null || match_address.length() == 0) continue;

				mLog.I("Found address for " + address + " at " + match_address);
				List<Address> found = getAddresses(match_address, false);

				// Found valid addresses so add them and check the next result.
				if (found != null && !found.isEmpty())
					addr.addAll(found);

				// Didn't find a valid address on the first try so try the alternative address.
				else
				{
					// Falls back to the entry's element with dir="ltr" when the title text did not
					// geocode.
					result = match.findElementByAttValue("dir", "ltr", true, true);

					if (result != null)
					{
						match_address = result.getText().toString();
						if (match_address == null || match_address.length() == 0) continue;

						found = getAddresses(match_address, false);

						// Found valid addresses so add them and check the next result.
						if (found != null && !found.isEmpty())
							addr.addAll(found);
					}
				}
			}
		}

		if (!addr.isEmpty())
			return addr;

		// No results so check the "Did You Mean..." links.
		TagNode[] links = root.getElementsByName("a", true);
		mLog.I("Checking " + links.length + " Did You Mean... options");

		for (TagNode link : links)
		{
			if (isCancelled()) return null;

			List<Address> found = getAddresses(link.getText().toString(), false);
			if (found != null)
				addr.addAll(found);
		}

		// May be an empty list when neither results nor links produced an address.
		return addr;
	}

	/**
	 * Returns the raw text from the first opening tag that begins with the given tag, attribute
	 * and value, up to but not including its matching closing tag. The match is found by counting
	 * nested tags of the same name. For example, with "<div class=x><div></div></div>" the count
	 * goes 1, 2, 1, 0, and the result stops just before the last "</div>".
	 */
	private String getHtmlNode(String html, String node, String attName, String attValue)
	{
		String tagName = "<" + node + " " + attName + "=" + attValue;
		mLog.I("Looking for node matching " + tagName);

		int start = html.indexOf(tagName);
		if (start == -1)
		{
			mLog.I("Not found...");
			return null;
		}

		// The count starts at 1 for the opening tag itself, and scanning starts one character past
		// it so that tag is not counted again.
		int count = 1;
		int pos = start + 1;
		int end = start;

		while (count != 0 && !isCancelled())
		{
			int tag = html.indexOf('<', pos);
			if (tag == -1) break;

			String tagStr = html.substring(tag);

			if (tagStr.startsWith("<" + node))
				++count;
			else if (tagStr.startsWith("</" + node))
			{
				--count;
				if (count == 0) end = tag;
			}

			pos = tag+1;
		}

		// If the text ends or the task is cancelled before the count reaches 0, end still equals
		// start and an empty string is returned.
		return html.substring(start, end);
	}
}
