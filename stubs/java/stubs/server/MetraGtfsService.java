// Stands in for Metra's GTFS JSON API (gtfsapi.metrarail.com/gtfs/tripUpdates|alerts|positions): live data from the Metra schedule and the time.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

public class MetraGtfsService {
    private static final int METRA = 3;
    private static final DateTimeFormatter UTC = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    static void handle(HttpExchange ex) throws Exception {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null && !auth.startsWith("Basic ")) {
            ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"GTFS\"");
            StandIns.send(ex, 401, "text/plain", "Unauthorized");
            return;
        }
        ZonedDateTime now = TransitData.now();
        List<String> items = new ArrayList<>();
        String feed = ex.getRequestURI().getPath().substring("/gtfs/".length());
        for (TransitData.Route route : TransitData.get().system(METRA).routes) {
            if (feed.equals("tripUpdates")) {
                for (TransitData.Trip trip : route.trips(now.minusMinutes(10), now.plusHours(3)))
                    if (!trip.end().plusSeconds(delay(trip)).isBefore(now)) items.add(tripUpdate(trip, now));
            } else if (feed.equals("positions")) {
                for (TransitData.Trip trip : route.trips(now.minusMinutes(10), now)) {
                    ZonedDateTime schedNow = now.minusSeconds(delay(trip));
                    if (!trip.start.isAfter(schedNow) && !trip.end().isBefore(schedNow)) items.add(position(trip, schedNow, now));
                }
            } else if (feed.equals("alerts")) {
                items.addAll(alerts(route, now));
            } else {
                StandIns.send(ex, 404, "text/plain", "Not found");
                return;
            }
        }
        StandIns.send(ex, 200, "application/json; charset=UTF-8", "[" + String.join(",", items) + "]");
    }

    /** Seconds a trip runs late: a few minutes on about one trip in three, fixed by the trip and its day. */
    static int delay(TransitData.Trip trip) {
        int h = Math.floorMod(trip.id.hashCode() * 31 + trip.day.getDayOfYear(), 12);
        return h < 4 ? (h + 2) * 60 : 0;
    }

    private static String low(ZonedDateTime t) {
        return "{\"low\":\"" + UTC.format(t) + "\",\"high\":0,\"unsigned\":false}";
    }

    private static String trip(TransitData.Trip trip) {
        return "{\"trip_id\":" + OutsideServices.quote(trip.id) + ",\"route_id\":" + OutsideServices.quote(trip.direction.route.id)
                + ",\"direction_id\":" + trip.direction.route.directions.indexOf(trip.direction)
                + ",\"start_time\":\"" + trip.start.toLocalTime() + ":00\",\"start_date\":\"" + trip.day.toString().replace("-", "")
                + "\",\"schedule_relationship\":0}";
    }

    private static String vehicle(TransitData.Trip trip) {
        return "{\"id\":\"" + trip.number + "\",\"label\":\"" + trip.number + "\"}";
    }

    /** The trip's coming stops with their times shifted by its delay; the first stop has a departure, the others an arrival. */
    private static String tripUpdate(TransitData.Trip trip, ZonedDateTime now) {
        int delay = delay(trip);
        StringBuilder stops = new StringBuilder();
        for (int k = 0; k < trip.direction.stops.size(); k++) {
            ZonedDateTime at = trip.at(k).plusSeconds(delay);
            if (at.isBefore(now)) continue;
            String event = "{\"delay\":" + delay + ",\"time\":" + low(at) + ",\"uncertainty\":30}";
            stops.append(stops.length() == 0 ? "" : ",").append("{\"stop_sequence\":").append(k + 1)
                    .append(",\"stop_id\":").append(OutsideServices.quote(trip.direction.stops.get(k).id))
                    .append(",\"arrival\":").append(k == 0 ? "null" : event).append(",\"departure\":").append(k == 0 ? event : "null")
                    .append(",\"schedule_relationship\":0}");
        }
        return "{\"id\":" + OutsideServices.quote(trip.id) + ",\"is_deleted\":false,\"trip_update\":{\"trip\":" + trip(trip)
                + ",\"vehicle\":" + vehicle(trip) + ",\"stop_time_update\":[" + stops + "],\"timestamp\":" + low(now)
                + ",\"delay\":" + delay + "},\"vehicle\":null,\"alert\":null}";
    }

    /** Where the trip is: its place by the schedule at the time it is running behind. */
    private static String position(TransitData.Trip trip, ZonedDateTime schedNow, ZonedDateTime now) {
        TransitData.Vehicle v = trip.position(schedNow);
        return "{\"id\":" + OutsideServices.quote(trip.id) + ",\"is_deleted\":false,\"trip_update\":null,\"vehicle\":{\"trip\":" + trip(trip)
                + ",\"vehicle\":" + vehicle(trip) + ",\"position\":{\"latitude\":" + v.lat + ",\"longitude\":" + v.lon
                + ",\"bearing\":" + v.bearing + ",\"odometer\":null,\"speed\":null},\"current_stop_sequence\":null,\"stop_id\":"
                + OutsideServices.quote(v.nextStop.id) + ",\"timestamp\":" + low(now) + "},\"alert\":null}";
    }

    /** Alerts of a route: one for each late trip running or leaving in the next hour, and a day's track work at one of its stops. */
    private static List<String> alerts(TransitData.Route route, ZonedDateTime now) {
        List<String> list = new ArrayList<>();
        for (TransitData.Trip trip : route.trips(now, now.plusHours(1))) {
            int delay = delay(trip);
            if (delay > 0)
                list.add(alert(trip.id + "_delay", route, trip.start, trip.end().plusSeconds(delay),
                        route.shortName + " Train #" + trip.number + " operating " + delay / 60 + " minutes late",
                        trip.direction.name + " train #" + trip.number + " scheduled to depart " + trip.direction.stops.get(0).name + " at "
                                + trip.start.toLocalTime() + " is operating " + delay / 60 + " minutes behind schedule."));
        }
        List<TransitData.Stop> stops = route.stops();
        TransitData.Stop stop = stops.get(now.getDayOfYear() % stops.size());
        ZonedDateTime day = now.toLocalDate().atStartOfDay(TransitData.ZONE);
        list.add(alert(route.id + "_work_" + now.toLocalDate(), route, day, day.plusDays(1),
                "Track work near " + stop.name,
                "Due to track work, " + route.longName + " trains may board on a different platform at " + stop.name + " today."));
        return list;
    }

    private static String alert(String id, TransitData.Route route, ZonedDateTime start, ZonedDateTime end, String header, String text) {
        return "{\"id\":" + OutsideServices.quote(id) + ",\"is_deleted\":false,\"trip_update\":null,\"vehicle\":null,\"alert\":{"
                + "\"active_period\":[{\"start\":" + low(start) + ",\"end\":" + low(end) + "}],"
                + "\"informed_entity\":[{\"agency_id\":\"METRA\",\"route_id\":" + OutsideServices.quote(route.id) + ",\"route_type\":2,\"trip\":null,\"stop_id\":null}],"
                + "\"cause\":1,\"effect\":8,\"url\":null,"
                + "\"header_text\":{\"translation\":[{\"text\":" + OutsideServices.quote(header) + ",\"language\":\"en\"}]},"
                + "\"description_text\":{\"translation\":[{\"text\":" + OutsideServices.quote(text) + ",\"language\":\"en\"}]}}}";
    }
}
