// Stands in for the app's own transit server (meta-data ServerURL, http://localhost/server/v<n>/): routes, stops, predictions, route paths and icons from the transit data set.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Answers the XML requests of the app's general transit systems. Prediction times are written as
 * "yyyy-MM-dd HH:mm:ss" in this JVM's default time zone, the zone the app's parser reads them in.
 */
final class AppServer {

    private static final Pattern PATH = Pattern.compile("/server/v\\d+/(.+)");
    private static final String XML = "text/xml; charset=utf-8";

    private AppServer() {
    }

    static void register(HttpServer http) {
        http.createContext("/server/", StandIns.handler(AppServer::handle));
    }

    private static void handle(HttpExchange ex) throws IOException {
        Matcher m = PATH.matcher(ex.getRequestURI().getPath());
        String page = m.matches() ? m.group(1) : "";
        Map<String, String> q = StandIns.query(ex);
        switch (page) {
            case "Routes.aspx":
                routes(ex, q);
                break;
            case "Stops.aspx":
                stops(ex, q);
                break;
            case "Predictions.aspx":
                predictions(ex, q);
                break;
            case "RoutePaths.aspx":
                routePaths(ex, q);
                break;
            case "CustomUpdate.aspx":
                customUpdate(ex, q);
                break;
            case "Files/walk.png":
            case "Files/drive.png":
                StandIns.send(ex, 200, "image/png", icon(page.equals("Files/walk.png")));
                break;
            default:
                StandIns.send(ex, 404, "text/plain", "No such page: " + ex.getRequestURI().getPath());
        }
    }

    /** Routes.aspx?TSID= : every route of the system. */
    private static void routes(HttpExchange ex, Map<String, String> q) throws IOException {
        TransitData.Sys sys = system(q.get("TSID"));
        if (sys == null) {
            StandIns.send(ex, 404, "text/plain", "Unknown TSID " + q.get("TSID"));
            return;
        }
        StringBuilder xml = new StringBuilder("<Rts>");
        for (TransitData.Route r : sys.routes) {
            route(xml, r);
        }
        StandIns.send(ex, 200, XML, xml.append("</Rts>").toString());
    }

    /** Stops.aspx?TSID= with Rt= (a route's stops), St= (one stop) or Mn=lat,lon&Mx=lat,lon (stops in a box). */
    private static void stops(HttpExchange ex, Map<String, String> q) throws IOException {
        TransitData.Sys sys = system(q.get("TSID"));
        if (sys == null) {
            StandIns.send(ex, 404, "text/plain", "Unknown TSID " + q.get("TSID"));
            return;
        }
        List<TransitData.Stop> stops;
        if (q.containsKey("St")) {
            TransitData.Stop stop = sys.stop(q.get("St"));
            if (stop == null) {
                StandIns.send(ex, 404, "text/plain", "Unknown stop " + q.get("St"));
                return;
            }
            StringBuilder xml = new StringBuilder();
            stop(xml, stop);
            StandIns.send(ex, 200, XML, xml.toString());
            return;
        } else if (q.containsKey("Rt")) {
            TransitData.Route route = sys.route(q.get("Rt"));
            if (route == null) {
                StandIns.send(ex, 404, "text/plain", "Unknown route " + q.get("Rt"));
                return;
            }
            stops = route.stops();
        } else if (q.containsKey("Mn") && q.containsKey("Mx")) {
            double[] mn = point(q.get("Mn")), mx = point(q.get("Mx"));
            if (mn == null || mx == null) {
                StandIns.send(ex, 400, "text/plain", "Mn and Mx must be lat,lon");
                return;
            }
            stops = sys.stopsIn(Math.min(mn[0], mx[0]), Math.min(mn[1], mx[1]), Math.max(mn[0], mx[0]), Math.max(mn[1], mx[1]));
        } else {
            StandIns.send(ex, 400, "text/plain", "Stops.aspx needs Rt, St or Mn and Mx");
            return;
        }
        StringBuilder xml = new StringBuilder("<Sts>");
        for (TransitData.Stop s : stops) {
            stop(xml, s);
        }
        StandIns.send(ex, 200, XML, xml.append("</Sts>").toString());
    }

