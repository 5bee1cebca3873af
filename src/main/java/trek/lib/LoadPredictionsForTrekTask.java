/*
 * Background task that loads a tracker's predictions between a start index and a cutoff index.
 */
package trek.lib;

import core.lib.Task;
import core.lib.hack.Result;

import java.util.List;

public class LoadPredictionsForTrekTask extends Task<Object, Result<List<Prediction>>> {

	public void start(TrekTracker tracker, int startIndex, int cutoffIndex) {
		execute(tracker, startIndex, cutoffIndex);
	}

	@Override
	protected Result<List<Prediction>> doInBackground(Object... params) {
		TrekTracker tracker = (TrekTracker)params[0];
		// The boxed Integers are unboxed in the order that start passes them: start, then cutoff.
		int startIndex = (Integer)params[1];
		int cutOffIndex = (Integer)params[2];
		return tracker.loadPredictions(startIndex, cutOffIndex);
	}

}
