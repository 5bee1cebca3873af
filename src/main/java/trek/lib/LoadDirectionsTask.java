/*
 * Background task that fetches one route's directions from its transit system and shows a progress
 * message while it loads.
 */
package trek.lib;

import core.lib.Task;
import core.lib.hack.Result;

import java.util.List;

public class LoadDirectionsTask extends Task<Object, Result<List<Direction>>> {

	public void start(TransitSystem ts, Route route) {
		execute(ts, route);
	}

	@Override
	protected Result<List<Direction>> doInBackground(Object... params) {
		showProgress("Loading Directions...");
		return ((TransitSystem)params[0]).getDirections((Route)params[1]);
	}

}
