// Stands in for the bug-report form (meta-data SpreadSheetURL/SpreadSheetID, POST http://localhost/forms/<id>/formResponse): keeps each report as a file.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Writes each posted report to a file in the folder named by the system property
 * stubs.reports.dir (default java.io.tmpdir/stubs-reports), one "field: value" block per form
 * field, the fields named as the app's bug report service fills them.
 */
final class BugReportForm {

    private static final Pattern PATH = Pattern.compile("/forms/([^/]+)/formResponse");
    private static final Map<String, String> FIELDS = Map.ofEntries(
            Map.entry("entry.1000001", "App Version"),
            Map.entry("entry.1000002", "Description"),
            Map.entry("entry.1000003", "App Log"),
            Map.entry("entry.1000004", "Email"),
            Map.entry("entry.1000005", "Market"),
            Map.entry("entry.1000006", "Manufacturer"),
            Map.entry("entry.1000007", "Model"),
            Map.entry("entry.1000008", "Android Version"),
            Map.entry("entry.1000009", "SDK Version"),
            Map.entry("entry.1000010", "Network"),
            Map.entry("entry.1000011", "Brand"),
            Map.entry("entry.1000013", "My Treks"),
            Map.entry("entry.1000014", "Queries"),
            Map.entry("entry.1000015", "Settings"),
            Map.entry("entry.1000017", "Favorite Routes"),
            Map.entry("entry.1000018", "Saved Directions"),
            Map.entry("entry.2429892", "App Name"));

    private static int sCount;

    private BugReportForm() {
    }

    static void register(HttpServer http) {
        http.createContext("/forms/", StandIns.handler(BugReportForm::handle));
    }

    private static void handle(HttpExchange ex) throws IOException {
        Matcher m = PATH.matcher(ex.getRequestURI().getPath());
        if (!m.matches()) {
            StandIns.send(ex, 404, "text/plain", "No such form");
            return;
        }
        if (!ex.getRequestMethod().equals("POST")) {
            StandIns.send(ex, 405, "text/plain", "Post the form's fields");
            return;
        }
        Map<String, String> fields = new TreeMap<>(StandIns.params(StandIns.body(ex)));
        if (fields.isEmpty()) {
            StandIns.send(ex, 400, "text/plain", "The report has no fields");
            return;
        }
        StringBuilder text = new StringBuilder("Form: " + m.group(1) + "\nReceived: " + Instant.now() + "\n");
        for (Map.Entry<String, String> f : fields.entrySet()) {
            text.append('\n').append(FIELDS.getOrDefault(f.getKey(), f.getKey())).append(":\n").append(f.getValue()).append('\n');
        }
        Path dir = Paths.get(System.getProperty("stubs.reports.dir", System.getProperty("java.io.tmpdir") + "/stubs-reports"));
        Files.createDirectories(dir);
        Path file;
        synchronized (BugReportForm.class) {
            file = dir.resolve("report-" + System.currentTimeMillis() + "-" + (++sCount) + ".txt");
        }
        Files.write(file, text.toString().getBytes(StandardCharsets.UTF_8));
        StandIns.send(ex, 200, "text/html; charset=utf-8", "<html><body><p>Your response has been recorded.</p></body></html>");
    }
}
