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
		System.setProperty("stubs.clock", "2026-06-03T12:15:00-05:00");
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		settle();
		Stop stop = TreKing.I().getSelectedCity().getSystem("Metra").getStopByID("CLYBOURN");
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
		android.view.Menu menu = find(map.getWindow().getDecorView()).getMenu();
		System.out.println("menu " + menu);
		MapRoutesActionProvider rp = (MapRoutesActionProvider)androidx.core.view.MenuItemCompat.getActionProvider(menu.findItem(R.id.mi_map_routes));
		android.view.View btn = menu.findItem(R.id.mi_map_routes).getActionView();
		System.out.println("btn " + btn);
		btn.performClick();
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_add_route).performClick();
		settle();
		for (Marker m : gm.getMarkers()) System.out.println("marker " + m.getTitle() + " " + m.getSnippet() + " " + m.getPosition());
		for (Polyline p : gm.getPolylines()) System.out.println("poly " + p.getPoints().size());
		System.out.println("camera " + gm.getCameraPosition());
		System.clearProperty("stubs.clock");
	}

	@Test
	public void fromHome() throws Exception {
		StandIns.start();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		settle();
		home.findViewById(R.id.hb_map).performClick();
		Intent started = shadowOf(home).getNextStartedActivity();
		ActivityController<MapActivity> c = Robolectric.buildActivity(MapActivity.class, started).setup();
		MapActivity map = c.get();
		settle();
		System.out.println("perm " + shadowOf(map).getLastRequestedPermission());
		com.google.android.gms.maps.SupportMapFragment f = (com.google.android.gms.maps.SupportMapFragment)map.getSupportFragmentManager().findFragmentById(R.id.map);
		java.lang.reflect.Field fm = f.getClass().getDeclaredField("mMap"); fm.setAccessible(true);
		GoogleMap gm = (GoogleMap)fm.get(f);
		System.out.println("camera " + gm.getCameraPosition());
		gm.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(new com.google.android.gms.maps.model.LatLng(41.8833, -87.6323), 15));
		android.view.Menu menu = find(map.getWindow().getDecorView()).getMenu();
		android.view.View btn = menu.findItem(R.id.mi_map_stops).getActionView();
		btn.performClick();
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_map_ap_stops_find_stops).performClick();
		settle();
		System.out.println("toast " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		for (Marker m : gm.getMarkers()) System.out.println("marker " + m.getTitle() + " " + m.getSnippet() + " " + m.getPosition());
		System.out.println("camera " + gm.getCameraPosition());
		Marker m = gm.getMarkers().get(0);
		gm.clickMarker(m);
		gm.clickInfoWindow(m);
		settle();
		StartAppPrint.print(gm.getInfoWindowView());
		map.onOptionsItemSelected(menu.findItem(R.id.mi_map_refresh));
		settle();
		System.out.println("frags " + map.getSupportFragmentManager().getFragments());
		c.recreate();
		settle();
		map = c.get();
		f = (com.google.android.gms.maps.SupportMapFragment)map.getSupportFragmentManager().findFragmentById(R.id.map);
		gm = (GoogleMap)fm.get(f);
		for (Marker mm : gm.getMarkers()) System.out.println("marker " + mm.getTitle() + " " + mm.getSnippet() + " " + mm.getPosition());
		c.pause().stop().destroy();
		System.out.println("saved " + trek.lib.data.TreKingAppSettings.I().getMapCameraPosition());
	}

	static class StartAppPrint {
		static void print(android.view.View view) {
			if (view == null) { System.out.println("null view"); return; }
			if (view instanceof android.widget.TextView && ((android.widget.TextView)view).getText().length() > 0)
				System.out.println("  " + ((android.widget.TextView)view).getText());
			if (view instanceof android.view.ViewGroup)
				for (int i = 0; i < ((android.view.ViewGroup)view).getChildCount(); i++)
					print(((android.view.ViewGroup)view).getChildAt(i));
		}
	}

	static androidx.appcompat.widget.ActionMenuView find(android.view.View v) {
		if (v instanceof androidx.appcompat.widget.ActionMenuView) return (androidx.appcompat.widget.ActionMenuView)v;
		if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup)v).getChildCount(); i++) { androidx.appcompat.widget.ActionMenuView a = find(((android.view.ViewGroup)v).getChildAt(i)); if (a != null) return a; }
		return null;
	}
}
