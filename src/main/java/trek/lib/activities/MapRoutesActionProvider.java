/*
 * Draws routes on the map and lists them in the popup, grouped by transit system. The adapter
 * holds a sorted two-level map from system to route to RouteMapObject. Adding paths creates a
 * RouteMapObject that draws its selected path as polylines at once, so setGoogleMap must have been
 * called first. rebuildArrayCache flattens the map into rows: each system is followed by a route
 * row and a path-list row for each of its routes. Row clicks select or hide paths, remove routes
 * or toggle whole systems, and toBundle and fromBundle save and restore everything through State
 * objects.
 */
package trek.lib.activities;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.model.PolylineOptions;

import core.lib.AndroidUtil;
import core.lib.App;
import core.lib.Bundleable;
import core.lib.Convert;
import core.lib.Event;
import core.lib.MapPoint;
import core.lib.analytics.Analytics;
import core.lib.dialogs.ListDialog;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import trek.lib.R;
import trek.lib.Route;
import trek.lib.RoutePath;
import trek.lib.TransitSystem;
import trek.lib.TreKing;
import trek.lib.Util;
import trek.lib.util.ElriMexUtil;

public class MapRoutesActionProvider extends MapActionProvider
{
	private Adapter mAdapter = new Adapter();
	private ListView mListView = null;
	/**
	 * Fired instead of opening the system list when App reports the free version.
	 */
	public Event<Void> EvRunRouteDemo = new Event<Void>();

	public MapRoutesActionProvider(Context context)
	{
		super(context);
	}

	@Override
	public void remove()
	{
		// The keys are copied first because each onSystemRemoved call removes the system from
		// mMap, and iterating the live key set while it changes would throw
		// ConcurrentModificationException.
		ArrayList<TransitSystem> list = new ArrayList<TransitSystem>(mAdapter.mMap.keySet());
		for (TransitSystem system : list)
		{
			mAdapter.onSystemRemoved(system);
		}
	}

	@Override
	public Bundle toBundle()
	{
		Bundle bundle = new Bundle();
		// Bundle layout: "TSIDs" lists the system ids, and each id as a string keys a bundle
		// holding "Visible" plus, again under the id string, one bundle per route with "Route" and
		// "State" entries.
		ArrayList<Integer> ids = new ArrayList<Integer>();
		for (TransitSystem system : mAdapter.mMap.keySet())
		{
			int tsId = system.getID();
			ids.add(tsId);

			Bundle tsBundle = new Bundle();
			tsBundle.putBoolean("Visible", mAdapter.isTransitSystemVisible(system));
			Map<Route, RouteMapObject> tsMap = mAdapter.mMap.get(system);
			ArrayList<Bundle> routeBundles = new ArrayList<Bundle>(tsMap.size());
			for (Route route : tsMap.keySet())
			{
				RouteMapObject obj = tsMap.get(route);

				Bundle rBundle = new Bundle();
				rBundle.putBundle("Route", route.toBundle());
				rBundle.putBundle("State", obj.getState().toBundle());
				routeBundles.add(rBundle);
			}

			tsBundle.putParcelableArrayList(Integer.toString(tsId), routeBundles);
			bundle.putBundle(Integer.toString(tsId), tsBundle);
		}
		bundle.putIntegerArrayList("TSIDs", ids);
		return bundle;
	}

	@Override
	public void fromBundle(Bundle bundle)
	{
		ArrayList<Integer> ids = bundle.getIntegerArrayList("TSIDs");
		for (Integer id : ids)
		{
			Bundle tsBundle = bundle.getBundle(id.toString());
			boolean isVisible = tsBundle.getBoolean("Visible");
			// Ids are resolved against the currently selected city, so restoring assumes that city
			// still holds these systems.
			TransitSystem system = TreKing.I().getSelectedCity().getSystem(id.intValue());
			// The system's visibility is restored before its routes, and each route's own State
			// carries its visible flag.
			mAdapter.setTransitSystemVisible(system, isVisible);

			ArrayList<Bundle> states = tsBundle.getParcelableArrayList(id.toString());
			for (Bundle b : states)
			{
				Route route = new Route(b.getBundle("Route"));
				State state = new State(b.getBundle("State"));
				// Restoring passes false so the camera is not moved for every route.
				mAdapter.addRoutePathState(route, state, false);
			}
		}
	}

