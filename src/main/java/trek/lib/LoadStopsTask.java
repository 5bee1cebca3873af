/*
 * Background task that loads the stops of one route in one direction. start packs the system,
 * route and direction into execute, and doInBackground casts them back by position, so the two
 * must keep the same argument order.
 */
package trek.lib;

import core.lib.Task;
import core.lib.hack.Result;

import java.util.List;

public class LoadStopsTask extends Task<Object, Result<List<Stop>>> {

	public void start(TransitSystem ts, Route route, Direction direction) {
		execute(ts, route, direction);
	}
	
	@Override
	protected Result<List<Stop>> doInBackground(Object... params) {
		showProgress("Loading Stops...");
		TransitSystem ts = (TransitSystem)params[0];
		Route route = (Route)params[1];
		Direction dir = (Direction)params[2];
		return ts.getStops(route, dir);
	}
}
