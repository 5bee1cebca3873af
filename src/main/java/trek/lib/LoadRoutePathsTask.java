/*
 * Loads the paths of a set of routes in the background and returns a map from each route to its
 * paths. Routes arrive as execute arguments and through addRoute, which other threads may call
 * while the loop runs because the queue is concurrent. The loop drains the queue, skips routes
 * already in the result map, and asks each route's transit system in the selected city for its
 * paths. Once the queue is empty the task marks itself done, and later addRoute calls return false
 * without queueing.
 */
package trek.lib;

import core.lib.ActivityTask;
import core.lib.App;
import core.lib.log.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class LoadRoutePathsTask extends ActivityTask<Route, Map<Route, List<RoutePath>>> {
	private static final Logger mLog = Logger.getLogger();
	
	/**
	 * Volatile so that an addRoute call on another thread sees the completion set at the end of
	 * doInBackground.
	 */
	private volatile boolean mCompletedWork = false;
	private Queue<Route> mRoutes = new ConcurrentLinkedQueue<Route>();

	/**
	 * Adds a route to be loaded
	 * 
	 * @param route
	 * @return returns the result of mRoutes#add, not necessarily whether or not
	 *         the work will be completed
	 */
	public boolean addRoute(Route route) {
		if (mCompletedWork) {
			mLog.W("Already completed work, did not add " + route);
			return false;
		}
		mLog.D("Added " + route);
		return mRoutes.add(route);
	}
	
	@Override
	protected Map<Route, List<RoutePath>> doInBackground(Route... routes) {
		// Add the routes to be done
		int totalRoutes = routes.length;
		for (Route route : routes)
			addRoute(route);

		
		Map<Route, List<RoutePath>> results = new HashMap<Route, List<RoutePath>>();
		while (!mRoutes.isEmpty()) {
			Route route = mRoutes.poll();

			// Results are keyed by route, so a route equal to one already loaded is not fetched
			// twice.
			if (results.containsKey(route))
				continue;

			TransitSystem transitSystem = TreKing.I().getSelectedCity().getSystem(route.mTransitSystemID);
			String routeName = route.toString();
			
			mLog.D("Getting route paths for " + routeName);
			
			showProgress(App.I().getString(R.string.task_load_route_paths_msg, routeName));
			List<RoutePath> routePaths = transitSystem.getRoutePaths(route);
			results.put(route, routePaths);
		}
		
		// totalRoutes counts only the execute arguments, not routes queued later through addRoute.
		mLog.D("Completed loading points for " + totalRoutes + " routes");
		mCompletedWork = true;
		return results;
	}
}
