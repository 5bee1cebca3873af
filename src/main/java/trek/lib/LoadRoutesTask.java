/*
 * Background task that shows a loading message and returns the route list result of the first
 * transit system passed to execute; any other arguments are ignored.
 */
package trek.lib;

import core.lib.ActivityTask;
import core.lib.App;
import core.lib.hack.Result;

import java.util.List;

public class LoadRoutesTask extends ActivityTask<TransitSystem, Result<List<Route>>> {

	@Override
	protected Result<List<Route>> doInBackground(TransitSystem... params) {
		showProgress(App.I().getString(R.string.task_loading_routes_msg));
		return params[0].getRoutes();
	}

}
