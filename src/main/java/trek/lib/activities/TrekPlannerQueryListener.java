package trek.lib.activities;

import trek.lib.hack.TrekPlannerQuery;

/**
 * Used to allow TrekPlannerActivity to listen for when a query is started.
 */
public interface TrekPlannerQueryListener
{
    /**
     * time is a departure time when isAtDeparture is true, and an arrival time otherwise.
     */
    void onQueryStarted(TrekPlannerQuery query, boolean isAtDeparture, long time);
    
}
