// Stands in for the Google Directions API (transit mode) and its vehicle icons: plans from the places list and the transit data set.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

public class DirectionsService {
    private static final double WALK_M_PER_MIN = 80;
    private static final double MAX_WALK_M = 1200;
    private static final double WALK_ONLY_M = 1000;
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("h:mm a", Locale.US);

    /** A candidate plan: its leg as JSON and when it leaves and arrives. */
    private static class Plan {
        String json;
        ZonedDateTime depart, arrive;
    }

    static void handle(HttpExchange ex) throws Exception {
        // The key, mode and alternatives parameters are never read: the Directions API returns a
        // single route unless alternatives=true, while this stub always returns up to three
        // transit plans, plus a walk-only route placed first when the two places are at most 1000
        // m apart.
        Map<String, String> p = StandIns.query(ex);
        OutsidePlaces.Place from = OutsidePlaces.geocode(p.get("origin"));
        OutsidePlaces.Place to = OutsidePlaces.geocode(p.get("destination"));
        if (from == null || to == null) {
            reply(ex, "NOT_FOUND", List.of());
            return;
        }
        boolean arriveBy = p.containsKey("arrival_time") && !p.containsKey("departure_time");
        String t = p.getOrDefault(arriveBy ? "arrival_time" : "departure_time", "now");
        ZonedDateTime time = t.equals("now") ? TransitData.now() : Instant.ofEpochSecond(Long.parseLong(t)).atZone(TransitData.ZONE);

        List<Plan> plans = new ArrayList<>();
        for (TransitData.Sys sys : TransitData.get().systems())
            for (TransitData.Route route : sys.routes)
                for (TransitData.Direction dir : route.directions) {
                    Plan plan = transit(from, to, dir, time, arriveBy);
                    if (plan != null) plans.add(plan);
                }
        plans.sort(arriveBy ? Comparator.comparing((Plan a) -> a.depart).reversed() : Comparator.comparing((Plan a) -> a.arrive));
        if (plans.size() > 3) plans = plans.subList(0, 3);
        double direct = TransitData.distanceMeters(from.lat, from.lon, to.lat, to.lon);
        if (direct <= WALK_ONLY_M) {
            Plan walk = new Plan();
            walk.json = leg(from, to, null, null, (int) direct, walkSeconds(direct), walkStep(from.lat, from.lon, to.lat, to.lon, to.name));
            plans.add(0, walk);
        }
        reply(ex, plans.isEmpty() ? "ZERO_RESULTS" : "OK", plans);
    }

    private static void reply(HttpExchange ex, String status, List<Plan> plans) throws Exception {
        StringBuilder sb = new StringBuilder("{\"routes\":[");
        for (int i = 0; i < plans.size(); i++)
            sb.append(i == 0 ? "" : ",").append("{\"legs\":[").append(plans.get(i).json).append("],\"summary\":\"\",\"warnings\":[]}");
        sb.append("],\"status\":").append(OutsideServices.quote(status)).append("}");
        StandIns.send(ex, 200, "application/json; charset=UTF-8", sb.toString());
    }

