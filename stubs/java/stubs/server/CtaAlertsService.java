// Stands in for the CTA customer alerts API (www.transitchicago.com/api/1.0/alerts.aspx?routeid=): alerts computed from the CTA routes and the date.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

public class CtaAlertsService {
    private static final DateTimeFormatter WHEN = DateTimeFormatter.ofPattern("yyyyMMdd HH:mm");
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd");

    /** Every CTA route (buses and trains), or the one named by routeid, gets a stop relocation for a few days; train lines also a planned work notice with no end. */
    static void handle(HttpExchange ex) throws Exception {
        String routeId = StandIns.query(ex).get("routeid");
        ZonedDateTime now = TransitData.now();
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<CTAAlerts><TimeStamp>")
                .append(WHEN.format(now)).append("</TimeStamp><ErrorCode>0</ErrorCode><ErrorMessage />");
        for (int system = 1; system <= 2; system++) {
            for (TransitData.Route r : TransitData.get().system(system).routes) {
                if (routeId != null && !routeId.isEmpty() && !r.id.equalsIgnoreCase(routeId)) continue;
                boolean train = system == 2;
                List<TransitData.Stop> stops = r.stops();
                TransitData.Stop stop = stops.get(now.getDayOfYear() % stops.size());
                ZonedDateTime start = now.toLocalDate().atTime(5, 0).atZone(TransitData.ZONE);
                alert(sb, r, r.id + "-" + DAY.format(start), "Temporary " + (train ? "Boarding Change" : "Bus Stop Relocation") + " at " + stop.name,
                        (train ? "Trains" : "Buses") + " will board at a temporary location at " + stop.name + ".",
                        "<p>Through " + start.plusDays(3).toLocalDate() + ", " + r.longName + " " + (train ? "trains" : "buses")
                                + " will board at a temporary location at " + stop.name + " due to construction.</p>",
                        WHEN.format(start), WHEN.format(start.plusDays(3).withHour(23).withMinute(59)));
                if (train)
                    alert(sb, r, r.id + "-work", r.longName + " Planned Work", "Trains may run less often on weekends during track work.",
                            "<p>" + r.longName + " trains between " + stops.get(0).name + " and " + stops.get(stops.size() - 1).name
                                    + " may run less often on weekends during track work.</p>",
                            DAY.format(now.minusDays(now.getDayOfMonth() - 1)), "");
            }
        }
        StandIns.send(ex, 200, "text/xml; charset=utf-8", sb.append("</CTAAlerts>\n").toString());
    }

    private static void alert(StringBuilder sb, TransitData.Route r, String id, String headline, String shortText, String html, String start, String end) {
        sb.append("<Alert><AlertId>").append(id).append("</AlertId><Headline>").append(StandIns.esc(headline))
                .append("</Headline><ShortDescription>").append(StandIns.esc(shortText))
                .append("</ShortDescription><FullDescription><![CDATA[").append(html).append("]]></FullDescription><Impact>")
                .append(end.isEmpty() ? "Planned Work" : "Service Change").append("</Impact><EventStart>").append(start)
                .append("</EventStart><EventEnd>").append(end).append("</EventEnd><ImpactedService><Service><ServiceId>")
                .append(StandIns.esc(r.id)).append("</ServiceId><ServiceName>").append(StandIns.esc(r.longName))
                .append("</ServiceName></Service></ImpactedService></Alert>");
    }
}
