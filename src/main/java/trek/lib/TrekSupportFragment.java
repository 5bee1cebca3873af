/*
 * Builds the support preference screen from an XML resource and attaches a click handler to each
 * entry. Every handler records an analytics event first. Then it opens a page under the app's site
 * URL, starts the bug report screen, or opens an email composer. When the bug report returns
 * RESULT_OK, the host activity is closed.
 */
package trek.lib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.Preference.OnPreferenceClickListener;
import androidx.preference.PreferenceFragmentCompat;

import core.lib.App;
import core.lib.Market;
import core.lib.analytics.Analytics;
import core.lib.app.WebActivity;

public class TrekSupportFragment extends PreferenceFragmentCompat {

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		addPreferencesFromResource(R.xml.trek_support);
		
		findPreference("help").setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Analytics.I().trackEvent("Trek Support", "Clicked App Help");
				
				// Each web entry appends a path to the site URL: fixed text here and for FAQs, a
				// string resource for alerts, and the market's response path.
				String url = App.I().getSiteURL() + "/help";
				startActivity(WebActivity.getIntent(getActivity(), url, false));
				return true;
			}
		});
		
		findPreference("faqs").setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Analytics.I().trackEvent("Trek Support", "Clicked FAQs");
				
				String url = App.I().getSiteURL() + "/faqs";
				startActivity(WebActivity.getIntent(getActivity(), url, false));
				return true;
			}
		});
		
		findPreference("alerts").setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Analytics.I().trackEvent("Trek Support", "Clicked App Alerts");
				
				String url = App.I().getSiteURL() + getString(R.string.url_app_alerts);
				
				startActivity(WebActivity.getIntent(getActivity(), url, false));
				return true;
			}
		});
		
		Preference response = findPreference("response");
		// The summary defined in XML is used as a format string, and the market name fills its
		// placeholder.
		response.setSummary(String.format(response.getSummary().toString(), 
				Market.I().getName()));
		
		response.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Analytics.I().trackEvent("Trek Support", "Clicked Developer Responses");
				
				String url = App.I().getSiteURL() + Market.I().getResponseURL();
				startActivity(WebActivity.getIntent(getActivity(), url, false));
				// Returns false, unlike the help, FAQ, alerts and bug handlers, so the click is
				// not reported as consumed.
				return false;
			}
		});

		findPreference("bug").setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Analytics.I().trackEvent("Trek Support", "Clicked Bug Report");
				
				Intent intent = new Intent(getActivity(), BugReportActivity.class);

				// The request code is matched in onActivityResult below.
				startActivityForResult(intent, IntentRequests.BUG_REPORT);
				return true;
			}
		});
		
		findPreference("email").setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Analytics.I().trackEvent("Trek Support", "Clicked Email Developer");
				
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("plain/text");
				// EXTRA_EMAIL takes an array of recipients, here one address from resources.
				intent.putExtra(Intent.EXTRA_EMAIL, 
						new String[] { getString(R.string.email_address) });
				intent.putExtra(Intent.EXTRA_SUBJECT,
						getString(R.string.email_subject));
				
				startActivity(intent);
				return false;
			}
		});
		
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only a successful bug report closes the host activity; a cancelled one returns to this
		// screen.
		if (requestCode == IntentRequests.BUG_REPORT && resultCode == Activity.RESULT_OK) {
			getActivity().finish();
		}
	}
}
