/*
 * Shows a map marker for each vehicle ("ride") loaded for a route, and lists the same rides in a
 * popup list grouped by transit system and then by route. New ride lists come in through
 * updateRidesForRoute and reach Adapter.updateRidesForRouteWithState. That method compares them
 * with the rides already held, removes the stale markers, moves the ones that remain and creates a
 * MapRideObject for each new ride. It then flattens the nested maps into the list. Marker and
 * info-window callbacks look up the ride through mMarkerRideMap and switch prediction loading on
 * or off; getInfoWindowView then draws the result. toBundle saves the nested structure as State
 * snapshots, and fromBundle replays them through the same update path.
 */
package trek.lib.activities;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import core.lib.AndroidUtil;
import core.lib.App;
import core.lib.Bundleable;
import core.lib.Convert;
import core.lib.DateTime;
import core.lib.Event;
import core.lib.MapBounds;
import core.lib.MapPoint;
import core.lib.analytics.Analytics;
import core.lib.hack.Result;
import core.lib.log.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import trek.lib.LoadRidePredictionsTask;
import trek.lib.Prediction;
import trek.lib.R;
import trek.lib.Ride;
import trek.lib.Route;
import trek.lib.TransitSystem;
import trek.lib.TreKing;

@SuppressWarnings("deprecation")
public class MapRidesActionProvider extends MapActionProvider {

	private static final Logger mLog = Logger.getLogger();

	/**
	 * Ties one ride to its marker, an optional heading marker and its prediction status. A
	 * non-null mStatus means predictions are switched on for this ride, and onInfoWindowClicked
	 * uses that to decide whether to start or stop them.
	 */
	private class MapRideObject {

		private Ride mRide = null;
		private Marker mRideMarker = null;
		private Marker mOrientationMarker = null;
		private List<Prediction> mPredictions = null;
		/**
		 * Zero means no prediction load has succeeded yet; the task handler then shows "Update
		 * Failed" instead of an "as of" time.
		 */
		private long mLastRefreshTime = 0;
		/**
		 * Text shown in the info window while predictions are on; null hides that part of the
		 * window.
		 */
		private String mStatus = null;

		/**
		 * Builds the marker icon by drawing a route label onto a copy of the system's ride icon.
		 * The bitmap is copied as mutable because a Canvas can only draw into a mutable bitmap.
		 * The markers start at (0,0), and updateRide at the end moves them to the ride's location
		 * and sets mRide.
		 */
		@SuppressWarnings("ResourceType")
		public MapRideObject(Ride ride) {

			Resources res = getContext().getResources();

			int tsID = ride.getTransitSystemID();
			TransitSystem ts = TreKing.I().getSelectedCity().getSystem(tsID);
			int icon = ts.getRideIcon();

			MarkerOptions options = new MarkerOptions();

			Bitmap bmp = BitmapFactory.decodeResource(getContext().getResources(), icon);
			Bitmap mutableBmp = bmp.copy(bmp.getConfig(), true);
			Canvas canvas = new Canvas(mutableBmp);
			Paint paint = new Paint();

			// The label background uses the route's primary color, or dark grey when the route has
			// none.
			if(ride.getRoute().hasColor())
				paint.setColor(Color.parseColor(ride.getRoute().getPrimaryColor()));
			else
				paint.setARGB(255, 56, 56, 56);

			String headerText = ride.getRoute().getShortName();
			// Label fallback: the short name is used first; without one, a colored route uses the
			// ride's display string and an uncolored route uses its long name.
			if(headerText == null)
				if(ride.getRoute().hasColor())
					headerText = ride.getDisplayString();
				else
					headerText = ride.getRoute().getLongName();


			paint.setTextSize(res.getDimensionPixelSize(R.dimen.map_ride_header_text_size));
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setAntiAlias(false);

			Rect bounds = new Rect();
			paint.getTextBounds(headerText, 0, headerText.length(), bounds);
			// getTextBounds measures relative to the text origin, so the rectangle is moved to be
			// centred horizontally on the icon with its top at half the text height. For a 48 px
			// wide icon and 20 px wide text, left becomes 24 - 10 = 14.
			bounds.offsetTo((mutableBmp.getWidth() / 2) - (bounds.width() / 2), bounds.height() / 2);

			int minWidth = res.getDimensionPixelSize(R.dimen.map_ride_min_label_width);
			int padding = res.getDimensionPixelSize(R.dimen.map_ride_header_padding);

			Rect paddedBounds = new Rect(bounds);

			//Widen the label background to at least the minimum width, centered on the icon
			int minWidthLeft = (mutableBmp.getWidth() / 2) - (minWidth / 2);
			int minWidthRight = minWidthLeft + minWidth;
			// Example: icon 48 px, minWidth 40 gives minWidthLeft 4 and minWidthRight 44; text
			// bounds 14..34 widen to 4..44, while text wider than 40 keeps its own edges.
			paddedBounds.set(Math.min(minWidthLeft, paddedBounds.left), paddedBounds.top, Math.max(minWidthRight, paddedBounds.right), paddedBounds.bottom);

			// A negative inset grows the rectangle by padding on every side.
			paddedBounds.inset(-padding, -padding);
			canvas.drawRect(paddedBounds, paint);

			if(ride.getRoute().hasColor())
				paint.setColor(Color.parseColor(ride.getRoute().getSecondaryColor()));
			else
				paint.setARGB(255, 255, 216, 0);

			// With CENTER alignment the x value is the text's centre, and the unpadded bounds'
			// bottom serves as the baseline, so the text sits inside the background drawn above.
			canvas.drawText(headerText, bounds.centerX(), bounds.bottom, paint);

			options.icon(BitmapDescriptorFactory.fromBitmap(mutableBmp));

			String title = ride.getRoute().toString();
			String snippet = ride.toString();
			options.title(title).snippet(snippet);

			LatLng pos = new LatLng(0, 0);
			options.position(pos);

			mRideMarker = getMap().addMarker(options);

			// An orientation of -1 means the ride has no heading, so no heading marker is made.
			// Because this check happens only here, a ride that starts without a heading never
			// gets one later.
			if(ride.getOrientation() != -1) {

				MarkerOptions orientationOptions = new MarkerOptions();
				orientationOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.bus_dir));
				// The centred anchor and flat flag let the arrow turn about the ride's position
				// and lie on the map surface.
				orientationOptions.anchor(0.5f, 0.5f).flat(true).position(pos);

