/*
 * Looks up trip plans between a start and an end location on a background ActivityTask, shows a
 * progress message naming both places, and hands back TrekPlanner's result.
 */
package trek.lib;

import core.lib.ActivityTask;
import core.lib.App;

import java.util.List;

import trek.lib.hack.TrekPlan;
import trek.lib.hack.TrekPlanner;

public class GetDirectionsTask extends ActivityTask<Object, core.lib.hack.Result<List<TrekPlan>>> {

    public void start(String startLocation, String endLocation, Boolean arriveBy, Long datetime) {
        execute(startLocation, endLocation, arriveBy, datetime);
    }

    @Override
    protected core.lib.hack.Result<List<TrekPlan>> doInBackground(Object... params) {
        // The arguments arrive in the order start passes them: start, end, the arrive-by flag,
        // then the time, each cast back to its type.
        String startLocation = (String) params[0];
        String endLocation = (String) params[1];
        Boolean arriveBy = (Boolean) params[2];
        Long datetime = (Long) params[3];

        String title = App.I().getString(R.string.task_load_trek_plans_title);
        String msg = App.I().getString(R.string.task_load_trek_plans_msg, startLocation, endLocation);
        showProgress(title, msg);

        TrekPlanner planner = new TrekPlanner();
        return planner.getDirections(startLocation, endLocation, arriveBy, datetime);
    }
}
