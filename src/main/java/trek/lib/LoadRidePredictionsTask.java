/*
 * Background task that fetches predictions for one ride from its transit system, given a count of
 * minutes.
 */
package trek.lib;

import core.lib.Task;
import core.lib.hack.Result;

import java.util.List;

public class LoadRidePredictionsTask extends Task<Object, Result<List<Prediction>>> {

	public void start(TransitSystem ts, Ride ride, int numMins) {
		execute(ts, ride, numMins);
	}

	@Override
	protected Result<List<Prediction>> doInBackground(Object... params) {
		return((TransitSystem)params[0]).getPredictions((Ride)params[1], (Integer)params[2]);
	}
}
