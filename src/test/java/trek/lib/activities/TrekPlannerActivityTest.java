package trek.lib.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StandIns;
import trek.lib.R;

@RunWith(RobolectricTestRunner.class)
public class TrekPlannerActivityTest {

	@Test
	public void explore() throws Exception {
		StandIns.start();
		Context app = RuntimeEnvironment.getApplication();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		home.findViewById(R.id.hb_trek_planner).performClick();
		Intent started = shadowOf(home).getNextStartedActivity();
		org.robolectric.android.controller.ActivityController<TrekPlannerActivity> tpc = Robolectric.buildActivity(TrekPlannerActivity.class, started).setup(); TrekPlannerActivity tp = tpc.get();
		shadowOf(Looper.getMainLooper()).idle();
		for (Fragment f : tp.getSupportFragmentManager().getFragments()) System.out.println("FRAG " + f);
		print(tp.getWindow().getDecorView());
		SavedQueriesFragment sq = null;
		for (Fragment f : tp.getSupportFragmentManager().getFragments()) if (f instanceof SavedQueriesFragment) sq = (SavedQueriesFragment)f;
		ListView lv = sq.getListView();
		System.out.println("count " + lv.getAdapter().getCount());
		shadowOf(lv).performItemClick(1);
		shadowOf(Looper.getMainLooper()).idle();
		LocationManager lm = (LocationManager)app.getSystemService(Context.LOCATION_SERVICE);
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(41.8830); loc.setLongitude(-87.6320); loc.setAccuracy(10); loc.setTime(System.currentTimeMillis());
		Intent res = null;
		for (int i = 0; i < 100 && res == null; i++) {
			shadowOf(lm).simulateLocation(loc);
			shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100);
			res = shadowOf(tp).getNextStartedActivity();
		}
		System.out.println("RES " + res);
		for (Fragment f : tp.getSupportFragmentManager().getFragments()) System.out.println("FRAG " + f + " " + f.getArguments());
		TrekPlannerResultsActivity ra = Robolectric.buildActivity(TrekPlannerResultsActivity.class, res).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		print(ra.getWindow().getDecorView());
		ListView rl = ra.findViewById(android.R.id.list);
		shadowOf(rl).populateItems();
		shadowOf(rl).performItemClick(0);
		Intent di = shadowOf(ra).getNextStartedActivity();
		DirectionsActivity da = Robolectric.buildActivity(DirectionsActivity.class, di).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println(di.getDataString());
		da.onOptionsItemSelected(shadowOf(da).getOptionsMenu().findItem(R.id.mi_directions_save));
		shadowOf(Looper.getMainLooper()).idle();
		core.lib.dialogs.EditTextDialog d = (core.lib.dialogs.EditTextDialog)da.getSupportFragmentManager().getFragments().get(0);
		android.app.AlertDialog ad = (android.app.AlertDialog)d.getDialog();
		((android.widget.EditText)ad.findViewById(android.R.id.edit)).setText("To the pier");
		ad.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("saved " + trek.lib.hack.SavedDirections.I().count() + " " + trek.lib.hack.SavedDirections.I().get(0));
		System.out.println("menu " + shadowOf(da).getOptionsMenu().findItem(R.id.mi_directions_save));
		ra.onOptionsItemSelected(shadowOf(ra).getOptionsMenu().findItem(R.id.mi_save_query));
		shadowOf(Looper.getMainLooper()).idle();
		for (Fragment f : ra.getSupportFragmentManager().getFragments()) System.out.println("FRAG " + f);
	}

	static void print(View view) {
		if (view instanceof TextView && ((TextView)view).getText().length() > 0)
			System.out.println(view.getClass().getSimpleName() + ": " + ((TextView)view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
				print(((ViewGroup)view).getChildAt(i));
	}
}
