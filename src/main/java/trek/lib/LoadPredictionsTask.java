/*
 * Background task that fetches predictions for a route, direction and stop, with limit, offset and
 * active-only options.
 */
package trek.lib;

import core.lib.Task;
import core.lib.hack.Result;

import java.util.List;

public class LoadPredictionsTask extends Task<Object, Result<List<Prediction>>> {

	public void start(TransitSystem ts, Route route, Direction dir, Stop stop, int limit, int offset, boolean activeOnly) {
		execute(ts, route, dir, stop, limit, offset, activeOnly);
	}

	@Override
	protected Result<List<Prediction>> doInBackground(Object... params) {
		// The seven params are cast by position, so start and this call must keep the same order.
		return ((TransitSystem)params[0]).getPredictions((Route)params[1], (Direction)params[2], (Stop)params[3], (Integer)params[4], (Integer)params[5], (Boolean)params[6]);
	}

}
