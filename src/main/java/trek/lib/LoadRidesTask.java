/*
 * Background task that maps each given route to all buses on it. It finds each route's transit
 * system by its mTransitSystemID in the selected city.
 */
package trek.lib;

import core.lib.Task;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoadRidesTask extends Task<Route, Map<Route,List<Ride>>> {

	@Override
	protected Map<Route,List<Ride>> doInBackground(Route... routes) {
		Map<Route,List<Ride>> map = new HashMap<Route, List<Ride>>();
		for (Route r : routes) {
			int tsId = r.mTransitSystemID;
			TransitSystem system = TreKing.I().getSelectedCity().getSystem(tsId);
			List<Ride> rides = system.getAllBusesForRoute(r);
			// A route passed twice keeps only its last result.
			map.put(r, rides);
		}
		return map;
	}

}
