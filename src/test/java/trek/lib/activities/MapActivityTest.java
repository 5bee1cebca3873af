package trek.lib.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.server.StandIns;
import trek.lib.R;
import trek.lib.Stop;
import trek.lib.TreKing;
import trek.lib.Trek;
import trek.lib.TrekTracker;

@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {

	static void settle() throws Exception {
		for (int i = 0; i < 40; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100); }
	}

	@Test
	public void trackedStop() throws Exception {
		StandIns.start();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		settle();
		Stop stop = TreKing.I().getSelectedCity().getSystem("Metra").getStopByID("DAVIS");
		System.out.println("stop " + stop + " " + stop.getRoutes());
		MapActivity.start(home, new TrekTracker(new Trek(stop)), 0);
		Intent started = shadowOf(home).getNextStartedActivity();
		ActivityController<MapActivity> c = Robolectric.buildActivity(MapActivity.class, started).setup();
		MapActivity map = c.get();
		settle();
		com.google.android.gms.maps.SupportMapFragment f = (com.google.android.gms.maps.SupportMapFragment)map.getSupportFragmentManager().findFragmentById(R.id.map);
		java.lang.reflect.Field fm = f.getClass().getDeclaredField("mMap"); fm.setAccessible(true);
		GoogleMap gm = (GoogleMap)fm.get(f);
		for (Marker m : gm.getMarkers()) System.out.println("marker " + m.getTitle() + " " + m.getSnippet() + " " + m.getPosition());
		for (Polyline p : gm.getPolylines()) System.out.println("poly " + p.getPoints().size());
		System.out.println("camera " + gm.getCameraPosition());
	}
}
