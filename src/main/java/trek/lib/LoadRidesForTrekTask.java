/*
 * Background task that maps each route a trek covers to every bus its transit system reports on
 * that route. A trek that tracks all routes covers every route at its starting stop; otherwise it
 * covers only its own route. On request, each list is then narrowed to the buses in the tracker's
 * current predictions.
 */
package trek.lib;

import core.lib.ActivityTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoadRidesForTrekTask extends ActivityTask<Object, Map<Route, List<Ride>>> {

	public void start(TrekTracker tracker, boolean filterApproaching) {
		execute(tracker, filterApproaching);
	}

	@Override
	protected Map<Route, List<Ride>> doInBackground(Object... params) {
		TrekTracker tracker = (TrekTracker)params[0];
		boolean filterApproaching = (Boolean)params[1];
		TransitSystem ts = tracker.getTrek().getTransitSystem();

		Map<Route,List<Ride>> ridesMap = new HashMap<Route, List<Ride>>();
		if (tracker.getTrek().tracksAllRoutes()) {
			for (Route route : tracker.getTrek().getStartingStop().getRoutes()) {
				ridesMap.put(route, ts.getAllBusesForRoute(route));
			}
		} else {
			ridesMap.put(tracker.getTrek().getRoute(), ts.getAllBusesForRoute(tracker.getTrek().getRoute()));
		}

		if (filterApproaching) {
			filterApproaching(tracker.getPredictions(), ridesMap);
		}

		return ridesMap;
	}

	/**
	 * Groups predicted buses by route, empties routes with no predicted bus and keeps only
	 * predicted buses on the rest. For example, route A with rides r1, r2 and r3 and a prediction
	 * for r2 ends as [r2]. The lists are changed in place, and retainAll compares rides by equals.
	 */
	private void filterApproaching(List<Prediction> predictions, Map<Route, List<Ride>> ridesMap) {
		Map<Route, List<Ride>> approachingBuses = new HashMap<Route, List<Ride>>();
		for (Prediction prediction : predictions) {
			if (prediction.getBus() != null) {
				List<Ride> buses = approachingBuses.get(prediction.getRoute());
				if (buses == null) {
					buses = new ArrayList<Ride>();
					approachingBuses.put(prediction.getRoute(), buses);
				}
				buses.add(prediction.getBus());
			}
		}
		for (Route route : ridesMap.keySet()) {
			List<Ride> approaching = approachingBuses.get(route);
			if (approaching == null) {
				// No approaching buses on this route
				ridesMap.get(route).clear();
			} else {
				ridesMap.get(route).retainAll(approaching);
			}
		}

	}

}
