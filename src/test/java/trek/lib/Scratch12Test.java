package trek.lib;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import core.lib.hack.Result;
import stubs.server.StandIns;
@RunWith(RobolectricTestRunner.class)
public class Scratch12Test {
	@Test public void t() throws Exception {
		StandIns.start();
		for (String name : new String[]{"Metra", "Pace"}) {
			TransitSystem ts = TreKing.I().getSelectedCity().getSystem(name);
			System.out.println("SYS " + ts + " " + ts.getClass());
			Result<List<Route>> r = ts.getRoutes();
			System.out.println("ROUTES " + r.isValid() + " " + (r.isValid() ? r.getData() : r.getErrorMessage().getDescription()));
			Route route = r.getData().get(0);
			Direction dir = null;
			if (ts.usesDirectionsToLoadStops()) {
				Result<List<Direction>> d = ts.getDirections(route);
				System.out.println("DIRS " + d.isValid() + " " + d.getData());
				dir = d.getData().get(0);
			}
			Result<List<Stop>> s = ts.getStops(route, dir);
			System.out.println("STOPS " + s.isValid() + " " + s.getData());
			Stop from = s.getData().get(0), to = s.getData().get(3);
			Result<List<Prediction>> p = ts.usesDirectionsToLoadStops() ? ts.getPredictions(route, dir, from, 5, 0, false) : ts.getPredictions(route, from, to, 5, 0, false);
			System.out.println("PREDS " + p.isValid() + " " + (p.isValid() ? "" : p.getErrorMessage().getDescription()));
			if (p.isValid()) for (Prediction x : p.getData()) System.out.println("  " + x.getETAString() + " " + new java.util.Date(x.getETA()) + " rt=" + x.isRealTime() + " bus=" + x.getBus() + " dest=" + (x.getDestinationPrediction() == null ? null : new java.util.Date(x.getDestinationPrediction().getETA())) + " trip=" + x.getTripID());
			List<ServiceAlert> al = ts.getServiceAlerts(route);
			System.out.println("ALERTS " + al);
			if (al != null) for (ServiceAlert a : al) System.out.println("  " + a.toBundle());
		}
	}
}
