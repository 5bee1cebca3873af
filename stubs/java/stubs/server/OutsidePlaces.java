// Stands in for Google's geocoding: the small list of Chicago places in stubs/data/places.txt, matched by name or address.
package stubs.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OutsidePlaces {
    private static final Pattern LAT_LON = Pattern.compile("\\s*(-?\\d+(?:\\.\\d+)?)\\s*,\\s*(-?\\d+(?:\\.\\d+)?)\\s*");
    private static List<Place> sPlaces;

    public static class Place {
        public final String name, address;
        public final double lat, lon;

        Place(String name, String address, double lat, double lon) {
            this.name = name;
            this.address = address;
            this.lat = lat;
            this.lon = lon;
        }
    }

    static synchronized List<Place> all() {
        if (sPlaces == null) {
            List<Place> list = new ArrayList<>();
            Path file = TransitData.dataDir().resolve("places.txt");
            try {
                for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                    String[] f = line.split("\\|");
                    if (f.length == 4) list.add(new Place(f[0].trim(), f[1].trim(), Double.parseDouble(f[2].trim()), Double.parseDouble(f[3].trim())));
                }
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read " + file.toAbsolutePath(), e);
            }
            sPlaces = list;
        }
        return sPlaces;
    }

    private static String norm(String s) {
        return s.toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", " ").trim();
    }

    /** Places whose name or address contains the query, or is contained in it. */
    static List<Place> find(String query) {
        String qn = norm(query);
        List<Place> found = new ArrayList<>();
        if (qn.isEmpty()) return found;
        for (Place p : all()) {
            String n = norm(p.name), a = norm(p.address);
            if (n.contains(qn) || a.contains(qn) || qn.contains(n) || qn.contains(a)) found.add(p);
        }
        return found;
    }

    /** Places sharing a word of three letters or more with the query ("did you mean"). */
    static List<Place> near(String query) {
        List<Place> found = new ArrayList<>();
        for (Place p : all()) {
            String words = " " + norm(p.name + " " + p.address) + " ";
            for (String w : norm(query).split(" ")) {
                if (w.length() >= 3 && words.contains(" " + w + " ")) {
                    found.add(p);
                    break;
                }
            }
        }
        return found;
    }

    /** "lat,lon" as a point named by its coordinates, else the first place matching; null if unknown. */
    static Place geocode(String query) {
        if (query == null) return null;
        Matcher m = LAT_LON.matcher(query);
        if (m.matches()) return new Place(query.trim(), query.trim(), Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2)));
        List<Place> found = find(query);
        return found.isEmpty() ? null : found.get(0);
    }
}
