// Stands in for the transit agencies' schedules: loads stubs/data/transit.txt and computes trips, arrivals and vehicle positions from it.
package stubs.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The stand-ins' transit data set. Systems hold routes, routes hold directions, each direction
 * its stops in order with a schedule (first and last trip from the first stop, headway, minutes
 * between stops). Every day runs the same schedule in America/Chicago.
 */
public final class TransitData {

    /** The zone the schedule's times are in. */
    public static final ZoneId ZONE = ZoneId.of("America/Chicago");

    private static TransitData sInstance;

    private final List<Sys> mSystems = new ArrayList<>();

    /** The data folder: system property stubs.data.dir, default stubs/data (relative to the working directory). */
    public static Path dataDir() {
        return Paths.get(System.getProperty("stubs.data.dir", "stubs/data"));
    }

    /** The data set loaded from dataDir()/transit.txt, loaded once. */
    public static synchronized TransitData get() {
        if (sInstance == null) {
            try {
                sInstance = new TransitData(Files.readAllLines(dataDir().resolve("transit.txt"), StandardCharsets.UTF_8));
            } catch (IOException ex) {
                throw new IllegalStateException("Cannot read the transit data set in " + dataDir(), ex);
            }
        }
        return sInstance;
    }

    /**
     * The current time in the schedule's zone; system property stubs.clock (an ISO-8601 date-time
     * with offset) holds it still at that time, for runs that need the same trips and delays at any hour.
     */
    public static ZonedDateTime now() {
        String clock = System.getProperty("stubs.clock");
        return clock == null ? ZonedDateTime.now(ZONE) : ZonedDateTime.parse(clock).withZoneSameInstant(ZONE);
    }

