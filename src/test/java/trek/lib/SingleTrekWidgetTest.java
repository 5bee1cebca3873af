package trek.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import core.lib.AppDirectory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.server.StandIns;

@RunWith(RobolectricTestRunner.class)
public class SingleTrekWidgetTest {

	private Application mApp;
	private AppWidgetManager mManager;

	@Before
	public void setUp() {
		StandIns.start();
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
		mApp = RuntimeEnvironment.getApplication();
		mManager = AppWidgetManager.getInstance(mApp);
	}

	@Test
	public void demoWidgetPlacedAndTappedShowsPredictions() {
		ShadowAppWidgetManager widgets = shadowOf(mManager);
		int id = widgets.createWidget(SingleTrekWidgetProvider.class, R.layout.wdg_single_trek);

		Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
				.setClass(mApp, SingleTrekWidgetActivity.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		ActivityController<SingleTrekWidgetActivity> controller = Robolectric.buildActivity(SingleTrekWidgetActivity.class, configure).setup();
		SingleTrekWidgetActivity activity = controller.get();
		idle();
		DialogFragment demo = null;
		for (Fragment f : activity.getSupportFragmentManager().getFragments())
			if (f instanceof DialogFragment)
				demo = (DialogFragment)f;
		assertNotNull(demo);
		((AlertDialog)demo.getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();

		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertTrue(AppDirectory.I().getFile("SingleTrekWidget-" + id).exists());
		View widget = widgets.getViewFor(id);
		assertEquals("124 to Navy Pier", text(widget, R.id.tv_trek_name));
		assertEquals(mApp.getString(R.string.tap_to_load_predictions), text(widget, R.id.tv_status));

		widget.findViewById(R.id.rl_single_trek_widget_root).performClick();
		Intent tap = shadowOf(mApp).getNextStartedService();
		assertNotNull(tap);
		Robolectric.buildService(SingleTrekWidgetService.class, tap).create().startCommand(0, 1);
		idle();

		widget = widgets.getViewFor(id);
		System.out.println("status " + text(widget, R.id.tv_status) + " next " + text(widget, R.id.tv_next_route) + " " + text(widget, R.id.tv_next_prediction));
		ViewGroup rows = widget.findViewById(R.id.ll_predictions_after_next);
		System.out.println("rows " + rows.getChildCount());
		ShadowAlarmManager alarms = shadowOf((AlarmManager)mApp.getSystemService(Context.ALARM_SERVICE));
		for (int i = 0; i < 4; i++) {
			ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
			if (alarm == null) { System.out.println("no alarm"); break; }
			Intent next = shadowOf(alarm.operation).getSavedIntent();
			System.out.println("alarm " + next.getAction() + " count " + next.getBundleExtra("InstanceData").getInt("RefreshCount"));
			Robolectric.buildService(SingleTrekWidgetService.class, next).create().startCommand(0, 1);
			idle();
			widget = widgets.getViewFor(id);
			System.out.println("status " + text(widget, R.id.tv_status) + " vis " + widget.findViewById(R.id.tv_status).getVisibility());
		}
	}

	private static String text(View root, int id) {
		return ((TextView)root.findViewById(id)).getText().toString();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
