/*
 * Exercises the single-trek home-screen widget under Robolectric: configuring it through
 * SingleTrekWidgetActivity, saving and reloading its per-widget file, a tap that starts
 * SingleTrekWidgetService, and the chain of alarms that follows a load. The widget's views are
 * read back through ShadowAppWidgetManager. Each service intent is run by building the service
 * directly with run, and AsyncTask work is made to run inline so that results are on the widget
 * when idle returns.
 */
package trek.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import core.lib.App;
import core.lib.AppDirectory;
import core.lib.xml.XmlData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.server.StandIns;
import trek.lib.core.notifications.TreKingNotificationChannel;

/** The single-trek widget: placed from its configuration screen, tapped, refreshed and reloaded. */
@RunWith(RobolectricTestRunner.class)
public class SingleTrekWidgetTest {

	private Application mApp;
	private ShadowAppWidgetManager mWidgets;
	/**
	 * A widget freshly created in setUp for each test, with the wdg_single_trek layout.
	 */
	private int mId;

	@Before
	public void setUp() {
		StandIns.start();
		// AsyncTask background work runs on the calling thread, so loads finish before the
		// assertions.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		mApp = RuntimeEnvironment.getApplication();
		mWidgets = shadowOf(AppWidgetManager.getInstance(mApp));
		// Registers a widget of the provider with this layout and returns its id.
		mId = mWidgets.createWidget(SingleTrekWidgetProvider.class, R.layout.wdg_single_trek);
	}

	@Test
	public void demoWidgetPlacedAndTappedShowsPredictions() {
		// The configure intent as a launcher sends it, carrying the widget id.
		Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
				.setClass(mApp, SingleTrekWidgetActivity.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mId);
		SingleTrekWidgetActivity activity = Robolectric.buildActivity(SingleTrekWidgetActivity.class, configure).setup().get();
		idle();
		// Dismisses each dialog fragment the screen shows with its negative button; the test then
		// expects the demo trek to be placed.
		for (Fragment f : activity.getSupportFragmentManager().getFragments())
			((AlertDialog)((DialogFragment)f).getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();

		assertTrue(activity.isFinishing());
		// RESULT_OK from a configuration activity tells the launcher to keep the widget.
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// The per-widget file is named "SingleTrekWidget-" followed by the widget id.
		assertTrue(AppDirectory.I().getFile("SingleTrekWidget-" + mId).exists());
		assertEquals("124 to Navy Pier", text(R.id.tv_trek_name));
		assertEquals(mApp.getString(R.string.tap_to_load_predictions), text(R.id.tv_status));
		View root = mWidgets.getViewFor(mId).findViewById(R.id.rl_single_trek_widget_root);
		assertEquals(204, ((ColorDrawable)root.getBackground()).getAlpha());

		// The tap yields a service start, which run carries out; the service is expected to run in
		// the foreground on the widget channel.
		Service service = run(tap());
		assertEquals(TreKingNotificationChannel.WIDGET.getId(), shadowOf(service).getLastForegroundNotification().getChannelId());
		View widget = mWidgets.getViewFor(mId);
		assertEquals(View.VISIBLE, widget.findViewById(R.id.ll_predictions).getVisibility());
		assertEquals("124", text(R.id.tv_next_route));
		assertTrue(text(R.id.tv_next_prediction).endsWith(" M"));
		// Two predictions are shown after the next one.
		assertEquals(2, ((ViewGroup)widget.findViewById(R.id.ll_predictions_after_next)).getChildCount());
	}

	@Test
	public void widgetFileRoundTripAndDelete() {
		Trek trek = demoTrek();
		// Saved with opacity 0.5f; onUpdate rebuilds the widget from this file, and the background
		// alpha becomes 102.
		assertTrue(SingleTrekWidgetProvider.saveToFile(new SingleTrekWidgetInstance(mId, 0.5f, trek)));

		mWidgets.getAppWidgetProviderFor(mId).onUpdate(mApp, AppWidgetManager.getInstance(mApp), new int[] { mId });
		assertEquals("124 to Navy Pier", text(R.id.tv_trek_name));
		View root = mWidgets.getViewFor(mId).findViewById(R.id.rl_single_trek_widget_root);
		assertEquals(102, ((ColorDrawable)root.getBackground()).getAlpha());
		// The tap intent's bundle carries the instance, so rebuilding from it and comparing the id
		// and trek checks the round trip through the file.
		SingleTrekWidgetInstance loaded = new SingleTrekWidgetInstance(tap().getBundleExtra(SingleTrekWidgetInstance.INTENT_EXTRA_INSTANCE_DATA));
		assertEquals(mId, loaded.getID());
		assertEquals(trek, loaded.getTracker().getTrek());

		// Deleting the widget removes its file.
		mWidgets.getAppWidgetProviderFor(mId).onDeleted(mApp, new int[] { mId });
		assertFalse(AppDirectory.I().getFile("SingleTrekWidget-" + mId).exists());
	}

	@Test
	public void tapLoadsThenTwoRefreshesThenIdle() {
		// Puts the demo trek on the widget at full opacity before the tap.
		new SingleTrekWidgetInstance(mId, 1.0f, demoTrek()).reset(mApp);
		run(tap());

		ShadowAlarmManager alarms = shadowOf((AlarmManager)mApp.getSystemService(Context.ALARM_SERVICE));
		List<String> actions = new ArrayList<String>();
		// Drains the alarm queue: each alarm's saved intent is run through the service, which may
		// schedule the next alarm, until none is left. After the load, the expected chain is two
		// UPDATEs and then a CANCEL.
		for (ShadowAlarmManager.ScheduledAlarm alarm; (alarm = alarms.getNextScheduledAlarm()) != null; ) {
			Intent next = shadowOf(alarm.operation).getSavedIntent();
			actions.add(next.getAction());
			run(next);
		}
		assertEquals(Arrays.asList("UPDATE", "UPDATE", "CANCEL"), actions);
		assertEquals(mApp.getString(R.string.tap_to_load_predictions), text(R.id.tv_status));
		assertNull(alarms.peekNextScheduledAlarm());
	}

	/**
	 * Builds the demo Trek from the app's single_trek_widget_demo XML resource, starting at its
	 * TrekTracker element.
	 */
	private Trek demoTrek() {
		XmlData xml = App.I().getXmlData(R.xml.single_trek_widget_demo);
		xml.skipToElement("TrekTracker");
		return new Trek(xml);
	}

	/** Taps the widget as placed on the home screen and returns the service start it sends. */
	private Intent tap() {
		// Clicks the view built from the widget's current RemoteViews so that its PendingIntent
		// fires; the service start is then taken off the queue.
		mWidgets.getViewFor(mId).findViewById(R.id.rl_single_trek_widget_root).performClick();
		return shadowOf(mApp).getNextStartedService();
	}

	private static Service run(Intent intent) {
		// Builds the service, calls create and then onStartCommand with flags 0 and start id 1,
		// and drains the main looper.
		Service service = Robolectric.buildService(SingleTrekWidgetService.class, intent).create().startCommand(0, 1).get();
		idle();
		return service;
	}

	private String text(int id) {
		// Reads from the widget's latest view, so each call reflects the most recent update.
		return ((TextView)mWidgets.getViewFor(mId).findViewById(id)).getText().toString();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
