/*
 * Background task that, for each given transit system in order, posts a progress message and
 * updates directions for routes at its stops.
 */
package trek.lib;

import core.lib.Task;

public class UpdateDirectionsForRoutesTask extends Task<TransitSystem, Void> {
	@Override
	protected Void doInBackground(TransitSystem... systems) {
		for (TransitSystem system : systems) {
			showProgress(system.mName + ": updating directions for routes at stops...");
			system.updateDirectionsForRoutesAtStops();
		}
		return null;
	}
}
