// Stands in for the app's web site (meta-data SiteURL, http://localhost/site): version file, help and FAQ pages, and the developer-alert feed.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves the site from stubs/data: releases.txt (the newest release as files/version.xml),
 * site.txt (pages) and alerts.txt plus the alerts posted to alerts/feed.xml (kept in
 * alerts.txt under the work dir), as an Atom feed newest first.
 */
final class AppSite {

    /** The feed's time format, read by the app in UTC. */
    private static final DateTimeFormatter FEED_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static final String HTML = "text/html; charset=utf-8";

    private AppSite() {
    }

    static void register(HttpServer http) {
        http.createContext("/site/", StandIns.handler(AppSite::handle));
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring("/site/".length());
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/site";
        if (path.equals("alerts/feed.xml") && ex.getRequestMethod().equals("POST")) {
            postAlert(ex);
        } else if (path.equals("alerts/feed.xml")) {
            StandIns.send(ex, 200, "application/atom+xml; charset=utf-8", feed(base));
        } else if (path.equals("files/version.xml")) {
            StandIns.send(ex, 200, "text/xml; charset=utf-8", version());
        } else if (path.equals("alerts")) {
            StringBuilder body = new StringBuilder("<ul>");
            for (String[] a : alerts()) {
                body.append("<li><a href=\"").append(base).append("/alerts/").append(id(a)).append("\">")
                        .append(StandIns.esc(a[1])).append("</a> ").append(a[0]).append("</li>");
            }
            StandIns.send(ex, 200, HTML, page("Developer Alerts", body.append("</ul>").toString()));
        } else if (path.startsWith("alerts/")) {
            for (String[] a : alerts()) {
                if (path.equals("alerts/" + id(a))) {
                    StandIns.send(ex, 200, HTML, page(a[1], "<p>" + a[0] + "</p><p>" + StandIns.esc(a[2]) + "</p>"));
                    return;
                }
            }
            StandIns.send(ex, 404, HTML, page("Not Found", "<p>No such alert.</p>"));
        } else if (path.equals("help")) {
            StringBuilder body = new StringBuilder("<ul>");
            for (Map.Entry<String, String[]> p : pages().entrySet()) {
                if (p.getKey().startsWith("help/")) {
                    body.append("<li><a href=\"").append(base).append('/').append(p.getKey()).append("\">")
                            .append(StandIns.esc(p.getValue()[0])).append("</a></li>");
                }
            }
            StandIns.send(ex, 200, HTML, page("Help", body.append("</ul>").toString()));
        } else {
            String[] p = pages().get(path);
            if (p == null) {
                StandIns.send(ex, 404, HTML, page("Not Found", "<p>No page " + StandIns.esc(path) + ".</p>"));
            } else {
                StandIns.send(ex, 200, HTML, page(p[0], p[1]));
            }
        }
    }

    /** The newest release in releases.txt as the version file. */
    private static String version() throws IOException {
        String[] newest = null;
        for (String line : lines(TransitData.dataDir().resolve("releases.txt"))) {
            String[] f = line.split("\\|");
            if (newest == null || Integer.parseInt(f[0]) > Integer.parseInt(newest[0])) {
                newest = f;
            }
        }
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<Version Date=\"" + newest[1] + "\" Code=\"" + newest[0] + "\"/>";
    }

    /** The alerts (published, title, text), newest first. */
    private static synchronized List<String[]> alerts() throws IOException {
        List<String[]> all = new ArrayList<>();
        List<String> lines = lines(TransitData.dataDir().resolve("alerts.txt"));
        lines.addAll(lines(postedAlerts()));
        for (String line : lines) {
            all.add(line.split("\\|", 3));
        }
        all.sort((a, b) -> b[0].compareTo(a[0]));
        return all;
    }

    private static String id(String[] alert) {
        return "alert-" + Instant.from(FEED_TIME.parse(alert[0])).toEpochMilli();
    }

    /** The Atom feed; each entry's children in the order the app reads them: id, published, updated, title, link, link. */
    private static String feed(String base) throws IOException {
        List<String[]> alerts = alerts();
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<feed xmlns=\"http://www.w3.org/2005/Atom\">");
        xml.append("<title>Developer Alerts</title><id>").append(base).append("/alerts/feed.xml</id><updated>")
                .append(alerts.isEmpty() ? FEED_TIME.format(Instant.EPOCH) : alerts.get(0)[0]).append("</updated>");
        for (String[] a : alerts) {
            xml.append("<entry><id>").append(id(a)).append("</id><published>").append(a[0])
                    .append("</published><updated>").append(a[0]).append("</updated><title>").append(StandIns.esc(a[1]))
                    .append("</title><link rel=\"self\" href=\"").append(base).append("/alerts/feed.xml\"/><link rel=\"alternate\" href=\"")
                    .append(base).append("/alerts/").append(id(a)).append("\"/></entry>");
        }
        return xml.append("</feed>").toString();
    }

    /** POST alerts/feed.xml with form fields title and text: adds an alert published now. */
    private static void postAlert(HttpExchange ex) throws IOException {
        Map<String, String> f = StandIns.params(StandIns.body(ex));
        String title = f.getOrDefault("title", "").replace('|', '/').replaceAll("\\s+", " ").trim();
        String text = f.getOrDefault("text", "").replace('|', '/').replaceAll("\\s+", " ").trim();
        if (title.isEmpty()) {
            StandIns.send(ex, 400, "text/plain", "An alert needs a title");
            return;
        }
        String[] alert = { FEED_TIME.format(Instant.now()), title, text };
        synchronized (AppSite.class) {
            Files.write(postedAlerts(), List.of(String.join("|", alert)), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        StandIns.send(ex, 201, "text/plain", id(alert));
    }

    private static Path postedAlerts() throws IOException {
        return StandIns.workDir().resolve("alerts.txt");
    }

    /** The pages of site.txt by path: title and HTML body. */
    private static Map<String, String[]> pages() throws IOException {
        Map<String, String[]> pages = new LinkedHashMap<>();
        String[] current = null;
        for (String line : lines(TransitData.dataDir().resolve("site.txt"))) {
            if (line.startsWith("page ")) {
                String[] f = line.substring(5).split("\\|", 2);
                current = new String[] { f[1], "" };
                pages.put(f[0], current);
            } else if (current != null) {
                current[1] += line + "\n";
            }
        }
        return pages;
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + StandIns.esc(title) + "</title></head><body><h1>"
                + StandIns.esc(title) + "</h1>\n" + body + "</body></html>";
    }

    /** A data file's lines without comments and blank lines (none if it does not exist). */
    private static List<String> lines(Path file) throws IOException {
        List<String> result = new ArrayList<>();
        if (Files.exists(file)) {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                if (!line.isBlank() && !line.startsWith("#")) {
                    result.add(line);
                }
            }
        }
        return result;
    }
}
