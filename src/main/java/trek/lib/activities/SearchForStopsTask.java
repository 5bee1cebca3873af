/*
 * Runs in the background to collect every stop the selected city finds within the given map
 * bounds. It flattens the per-key stop vectors returned by findAllStops into one list.
 */
package trek.lib.activities;

import core.lib.ActivityTask;
import core.lib.App;
import core.lib.MapBounds;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import trek.lib.City;
import trek.lib.Stop;
import trek.lib.TreKing;

/**
 * Used to find stops within certain bounds.
 */
public class SearchForStopsTask extends ActivityTask<MapBounds, List<Stop>> {

    @Override
    protected List<Stop> doInBackground(MapBounds... params) {
        showProgress("Searching for stops...");

        City city = TreKing.I().getSelectedCity();
        // Only the first bounds argument is used, and any extra ones are ignored.
        MapBounds bounds = params[0];

        Map<?, Vector<Stop>> stops = city.findAllStops(App.I(), bounds);

        List<Stop> listToReturn = new ArrayList<>();

        Collection<Vector<Stop>> stopLists = stops.values();
        // The order follows the map's value iteration, and a stop held in several vectors is added
        // once for each vector.
        for (Vector<Stop> s : stopLists) {
            listToReturn.addAll(s);
        }

        return listToReturn;
    }
}
