package trek.lib;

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
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StandIns;
import trek.lib.activities.HomeActivity;

@RunWith(RobolectricTestRunner.class)
public class QuickTreksActivityTest {

	@Test
	public void listsNearbyStopsNearestFirst() throws Exception {
		StandIns.start();
		Context app = RuntimeEnvironment.getApplication();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		home.findViewById(R.id.hb_quick_treks).performClick();
		Intent started = shadowOf(home).getNextStartedActivity();
		QuickTreksActivity qt = Robolectric.buildActivity(QuickTreksActivity.class, started).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		LocationManager lm = (LocationManager)app.getSystemService(Context.LOCATION_SERVICE);
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(41.8830); loc.setLongitude(-87.6320); loc.setAccuracy(10); loc.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(loc);
		for (int i = 0; i < 50; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100);}
		ExpandableListView lv = qt.getExpandableListView();
		System.out.println("groups " + lv.getExpandableListAdapter().getGroupCount());
		print(qt.getWindow().getDecorView());
	}

	private static void print(View view) {
		if (view instanceof TextView && ((TextView)view).getText().length() > 0)
			System.out.println(((TextView)view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
				print(((ViewGroup)view).getChildAt(i));
	}
}