    /** Predictions.aspx?TSID=&SS=&max=[&Rt=][&DS=] : the next scheduled arrivals at SS from now. */
    private static void predictions(HttpExchange ex, Map<String, String> q) throws IOException {
        TransitData.Sys sys = system(q.get("TSID"));
        TransitData.Stop stop = sys == null || q.get("SS") == null ? null : sys.stop(q.get("SS"));
        if (stop == null) {
            StandIns.send(ex, 404, "text/plain", "Unknown TSID or SS");
            return;
        }
        TransitData.Route route = null;
        TransitData.Stop dest = null;
        if (q.containsKey("Rt") && (route = sys.route(q.get("Rt"))) == null) {
            StandIns.send(ex, 404, "text/plain", "Unknown route " + q.get("Rt"));
            return;
        }
        if (q.containsKey("DS") && (dest = sys.stop(q.get("DS"))) == null) {
            StandIns.send(ex, 404, "text/plain", "Unknown stop " + q.get("DS"));
            return;
        }
        int max;
        try {
            max = Integer.parseInt(q.get("max"));
        } catch (NumberFormatException e) {
            StandIns.send(ex, 400, "text/plain", "max must be a number");
            return;
        }
        DateTimeFormatter fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());
        StringBuilder xml = new StringBuilder("<Prs>");
        for (TransitData.Arrival a : TransitData.arrivals(stop, route, dest, TransitData.now(), max)) {
            xml.append("<Pr Tp=\"").append(StandIns.esc(a.trip.id))
                    .append("\" AT=\"").append(fmt.format(a.time))
                    .append("\" Hd=\"").append(StandIns.esc(a.trip.direction.headsign)).append('"');
            if (a.destinationTime != null) {
                xml.append(" DT=\"").append(fmt.format(a.destinationTime)).append('"');
            }
            xml.append('>');
            route(xml, a.trip.direction.route);
            xml.append("</Pr>");
        }
        StandIns.send(ex, 200, XML, xml.append("</Prs>").toString());
    }

    /** RoutePaths.aspx?TS=&Rt= : one path per direction through its stops, from its first stop to its last. */
    private static void routePaths(HttpExchange ex, Map<String, String> q) throws IOException {
        TransitData.Sys sys = system(q.get("TS"));
        TransitData.Route route = sys == null || q.get("Rt") == null ? null : sys.route(q.get("Rt"));
        if (route == null) {
            StandIns.send(ex, 404, "text/plain", "Unknown TS or Rt");
            return;
        }
        StringBuilder xml = new StringBuilder("<RPs>");
        for (TransitData.Direction d : route.directions) {
            xml.append("<RP FS=\"").append(StandIns.esc(d.stops.get(0).name))
                    .append("\" LS=\"").append(StandIns.esc(d.stops.get(d.stops.size() - 1).name)).append("\">");
            for (TransitData.Stop s : d.stops) {
                xml.append("<Pt Lt=\"").append(s.lat).append("\" Ln=\"").append(s.lon).append("\"/>");
            }
            xml.append("</RP>");
        }
        StandIns.send(ex, 200, XML, xml.append("</RPs>").toString());
    }

    /**
     * CustomUpdate.aspx?Action= with the other fields posted as a form (TS, Rt, St, Dr): the data
     * set is fixed, so an update is accepted (200) when what it names agrees with the data set.
     */
    private static void customUpdate(HttpExchange ex, Map<String, String> q) throws IOException {
        Map<String, String> f = StandIns.params(StandIns.body(ex));
        f.putAll(q);
        TransitData.Sys sys = system(f.get("TS"));
        String action = f.getOrDefault("Action", "");
        String error = null;
        if (sys == null) {
            error = "Unknown TS " + f.get("TS");
        } else if (action.equals("InsertRoute") && sys.route(f.get("Rt")) == null) {
            error = "Route " + f.get("Rt") + " is not in the data set";
        } else if (action.equals("InsertStop") && sys.stop(f.get("St")) == null) {
            error = "Stop " + f.get("St") + " is not in the data set";
        } else if (action.equals("InsertDirection")) {
            TransitData.Route r = sys.route(f.get("Rt"));
            TransitData.Direction d = r == null || f.get("Dr") == null ? null : r.direction(f.get("Dr"));
            if (d == null || !d.stops.contains(sys.stop(f.get("St")))) {
                error = "Route " + f.get("Rt") + " does not serve stop " + f.get("St") + " going " + f.get("Dr");
            }
        } else if (!List.of("InsertRoute", "InsertStop", "DeleteRoutes", "DeleteStops", "DeleteDirections").contains(action)) {
            error = "Unknown Action " + action;
        }
        StandIns.send(ex, error == null ? 200 : 400, "text/plain", error == null ? "OK" : error);
    }

    private static TransitData.Sys system(String id) {
        try {
            return id == null ? null : TransitData.get().system(Integer.parseInt(id));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static double[] point(String latLon) {
        String[] p = latLon.split(",");
        try {
            return p.length == 2 ? new double[] { Double.parseDouble(p[0]), Double.parseDouble(p[1]) } : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static void route(StringBuilder xml, TransitData.Route r) {
        xml.append("<Rt TS=\"").append(r.system.id).append("\" ID=\"").append(StandIns.esc(r.id))
                .append("\" SN=\"").append(StandIns.esc(r.shortName))
                .append("\" LN=\"").append(StandIns.esc(r.longName)).append("\"/>");
    }

    /** A stop with its routes and directions (RIs). */
    private static void stop(StringBuilder xml, TransitData.Stop s) {
        xml.append("<St TS=\"").append(s.system.id).append("\" ID=\"").append(StandIns.esc(s.id))
                .append("\" Nm=\"").append(StandIns.esc(s.name))
                .append("\" Lt=\"").append(s.lat).append("\" Ln=\"").append(s.lon).append("\"><RIs>");
        for (TransitData.Direction d : s.directions) {
            xml.append("<RI>");
            route(xml, d.route);
            xml.append("<Dr Am=\"false\">").append(StandIns.esc(d.name)).append("</Dr></RI>");
        }
        xml.append("</RIs></St>");
    }

    /** A 16x16 icon: a walker's green figure or a car's blue body. */
    private static byte[] icon(boolean walk) throws IOException {
        BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        if (walk) {
            g.setColor(new Color(0x2E7D32));
            g.fillOval(6, 1, 4, 4);
            g.fillRect(7, 5, 2, 6);
            g.drawLine(7, 11, 4, 15);
            g.drawLine(8, 11, 11, 15);
            g.drawLine(7, 7, 4, 9);
            g.drawLine(8, 7, 11, 9);
        } else {
            g.setColor(new Color(0x1565C0));
            g.fillRect(1, 7, 14, 5);
            g.fillRect(4, 4, 8, 4);
            g.setColor(Color.DARK_GRAY);
            g.fillOval(3, 11, 4, 4);
            g.fillOval(10, 11, 4, 4);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
