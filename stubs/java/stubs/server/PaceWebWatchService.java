// Stands in for Pace's TMWebWatch JSON services (tmweb.pacebus.com) and its route alert RSS feed (www.pacebus.com), from the Pace system's data.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PaceWebWatchService {
    private static final int PACE = 4;
    /** Direction names in the order of their codes (1 = East ... 10 = Counter-Clockwise). */
    private static final List<String> DIRECTIONS = List.of("East", "North", "South", "West", "1", "2", "Inbound", "Outbound", "Clockwise", "Counter-Clockwise");
    private static final Pattern FIELD = Pattern.compile("(\\w+)\\s*:\\s*\"?([^,\"}]*)\"?");
    /** Stop times as a clock shows them in this JVM's default time zone, the zone the app places them in. */
    private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("h:mm", Locale.US).withZone(ZoneId.systemDefault());

    static void handle(HttpExchange ex) throws Exception {
        String method = ex.getRequestURI().getPath().replaceFirst("^/TMWebWatch/", "");
        Map<String, String> body = new HashMap<>();
        Matcher m = FIELD.matcher(StandIns.body(ex));
        while (m.find()) body.put(m.group(1), m.group(2).trim());
        TransitData.Sys pace = TransitData.get().system(PACE);
        TransitData.Route route = pace.route(body.getOrDefault("routeID", ""));
        TransitData.Direction dir = route == null ? null : direction(route, body.get("directionID"));
        ZonedDateTime now = TransitData.now();
        String d;
        List<String> list = new ArrayList<>();
        switch (method) {
            case "Arrivals.aspx/getRoutes":
                for (TransitData.Route r : pace.routes)
                    list.add("{\"id\":" + OutsideServices.quote(r.id) + ",\"name\":" + OutsideServices.quote(r.shortName + " - " + r.longName) + "}");
                d = "[" + String.join(",", list) + "]";
                break;
            case "Arrivals.aspx/getDirections":
                if (route != null)
                    for (TransitData.Direction direction : route.directions)
                        list.add("{\"id\":" + (DIRECTIONS.indexOf(name(direction)) + 1) + ",\"name\":" + OutsideServices.quote(shortName(direction)) + "}");
                d = route == null ? "null" : "[" + String.join(",", list) + "]";
                break;
            case "Arrivals.aspx/getStops":
                if (dir != null)
                    for (TransitData.Stop s : dir.stops)
                        list.add("{\"id\":" + OutsideServices.quote(s.id) + ",\"name\":" + OutsideServices.quote(s.name) + "}");
                d = dir == null ? "null" : "[" + String.join(",", list) + "]";
                break;
            case "Arrivals.aspx/getStopTimes":
                int i = dir == null ? -1 : dir.stops.indexOf(pace.stop(body.getOrDefault("stopID", "")));
                if (i < 0) {
                    d = "null";
                    break;
                }
                for (TransitData.Trip trip : route.trips(now.minusMinutes(15), now.plusHours(11))) {
                    ZonedDateTime at = trip.at(i), pred = at.plusSeconds(delay(trip));
                    if (trip.direction != dir || pred.isBefore(now) || list.size() == 10) continue;
                    boolean live = !trip.start.isAfter(now.plusMinutes(30));
                    list.add("{\"schedTime\":\"" + CLOCK.format(at) + "\",\"predTime\":" + (live ? "\"" + CLOCK.format(pred) + "\"" : "null") + "}");
                }
                d = "{\"routeStops\":[{\"routeID\":" + OutsideServices.quote(route.id) + ",\"stops\":[{\"stopID\":" + OutsideServices.quote(dir.stops.get(i).id)
                        + ",\"crossings\":[" + String.join(",", list) + "]}]}]}";
                break;
            case "GoogleMap.aspx/getVehicles":
                if (route != null)
                    for (TransitData.Trip trip : route.trips(now.minusMinutes(10), now)) {
                        ZonedDateTime schedNow = now.minusSeconds(delay(trip));
                        if (trip.start.isAfter(schedNow) || trip.end().isBefore(schedNow)) continue;
                        TransitData.Vehicle v = trip.position(schedNow);
                        list.add("{\"lat\":" + v.lat + ",\"lon\":" + v.lon + ",\"heading\":" + v.bearing + ",\"propertyTag\":\"" + (1000 + trip.number % 9000)
                                + "\",\"nextStop\":" + OutsideServices.quote(v.nextStop.name) + "}");
                    }
                d = "[" + String.join(",", list) + "]";
                break;
            case "GoogleMap.aspx/getStops":
                if (route != null)
                    for (TransitData.Direction direction : route.directions)
                        for (TransitData.Stop s : direction.stops)
                            list.add("{\"stopID\":" + OutsideServices.quote(s.id) + ",\"stopName\":" + OutsideServices.quote(s.name) + ",\"lat\":" + s.lat
                                    + ",\"lon\":" + s.lon + ",\"directionName\":" + OutsideServices.quote(shortName(direction)) + "}");
                d = "[" + String.join(",", list) + "]";
                break;
            case "GoogleMap.aspx/getRouteTrace":
                if (route != null)
                    for (TransitData.Direction direction : route.directions) {
                        List<String> pts = new ArrayList<>();
                        for (TransitData.Stop s : direction.stops) pts.add("{\"lat\":" + s.lat + ",\"lon\":" + s.lon + "}");
                        list.add("[" + String.join(",", pts) + "]");
                    }
                d = "{\"polylines\":[" + String.join(",", list) + "]}";
                break;
            default:
                StandIns.send(ex, 404, "text/plain", "Unknown method");
                return;
        }
        StandIns.send(ex, 200, "application/json; charset=utf-8", "{\"d\":" + d + "}");
    }

    /** The Pace name of a direction: its name without "bound" ("Eastbound" is "East"). */
    private static String name(TransitData.Direction dir) {
        return dir.name.replaceFirst("bound$", "");
    }

    /** The name as the service sends it, cut to ten letters ("Counterclo"). */
    private static String shortName(TransitData.Direction dir) {
        String n = name(dir).replace("-C", "c");
        return n.length() > 10 ? n.substring(0, 10) : n;
    }

    private static TransitData.Direction direction(TransitData.Route route, String code) {
        for (TransitData.Direction d : route.directions)
            if (String.valueOf(DIRECTIONS.indexOf(name(d)) + 1).equals(code)) return d;
        return null;
    }

    /** Seconds a bus runs late: 0 to 4 minutes, fixed by the trip and its day. */
    private static int delay(TransitData.Trip trip) {
        return Math.floorMod(trip.id.hashCode() + trip.day.getDayOfYear() * 7, 5) * 60;
    }

    /** ?Route=<short name>: the route's service alerts as RSS items (a stop closed for the day, a detour while it runs late). */
    static void rss(HttpExchange ex) throws Exception {
        String shortName = StandIns.query(ex).getOrDefault("Route", "");
        ZonedDateTime now = TransitData.now();
        StringBuilder items = new StringBuilder();
        for (TransitData.Route r : TransitData.get().system(PACE).routes) {
            if (!r.shortName.equals(shortName)) continue;
            List<TransitData.Stop> stops = r.stops();
            TransitData.Stop stop = stops.get(now.getDayOfYear() % stops.size());
            String link = "http://www.pacebus.com/sub/news_events/service_alerts.asp?Route=" + r.shortName;
            items.append(item("Route " + r.shortName + " - Stop at " + stop.name + " closed today", link,
                    "<p>On " + now.toLocalDate() + " buses on Route " + r.shortName + " " + r.longName + " will not serve the stop at "
                            + stop.name + ". Please board at the nearest stop.</p>"));
            for (TransitData.Trip trip : r.trips(now, now)) {
                if (delay(trip) >= 180)
                    items.append(item("Route " + r.shortName + " - " + trip.direction.name + " trip delayed", link,
                            "<p>The " + CLOCK.format(trip.start) + " " + trip.direction.name + " trip toward " + trip.direction.headsign
                                    + " is running about " + delay(trip) / 60 + " minutes late.</p>"));
            }
        }
        StandIns.send(ex, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<rss version=\"2.0\"><channel>"
                + "<title>Pace Route " + StandIns.esc(shortName) + " Alerts</title><link>http://www.pacebus.com/</link>"
                + "<description>Pace service alerts</description>" + items + "</channel></rss>\n");
    }

    private static String item(String title, String link, String html) {
        return "<item><title>" + StandIns.esc(title) + "</title><link>" + StandIns.esc(link) + "</link><description>"
                + StandIns.esc(html) + "</description></item>";
    }
}
