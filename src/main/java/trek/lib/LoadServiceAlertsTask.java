package trek.lib;

import core.lib.Task;

import java.util.List;

/** Loads the service alerts <br/>
 * <b>Parameter 0:</b> TransitSystem, the system to load the alerts from
 * <b>Parameter 1:</b> Route, the route to load the alerts for
 */
public class LoadServiceAlertsTask extends Task<Object, List<ServiceAlert>> {
	
	/**
	 * doInBackground casts params[0] and params[1] by position, so execute must receive exactly
	 * this order.
	 */
	public void start(TransitSystem ts, Route route) {
		execute(ts, route);
	}
	
	@Override
	protected List<ServiceAlert> doInBackground(Object... params) {
		TransitSystem ts = (TransitSystem)params[0];
		Route route = (Route)params[1];
		return ts.getServiceAlerts(route);
	}
}