    /** Walk to the direction's stop nearest the origin, ride to its stop nearest the destination, walk on; null if it doesn't join them. */
    private static Plan transit(OutsidePlaces.Place from, OutsidePlaces.Place to, TransitData.Direction dir, ZonedDateTime time, boolean arriveBy) {
        int i = nearest(dir, from.lat, from.lon), j = nearest(dir, to.lat, to.lon);
        if (i >= j) return null;
        TransitData.Stop a = dir.stops.get(i), b = dir.stops.get(j);
        double walk1 = a.distanceMeters(from.lat, from.lon), walk2 = b.distanceMeters(to.lat, to.lon);
        if (walk1 > MAX_WALK_M || walk2 > MAX_WALK_M) return null;
        ZonedDateTime earliest = time.plusSeconds(walkSeconds(walk1)), latest = time.minusSeconds(walkSeconds(walk2));
        TransitData.Trip best = null;
        LocalDate day = time.toLocalDate();
        for (LocalDate d = day.minusDays(1); !d.isAfter(day.plusDays(1)); d = d.plusDays(1))
            for (TransitData.Trip trip : dir.trips(d)) {
                if (arriveBy ? !trip.at(j).isAfter(latest) && (best == null || trip.at(j).isAfter(best.at(j)))
                        : !trip.at(i).isBefore(earliest) && (best == null || trip.at(i).isBefore(best.at(i))))
                    best = trip;
            }
        if (best == null) return null;
        double ride = 0;
        for (int k = i; k < j; k++)
            ride += dir.stops.get(k).distanceMeters(dir.stops.get(k + 1).lat, dir.stops.get(k + 1).lon);
        Plan plan = new Plan();
        plan.depart = best.at(i).minusSeconds(walkSeconds(walk1));
        plan.arrive = best.at(j).plusSeconds(walkSeconds(walk2));
        String steps = walkStep(from.lat, from.lon, a.lat, a.lon, a.name) + "," + rideStep(best, i, j, (int) ride) + ","
                + walkStep(b.lat, b.lon, to.lat, to.lon, to.name);
        plan.json = leg(from, to, plan.depart, plan.arrive, (int) (walk1 + ride + walk2),
                (int) (plan.arrive.toEpochSecond() - plan.depart.toEpochSecond()), steps);
        return plan;
    }

    private static int nearest(TransitData.Direction dir, double lat, double lon) {
        int best = 0;
        for (int k = 1; k < dir.stops.size(); k++)
            if (dir.stops.get(k).distanceMeters(lat, lon) < dir.stops.get(best).distanceMeters(lat, lon)) best = k;
        return best;
    }

    private static int walkSeconds(double meters) {
        return (int) Math.ceil(meters / WALK_M_PER_MIN) * 60;
    }

    private static String leg(OutsidePlaces.Place from, OutsidePlaces.Place to, ZonedDateTime depart, ZonedDateTime arrive, int meters, int seconds, String steps) {
        return "{" + (arrive == null ? "" : "\"arrival_time\":" + time(arrive) + ",\"departure_time\":" + time(depart) + ",")
                + "\"distance\":" + distance(meters) + ",\"duration\":" + duration(seconds)
                + ",\"start_address\":" + OutsideServices.quote(from.address) + ",\"start_location\":" + location(from.lat, from.lon)
                + ",\"end_address\":" + OutsideServices.quote(to.address) + ",\"end_location\":" + location(to.lat, to.lon)
                + ",\"steps\":[" + steps + "]}";
    }

    /**
     * Steps built here and in rideStep have no polyline field, unlike the steps of the Directions
     * API, which each carry an encoded polyline of their path.
     */
    private static String walkStep(double lat1, double lon1, double lat2, double lon2, String toName) {
        double m = TransitData.distanceMeters(lat1, lon1, lat2, lon2);
        return "{\"distance\":" + distance((int) m) + ",\"duration\":" + duration(walkSeconds(m))
                + ",\"html_instructions\":" + OutsideServices.quote("Walk to " + StandIns.esc(toName))
                + ",\"start_location\":" + location(lat1, lon1) + ",\"end_location\":" + location(lat2, lon2) + ",\"travel_mode\":\"WALKING\"}";
    }

