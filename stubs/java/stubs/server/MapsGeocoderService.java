// Stands in for the Maps HTML search page (maps.google.com/maps?q=...&output=html) that AddressFinderTask scrapes.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.util.List;

public class MapsGeocoderService {
    static void handle(HttpExchange ex) throws Exception {
        String q = StandIns.query(ex).getOrDefault("q", "");
        List<OutsidePlaces.Place> found = OutsidePlaces.find(q);
        StringBuilder sb = new StringBuilder("<html><head><title>").append(StandIns.esc(q)).append(" - Maps</title></head><body>\n");
        sb.append("<div class=\"noprint res\">\n");
        for (OutsidePlaces.Place p : found) {
            sb.append("<div class=\"one\"><div class=\"pp-place-title\">").append(StandIns.esc(p.name))
                .append("</div><div><span dir=\"ltr\">").append(StandIns.esc(p.address)).append("</span></div></div>\n");
        }
        if (found.isEmpty()) {
            List<OutsidePlaces.Place> near = OutsidePlaces.near(q);
            if (!near.isEmpty()) sb.append("<div>Did you mean: ");
            for (OutsidePlaces.Place p : near) {
                sb.append("<a href=\"/maps?q=").append(java.net.URLEncoder.encode(p.address, "UTF-8")).append("&amp;output=html\">")
                    .append(StandIns.esc(p.address)).append("</a> ");
            }
            if (!near.isEmpty()) sb.append("</div>\n");
        }
        sb.append("</div>\n</body></html>\n");
        StandIns.send(ex, 200, "text/html; charset=UTF-8", sb.toString());
    }
}
