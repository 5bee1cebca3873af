/*
 * Refreshes a single stop in the background. doInBackground fetches a fresh copy by ID from the
 * stop's own system, copies its data into the given stop, and returns false when the fetch finds
 * nothing.
 */
package trek.lib;

import core.lib.Task;

/** Updates a stop's detailed info from its transit system */
public class StopUpdaterTask extends Task<Stop, Boolean>
{
    public void start(Stop stop)
    {
        super.execute(stop);
    }

    @Override
    protected Boolean doInBackground(Stop... params)
    {
        Stop stop = params[0];
        super.showProgress("Updating details for " + stop);
        Stop tempStop = stop.mSystem.getStopByID(stop.getID());

        if (tempStop == null) {
            super.mLog.I("Failed to update detailed stop info for " + stop);
            return false;
        }

        stop.copyFrom(tempStop);
        return true;
    }

}