    private static String rideStep(TransitData.Trip trip, int i, int j, int meters) {
        TransitData.Direction dir = trip.direction;
        TransitData.Route route = dir.route;
        TransitData.Stop a = dir.stops.get(i), b = dir.stops.get(j);
        String[] vehicle = vehicle(route.system.id);
        String color = route.system.id == 2 ? lineColor(route.id) : new String[] {"#565a5c", "", "#005596", "#5b2c86"}[route.system.id - 1];
        return "{\"distance\":" + distance(meters) + ",\"duration\":" + duration((int) (trip.at(j).toEpochSecond() - trip.at(i).toEpochSecond()))
                + ",\"html_instructions\":" + OutsideServices.quote(vehicle[0] + " towards " + StandIns.esc(dir.headsign))
                + ",\"start_location\":" + location(a.lat, a.lon) + ",\"end_location\":" + location(b.lat, b.lon)
                + ",\"transit_details\":{\"arrival_stop\":{\"location\":" + location(b.lat, b.lon) + ",\"name\":" + OutsideServices.quote(b.name)
                + "},\"arrival_time\":" + time(trip.at(j))
                + ",\"departure_stop\":{\"location\":" + location(a.lat, a.lon) + ",\"name\":" + OutsideServices.quote(a.name)
                + "},\"departure_time\":" + time(trip.at(i))
                + ",\"headsign\":" + OutsideServices.quote(dir.headsign) + ",\"num_stops\":" + (j - i)
                + ",\"line\":{\"agencies\":[{\"name\":" + OutsideServices.quote(route.system.name) + "}],\"color\":\"" + color
                + "\",\"name\":" + OutsideServices.quote(route.longName) + ",\"short_name\":" + OutsideServices.quote(route.shortName)
                + ",\"text_color\":\"#ffffff\",\"vehicle\":{\"icon\":\"//maps.google.com/mapfiles/transit/" + vehicle[2]
                + ".png\",\"name\":\"" + vehicle[0] + "\",\"type\":\"" + vehicle[1] + "\"}}},\"travel_mode\":\"TRANSIT\"}";
    }

    /** Name, type and icon name of a system's vehicles. */
    private static String[] vehicle(int system) {
        return system == 2 ? new String[] {"Subway", "SUBWAY", "subway"} : system == 3 ? new String[] {"Train", "HEAVY_RAIL", "rail"} : new String[] {"Bus", "BUS", "bus"};
    }

    private static String lineColor(String line) {
        switch (line) {
            case "Red": return "#c60c30";
            case "Blue": return "#00a1de";
            case "Brown": return "#62361b";
            case "Green": return "#009b3a";
            case "Orange": return "#f9461c";
            case "Purple": return "#522398";
            case "Pink": return "#e27ea6";
            default: return "#565a5c";
        }
    }

    private static String time(ZonedDateTime t) {
        return "{\"text\":" + OutsideServices.quote(TIME.format(t)) + ",\"time_zone\":\"" + TransitData.ZONE + "\",\"value\":" + t.toEpochSecond() + "}";
    }

    private static String location(double lat, double lon) {
        return "{\"lat\":" + lat + ",\"lng\":" + lon + "}";
    }

    private static String distance(int meters) {
        double miles = meters / 1609.344;
        String text = miles < 0.1 ? Math.round(meters * 3.28084) + " ft" : String.format(Locale.US, "%.1f mi", miles);
        return "{\"text\":" + OutsideServices.quote(text) + ",\"value\":" + meters + "}";
    }

    private static String duration(int seconds) {
        int mins = Math.max(1, (seconds + 30) / 60), h = mins / 60, m = mins % 60;
        String text = (h > 0 ? h + (h == 1 ? " hour" : " hours") + (m > 0 ? " " : "") : "") + (m > 0 || h == 0 ? m + (m == 1 ? " min" : " mins") : "");
        return "{\"text\":" + OutsideServices.quote(text) + ",\"value\":" + seconds + "}";
    }

    /** /mapfiles/transit/{bus,subway,rail}.png: a small icon in the vehicle's color. */
    static void icon(HttpExchange ex) throws Exception {
        String name = ex.getRequestURI().getPath().replaceAll(".*/", "");
        int rgb = name.equals("bus.png") ? 0x565a5c : name.equals("subway.png") ? 0xc60c30 : name.equals("rail.png") ? 0x005596 : -1;
        if (rgb < 0) {
            StandIns.send(ex, 404, "text/plain", "Not found");
            return;
        }
        BufferedImage img = new BufferedImage(24, 24, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRoundRect(3, 2, 18, 17, 6, 6);
        g.setColor(Color.WHITE);
        g.fillRect(6, 5, 12, 6);
        g.setColor(Color.DARK_GRAY);
        g.fillOval(5, 18, 5, 5);
        g.fillOval(14, 18, 5, 5);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        StandIns.send(ex, 200, "image/png", out.toByteArray());
    }
}
