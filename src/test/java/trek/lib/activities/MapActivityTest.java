/*
 * Checks the map screen through the GoogleMap that its SupportMapFragment hands out, reading back
 * markers, polylines, the camera and info windows. open builds MapActivity from the intent that
 * the home screen last started. map fetches the GoogleMap through getMapAsync. The panels are
 * reached through the ActionMenuView in the decor view: tapping an item's action view opens its
 * popup, and the item's ActionProvider allows addStops or addRoutePaths to be called directly.
 * Loads that run in the background are awaited with waitFor. The last test follows the location
 * permission request and what is saved on destroy.
 */
package trek.lib.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.widget.ActionMenuView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import core.lib.dialogs.MessageDialog;

import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StandIns;
import trek.lib.PredictionView;
import trek.lib.R;
import trek.lib.Route;
import trek.lib.RoutePath;
import trek.lib.Stop;
import trek.lib.TransitSystem;
import trek.lib.TreKing;
import trek.lib.Trek;
import trek.lib.TrekTracker;
import trek.lib.data.TreKingAppSettings;
import trek.lib.dialogs.FreeVersionDialog;

@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {

	/**
	 * Every test starts the map from this home screen, so open() can read the intent it started.
	 */
	private HomeActivity mHome;

	@Before
	public void setUp() {
		// StandIns must be up before the home screen loads its systems.
		StandIns.start();
		mHome = Robolectric.buildActivity(HomeActivity.class).setup().get();
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Up to 300 rounds of 50 ms, about fifteen seconds. The idle after the loop runs whatever
		// the last round posted, so views are up to date when the caller asserts.
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static ActivityController<MapActivity> open(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Fails fast if the last start was not the map.
		assertEquals(MapActivity.class.getName(), intent.getComponent().getClassName());
		// setup() runs the activity through resume, so the map fragment exists.
		ActivityController<MapActivity> c = Robolectric.buildActivity(MapActivity.class, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return c;
	}

	private static GoogleMap map(MapActivity activity) {
		// A one-element array, because the callback cannot assign a local variable. The idle lets
		// the callback run before the value is read.
		GoogleMap[] map = new GoogleMap[1];
		((SupportMapFragment)activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
		shadowOf(Looper.getMainLooper()).idle();
		return map[0];
	}

	private static ActionMenuView actionMenu(View view) {
		// A depth-first search returning the first ActionMenuView found, or null when the tree has
		// none.
		if (view instanceof ActionMenuView)
			return (ActionMenuView)view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup)view).getChildCount(); i++) {
			ActionMenuView found = actionMenu(((ViewGroup)view).getChildAt(i));
			if (found != null)
				return found;
		}
		return null;
	}

	/** Taps an action-bar panel's button and returns the popup it opens. */
	private static View openPanel(MapActivity activity, int itemId) {
		// The panel's button is the item's action view. Its click opens a popup, which is the
		// latest popup window the application's shadow recorded.
		actionMenu(activity.getWindow().getDecorView()).getMenu().findItem(itemId).getActionView().performClick();
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	@SuppressWarnings("unchecked")
	private static <T> T provider(MapActivity activity, int itemId) {
		Menu menu = actionMenu(activity.getWindow().getDecorView()).getMenu();
		return (T)MenuItemCompat.getActionProvider(menu.findItem(itemId));
	}

	private static boolean shows(MapActivity activity, Class<?> dialog) {
		return activity.getSupportFragmentManager().getFragments().stream().anyMatch(dialog::isInstance);
	}

	private static Marker markerWithSnippet(GoogleMap map, String prefix) {
		// The first marker whose snippet starts with the prefix, or null. Callers use it both to
		// wait for a marker and to fetch it.
		return map.getMarkers().stream().filter(m -> m.getSnippet() != null && m.getSnippet().startsWith(prefix)).findFirst().orElse(null);
	}

	@Test
	public void mapOfATrackedStopShowsItsRideAndARoute() throws Exception {
		// Midday, when Metra's trains run; an inbound train is on its way to Clybourn.
		System.setProperty("stubs.clock", "2026-06-03T12:15:00-05:00");
		// The clock property is cleared in finally so the other tests never see it.
		try {
			Stop clybourn = TreKing.I().getSelectedCity().getSystem("Metra").getStopByID("CLYBOURN");
			// start only starts the activity from mHome; open then pops that intent and builds
			// MapActivity from it.
			MapActivity.start(mHome, new TrekTracker(new Trek(clybourn)), 0);
			MapActivity activity = open(mHome).get();
			GoogleMap map = map(activity);
			// The train's marker appears only after its position has loaded.
			waitFor(() -> markerWithSnippet(map, "Train #") != null);

			Marker stop = markerWithSnippet(map, "Clybourn");
			assertEquals(clybourn.getLocation().getPoint(), stop.getPosition());
			assertTrue("stop tracked, its info window open", stop.isInfoWindowShown());
			assertTrue(shows(activity, FreeVersionDialog.class));
			Marker train = markerWithSnippet(map, "Train #");
			// Exactly one train is drawn for the tracked stop.
			assertEquals(1, map.getMarkers().stream().filter(m -> m.getSnippet() != null && m.getSnippet().startsWith("Train #")).count());
			LatLngBounds visible = map.getProjection().getVisibleRegion().latLngBounds;
			// The camera is framed so the train and the stop are both in view.
			assertTrue(visible.contains(train.getPosition()) && visible.contains(stop.getPosition()));

			// Routes: the free edition's demo draws the first route of the first system.
			openPanel(activity, R.id.mi_map_routes).findViewById(R.id.btn_add_route).performClick();
			// The route's path is drawn after it loads.
			waitFor(() -> !map.getPolylines().isEmpty());
			assertEquals(1, map.getPolylines().size());
			assertEquals(7, map.getPolylines().get(0).getPoints().size());
		} finally {
			System.clearProperty("stubs.clock");
		}
	}

	@Test
	public void findStopsSearchesTheVisibleRegion() throws Exception {
		mHome.findViewById(R.id.hb_map).performClick();
		MapActivity activity = open(mHome).get();
		GoogleMap map = map(activity);
		// Starts at zoom 14, so the check below shows the search zoomed in first.
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(41.8833, -87.6300), 14));

		openPanel(activity, R.id.mi_map_stops).findViewById(R.id.btn_map_ap_stops_find_stops).performClick();
		waitFor(() -> !map.getMarkers().isEmpty());
		// Zoomed in to 16 first, then the visible region searched: the free edition keeps one stop
		// of each CTA system.
		assertEquals(16f, map.getCameraPosition().zoom, 0);
		LatLngBounds visible = map.getProjection().getVisibleRegion().latLngBounds;
		assertEquals(2, map.getMarkers().size());
		for (Marker m : map.getMarkers())
			assertTrue(visible.contains(m.getPosition()));
		// The toast gives the counts from addStops: new stops, then stops shown again.
		assertEquals("Found 2 stops (2 new, 0 shown again)", ShadowToast.getTextOfLatestToast());
		assertTrue(shows(activity, FreeVersionDialog.class));
		// Refresh in the free edition only tells of the full version.
		long dialogs = activity.getSupportFragmentManager().getFragments().stream().filter(FreeVersionDialog.class::isInstance).count();
		activity.onOptionsItemSelected(actionMenu(activity.getWindow().getDecorView()).getMenu().findItem(R.id.mi_map_refresh));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(dialogs + 1, activity.getSupportFragmentManager().getFragments().stream().filter(FreeVersionDialog.class::isInstance).count());

		// A stop's info window starts tracking it; its predictions show in the window.
		Marker stop = map.getMarkers().get(0);
		// A marker click opens its info window, and a click on the window starts tracking the
		// stop.
		map.clickMarker(stop);
		map.clickInfoWindow(stop);
		waitFor(() -> predictionsIn(map.getInfoWindowView()) > 0);
		assertTrue(predictionsIn(map.getInfoWindowView()) > 0);
	}

	private static int predictionsIn(View window) {
		// Counts only direct PredictionView children; the info window is taken to be a ViewGroup.
		int n = 0;
		for (int i = 0; i < ((ViewGroup)window).getChildCount(); i++)
			n += ((ViewGroup)window).getChildAt(i) instanceof PredictionView ? 1 : 0;
		return n;
	}

	@Test
	public void stopsPanelAddsShowsAgainAndClears() throws Exception {
		mHome.findViewById(R.id.hb_map).performClick();
		MapActivity activity = open(mHome).get();
		GoogleMap map = map(activity);
		MapStopsActionProvider stops = provider(activity, R.id.mi_map_stops);
		TransitSystem buses = TreKing.I().getSelectedCity().getSystem("CTA Buses");
		List<Stop> two = Arrays.asList(buses.getStopByID("1550"), buses.getStopByID("1551"));

		// The result is {new, shown again}. Both stops are new on the first call, so it returns
		// {2, 0}.
		assertArrayEquals(new int[] { 2, 0 }, stops.addStops(two));
		assertEquals(2, map.getMarkers().size());
		ListView list = openPanel(activity, R.id.mi_map_stops).findViewById(R.id.lv_map_ap_stops);
		assertEquals(3, list.getAdapter().getCount()); // the system's row, then its stops

		// Hidden from the list, then found again: counted as shown again, not as new.
		View row = list.getAdapter().getView(1, null, list);
		// Unchecking hides the marker but keeps it on the map, so one of the two stays visible.
		row.findViewById(R.id.cb_maps_ap_stops_show_stop).performClick();
		assertEquals(1, map.getMarkers().stream().filter(Marker::isVisible).count());
		// One stop was hidden and is now shown again. The other was already visible and counts as
		// neither, which gives {0, 1}.
		assertArrayEquals(new int[] { 0, 1 }, stops.addStops(two));
		assertEquals(2, map.getMarkers().stream().filter(Marker::isVisible).count());

		// Clearing removes the marker and the row: the list drops from 3 entries to 2.
		list.getAdapter().getView(1, null, list).findViewById(R.id.iv_map_ap_stops_clear_stop).performClick();
		assertEquals(1, map.getMarkers().size());
		assertEquals(2, list.getAdapter().getCount());

		// "Clear all" from the menu empties the panel and the map, here while the stop's
		// predictions load.
		map.clickMarker(map.getMarkers().get(0));
		map.clickInfoWindow(map.getMarkers().get(0));
		activity.onOptionsItemSelected(actionMenu(activity.getWindow().getDecorView()).getMenu().findItem(R.id.mi_map_clear_all));
		assertTrue(map.getMarkers().isEmpty());
		assertEquals(0, list.getAdapter().getCount());

		// Loads run in turn, so a stop tracked next gets its predictions after the cleared one's
		// answer was dropped.
		stops.addStops(two);
		map.clickMarker(map.getMarkers().get(0));
		map.clickInfoWindow(map.getMarkers().get(0));
		// The newly tracked stop still gets predictions after the cleared one's answer was
		// dropped.
		waitFor(() -> predictionsIn(map.getInfoWindowView()) > 0);
		assertTrue(predictionsIn(map.getInfoWindowView()) > 0);
	}

	@Test
	public void routePathsAreDrawnOneAtATime() throws Exception {
		mHome.findViewById(R.id.hb_map).performClick();
		ActivityController<MapActivity> c = open(mHome);
		MapActivity activity = c.get();
		GoogleMap map = map(activity);
		MapRoutesActionProvider routes = provider(activity, R.id.mi_map_routes);
		TransitSystem buses = TreKing.I().getSelectedCity().getSystem("CTA Buses");
		// Route 124, found among the routes serving stop 1550.
		Route route = buses.getStopByID("1550").getRoutes().stream().filter(r -> r.getID().equals("124")).findFirst().get();
		List<RoutePath> paths = buses.getRoutePaths(route); // from RoutePaths.aspx, one per direction
		assertEquals(2, paths.size());

		// One polyline follows, so only the first path is drawn at this point.
		routes.addRoutePaths(route, paths, true);
		assertTrue(routes.isRouteLoaded(route));
		assertEquals(1, map.getPolylines().size());
		Polyline east = map.getPolylines().get(0);
		// The polyline has as many points as the first segment of path 0.
		assertEquals(paths.get(0).getPoints(0).size(), east.getPoints().size());
		assertEquals(Color.BLACK, east.getColor()); // the route has no colour
		LatLngBounds visible = map.getProjection().getVisibleRegion().latLngBounds;
		for (LatLng p : east.getPoints())
			assertTrue(visible.contains(p));

		// The route's row lists both paths: picking the other one replaces the drawn path, picking
		// it again hides it.
		ListView list = openPanel(activity, R.id.mi_map_routes).findViewById(R.id.lv_map_ap_routes);
		assertEquals(3, list.getAdapter().getCount()); // system, route, its paths
		// Row 2 holds one child per path; child 1 is the second path.
		ViewGroup pathRows = (ViewGroup)list.getAdapter().getView(2, null, list);
		pathRows.getChildAt(1).findViewById(R.id.tv_ap_map_route_path_name).performClick();
		assertEquals(1, map.getPolylines().size());
		// The drawn line now begins at the second path's first point, so it replaced the first
		// line.
		assertEquals(paths.get(1).getPoints(0).get(0).getPoint(), map.getPolylines().get(0).getPoints().get(0));

		// A rotation draws the chosen path again, and its row still toggles it.
		c.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		activity = c.get();
		map = map(activity);
		routes = provider(activity, R.id.mi_map_routes);
		assertEquals(1, map.getPolylines().size());
		assertEquals(paths.get(1).getPoints(0).get(0).getPoint(), map.getPolylines().get(0).getPoints().get(0));
		list = openPanel(activity, R.id.mi_map_routes).findViewById(R.id.lv_map_ap_routes);
		pathRows = (ViewGroup)list.getAdapter().getView(2, null, list);
		// Tapping the path that is drawn hides it.
		pathRows.getChildAt(1).findViewById(R.id.tv_ap_map_route_path_name).performClick();
		assertTrue(map.getPolylines().isEmpty());

		// Clearing the route's row unloads the whole route, not just its drawn path.
		list.getAdapter().getView(1, null, list).findViewById(R.id.iv_map_ap_routes_clear_route).performClick();
		assertFalse(routes.isRouteLoaded(route));
	}

	/** Answers the pending permission request as the system would. */
	private static void answer(Activity activity, int result) {
		// The permission request is recorded as a started activity with the REQUEST_PERMISSIONS
		// action.
		Intent request = shadowOf(activity).getNextStartedActivity();
		assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", request.getAction());
		// The answer is built with the extras that this action's result carries: the names asked
		// for and one result per name.
		Intent data = new Intent()
			.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] { Manifest.permission.ACCESS_FINE_LOCATION })
			.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] { result });
		// Delivered as that request's activity result, then the looper is idled so the activity
		// reacts.
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, data);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void clickOk(DialogFragment dialog) {
		((AlertDialog)dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void myLocationAsksPermissionAndOtherDialogsDoNotRunItsActions() throws Exception {
		mHome.findViewById(R.id.hb_map).performClick();
		ActivityController<MapActivity> c = open(mHome);
		MapActivity activity = c.get();
		GoogleMap map = map(activity);
		// My location is on by default, so the ready map asks for the permission. An interrupted
		// request comes back empty and changes nothing; the toggle asks again.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		assertFalse(map.isMyLocationEnabled());
		// The toggle asks for the permission again after the cancelled request.
		activity.onOptionsItemSelected(actionMenu(activity.getWindow().getDecorView()).getMenu().findItem(R.id.mi_map_my_location_toggle));
		answer(activity, PackageManager.PERMISSION_DENIED);
		// The denial dialog is found by its tag. Each permission dialog has its own tag, which is
		// how an unrelated dialog is told apart.
		MessageDialog denied = (MessageDialog)activity.getSupportFragmentManager().findFragmentByTag("LocationPermissionDeniedDialog");
		assertNotNull(denied);

		// OK on an unrelated dialog (a connection error) does neither permission action.
		MessageDialog error = MessageDialog.getWarnDialog();
		error.setTitle(R.string.connection_error_title);
		error.show(activity.getSupportFragmentManager(), null);
		shadowOf(Looper.getMainLooper()).idle();
		clickOk(error);
		// OK on that warning starts neither the settings screen nor a new request.
		assertNull(shadowOf(activity).getNextStartedActivity());

		clickOk(denied); // "Enable Now"
		// "Enable Now" opens the app's details page in system settings.
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

		// Refused again where a rationale may be shown: OK on it asks once more.
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
		// Once the rationale flag is set, a second denial shows the rationale dialog instead.
		activity.onOptionsItemSelected(actionMenu(activity.getWindow().getDecorView()).getMenu().findItem(R.id.mi_map_my_location_toggle));
		answer(activity, PackageManager.PERMISSION_DENIED);
		clickOk((MessageDialog)activity.getSupportFragmentManager().findFragmentByTag("LocationPermissionRationaleDialog"));
		// Granted in the application's shadow as well, so the activity's own permission check
		// agrees with the answer.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		answer(activity, PackageManager.PERMISSION_GRANTED);
		assertTrue(map.isMyLocationEnabled());

		// The camera and my location are kept for the next start.
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(41.88, -87.63), 12));
		// Stopping and destroying the activity is what stores the camera and the location setting.
		c.pause().stop().destroy();
		assertTrue(TreKingAppSettings.I().isMapMyLocationEnabled());
		// Compared within 1e-4, since the position is read back as a double.
		assertEquals(41.88, TreKingAppSettings.I().getMapCameraPosition().target.latitude, 1e-4);
		assertEquals(12f, TreKingAppSettings.I().getMapCameraPosition().zoom, 0);
	}
}
