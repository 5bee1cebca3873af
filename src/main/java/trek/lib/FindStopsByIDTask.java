/*
 * Background task that looks up stops by an ID string in the currently selected city. It shows a
 * progress message naming the ID and returns the matching stops as the task result.
 */
package trek.lib;

import core.lib.ActivityTask;
import core.lib.App;

import java.util.List;

////////////////////////////////////////////////////////////////////////////////
//
// Class: FindStopsByIDTask
//
////////////////////////////////////////////////////////////////////////////////
public class FindStopsByIDTask extends ActivityTask<String, List<Stop>>
{
   //==================================================================================
   // Overriding Methods
   //==================================================================================
   @Override
   protected List<Stop> doInBackground(String... params)
   {
      // Only the first parameter is read, so at least one ID must be passed.
      String stopID = params[0];
      showProgress(App.I().getString(R.string.task_find_stop_by_id_progress_message, stopID));
      
      // The lookup runs on the background thread.
      return TreKing.I().getSelectedCity().findStopsByID(stopID);
   }
}
