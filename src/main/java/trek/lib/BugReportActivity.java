/*
 * Fills the bug_report form's email field from the app settings; on Send it reads the fields and
 * checkboxes into a TreKingBugReportInfo, saves the email back, passes the info to
 * TreKing.submitBugReport, records an analytics event and closes.
 */
package trek.lib;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import core.lib.App;
import core.lib.analytics.Analytics;
import core.lib.app.BaseActivity;
import core.lib.data.AppSettings;

/**
 * Bug report form: the user's email (kept in the app settings), a description and which of the
 * user's files to include. Send submits the report and finishes with RESULT_OK.
 */
public class BugReportActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initWithLayout(R.layout.bug_report);

		String email = App.I().getAppSettings().getBugReportEmail();
		// With no stored email the field keeps the layout's contents.
		if (email != null)
			((EditText)findViewById(R.id.et_bug_report_email)).setText(email);

		findViewById(R.id.btn_bug_report_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});
	}

	private void send() {
		AppSettings settings = App.I().getAppSettings();
		TreKingBugReportInfo info = new TreKingBugReportInfo();
		// Reports sent from this form are not silent, unlike the crash reports the exception
		// handler schedules.
		info.Silent = false;
		info.Email = ((EditText)findViewById(R.id.et_bug_report_email)).getText().toString();
		info.Description = ((EditText)findViewById(R.id.et_bug_report_description)).getText().toString();
		info.IncludeMyTreks = isChecked(R.id.cb_bug_report_my_treks);
		info.IncludeFavoriteRoutes = isChecked(R.id.cb_bug_report_favorite_routes);
		info.IncludeQueries = isChecked(R.id.cb_bug_report_queries);
		info.IncludeSavedDirections = isChecked(R.id.cb_bug_report_saved_directions);
		info.IncludeSettings = isChecked(R.id.cb_bug_report_settings);
		// The email as typed, empty included, replaces the stored one before the report is
		// submitted.
		settings.setBugReportEmail(info.Email);

		TreKing.I().submitBugReport(info);
		Analytics.I().trackEvent("Bug Report", "Sent Bug Report");
		// The support screen that started this form finishes once it receives RESULT_OK, as
		// BugReportActivityTest checks.
		setResult(RESULT_OK);
		finish();
	}

	private boolean isChecked(int id) {
		return ((CheckBox)findViewById(id)).isChecked();
	}
}
