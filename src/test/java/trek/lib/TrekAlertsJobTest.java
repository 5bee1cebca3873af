/*
 * Checks arrival alerts and trek watching from the first tap to the notification. The tests open
 * the tracker with TrekTrackerJobTest's helpers and tap menu items and dialog buttons. Robolectric
 * only records the services the app starts, so each test takes the recorded intent and runs it
 * itself: TrekNotificationService through onHandleIntent, TrekWatchService through a
 * ServiceController. The shadow NotificationManager is then read by id, 0 for the arrival alert
 * and 1 for the watch. The shadow AlarmManager's saved PendingIntents show what the next check
 * would carry. setUp must run first so StandIns is up and async tasks run inline.
 */
package trek.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;

import core.lib.Convert;

import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.server.StandIns;
import trek.lib.core.notifications.TreKingNotificationChannel;
import trek.lib.dialogs.AlertMinutesChooserDialog;
import trek.lib.dialogs.FreeVersionDialog;
import trek.lib.hack.TrekActionActivity;

/** Arrival alerts and watching a trek on CTA bus route 66, and the trek action screen. */
@RunWith(RobolectricTestRunner.class)
public class TrekAlertsJobTest {

	/**
	 * Shared by the helpers; the service intents the app starts are popped from its shadow.
	 */
	private android.app.Application mApp;
	/**
	 * Queried through its shadow by notification id, not by tag.
	 */
	private NotificationManager mNotifications;
	/**
	 * Kept by watch() so a later intent, such as the alarm's CANCEL, reaches the same service
	 * instance.
	 */
	private ServiceController<TrekWatchService> mWatch;