	public void addRoutePaths(Route route, List<RoutePath> paths, boolean animate)
	{
		mAdapter.addRoutePaths(route, paths, animate);
	}

	public boolean isRouteLoaded(Route route)
	{
		int systemId = route.mTransitSystemID;
		TransitSystem system = TreKing.I().getSelectedCity().getSystem(systemId);
		Map<Route, RouteMapObject> routeMap = mAdapter.mMap.get(system);
		// A system with no loaded routes has no entry in mMap, which gives false here.
		return routeMap == null ? false : routeMap.containsKey(route);
	}

	@Override
	protected View onCreatePopupView()
	{
		View view = AndroidUtil.inflate(getContext(), R.layout.ap_map_routes);

		view.findViewById(R.id.btn_add_route).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Analytics.I().trackEvent("Map", "Clicked Add Route");
				// Either way the popup is dismissed below; only the paid path builds a dialog, and
				// it lists only the names of systems that support API_ROUTE_PATHS.
				if (App.I().isFreeVersion())
				{
					EvRunRouteDemo.fire(null);
				}
				else
				{
					ArrayList<String> systems = new ArrayList<String>();
					for (TransitSystem system : TreKing.I().getSelectedCity().getTransitSystems())
					{
						if (system.supports(TransitSystem.API_ROUTE_PATHS))
							systems.add(system.toString());
					}

					FragmentActivity activity = (FragmentActivity) Util.getActivity(getContext());
					ListDialog listDialog = new ListDialog();
					listDialog.setItems(systems);
					listDialog.setTitle(R.string.dlg_title_select_system);
					listDialog.show(activity.getSupportFragmentManager(), null);
				}
				dismissPopup();
			}
		});

		mListView = (ListView) view.findViewById(R.id.lv_map_ap_routes);
		mListView.setAdapter(mAdapter);
		// The empty-view text shows while the adapter has no rows, that is, when no route is
		// loaded.
		mListView.setEmptyView(view.findViewById(R.id.tv_map_route_list_empty));

		return view;
	}

	private void trackAction(String action, Route route)
	{
		int systemID = route.mTransitSystemID;
		TransitSystem system = TreKing.I().getSelectedCity().getSystem(systemID);
		// The analytics label has the form "system:route", both from toString.
		String label = system.toString() + ":" + route.toString();
		Analytics.I().trackEvent("Map", action, label);
	}

	private class Adapter extends MapActionProviderListAdapter
	{
		/**
		 * View types continue after the base class's VIEW_TYPE_TRANSIT_SYSTEM (0), so the count is
		 * 3.
		 */
		private static final int VIEW_TYPE_ROUTE = 1;
		private static final int VIEW_TYPE_ROUTE_MAP_OBJECT = 2;
		private static final int VIEW_TYPE_COUNT = 3;
		private Map<TransitSystem, Map<Route, RouteMapObject>> mMap = null;

		public Adapter()
		{
			super();

			Comparator<Object> comp = MapRoutesActionProvider.this.getComparator();
			// Systems are kept sorted by the shared comparator, which is the order
			// rebuildArrayCache lays out rows.
			mMap = new TreeMap<TransitSystem, Map<Route, RouteMapObject>>(comp);
		}

		@Override
		public int getViewTypeCount()
		{
			return VIEW_TYPE_COUNT;
		}

		@Override
		public int getItemViewType(int position)
		{
			Object obj = getItem(position);
			if (obj instanceof TransitSystem)
			{
				return VIEW_TYPE_TRANSIT_SYSTEM;
			}
			else if (obj instanceof Route)
			{
				return VIEW_TYPE_ROUTE;
			}
			else if (obj instanceof RouteMapObject)
			{
				return VIEW_TYPE_ROUTE_MAP_OBJECT;
			}
			else
			{
				throw new RuntimeException("Invalid object for getViewType at position " + position + ": " + obj);
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = convertView;
			switch (getItemViewType(position))
			{
				case VIEW_TYPE_TRANSIT_SYSTEM:
				{
					view = super.getView(position, view, parent);
					break;
				}

				case VIEW_TYPE_ROUTE:
				{
					// Route rows are always inflated fresh and convertView is ignored, so no stale
					// color or tag carries over.
					view = AndroidUtil.inflate(getContext(), R.layout.cstm_ap_map_route_transit_system_route);

					TextView routeName = (TextView) view.findViewById(R.id.tv_ap_map_route_name);

					Route route = (Route) getItem(position);
					routeName.setText(route.toString());

					if (route.hasColor())
					{
						int primaryColor = Color.parseColor(route.getPrimaryColor());
						// The background uses the route's primary color at alpha 128 of 255. For
						// example, primary "#FF0000" gives argb(128, 255, 0, 0). The text then
						// takes the secondary color.
						view.setBackgroundColor(Color.argb(128, Color.red(primaryColor), Color.green(primaryColor), Color.blue(primaryColor)));
						int secondaryColor = Color.parseColor(route.getSecondaryColor());
						routeName.setTextColor(secondaryColor);
					}

					View ivClear = view.findViewById(R.id.iv_map_ap_routes_clear_route);
					ivClear.setTag(route);
					ivClear.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							Route selRoute = (Route) v.getTag();
							removeRoute(selRoute);
							// Removing a route changes the set of rows, so the flat list is
							// rebuilt rather than just notified.
							rebuildArrayCache();

							MapRoutesActionProvider.this.trackAction("Cleared Route", selRoute);
						}
					});

					break;
				}

				case VIEW_TYPE_ROUTE_MAP_OBJECT:
				{
					// The reused LinearLayout is emptied and one child is inflated per path on
					// every bind.
					if (view == null)
					{
						view = new LinearLayout(getContext());
					}
					LinearLayout layout = (LinearLayout) view;
					layout.setOrientation(LinearLayout.VERTICAL);
					layout.removeAllViews();

					final RouteMapObject routeMapObject = (RouteMapObject) getItem(position);

					for (RoutePath path : routeMapObject.mRoutePaths)
					{
						View v = AndroidUtil.inflate(getContext(), R.layout.cstm_ap_map_route_transit_system_route_path);
						TextView routeName = (TextView) v.findViewById(R.id.tv_ap_map_route_path_name);
						routeName.setTag(path);
						routeName.setText(path.toString());

						int drawableLeft = 0;
						// Paths are compared by identity, matching how RouteMapObject tracks its
						// selection.
						if (path == routeMapObject.mSelectedPath)
						{
							drawableLeft = android.R.drawable.checkbox_on_background;
						}
						else
						{
							drawableLeft = android.R.drawable.checkbox_off_background;
						}

						routeName.setCompoundDrawablesWithIntrinsicBounds(drawableLeft, 0, 0, 0);
						routeName.setCompoundDrawablePadding(8);

						routeName.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								RoutePath routePath = (RoutePath) v.getTag();
								String action;
								// Clicking the drawn path hides it. Clicking any other path draws
								// that one instead and zooms to it. notifyDataSetChanged then
								// redraws the checkbox icons.
								if (routePath == routeMapObject.mSelectedPath)
								{
									routeMapObject.deselectCurrent();
									action = "Togged Route Off";
								}
								else
								{
									routeMapObject.setSelectedPath(routePath, true);
									action = "Toggled Route On";
								}

								MapRoutesActionProvider.this.trackAction(action, routePath.getRoute());

								notifyDataSetChanged();
							}
						});

						layout.addView(v);
					}
					break;
				}

				default:
					throw new RuntimeException("View type did not match anything");
			}

			return view;
		}

		/**
		 * An already loaded route keeps its existing RouteMapObject and paths; only the selection
		 * changes, and the state's path is drawn. A hidden state removes the drawn polylines but
		 * keeps mLastSelectedPath.
		 */
		public void addRoutePathState(Route route, State state, boolean zoomToFit)
		{
			ElriMexUtil.mapDisplayed(route);
			int systemID = route.mTransitSystemID;
			TransitSystem system = TreKing.I().getSelectedCity().getSystem(systemID);
			// The inner map for a system is created on first use, with the same comparator, so
			// routes sort by name.
			Map<Route, RouteMapObject> systemMap = mMap.get(system);
			if (systemMap == null)
			{
				Comparator<Object> comparator = MapRoutesActionProvider.this.getComparator();
				systemMap = new TreeMap<Route, MapRoutesActionProvider.RouteMapObject>(comparator);
				mMap.put(system, systemMap);
			}

			RouteMapObject rmo = systemMap.get(route);
			// A new RouteMapObject draws path 0 at once; only this branch rebuilds the rows.
			if (rmo == null)
			{
				rmo = new RouteMapObject(state.paths, zoomToFit);
				systemMap.put(route, rmo);
				rebuildArrayCache();
			}

			// For a new route with index 2, path 0 is drawn, then removed, and path 2 is drawn, so
			// with zoomToFit the camera animates twice. With index 0 this call does nothing,
			// because that path is already selected. The index must lie within the existing path
			// list.
			rmo.setSelectedPath(rmo.mRoutePaths.get(state.index), zoomToFit);

			if (!state.visible)
				rmo.deselectCurrent();
		}

		public void addRoutePaths(Route route, List<RoutePath> paths, boolean zoomToFit)
		{
			// A fresh State selects path 0 and is visible.
			addRoutePathState(route, new State(paths), zoomToFit);
		}

		@Override
		protected void rebuildArrayCache()
		{
			// Rows follow the sort order: system, then a route and its RouteMapObject for each
			// route. One system with two routes gives 5 rows.
			getFlatList().clear();
			for (TransitSystem system : mMap.keySet())
			{
				getFlatList().add(system);
				Map<Route, RouteMapObject> routeMap = mMap.get(system);
				for (Route route : routeMap.keySet())
				{
					getFlatList().add(route);
					getFlatList().add(routeMap.get(route));
				}
			}

			if (mListView != null)
				mListView.setAdapter(mListView.getAdapter());
		}

		@Override
		protected void onSystemRemoved(TransitSystem system)
		{
			Analytics.I().trackEvent("Map", "Cleared All Routes", system.toString());
			// The keys are copied because removeRoute changes this map and, after the last route,
			// removes the system from mMap.
			ArrayList<Route> routes = new ArrayList<Route>(mMap.get(system).keySet());
			for (Route route : routes)
			{
				removeRoute(route);
			}
			rebuildArrayCache();
		}

		@Override
		protected void onSystemVisibilityChanged(TransitSystem system, boolean visible)
		{
			String action = visible ? "Toggled All Routes On" : "Toggled All Routes Off";
			Analytics.I().trackEvent("Map", action, system.toString());

			Map<Route, RouteMapObject> routeMap = mMap.get(system);
			for (RouteMapObject rmo : routeMap.values())
			{
				if (visible)
				{
					rmo.reselectLastSelection();
				}
				else
				{
					rmo.deselectCurrent();
				}
			}

			notifyDataSetChanged();
		}

		private void removeRoute(Route route)
		{
			int systemID = route.mTransitSystemID;
			TransitSystem system = TreKing.I().getSelectedCity().getSystem(systemID);
			Map<Route, RouteMapObject> routeMap = mMap.get(system);

			RouteMapObject rmo = routeMap.get(route);
			// The polylines come off the map before the entry is dropped, since nothing else would
			// reach them afterwards.
			rmo.deselectCurrent();
			routeMap.remove(route);

			// An emptied system is dropped so it vanishes from the list and from toBundle.
			if (routeMap.isEmpty())
			{
				mMap.remove(system);
			}
		}
	}

	/**
	 * One loaded route. mSelectedPath is non-null exactly while a path is drawn, and
	 * mLastSelectedPath remembers the choice for reselecting and for saving.
	 */
	private class RouteMapObject
	{
		public List<RoutePath> mRoutePaths;
		public RoutePath mSelectedPath;
		public List<com.google.android.gms.maps.model.Polyline> mViewedPathSegments;
		public RoutePath mLastSelectedPath;

		public RouteMapObject(List<RoutePath> paths, boolean moveToZoom)
		{
			mRoutePaths = paths;
			mViewedPathSegments = new ArrayList<com.google.android.gms.maps.model.Polyline>();
			// The first path is drawn at once, so the path list must not be empty.
			setSelectedPath(mRoutePaths.get(0), moveToZoom);
		}

		public void setSelectedPath(RoutePath path, boolean moveToZoom)
		{
			// Selecting the path that is already drawn does nothing, which also makes
			// reselectLastSelection a no-op while the route is shown.
			if (path == mSelectedPath)
				return;

			deselectCurrent();
			mSelectedPath = path;
			mLastSelectedPath = path;

			// The bounds start at opposite extremes so the first point replaces each of them.
			double topMostRouteLat = Double.MAX_VALUE;
			double leftMostRouteLon = Double.MAX_VALUE;
			double bottomMostRouteLat = -Double.MAX_VALUE;
			double rightMostRouteLon = -Float.MAX_VALUE;

			// Routes with no primary color are drawn in black.
			int routeColor = Color.BLACK;
			Route route = path.getRoute();
			if (route.getPrimaryColor() != null)
				routeColor = Color.parseColor(route.getPrimaryColor());

			// Each segment becomes its own polyline, and all of them are kept so deselectCurrent
			// can remove them.
			for (int i = 0; i < path.getSegmentCount(); i++)
			{
				PolylineOptions options = new PolylineOptions();
				options.color(routeColor);
				for (MapPoint trekPoint : path.getPoints(i))
				{
					options.add(trekPoint.getPoint());
					topMostRouteLat = Math.min(trekPoint.getLat(), topMostRouteLat);
					leftMostRouteLon = Math.min(trekPoint.getLon(), leftMostRouteLon);
					bottomMostRouteLat = Math.max(trekPoint.getLat(), bottomMostRouteLat);
					rightMostRouteLon = Math.max(trekPoint.getLon(), rightMostRouteLon);
				}
				com.google.android.gms.maps.model.Polyline polyLine = MapRoutesActionProvider.this.getMap().addPolyline(options);
				mViewedPathSegments.add(polyLine);
			}

			if (moveToZoom)
			{
				// The smallest latitude and longitude form the first corner and the largest the
				// second, as LatLngBounds takes southwest then northeast. For example, points
				// (40.1, -74.0) and (40.3, -73.9) give those same two corners.
				com.google.android.gms.maps.model.LatLng topLeft = new com.google.android.gms.maps.model.LatLng(topMostRouteLat, leftMostRouteLon);
				com.google.android.gms.maps.model.LatLng bottomRight = new com.google.android.gms.maps.model.LatLng(bottomMostRouteLat, rightMostRouteLon);
				com.google.android.gms.maps.model.LatLngBounds bounds = new com.google.android.gms.maps.model.LatLngBounds(topLeft, bottomRight);

				int padding = MapRoutesActionProvider.this.getContext().getResources().getDimensionPixelSize(R.dimen.map_ap_route_bounds_padding);
				com.google.android.gms.maps.CameraUpdate camera = com.google.android.gms.maps.CameraUpdateFactory.newLatLngBounds(bounds, padding);
				MapRoutesActionProvider.this.getMap().animateCamera(camera);
			}
		}

		public void deselectCurrent()
		{
			// Only the drawn polylines and mSelectedPath are cleared; mLastSelectedPath stays so
			// the route can be shown again.
			if (mSelectedPath != null)
			{
				for (com.google.android.gms.maps.model.Polyline polyline : mViewedPathSegments)
				{
					polyline.remove();
				}
				mSelectedPath = null;
			}
		}

		public void reselectLastSelection()
		{
			setSelectedPath(mLastSelectedPath, false);
		}

		public State getState()
		{
			State state = new State(mRoutePaths);
			// index records the last chosen path even while hidden, and visible records whether a
			// path is drawn now.
			state.index = mRoutePaths.indexOf(mLastSelectedPath);
			state.visible = (mSelectedPath == null) ? false : true;
			return state;
		}
	}

	/**
	 * Saved form of one route's paths, chosen index and visibility, used for bundles and for
	 * adding paths.
	 */
	private static class State implements Bundleable
	{
		public List<RoutePath> paths;
		public int index;
		public boolean visible;

		public State(List<RoutePath> paths)
		{
			this.paths = null;
			this.index = 0;
			this.visible = true;
			this.paths = paths;
		}

		public State(Bundle bundle)
		{
			fromBundle(bundle);
		}

		@Override
		public Bundle toBundle()
		{
			Bundle bundle = new Bundle();
			bundle.putInt("Index", this.index);
			bundle.putBoolean("Visible", this.visible);
			bundle.putParcelableArrayList("Paths", Convert.toBundleList(this.paths));
			return bundle;
		}

		@Override
		public void fromBundle(Bundle bundle)
		{
			this.index = bundle.getInt("Index");
			this.visible = bundle.getBoolean("Visible");

			ArrayList<Bundle> pathBundles = bundle.getParcelableArrayList("Paths");
			// The paths are rebuilt as new RoutePath objects, so the list comes from the bundle
			// and not from the caller.
			this.paths = new ArrayList<RoutePath>(pathBundles.size());
			for (Bundle pb : pathBundles)
				this.paths.add(new RoutePath(pb));
		}
	}
}
