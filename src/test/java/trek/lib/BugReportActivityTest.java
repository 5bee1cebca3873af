/*
 * Drives bug reports under Robolectric with reports written to a temporary folder named by the
 * stubs.reports.dir system property. The first test walks from PreferenceFragmentActivity.start
 * through the support fragment's "bug" preference to BugReportActivity, sends the form, runs
 * BugReportService on the intent it started, and reads the written report. The second runs the
 * service with a form URL the site answers with 404, then with the normal config, checking that
 * the retry alarm and the log survive the failed send and are cleared by the successful one.
 */
package trek.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.preference.PreferenceFragmentCompat;

import core.lib.AppDirectory;
import core.lib.PreferenceFragmentActivity;
import core.lib.log.LogFile;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StandIns;

/**
 * Bug reports: sent from the support screen's form to the bug-report form stand-in, and the
 * service's retry when the form does not take it.
 */
@RunWith(RobolectricTestRunner.class)
public class BugReportActivityTest {

	@Rule
	public TemporaryFolder reports = new TemporaryFolder();

	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		StandIns.start();
		// Set per test and cleared in tearDown, so each test counts reports in its own empty
		// folder.
		System.setProperty("stubs.reports.dir", reports.getRoot().getPath());
	}

	@After
	public void tearDown() {
		System.clearProperty("stubs.reports.dir");
	}

	@Test
	public void reportFromTheSupportScreenReachesTheFormWithTheChosenFiles() throws Exception {
		// A My Treks file and a flushed log line exist first, so the report can be checked for the
		// chosen file and for the log.
		AppDirectory.I().saveToFile(new StringBuilder("<MTs><L N=\"Commute\"/></MTs>"), TreKing.I().mMyTreks.getAppUniqueFileName());
		LogFile.I().write("Loaded 3 treks");
		LogFile.I().flush();

		Activity home = Robolectric.buildActivity(Activity.class).get();
		PreferenceFragmentActivity.start(home, TrekSupportFragment.class, "Support", R.string.help_trek_support);
		PreferenceFragmentActivity support = Robolectric.buildActivity(PreferenceFragmentActivity.class,
				shadowOf(home).getNextStartedActivity()).setup().get();
		PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)support.getSupportFragmentManager().findFragmentById(android.R.id.content);
		fragment.findPreference("bug").performClick();
		// The support screen starts the form for a result; receiving RESULT_OK later is what makes
		// it finish.
		Intent formIntent = shadowOf(support).getNextStartedActivityForResult().intent;

		BugReportActivity form = Robolectric.buildActivity(BugReportActivity.class, formIntent).setup().get();
		((EditText)form.findViewById(R.id.et_bug_report_email)).setText("rider@example.com");
		((EditText)form.findViewById(R.id.et_bug_report_description)).setText("Arrivals stop refreshing");
		((CheckBox)form.findViewById(R.id.cb_bug_report_my_treks)).setChecked(true);
		// Only My Treks is checked, so the Queries section must read Not Provided.
		form.findViewById(R.id.btn_bug_report_send).performClick();
		assertTrue(form.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
		shadowOf(support).receiveResult(formIntent, Activity.RESULT_OK, null);
		assertTrue(support.isFinishing());

		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// onHandleIntent is called directly on the test thread with the intent the form's submit
		// started.
		Robolectric.buildService(BugReportService.class, service).create().get().onHandleIntent(service);

		File[] sent = reports.getRoot().listFiles();
		// Exactly one file means one report was written for the one send.
		assertEquals(1, sent.length);
		String report = new String(Files.readAllBytes(sent[0].toPath()), StandardCharsets.UTF_8);
		// Each section is a heading line and its content, each ended by a newline.
		assertTrue(report, report.contains("\nDescription:\nArrivals stop refreshing\n"));
		assertTrue(report, report.contains("\nEmail:\nrider@example.com\n"));
		assertTrue(report, report.contains("\nMy Treks:\n<MTs><L N=\"Commute\"/></MTs>\n"));
		assertTrue(report, report.contains("\nQueries:\nNot Provided\n"));
		assertTrue(report, report.contains("Loaded 3 treks"));
	}

	@Test
	public void serviceKeepsItsRetryAlarmAndLogUntilTheFormAcceptsTheReport() throws Exception {
		AlarmManager alarms = app.getSystemService(AlarmManager.class);
		TreKingBugReportInfo info = new TreKingBugReportInfo();
		info.Silent = false;
		info.Description = "Map is blank";
		Intent intent = new Intent(app, BugReportService.class);
		// populateIntent carries the info to the service as intent extras.
		info.populateIntent(intent);
		LogFile.I().write("Map opened");
		LogFile.I().flush();

		// A form address the site does not serve answers 404: the retry alarm stays, and the log.
		Bundle config = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData;
		// A copy of the manifest metadata with only SpreadSheetURL changed, so the original can be
		// loaded again afterwards.
		Bundle missingForm = new Bundle(config);
		missingForm.putString("SpreadSheetURL", "http://localhost/forms/%s/missing");
		TreKing.I().loadConfig(missingForm);
		Robolectric.buildService(BugReportService.class, intent).create().get().onHandleIntent(intent);
		// After the failed send one alarm is still scheduled to try again, and the log line is
		// kept for that attempt.
		assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
		assertTrue(String.valueOf(LogFile.I().getData(300)).contains("Map opened"));

		TreKing.I().loadConfig(config);
		Robolectric.buildService(BugReportService.class, intent).create().get().onHandleIntent(intent);
		// After the successful send the alarm is gone, the log no longer holds the line, and the
		// folder holds one report, so the failed attempt wrote none.
		assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
		assertFalse(String.valueOf(LogFile.I().getData(300)).contains("Map opened"));
		assertEquals(1, reports.getRoot().listFiles().length);
	}
}