	@Before
	public void setUp() {
		// Started before TreKing is read, so the routes, stops and predictions the helpers use
		// come from StandIns.
		StandIns.start();
		// AsyncTask work runs on the thread that starts it, so a load has finished when the tap
		// returns. Its result is still posted to the main looper, which is why each tap is
		// followed by idle().
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		mApp = RuntimeEnvironment.getApplication();
		mNotifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void alertOnANearArrivalNotifiesAndWatchShowsArrivals() throws Exception {
		// The Trek Tracker showing route 66 at a stop whose next bus comes in 2 to 4 minutes.
		TrekTrackerActivity tracker = TrekTrackerJobTest.openFromHome();
		TrekTrackerJobTest.pick(tracker, 1, "66 - Chicago");
		// The stop comes from trek(2, 4), not from a fixed name, so the test works with whichever
		// stop has its next bus 2 to 4 minutes away. pick matches it by equals.
		TrekTrackerJobTest.pick(tracker, 2, trek(2, 4).getStartingStop());

		// alert: the minutes dialog (5 in the free edition), OK starts the notification service.
		menu(tracker, R.id.mi_alert);
		// Commits the dialog fragment's transaction; without it dialog() finds no
		// AlertMinutesChooserDialog.
		idle();
		AlertDialog minutes = (AlertDialog) dialog(tracker, AlertMinutesChooserDialog.class).getDialog();
		minutes.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// This pops the intent that the dialog's OK started. The service is not run by
		// Robolectric, so it is created and given the intent by hand on the next lines.
		Intent alert = shadowOf(mApp).getNextStartedService();
		assertEquals(5, alert.getIntExtra("Time", 0));
		Robolectric.buildService(TrekNotificationService.class).create().get().onHandleIntent(alert);

		// onHandleIntent ran on this thread, so the notification exists here without waiting.
		Notification arriving = shadowOf(mNotifications).getNotification(0);
		assertNotNull("arrival alert", arriving);
		assertEquals(TreKingNotificationChannel.Alert.getId(), arriving.getChannelId());
		String title = arriving.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
		assertTrue(title, title.startsWith("Route 66 Arriv"));
		assertTrue(arriving.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("Train #"));

		// Tapping it opens the trek action screen; its Cancel clears the alert.
		Intent tapped = shadowOf(arriving.contentIntent).getSavedIntent();
		TrekActionActivity actions = Robolectric.buildActivity(TrekActionActivity.class, tapped).setup().get();
		assertEquals("VehicleAlert", tapped.getDataString());
		assertEquals(alertTrekName(alert), ((android.widget.TextView) actions.findViewById(R.id.tv_trek_name)).getText().toString());
		// Cancel only starts the notification service again. That intent is popped and run the
		// same way, and only after that is notification 0 gone.
		actions.findViewById(R.id.btn_cancel).performClick();
		Robolectric.buildService(TrekNotificationService.class).create().get()
				.onHandleIntent(shadowOf(mApp).getNextStartedService());
		assertNull(shadowOf(mNotifications).getNotification(0));

		// watch: the free edition starts it and shows its dialog; the notification lists the arrivals.
		menu(tracker, R.id.mi_watch);
		idle();
		assertNotNull(dialog(tracker, FreeVersionDialog.class));
		// Blocks until notification 1 lists arrivals, because the watch fills its text after it
		// loads.
		Notification watch = watch(shadowOf(mApp).getNextStartedService());
		assertEquals(TreKingNotificationChannel.WATCH.getId(), watch.getChannelId());
		String arrivals = watch.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
		// Three arrivals, the first one "NOW" or minutes with an M, for example "66 : 3M, 66 : 7M,
		// 66 : 12M".
		assertTrue(arrivals, arrivals.matches("66 : (NOW|\\d+M), 66 : \\d+M, 66 : \\d+M"));
		// Index 5 skips the "66 : " prefix and the text runs up to the first comma. For the
		// example above this gives "3M", which maps to drawable watch_3, and "NOW" maps to
		// watch_0.
		String first = arrivals.substring(5, arrivals.indexOf(','));
		assertEquals(mApp.getResources().getIdentifier("watch_" + (first.equals("NOW") ? "0" : first.replace("M", "")),
				"drawable", mApp.getPackageName()), watch.getSmallIcon().getResId());
	}

	@Test
	public void freeWatchEndsAtTheNextMinute() throws Exception {
		// The watch is started directly with an UPDATE intent carrying a tracker for any stop with
		// a bus 0 to 99 minutes away.
		Intent start = new Intent(mApp, TrekWatchService.class).setAction("UPDATE")
				.putExtra("Tracker", new TrekTracker(trek(0, 99)).toBundle());
		watch(start);
		Thread.sleep(200); // the loader re-arms the alarm right after posting
		ShadowAlarmManager alarms = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm next = alarms.getNextScheduledAlarm();
		// In the free edition the next alarm is due within one minute of now.
		assertTrue(next.getTriggerAtMs() - System.currentTimeMillis() <= 60000);
		Intent fired = shadowOf(next.operation).getSavedIntent();
		assertEquals("CANCEL", fired.getAction());

		// startId 2 follows the 1 used in watch(). Afterwards the notification is gone and no
		// alarm is left.
		mWatch.withIntent(fired).startCommand(0, 2);
		assertNull(shadowOf(mNotifications).getNotification(1));
		assertNull(alarms.getNextScheduledAlarm());
	}

	@Test
	public void followsTheChosenOrFirstVehicleAndReArmsWhileItIsFar() {
		Trek trek = trek(0, 99);
		// The stop's next predictions, in the order the tracker returns them; their first two
		// buses are compared below.
		List<Prediction> next = new TrekTracker(trek).loadPredictions(3, 0).getData();
		Ride first = next.get(0).getBus(), second = next.get(1).getBus();

		// The first vehicle is to be ignored: the second is followed.
		Intent ignoring = alertIntent(trek).putParcelableArrayListExtra("VehiclesToIgnore",
				Convert.toBundleList(Collections.singletonList(first)));
		// rearmedFor fails if an alert was posted, and returns the bus the re-armed alarm follows.
		assertEquals(second, rearmedFor(ignoring));

		// A chosen vehicle is followed though another comes first.
		Intent chosen = alertIntent(trek).putExtra("SpecificVehicle", true).putExtra("Bus", second.toBundle());
		// SpecificVehicle with a Bus bundle chooses that bus, so the result is again the second
		// one.
		assertEquals(second, rearmedFor(chosen));
	}

	@Test
	public void freeEditionKeepsFiveMinutes() {
		TrekActionActivity actions = Robolectric.buildActivity(TrekActionActivity.class,
				TrekActionActivity.getIntent(mApp, "Watch", new TrekTracker(trek(0, 99)),
						new Intent(mApp, TrekWatchService.class), "Stop Watching")).setup().get();
		// The action screen was opened for a watch; its arrival-alert button opens the minutes
		// chooser.
		actions.findViewById(R.id.btn_set_arrival_alert).performClick();
		idle();
		AlertMinutesChooserDialog chooser = dialog(actions, AlertMinutesChooserDialog.class);
		AlertDialog dialog = (AlertDialog) chooser.getDialog();
		SeekBar minutes = dialog.findViewById(core.lib.R.id.sb_sliding_number_picker);
		// One step up from 5. The free edition leaves the picker at 5 and adds a
		// FreeVersionDialog.
		dialog.findViewById(core.lib.R.id.iv_sliding_number_picker_inc).performClick();
		idle();
		assertEquals(5, minutes.getProgress());
		boolean limited = false;
		// The limit dialog is a child of the chooser fragment, so it is looked for in the
		// chooser's child manager, not the activity's.
		for (Fragment f : chooser.getChildFragmentManager().getFragments())
			limited |= f instanceof FreeVersionDialog;
		assertTrue("free-version dialog", limited);

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// OK still sends 5 minutes.
		assertEquals(5, shadowOf(mApp).getNextStartedService().getIntExtra("Time", 0));
	}

	/** A route 66 trek at the first stop whose next bus comes in from..to minutes. */
	private static Trek trek(int from, int to) {
		TransitSystem buses = TreKing.I().getSelectedCity().getSystem("CTA Buses");
		Route chicago = buses.getRoutes().getData().get(1);
		// The stops are scanned in list order, and the first one whose first prediction falls in
		// from..to, bounds included, is taken. With trek(2, 4), a stop whose bus is 1 minute away
		// is skipped and one at 3 is taken.
		for (Stop stop : buses.getStops(chicago, null).getData()) {
			List<Prediction> p = buses.getPredictions(chicago, stop, null, 1, 0, false).getData();
			if (!p.isEmpty() && p.get(0).getMinutes() >= from && p.get(0).getMinutes() <= to)
				return new Trek("66 @ " + stop, chicago, null, stop, false);
		}
		// The failure names the range so a data change is easy to spot.
		throw new AssertionError("no stop of route 66 with a bus in " + from + ".." + to + " minutes");
	}

	private static String alertTrekName(Intent alert) {
		// The alert's name is read back from the intent's Trek bundle, so it can be compared with
		// the action screen's title.
		return new Trek(alert.getBundleExtra("Trek")).getName();
	}

	/**
	 * Time 1 is what rearmedFor expects to find again in the re-armed intent.
	 */
	private Intent alertIntent(Trek trek) {
		return new Intent(mApp, TrekNotificationService.class).setAction("UPDATE")
				.putExtra("Trek", trek.toBundle()).putExtra("Time", 1);
	}

	/** Runs one check of the alert service; returns the vehicle its re-armed alarm carries on. */
	private Ride rearmedFor(Intent intent) {
		Robolectric.buildService(TrekNotificationService.class).create().get().onHandleIntent(intent);
		assertNull("no alert yet", shadowOf(mNotifications).getNotification(0));
		ShadowAlarmManager.ScheduledAlarm alarm =
				shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		Intent again = shadowOf(alarm.operation).getSavedIntent();
		// FoundVehicle marks that the service has settled on a bus to follow.
		assertTrue(again.getBooleanExtra("FoundVehicle", false));
		assertEquals(1, again.getIntExtra("Time", 0));
		// A re-armed check is more than a minute ahead, unlike the free watch's cancel alarm.
		assertTrue(alarm.getTriggerAtMs() - System.currentTimeMillis() > 60000);
		// Rebuilt from its bundle; the caller compares it with equals.
		return new Ride(again.getBundleExtra("Bus"));
	}

	/** Starts the watch service with the intent and waits for its notification to list arrivals. */
	private Notification watch(Intent start) throws InterruptedException {
		// startId 1. The controller is stored in mWatch for later commands.
		mWatch = Robolectric.buildService(TrekWatchService.class, start).create().startCommand(0, 1);
		// Polls up to 200 times at 50 ms, about ten seconds. The first notification may not list
		// arrivals yet, that is, its text does not start with "66 :".
		for (int i = 0; i < 200; i++) {
			Notification n = shadowOf(mNotifications).getNotification(1);
			if (n != null && n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("66 :"))
				return n;
			Thread.sleep(50);
		}
		// After the timeout, the failure message shows the last notification's extras, or null if
		// there was none.
		Notification n = shadowOf(mNotifications).getNotification(1);
		throw new AssertionError("no watch notification with arrivals: " + (n == null ? null : n.extras));
	}

	private static <T extends Fragment> T dialog(androidx.fragment.app.FragmentActivity activity, Class<T> type) {
		// The first fragment of the type in the activity's support manager. Fails rather than
		// returning null.
		for (Fragment f : activity.getSupportFragmentManager().getFragments())
			if (type.isInstance(f)) return type.cast(f);
		throw new AssertionError("no " + type.getSimpleName());
	}

	/** Taps an item of the activity's options menu. */
	private static void menu(android.app.Activity activity, int id) {
		// Uses the menu that Robolectric recorded for the activity; a hidden item fails here
		// instead of being selected.
		android.view.MenuItem item = shadowOf(activity).getOptionsMenu().findItem(id);
		assertTrue(item.isVisible());
		// FEATURE_OPTIONS_PANEL takes the same path as a real tap, through onOptionsItemSelected.
		activity.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, item);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