				mOrientationMarker = getMap().addMarker(orientationOptions);
			}

			updateRide(ride);
		}

		public void setVisible(boolean visible) {

			mRideMarker.setVisible(visible);
			if(mOrientationMarker != null)
				mOrientationMarker.setVisible(visible);
		}

		public void remove() {

			mRideMarker.remove();
			if(mOrientationMarker != null)
				mOrientationMarker.remove();
		}

		/**
		 * Replaces the ride and moves both markers to its new location. The prediction state is
		 * left untouched, so a ride that stays in an update keeps its status.
		 */
		public void updateRide(Ride ride) {

			mRide = ride;

			MapPoint position = new MapPoint(ride.getLocation());
			mRideMarker.setPosition(position.getPoint());

			if(mOrientationMarker != null) {
				mOrientationMarker.setPosition(position.getPoint());
				mOrientationMarker.setRotation(ride.getOrientation());
			}
		}

		/**
		 * Does nothing when the ride's transit system lacks vehicle predictions. Otherwise it sets
		 * the status to "Updating..." and reopens the info window so it redraws. The handler
		 * stores results only while mStatus is still non-null, so a result that arrives after
		 * stopPredicting is dropped. A failed load keeps any earlier predictions and shows the
		 * time of the last successful load.
		 */
		public void updatePredictions() {


			TransitSystem ts = TreKing.I().getSelectedCity().getSystem(mRide.getTransitSystemID());
			if(!ts.supports(TransitSystem.API_VEHICLE_PREDICTIONS))
				return;

			LoadRidePredictionsTask task = new LoadRidePredictionsTask();
			task.EvTaskCompleted.add(new Event.Handler<Result<List<Prediction>>>() {

				@Override
				public void handle(Result<List<Prediction>> result) {

					if(mStatus != null) {

						if(result.isValid()) {
							mLastRefreshTime = System.currentTimeMillis();
							mPredictions = result.getData();
						}

						if(mLastRefreshTime == 0)
							mStatus = "Update Failed";
						else {
							String dateText = DateTime.toString(mLastRefreshTime, true);
							mStatus = App.I().getString(R.string.as_of, dateText);
						}
					}

					// Calling showInfoWindow again on an open window makes the map ask
					// getInfoWindowView for a fresh view.
					if(mRideMarker.isInfoWindowShown())
						mRideMarker.showInfoWindow();
				}
			});
			task.start(ts, mRide, 0);
			mStatus = "Updating...";

			if(mRideMarker.isInfoWindowShown())
				mRideMarker.showInfoWindow();
		}

		/**
		 * Clearing all three fields hides the status area in getInfoWindowView, and the next
		 * info-window click starts predictions again.
		 */
		public void stopPredicting() {
			mStatus = null;
			mPredictions = null;
			mLastRefreshTime = 0;

			if(mRideMarker.isInfoWindowShown())
				mRideMarker.showInfoWindow();
		}

		/**
		 * Snapshot used by toBundle; it records whether the marker and its info window are
		 * showing, along with the prediction state.
		 */
		public State getState() {
			State state = new State(mRide);
			state.isPopupShowing = mRideMarker.isInfoWindowShown();
			state.status = mStatus;
			state.isVisible = mRideMarker.isVisible();
			state.lastUpdateTime = mLastRefreshTime;
			state.predictions = mPredictions;
			return state;
		}
	}

	/**
	 * Saved form of one ride. Built from a bare Ride, it describes a visible marker with no popup
	 * and no predictions, which is what updateRidesForRoute passes for fresh data.
	 */
	private static class State implements Bundleable {

		public boolean isVisible = true;
		public boolean isPopupShowing = false;
		public long lastUpdateTime = 0;
		public List<Prediction> predictions = null;
		public Ride ride = null;
		public String status = null;

		public State(Ride ride) {
			this.ride = ride;
		}

		public State(Bundle bundle) {
			fromBundle(bundle);
		}

		@Override
		public Bundle toBundle() {
			Bundle bundle = new Bundle();

			bundle.putBundle("Ride", ride.toBundle());
			bundle.putBoolean("Visible", isVisible);
			bundle.putBoolean("ShowingPopup", isPopupShowing);
			bundle.putLong("LastUpdate", lastUpdateTime);
			bundle.putString("Status", status);

			// The key is written only when predictions exist, so fromBundle keeps predictions null
			// when it is absent instead of making an empty list.
			if(predictions != null)
				bundle.putParcelableArrayList("Predictions", Convert.toBundleList(predictions));

			return bundle;
		}

		@Override
		public void fromBundle(Bundle bundle) {
			ride = new Ride(bundle.getBundle("Ride"));
			isVisible = bundle.getBoolean("Visible");
			isPopupShowing = bundle.getBoolean("ShowingPopup");
			lastUpdateTime = bundle.getLong("LastUpdate");
			status = bundle.getString("Status");

			if(bundle.containsKey("Predictions")) {

				predictions = new ArrayList<Prediction>();

				List<Bundle> predictionBundles = bundle.getParcelableArrayList("Predictions");
				for(Bundle predictionBundle : predictionBundles)
					predictions.add(new Prediction(predictionBundle));
			}
		}

	}

	/**
	 * List adapter over the nested system → route → ride maps. Systems and routes sit in TreeMaps
	 * ordered by the provider's comparator. Rides sit in HashMaps, so their order within a route
	 * follows hash iteration.
	 */
	private class Adapter extends MapActionProviderListAdapter {

		private static final int VIEW_TYPE_ROUTE = 1;
		private static final int VIEW_TYPE_RIDE_MAP_OBJECT = 2;
		/**
		 * Three view types: the inherited transit-system type plus the route and ride types
		 * declared here.
		 */
		private static final int VIEW_TYPE_COUNT = 3;

		/**
		 * A system key is dropped by removeRoute once it has no routes left. A route can still
		 * stay with an empty ride map when an update brings no rides.
		 */
		Map<TransitSystem, Map<Route, Map<Ride, MapRideObject>>> mMap = null;
		/**
		 * Routes with no entry count as visible; isRouteVisible stores that default the first time
		 * a route is asked about.
		 */
		Map<Route, Boolean> mRouteCheckedState = null;

		public Adapter() {

			mMap = new TreeMap<TransitSystem, Map<Route, Map<Ride, MapRideObject>>>(MapRidesActionProvider.this.getComparator());
			mRouteCheckedState = new HashMap<Route, Boolean>();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view = convertView;
			int viewType = getItemViewType(position);

			switch(viewType) {

				//Transit System
				case VIEW_TYPE_TRANSIT_SYSTEM:
					view = super.getView(position, convertView, parent);
					break;

				//Route
				case VIEW_TYPE_ROUTE:
					// Route rows are inflated fresh on each call instead of reusing convertView.
					view = AndroidUtil.inflate(getContext(), R.layout.cstm_ap_map_rides_route_list_entry);

					TextView nameView = (TextView) view.findViewById(R.id.tv_ap_map_rides_route_name);
					Route route = (Route) getItem(position);
					nameView.setText(route.toString());

					if(route.hasColor()) {

						int colorInt = Color.parseColor(route.getPrimaryColor());
						int r = Color.red(colorInt);
						int g = Color.green(colorInt);
						int b = Color.blue(colorInt);

						view.setBackgroundColor(Color.argb(128, r, g, b));
						nameView.setTextColor(Color.parseColor(route.getSecondaryColor()));
					}

					CheckBox checkbox = (CheckBox) view.findViewById(R.id.cb_map_ap_rides_route_toggle_visible);
					// The route is kept in the view's tag so the shared listener code reads it
					// from the clicked view.
					checkbox.setTag(route);

					checkbox.setOnClickListener(null);
					checkbox.setChecked(isRouteVisible(route));
					checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

							Route route = (Route) buttonView.getTag();
							setRidesVisibility(route, isChecked);
							// The adapter is refreshed so the ride checkboxes under this route
							// show the new marker visibility.
							notifyDataSetChanged();

							String action = (isChecked)?("Toggled All Rides On"):("Toggled All Rides Off");
							trackAction(action, route, null);
						}
					});

					View clearView = view.findViewById(R.id.iv_map_ap_rides_clear_route);
					clearView.setTag(route);
					clearView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View view) {

							Route route = (Route) view.getTag();
							removeRoute(route);
							// removeRoute changes only the maps, so the flat list and the ListView
							// must be rebuilt before the removed rows go away.
							rebuildArrayCache();

							trackAction("Cleared All Rides", route, null);
						}
					});

					break;
				case VIEW_TYPE_RIDE_MAP_OBJECT:

					if(convertView == null)
						view = AndroidUtil.inflate(getContext(), R.layout.cstm_ap_map_rides_ride_list_entry);

					MapRideObject rideObject = (MapRideObject) getItem(position);

					TextView rideDisplayView = (TextView) view.findViewById(R.id.tv_map_ap_rides_ride_display);
					rideDisplayView.setTag(rideObject);
					rideDisplayView.setText(rideObject.mRide.toString());
					rideDisplayView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View view) {

							MapRideObject rideObject = (MapRideObject) view.getTag();
							// Choosing a ride from the list shows its marker even if it was
							// hidden, opens its info window and pans to it. The adapter refresh
							// makes the ride's checkbox match the now visible marker.
							rideObject.mRideMarker.setVisible(true);
							rideObject.mRideMarker.showInfoWindow();

							LatLng position = rideObject.mRideMarker.getPosition();
							getMap().animateCamera(CameraUpdateFactory.newLatLng(position));

							notifyDataSetChanged();
							dismissPopup();

							trackAction("Selected Ride From List", null, rideObject.mRide);
						}
					});

					CheckBox cb = (CheckBox) view.findViewById(R.id.cb_maps_ap_rides_show_ride);
					cb.setTag(rideObject);
					// The old listener is removed before setChecked so that a reused row does not
					// toggle the ride it was previously bound to.
					cb.setOnCheckedChangeListener(null);
					cb.setChecked(rideObject.mRideMarker.isVisible());
					cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							MapRideObject rideObject = (MapRideObject) buttonView.getTag();
							rideObject.setVisible(isChecked);

							String action = (isChecked)?("Toggled Ride On"):("Toggled Ride Off");
							trackAction(action, null, rideObject.mRide);
						}
					});

					break;
			}

			return view;
		}

		@Override
		public int getViewTypeCount() {
			return VIEW_TYPE_COUNT;
		}

		/**
		 * The type comes from the item's class; any other item class throws, because getView has
		 * no layout for it.
		 */
		@Override
		public int getItemViewType(int position) {

			Object object = getItem(position);

			//Transit System
			if(object instanceof TransitSystem)
				return VIEW_TYPE_TRANSIT_SYSTEM;

			//Route
			if(object instanceof Route)
				return VIEW_TYPE_ROUTE;

			//Ride Map Object
			if(object instanceof MapRideObject)
				return VIEW_TYPE_RIDE_MAP_OBJECT;

			throw new RuntimeException("Invalid object for getViewType at position " + position + ": " + object);
		}

		public void updateRidesForRoute(Route route, List<Ride> rides) {

			List<State> states = new ArrayList<State>(rides.size());
			for(Ride ride : rides)
				states.add(new State(ride));

			updateRidesForRouteWithState(route, states);
		}

		/**
		 * Brings one route's markers in line with the given states. Example: with rides {A,B,C} on
		 * the map and states for {B,C,D}, A is removed, B and C are moved in place and D is
		 * created from its state. Matching uses Ride equality through removeAll and the map
		 * lookups.
		 */
		public void updateRidesForRouteWithState(Route route, List<State> states) {

			mLog.D("Updating " + states.size() + " rides for " + route);

			int tsID = route.mTransitSystemID;
			TransitSystem ts = TreKing.I().getSelectedCity().getSystem(tsID);

			Map<Route, Map<Ride, MapRideObject>> routeMap = mMap.get(ts);
			if(routeMap == null) {

				mLog.D("Transit System does not already exist, adding now.");

				routeMap = new TreeMap<Route, Map<Ride, MapRideObject>>(MapRidesActionProvider.this.getComparator());
				mMap.put(ts, routeMap);
			}

			Map<Ride, MapRideObject> rideMap = routeMap.get(route);
			if(rideMap == null) {

				mLog.D("Route does not already exist, adding now.");

				rideMap = new HashMap<Ride, MapRideObject>();
				routeMap.put(route, rideMap);
			}

			// This copy of the keys is the removal list, so entries can be removed from rideMap
			// while the copy is walked.
			List<Ride> rides = new ArrayList<Ride>(rideMap.keySet());
			List<Ride> updatedRideList = new ArrayList<Ride>(states.size());

			for(State state : states)
				updatedRideList.add(state.ride);

			//Now we remove ones that are currently on the map, but the update list doesn't contain
			mLog.D("Starting with " + rides.size() + " potential items to remove");
			rides.removeAll(updatedRideList);
			mLog.D("Left with " + rides.size() + " items to remove");

			if(!rides.isEmpty()) {

				mLog.D("Started with:");
				for(Ride ride : rides)
					mLog.D(" - " + ride);

				mLog.D("Updating with:");
				for(Ride ride : updatedRideList)
					mLog.D(" - " + ride);
			}

			for(Ride ride : rides) {
				mLog.D("Removing " + ride);

				removeRide(rideMap.get(ride));
				rideMap.remove(ride);
			}

			for(State state : states) {

				MapRideObject rideObject = rideMap.get(state.ride);
				// Existing rides take only the new position; the saved status, visibility and
				// popup fields of their state are ignored.
				if(rideObject != null)
					rideObject.updateRide(state.ride);
				else {

					rideObject = new MapRideObject(state.ride);
					rideMap.put(state.ride, rideObject);
					// Registering the marker lets the marker and info-window callbacks find this
					// object.
					mMarkerRideMap.put(rideObject.mRideMarker, rideObject);

					rideObject.mStatus = state.status;
					rideObject.mLastRefreshTime = state.lastUpdateTime;
					rideObject.mPredictions = state.predictions;
					rideObject.setVisible(state.isVisible);

					// onMarkerClicked makes this the active ride and restarts predictions if a
					// status was restored, matching what a real tap would do.
					if(state.isPopupShowing) {
						onMarkerClicked(rideObject.mRideMarker);
						rideObject.mRideMarker.showInfoWindow();
					}

					if(state.status != null || state.predictions != null) {
						rideObject.updatePredictions();
					}
				}
			}

			// The flat list is rebuilt once, after every removal and addition for the route.
			rebuildArrayCache();
		}

		public boolean isRouteVisible(Route route) {
			Boolean visible = mRouteCheckedState.get(route);
			if(visible == null) {
				visible = Boolean.TRUE;
				mRouteCheckedState.put(route, visible);
			}
			return visible.booleanValue();
		}

		public void setRouteVisible(Route route, boolean visible) {
			mRouteCheckedState.put(route, visible);
		}

		@Override
		protected void rebuildArrayCache() {

			getFlatList().clear();

			for(TransitSystem ts : mMap.keySet()) {
				getFlatList().add(ts);

				Map<Route, Map<Ride, MapRideObject>> routeMap = mMap.get(ts);
				for(Route route : routeMap.keySet()) {
					getFlatList().add(route);

					Map<Ride, MapRideObject> rideMap = routeMap.get(route);
					for(MapRideObject rideObject : rideMap.values())
						getFlatList().add(rideObject);
				}
			}

			//Force a resync on the list view
			if(mListView != null)
				mListView.setAdapter(mListView.getAdapter());
		}

		@Override
		protected void onSystemRemoved(TransitSystem system) {

			Analytics.I().trackEvent("Map", "Cleared All Rides", system.toString());
			Map<Route, Map<Ride, MapRideObject>> routeMap = mMap.get(system);
			List<Route> routeList = new ArrayList<Route>(routeMap.keySet());

			for(Route route : routeList)
				removeRoute(route);

			rebuildArrayCache();
		}

		@Override
		protected void onSystemVisibilityChanged(TransitSystem system, boolean checked) {

			String action = (checked)?("Toggled All Rides On"):("Toggled All Rides Off");
			Analytics.I().trackEvent("Map", action, system.toString());

			Map<Route, Map<Ride, MapRideObject>> routeMap = mMap.get(system);
			for(Route route : routeMap.keySet())
				setRidesVisibility(route, checked);

			notifyDataSetChanged();
		}

		private void setRidesVisibility(Route route, boolean visible) {

			int tsID = route.mTransitSystemID;
			TransitSystem ts = TreKing.I().getSelectedCity().getSystem(tsID);

			Map<Route, Map<Ride, MapRideObject>> routeMap = mMap.get(ts);
			Map<Ride, MapRideObject> rideMap = routeMap.get(route);
			for(MapRideObject rideObject : rideMap.values())
				rideObject.setVisible(visible);

			setRouteVisible(route, visible);
		}

		/**
		 * Removes every marker of the route, then the route, and then the system once it has no
		 * routes left.
		 */
		private void removeRoute(Route route) {

			int tsID = route.mTransitSystemID;
			TransitSystem ts = TreKing.I().getSelectedCity().getSystem(tsID);

			Map<Route, Map<Ride, MapRideObject>> routeMap = mMap.get(ts);
			Map<Ride, MapRideObject> rideMap = routeMap.get(route);
			for(MapRideObject rideObject : rideMap.values())
				removeRide(rideObject);

			routeMap.remove(route);

			if(routeMap.isEmpty())
				mMap.remove(ts);
		}

		/**
		 * Unregisters the marker and clears mLastActiveRide if it was this ride, so
		 * updateActiveRide never refreshes a removed marker.
		 */
		private void removeRide(MapRideObject rideObject) {
			rideObject.remove();
			mMarkerRideMap.remove(rideObject.mRideMarker);

			if(mLastActiveRide == rideObject)
				mLastActiveRide = null;
		}
	}

	private Adapter mAdapter = new Adapter();
	private ListView mListView = null;
	/**
	 * Marker-to-ride lookup for the map callbacks; entries are added in
	 * updateRidesForRouteWithState and removed in removeRide.
	 */
	private Map<Marker, MapRideObject> mMarkerRideMap = null;
	/**
	 * Ride whose marker was tapped last; updateActiveRide refreshes its predictions.
	 */
	private MapRideObject mLastActiveRide = null;

	/**
	 * Upper limit on prediction rows in an info window.
	 */
	private static final int MAX_PREDICTIONS = 5;

	/**
	 * Builds the label "system:route", with ":ride" added when a ride is given. When only a ride
	 * is passed, its route is used, so at least one of route and ride must be non-null.
	 */
	private void trackAction(String action, Route route, Ride ride) {

		if(route == null && ride != null)
			route = ride.getRoute();

		String label = TreKing.I().getSelectedCity().getSystem(route.mTransitSystemID).toString();
		label += ":" + route.toString();

		if(ride != null)
			label += ":" + ride.toString();

		Analytics.I().trackEvent("Map", action, label);
	}

	public MapRidesActionProvider(Context context) {
		super(context);

		mMarkerRideMap = new HashMap<Marker, MapRideObject>();
	}

	/**
	 * Returns null for markers that are not registered here, or when the transit system supplies
	 * no overlay view. While a status is set, it shows the status text and at most MAX_PREDICTIONS
	 * rows: 8 predictions give 5 rows, 3 give 3. Without a status the whole status area is hidden.
	 */
	@Override
	public View getInfoWindowView(Marker marker) {

		MapRideObject rideObject = mMarkerRideMap.get(marker);
		if(rideObject == null)
			return null;

		TransitSystem system = TreKing.I().getSelectedCity().getSystem(rideObject.mRide.getTransitSystemID());
		View view = system.getBusMapOverlayView(getContext(), rideObject.mRide);
		if(view == null)
			return null;

		LinearLayout infoLayout = (LinearLayout) view.findViewById(R.id.bus_info_popup_layout);
		LinearLayout predictionsStatus = (LinearLayout) view.findViewById(R.id.ll_map_ap_rides_ride_popup_status);

		TextView statusText = (TextView) infoLayout.findViewById(R.id.tv_map_ap_rides_ride_popup_as_of);
		if(rideObject.mStatus != null) {
			statusText.setText(rideObject.mStatus);

			if(rideObject.mPredictions != null) {
				ViewGroup predictionsLayout = (ViewGroup) infoLayout.findViewById(R.id.ll_map_ap_rides_ride_popup_predictions);

				int max = Math.min(rideObject.mPredictions.size(), MAX_PREDICTIONS);
				for(int i = 0; i < max; i++) {

					Prediction prediction = rideObject.mPredictions.get(i);
					View predictionView = AndroidUtil.inflate(getContext(), R.layout.bus_prediction);

					TextView stopText = (TextView) predictionView.findViewById(R.id.bus_prediction_stop);
					TextView etaText = (TextView) predictionView.findViewById(R.id.bus_prediction_eta);

					stopText.setText(prediction.getStop().toString());
					etaText.setText(prediction.getETAString());

					predictionsLayout.addView(predictionView);
				}
			}
		} else {
			predictionsStatus.setVisibility(View.GONE);
		}

		return view;
	}

	/**
	 * Switches predictions on or off according to mStatus. It returns true only for markers that
	 * belong to this provider.
	 */
	@Override
	public boolean onInfoWindowClicked(Marker marker) {

		MapRideObject rideObject = mMarkerRideMap.get(marker);
		if(rideObject == null)
			return false;

		if(rideObject.mStatus == null) {
			trackAction("Activated Ride", null, rideObject.mRide);
			rideObject.updatePredictions();
		} else {
			trackAction("Deactivated Ride", null, rideObject.mRide);
			rideObject.stopPredicting();
		}

		return true;
	}

	/**
	 * Marks the ride as active and refreshes its predictions if they are switched on; other
	 * markers return false.
	 */
	@Override
	public boolean onMarkerClicked(Marker marker) {

		MapRideObject rideObject = mMarkerRideMap.get(marker);
		if(rideObject == null)
			return false;

		mLastActiveRide = rideObject;

		if(rideObject.mStatus != null)
			rideObject.updatePredictions();

		trackAction("Selected Ride", null, rideObject.mRide);
		return true;
	}

	@Override
	public void remove() {

		//Later changes to the collection cause this for-each to blow up
		List<TransitSystem> systemList = new ArrayList<TransitSystem>(mAdapter.mMap.keySet());
		// Each system removal also sends a "Cleared All Rides" event.
		for(TransitSystem system : systemList)
			mAdapter.onSystemRemoved(system);
	}

	/**
	 * Layout: "TSIDs" lists the system ids. Each id, as a string key, holds "Visible" and a
	 * "Routes" list, and each route bundle holds "Visible", "Route" and the ride "States". Systems
	 * and routes are written in the TreeMap order.
	 */
	@Override
	public Bundle toBundle() {

		Bundle bundle = new Bundle();

		ArrayList<Integer> tsids = new ArrayList<Integer>();

		for(TransitSystem system : mAdapter.mMap.keySet()) {

			int id = system.getID();
			tsids.add(id);

			Bundle tsBundle = new Bundle();
			tsBundle.putBoolean("Visible", mAdapter.isTransitSystemVisible(system));

			ArrayList<Bundle> routeBundleList = new ArrayList<Bundle>();
			Map<Route, Map<Ride, MapRideObject>> routeMap = mAdapter.mMap.get(system);
			for(Route route : routeMap.keySet()) {

				Bundle routeBundle = new Bundle();
				routeBundle.putBoolean("Visible", mAdapter.isRouteVisible(route));
				routeBundle.putBundle("Route", route.toBundle());

				Map<Ride, MapRideObject> rideMap = routeMap.get(route);
				List<State> rideList = new ArrayList<State>(rideMap.size());

				for(MapRideObject rideObject : rideMap.values()) {
					rideList.add(rideObject.getState());
				}

				routeBundle.putParcelableArrayList("States", Convert.toBundleList(rideList));

				routeBundleList.add(routeBundle);
			}

			tsBundle.putParcelableArrayList("Routes", routeBundleList);
			bundle.putBundle(Integer.toString(id), tsBundle);
		}

		bundle.putIntegerArrayList("TSIDs", tsids);
		return bundle;
	}

	/**
	 * Visibility flags are restored before the rides are replayed. Each route's checkbox state
	 * comes from the route bundle, while each marker's own visibility comes from its State.
	 */
	@Override
	public void fromBundle(Bundle bundle) {

		ArrayList<Integer> tsids = bundle.getIntegerArrayList("TSIDs");

		for(int id : tsids) {

			Bundle tsBundle = bundle.getBundle(Integer.toString(id));
			TransitSystem ts = TreKing.I().getSelectedCity().getSystem(id);
			mAdapter.setTransitSystemVisible(ts, tsBundle.getBoolean("Visible"));

			List<Bundle> routeBundleList = tsBundle.getParcelableArrayList("Routes");
			for(Bundle routeBundle : routeBundleList) {

				Route route = new Route(routeBundle.getBundle("Route"));
				mAdapter.setRouteVisible(route, routeBundle.getBoolean("Visible"));

				List<Bundle> rideBundleList = routeBundle.getParcelableArrayList("States");
				List<State> rideList = new ArrayList<State>(rideBundleList.size());

				for(Bundle rideBundle : rideBundleList) {
					rideList.add(new State(rideBundle));
				}

				mAdapter.updateRidesForRouteWithState(route, rideList);
			}
		}
	}

	/**
	 * Refreshes only when the active ride's info window is open and a prediction load has already
	 * succeeded.
	 */
	public void updateActiveRide() {

		if(mLastActiveRide != null) {

			if(mLastActiveRide.mRideMarker.isInfoWindowShown()) {

				if(mLastActiveRide.mPredictions != null)
					mLastActiveRide.updatePredictions();
			}
		}
	}

	public void updateRidesForRoute(Route route, List<Ride> rides) {
		mAdapter.updateRidesForRoute(route, rides);
	}

	/**
	 * True as soon as the route has an entry, even when that entry holds no rides.
	 */
	public boolean areRidesLoadedForRoute(Route route) {

		TransitSystem ts = TreKing.I().getSelectedCity().getSystem(route.mTransitSystemID);
		Map<Route, Map<Ride, MapRideObject>> routeMap = mAdapter.mMap.get(ts);

		if(routeMap == null)
			return false;

		return routeMap.containsKey(route);
	}

	/**
	 * Moves the camera to fit the ride's marker and the given point, with 64 px of padding. It
	 * returns false when the route's ride map has no entry for this ride.
	 */
	public boolean showRideRelativeTo(Ride ride, MapPoint point) {

		TransitSystem ts = TreKing.I().getSelectedCity().getSystem(ride.getTransitSystemID());
		MapRideObject rideObject = mAdapter.mMap.get(ts).get(ride.getRoute()).get(ride);

		//Frame both the ride and the given point
		if(rideObject != null) {
			LatLng rideLatLng = rideObject.mRideMarker.getPosition();
			MapBounds mapBounds = new MapBounds(point.getPoint(), rideLatLng);
			CameraUpdate update = CameraUpdateFactory.newLatLngBounds(mapBounds.toLatLngBounds(), 64);
			getMap().animateCamera(update);
			return true;
		}

		return false;
	}

	/**
	 * Linear scan by distance from the ride locations, not the marker positions; on a tie the ride
	 * found first is kept. It returns null when the system or route is unknown or has no rides.
	 */
	public Ride getClosestRide(Route route, MapPoint point) {

		TransitSystem ts = TreKing.I().getSelectedCity().getSystem(route.mTransitSystemID);
		Map<Route, Map<Ride, MapRideObject>> routeMap = mAdapter.mMap.get(ts);
		if(routeMap == null)
			return null;

		Map<Ride, MapRideObject> rideMap = routeMap.get(route);
		if(rideMap == null || rideMap.isEmpty())
			return null;

		Iterator<MapRideObject> objectIterator = rideMap.values().iterator();

		//Linear scan for the ride nearest to the point
		MapRideObject closestRide = objectIterator.next();
		while(objectIterator.hasNext()) {

			//Check the next one
			MapRideObject ride = objectIterator.next();

			MapPoint ridePoint = new MapPoint(ride.mRide.getLocation());
			MapPoint closestRidePoint = new MapPoint(closestRide.mRide.getLocation());

			//If it's closer, save it
			if(ridePoint.distanceTo(point) < closestRidePoint.distanceTo(point))
				closestRide = ride;
		}

		return closestRide.mRide;
	}

	/**
	 * Collects the routes of every system in map order, including routes whose ride map is empty.
	 */
	public List<Route> getActiveRoutes() {
		List<Route> routes = new ArrayList<Route>();
		for(Map<Route, Map<Ride, MapRideObject>> routeMap : mAdapter.mMap.values())
			routes.addAll(routeMap.keySet());

		return routes;
	}

	/**
	 * The ListView is kept in a field so rebuildArrayCache can reset it once the popup exists.
	 */
	@Override
	protected View onCreatePopupView() {

		View view = AndroidUtil.inflate(getContext(), R.layout.ap_map_rides);

		mListView = (ListView) view.findViewById(R.id.lv_map_ap_rides);
		mListView.setAdapter(mAdapter);

		View emptyView = view.findViewById(R.id.tv_map_ap_rides_list_empty);
		mListView.setEmptyView(emptyView);

		return view;
	}
}
