/*
 * Checks that ExceptionHandler, given a crash, passes the exception on to the default handler in
 * place when it was created, logs the message, sets the crash flag, and schedules a silent
 * BugReportService report by alarm about ten seconds later.
 */
package trek.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import core.lib.data.AppSettings;
import core.lib.log.LogFile;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class ExceptionHandlerTest {

	@Test
	public void uncaughtExceptionMarksTheCrashAndSchedulesASilentReport() {
		Context app = RuntimeEnvironment.getApplication();
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		List<Throwable> handedOn = new ArrayList<>();
		// Installed before the ExceptionHandler is built, so this recording handler is the one it
		// passes crashes on to.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
		ExceptionHandler handler = new ExceptionHandler(app);
		try {
			IllegalStateException crash = new IllegalStateException("Tracker lost its stop");
			long before = System.currentTimeMillis();
			handler.uncaughtException(Thread.currentThread(), crash);

			assertEquals(List.of(crash), handedOn);
			assertTrue(LogFile.I().getData(300).toString().contains("Tracker lost its stop"));
			assertTrue(AppSettings.I().didAppCrash());
			// didAppCrash reads the flag and clears it: true on the first call, false on the
			// second.
			assertFalse(AppSettings.I().didAppCrash());

			ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
			assertEquals(AlarmManager.RTC, alarm.getType());
			// The exact crash moment is unknown, so the trigger is bounded by the clock before and
			// after the call, each plus ten seconds.
			assertTrue(alarm.getTriggerAtMs() >= before + 10000 && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 10000);
			Intent report = shadowOf(alarm.operation).getSavedIntent();
			assertEquals(BugReportService.class.getName(), report.getComponent().getClassName());
			assertTrue(report.getBooleanExtra("Silent", false));
			// The description starts with an UNHANDLED EXCEPTION heading and a blank line.
			assertTrue(report.getStringExtra("Description").startsWith("UNHANDLED EXCEPTION\n\n"));
		} finally {
			// Both restores run even when an assertion fails, so later tests get back the original
			// default handler.
			handler.resetDefaultHandler();
			Thread.setDefaultUncaughtExceptionHandler(previous);
		}
	}
}
