// Stands in for the servers the app calls: starts the local http (80) and https (443) stand-ins and registers every service on them.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Starts the stand-in servers on the loopback address, once per JVM: http on port 80 and https on
 * port 443 with a self-signed certificate made by keytool for every host in stubs/hosts, and makes
 * this JVM trust it. System properties: jdk.net.hosts.file (the hosts file, default stubs/hosts),
 * stubs.work.dir (where certificates go, default java.io.tmpdir/stubs-work), stubs.data.dir.
 */
public final class StandIns {

    private static final String PASSWORD = "standins";

    private static HttpServer sHttp;

    private StandIns() {
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Stand-in servers listening on http://localhost/ and https (port 443); work dir " + workDir());
        Thread.currentThread().join();
    }

    /** Starts the servers if they are not running yet. */
    public static synchronized void start() {
        // One set of servers a JVM, though each Robolectric sandbox loads this class anew.
        if (sHttp != null || System.getProperty("stubs.running") != null) {
            return;
        }
        try {
            ExecutorService pool = Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "stand-in");
                t.setDaemon(true);
                return t;
            });
            // The address the hosts file gives localhost, so that runs with their own hosts files
            // (127.0.0.2, ...) can serve side by side.
            InetAddress loopback = InetAddress.getByName("localhost");
            HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
            HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(makeCertificate()));
            http.setExecutor(pool);
            https.setExecutor(pool);

            AppServer.register(http);
            AppSite.register(http);
            BugReportForm.register(http);
            OutsideServices.register(http, https);

            http.start();
            https.start();
            sHttp = http;
            System.setProperty("stubs.running", loopback.getHostAddress());
        } catch (Exception ex) {
            throw new IllegalStateException("Cannot start the stand-in servers", ex);
        }
    }

    /** The folder for files the stand-ins write (certificates, posted alerts). */
    static Path workDir() throws IOException {
        Path dir = Paths.get(System.getProperty("stubs.work.dir", System.getProperty("java.io.tmpdir") + "/stubs-work"));
        Files.createDirectories(dir);
        return dir;
    }

    /** The host names in the hosts file. */
    static List<String> hostNames() throws IOException {
        List<String> names = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("jdk.net.hosts.file", "stubs/hosts")))) {
            int hash = line.indexOf('#');
            String[] parts = (hash < 0 ? line : line.substring(0, hash)).trim().split("\\s+");
            for (int i = 1; i < parts.length; i++) {
                if (!names.contains(parts[i])) {
                    names.add(parts[i]);
                }
            }
        }
        return names;
    }

    /**
     * Makes a key pair and self-signed certificate for the hosts with keytool, and a truststore
     * holding the certificate (work dir/tls/trust.p12, password "standins", which another JVM can
     * be given too), points javax.net.ssl.trustStore at it and returns the server's SSL context.
     * Called once the ports are bound, so a second instance fails before it touches the files.
     */
    private static SSLContext makeCertificate() throws Exception {
        Path dir = Files.createDirectories(workDir().resolve("tls"));
        Path keys = dir.resolve("server.p12");
        Path cert = dir.resolve("server.cer");
        Path trust = dir.resolve("trust.p12");
        for (Path p : List.of(keys, cert, trust)) {
            Files.deleteIfExists(p);
        }
        StringBuilder san = new StringBuilder();
        for (String host : hostNames()) {
            san.append(san.length() == 0 ? "SAN=" : ",").append("dns:").append(host);
        }
        keytool("-genkeypair", "-alias", "standins", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=localhost", "-ext", san.toString(), "-storetype", "PKCS12",
                "-keystore", keys.toString(), "-storepass", PASSWORD, "-keypass", PASSWORD);
        keytool("-exportcert", "-alias", "standins", "-keystore", keys.toString(), "-storepass", PASSWORD,
                "-file", cert.toString());
        keytool("-importcert", "-noprompt", "-alias", "standins", "-file", cert.toString(), "-storetype", "PKCS12",
                "-keystore", trust.toString(), "-storepass", PASSWORD);

        System.setProperty("javax.net.ssl.trustStore", trust.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys.toFile())) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    private static void keytool(String... args) throws IOException, InterruptedException {
        List<String> cmd = new ArrayList<>();
        cmd.add(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString());
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            throw new IOException("keytool failed: " + out);
        }
    }

    /* ---- small helpers shared by the app's stand-ins ---- */

    /** Sends a whole response and closes the exchange. */
    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    /** The decoded parameters of a query string or form body (later repeats win, empty pieces skipped). */
    static Map<String, String> params(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) {
            return map;
        }
        for (String part : raw.split("&")) {
            if (part.isEmpty()) {
                continue;
            }
            int eq = part.indexOf('=');
            String k = eq < 0 ? part : part.substring(0, eq);
            String v = eq < 0 ? "" : part.substring(eq + 1);
            map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return map;
    }

    static Map<String, String> query(HttpExchange ex) {
        return params(ex.getRequestURI().getRawQuery());
    }

    static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Text escaped for XML or HTML. */
    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Answers every request with the handler; an error thrown becomes a 500 with its message. */
    static com.sun.net.httpserver.HttpHandler handler(Handler h) {
        return ex -> {
            try {
                h.handle(ex);
            } catch (Exception e) {
                e.printStackTrace();
                send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e));
            } finally {
                ex.close();
            }
        };
    }

    interface Handler {
        void handle(HttpExchange ex) throws Exception;
    }
}