    /** Great-circle distance in meters. */
    public static double distanceMeters(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    /** Initial bearing in degrees (0 = north, clockwise) from the first point to the second. */
    public static int bearing(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2), dl = Math.toRadians(lon2 - lon1);
        double y = Math.sin(dl) * Math.cos(p2);
        double x = Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dl);
        return (int) Math.round((Math.toDegrees(Math.atan2(y, x)) + 360) % 360);
    }

    TransitData(List<String> lines) {
        Sys sys = null;
        Route route = null;
        Direction dir = null;
        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            int space = line.indexOf(' ');
            String kind = line.substring(0, space);
            String[] f = line.substring(space + 1).split("\\|");
            switch (kind) {
                case "system":
                    sys = new Sys(Integer.parseInt(f[0]), f[1]);
                    mSystems.add(sys);
                    break;
                case "route":
                    route = new Route(sys, f[0], f[1], f[2]);
                    sys.routes.add(route);
                    break;
                case "dir":
                    dir = new Direction(route, f[0], f[1], LocalTime.parse(f[2]), LocalTime.parse(f[3]),
                            Integer.parseInt(f[4]), f[5], Integer.parseInt(f[6]), Integer.parseInt(f[7]));
                    route.directions.add(dir);
                    break;
                case "stop":
                    Stop stop = sys.stops.get(f[0]);
                    if (stop == null) {
                        stop = new Stop(sys, f[0], f[1], Double.parseDouble(f[2]), Double.parseDouble(f[3]));
                        sys.stops.put(stop.id, stop);
                    }
                    int prev = dir.offsets.isEmpty() ? 0 : dir.offsets.get(dir.offsets.size() - 1);
                    dir.stops.add(stop);
                    dir.offsets.add(dir.offsets.isEmpty() ? 0 : prev + Integer.parseInt(f[4]));
                    stop.directions.add(dir);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown line in transit data: " + line);
            }
        }
    }

    public List<Sys> systems() {
        return mSystems;
    }

    /** The system with this id, or null. */
    public Sys system(int id) {
        for (Sys s : mSystems) {
            if (s.id == id) {
                return s;
            }
        }
        return null;
    }

    /**
     * The next arrivals at a stop from a time, soonest first: trips that go on from the stop
     * (not those ending there), of one route or all (route null), and when destination is given
     * only trips that reach it later, with the time they get there.
     */
    public static List<Arrival> arrivals(Stop stop, Route route, Stop destination, ZonedDateTime from, int max) {
        List<Arrival> result = new ArrayList<>();
        for (Direction dir : stop.directions) {
            if (route != null && dir.route != route) {
                continue;
            }
            int i = dir.stops.indexOf(stop);
            int j = destination == null ? -1 : dir.stops.indexOf(destination);
            if (i == dir.stops.size() - 1 || (destination != null && j <= i)) {
                continue;
            }
            LocalDate day = from.withZoneSameInstant(ZONE).toLocalDate();
            for (LocalDate d = day.minusDays(1); !d.isAfter(day.plusDays(1)); d = d.plusDays(1)) {
                for (Trip trip : dir.trips(d)) {
                    ZonedDateTime at = trip.at(i);
                    if (!at.isBefore(from)) {
                        result.add(new Arrival(trip, i, j));
                    }
                }
            }
        }
        result.sort(Comparator.comparing((Arrival a) -> a.time).thenComparing(a -> a.trip.id));
        return result.size() > max ? new ArrayList<>(result.subList(0, max)) : result;
    }

    /** One transit system (1 CTA Buses, 2 CTA Trains, 3 Metra, 4 Pace). */
    public static final class Sys {
        public final int id;
        public final String name;
        public final List<Route> routes = new ArrayList<>();
        /** Every stop of the system by id, in the order the data set names them. */
        public final Map<String, Stop> stops = new LinkedHashMap<>();

        Sys(int id, String name) {
            this.id = id;
            this.name = name;
        }

        /** The route with this id, or null. */
        public Route route(String id) {
            for (Route r : routes) {
                if (r.id.equals(id)) {
                    return r;
                }
            }
            return null;
        }

        /** The stop with this id, or null. */
        public Stop stop(String id) {
            return stops.get(id);
        }

        /** The stops inside a box. */
        public List<Stop> stopsIn(double minLat, double minLon, double maxLat, double maxLon) {
            List<Stop> result = new ArrayList<>();
            for (Stop s : stops.values()) {
                if (s.lat >= minLat && s.lat <= maxLat && s.lon >= minLon && s.lon <= maxLon) {
                    result.add(s);
                }
            }
            return result;
        }

        /** The trip with this id running on the given service day, or null. */
        public Trip trip(String tripId, LocalDate day) {
            for (Route r : routes) {
                for (Direction d : r.directions) {
                    for (Trip t : d.trips(day)) {
                        if (t.id.equals(tripId)) {
                            return t;
                        }
                    }
                }
            }
            return null;
        }
    }

    /** A route of a system, with its directions. */
    public static final class Route {
        public final Sys system;
        public final String id;
        public final String shortName;
        public final String longName;
        public final List<Direction> directions = new ArrayList<>();

        Route(Sys system, String id, String shortName, String longName) {
            this.system = system;
            this.id = id;
            this.shortName = shortName;
            this.longName = longName;
        }

        /** The direction with this name, or null. */
        public Direction direction(String name) {
            for (Direction d : directions) {
                if (d.name.equals(name)) {
                    return d;
                }
            }
            return null;
        }

        /** The route's stops, each once: the first direction's in order, then the others' new ones. */
        public List<Stop> stops() {
            List<Stop> result = new ArrayList<>();
            for (Direction d : directions) {
                for (Stop s : d.stops) {
                    if (!result.contains(s)) {
                        result.add(s);
                    }
                }
            }
            return result;
        }

        /** Trips of every direction that are running at some moment between from and to (both inclusive). */
        public List<Trip> trips(ZonedDateTime from, ZonedDateTime to) {
            List<Trip> result = new ArrayList<>();
            LocalDate first = from.withZoneSameInstant(ZONE).toLocalDate().minusDays(1);
            LocalDate last = to.withZoneSameInstant(ZONE).toLocalDate();
            for (Direction dir : directions) {
                for (LocalDate d = first; !d.isAfter(last); d = d.plusDays(1)) {
                    for (Trip t : dir.trips(d)) {
                        if (!t.start.isAfter(to) && !t.end().isBefore(from)) {
                            result.add(t);
                        }
                    }
                }
            }
            result.sort(Comparator.comparing((Trip t) -> t.start).thenComparing(t -> t.id));
            return result;
        }

        @Override
        public String toString() {
            return shortName + " - " + longName;
        }
    }

    /** One direction of a route: its stops in order and its schedule. */
    public static final class Direction {
        public final Route route;
        public final String name;
        /** Where its trips are headed, as a sign would say. */
        public final String headsign;
        public final LocalTime firstTrip;
        public final LocalTime lastTrip;
        public final int headwayMinutes;
        public final List<Stop> stops = new ArrayList<>();
        /** Minutes from the first stop to each stop, same order as stops. */
        public final List<Integer> offsets = new ArrayList<>();
        private final String mTripPattern;
        private final int mFirstNumber;
        private final int mNumberStep;

        Direction(Route route, String name, String headsign, LocalTime firstTrip, LocalTime lastTrip, int headwayMinutes,
                  String tripPattern, int firstNumber, int numberStep) {
            this.route = route;
            this.name = name;
            this.headsign = headsign;
            this.firstTrip = firstTrip;
            this.lastTrip = lastTrip;
            this.headwayMinutes = headwayMinutes;
            mTripPattern = tripPattern;
            mFirstNumber = firstNumber;
            mNumberStep = numberStep;
        }

        /** The direction's trips on a service day, in order. */
        public List<Trip> trips(LocalDate day) {
            List<Trip> result = new ArrayList<>();
            ZonedDateTime start = day.atTime(firstTrip).atZone(ZONE);
            ZonedDateTime last = day.atTime(lastTrip).atZone(ZONE);
            for (int k = 0; !start.isAfter(last); k++, start = start.plusMinutes(headwayMinutes)) {
                int number = mFirstNumber + k * mNumberStep;
                result.add(new Trip(this, String.format(mTripPattern, number), number, day, start));
            }
            return result;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /** A stop; the same stop may serve several directions and routes of its system. */
    public static final class Stop {
        public final Sys system;
        public final String id;
        public final String name;
        public final double lat;
        public final double lon;
        /** The directions that call here, in data set order. */
        public final List<Direction> directions = new ArrayList<>();

        Stop(Sys system, String id, String name, double lat, double lon) {
            this.system = system;
            this.id = id;
            this.name = name;
            this.lat = lat;
            this.lon = lon;
        }

        public double distanceMeters(double lat, double lon) {
            return TransitData.distanceMeters(this.lat, this.lon, lat, lon);
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /** One run of a direction on one service day. */
    public static final class Trip {
        public final Direction direction;
        public final String id;
        /** The run's number (the digits of its id's second "_" part). */
        public final int number;
        public final LocalDate day;
        /** When it leaves the first stop. */
        public final ZonedDateTime start;

        Trip(Direction direction, String id, int number, LocalDate day, ZonedDateTime start) {
            this.direction = direction;
            this.id = id;
            this.number = number;
            this.day = day;
            this.start = start;
        }

        /** The scheduled time at the direction's stop number i. */
        public ZonedDateTime at(int i) {
            return start.plusMinutes(direction.offsets.get(i));
        }

        /** The scheduled time at the last stop. */
        public ZonedDateTime end() {
            return at(direction.stops.size() - 1);
        }

        /** Where the trip is at a time by its schedule (clamped to its first and last stop). */
        public Vehicle position(ZonedDateTime at) {
            List<Stop> stops = direction.stops;
            int n = stops.size();
            int i = 0;
            while (i < n - 2 && !at.isBefore(at(i + 1))) {
                i++;
            }
            Stop a = stops.get(i), b = stops.get(i + 1);
            double span = ChronoUnit.SECONDS.between(at(i), at(i + 1));
            double f = span <= 0 ? 1 : ChronoUnit.SECONDS.between(at(i), at) / span;
            f = Math.max(0, Math.min(1, f));
            return new Vehicle(this, a.lat + (b.lat - a.lat) * f, a.lon + (b.lon - a.lon) * f,
                    TransitData.bearing(a.lat, a.lon, b.lat, b.lon), i, i + 1);
        }
    }

    /** A trip's scheduled call at a stop, with its time at a destination when one was asked for. */
    public static final class Arrival {
        public final Trip trip;
        public final Stop stop;
        public final ZonedDateTime time;
        /** Null when no destination was asked for. */
        public final Stop destination;
        public final ZonedDateTime destinationTime;

        Arrival(Trip trip, int stopIndex, int destinationIndex) {
            this.trip = trip;
            this.stop = trip.direction.stops.get(stopIndex);
            this.time = trip.at(stopIndex);
            this.destination = destinationIndex < 0 ? null : trip.direction.stops.get(destinationIndex);
            this.destinationTime = destinationIndex < 0 ? null : trip.at(destinationIndex);
        }
    }

    /** A vehicle placed by its trip's schedule. */
    public static final class Vehicle {
        public final Trip trip;
        public final double lat;
        public final double lon;
        /** Degrees clockwise from north, toward the next stop. */
        public final int bearing;
        /** The last stop passed (or the one it is at). */
        public final Stop previousStop;
        /** The next stop it calls at. */
        public final Stop nextStop;
        public final ZonedDateTime nextStopTime;

        Vehicle(Trip trip, double lat, double lon, int bearing, int previous, int next) {
            this.trip = trip;
            this.lat = lat;
            this.lon = lon;
            this.bearing = bearing;
            this.previousStop = trip.direction.stops.get(previous);
            this.nextStop = trip.direction.stops.get(next);
            this.nextStopTime = trip.at(next);
        }
    }
}
