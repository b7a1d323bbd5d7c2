/*
 * Stands in for the HTTPS servers the app talks to: plus.example (install API), backend.example
 * (availability probe and proxy downloads), shop.example (purchase bridge), maps.example (map
 * updates) and updates.example (app and companion package updates). One JDK HTTPS server on
 * 127.0.0.1:443 serves all five, routed by the Host header, with the key the build made for those
 * names (stub-servers.p12 on the class path); a plain HTTP server on a loopback port serves the
 * package-update paths for PkgUpdater's test address (dlx_updates_test.txt). Metadata comes from
 * the data directory, the served files from the kit directory. Licence checks always refuse and
 * nothing is ever paid; only the test-only openInstallSession/openMapSession methods, which no
 * HTTP path reaches, put a session behind the activation check.
 *
 * Run by itself: java -cp <classes>:<org.json jar> com.dratavio.stubs.StubServers <data> <kit> [httpPort]
 */
package com.dratavio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class StubServers {
    /** Handles the requests of one host; path is the request path without the query. */
    interface Host {
        void handle(HttpExchange exchange, String path) throws Exception;
    }

    /** An error answer: status and the WordPress-style body {code, message, data}. */
    static final class Refusal extends Exception {
        final int status;
        final String code;
        final JSONObject data;

        Refusal(int status, String code, String message) {
            this(status, code, message, new JSONObject());
        }

        Refusal(int status, String code, String message, JSONObject data) {
            super(message);
            this.status = status;
            this.code = code;
            this.data = data.put("status", status);
        }
    }

    private static final String PASSWORD = "stubpass";
    private final HttpsServer https;
    private final HttpServer http;
    private final ExecutorService threads = Executors.newCachedThreadPool();
    private final PlusApi plus;
    private final MapsApi maps;

    private StubServers(Path data, Path kit, int httpPort) throws Exception {
        Requests requests = new Requests();
        plus = new PlusApi(json(data.resolve("kit.json")), kit, requests);
        maps = new MapsApi(json(data.resolve("maps.json")), kit, requests);
        UpdatesApi updates = new UpdatesApi(json(data.resolve("updates.json")), kit);
        Map<String, Host> hosts = new HashMap<>();
        hosts.put("plus.example", plus);
        hosts.put("backend.example", plus);
        hosts.put("shop.example", new ShopBridge(requests));
        hosts.put("maps.example", maps);
        hosts.put("updates.example", updates);
        try {
            https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        } catch (BindException e) {
            throw new IOException("cannot bind 127.0.0.1:443 or :" + httpPort
                    + " (443 needs root; is another stub server running?): " + e.getMessage(), e);
        }
        https.setHttpsConfigurator(new HttpsConfigurator(tls()));
        https.createContext("/", exchange -> dispatch(exchange, hosts.get(host(exchange)), false));
        // The plain loopback root stands for https://updates.example/wp-json/maplink-updates/v1.
        http.createContext("/", exchange -> dispatch(exchange, updates, true));
        https.setExecutor(threads);
        http.setExecutor(threads);
        https.start();
        http.start();
    }

    /** Starts both servers; httpPort 0 picks a free port for the plain package-update server. */
    public static StubServers start(Path data, Path kit, int httpPort) throws Exception {
        return new StubServers(data, kit, httpPort);
    }

    public void stop() {
        https.stop(0);
        http.stop(0);
        threads.shutdownNow();
    }

    /** Port of the plain HTTP server, for dlx_updates_test.txt as http://127.0.0.1:<port>. */
    public int httpPort() {
        return http.getAddress().getPort();
    }

    /**
     * Test only, reachable through no HTTP path: opens an install session on plus.example as a
     * successful activation would, for a request issued by "request" or the shop's "reserve", with
     * the client's session_key as token. Returns the session number.
     */
    public int openInstallSession(String requestId, String sessionToken) throws Refusal {
        return plus.openSession(requestId, sessionToken);
    }

    /** Test only, reachable through no HTTP path: what plus.example's "requirements" says of downloads_enabled. */
    public void downloadsEnabled(boolean enabled) {
        plus.downloadsEnabled = enabled;
    }

    /** The failure reports maps.example has received. */
    public java.util.List<JSONObject> mapReports() {
        return maps.reports;
    }

    /** Test only, like openInstallSession, for a request issued by the map API's "reserve". */
    public void openMapSession(String requestId, String sessionToken) throws Refusal {
        maps.openSession(requestId, sessionToken);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: StubServers <data dir> <kit dir> [http port, default 8780]");
            System.exit(2);
        }
        StubServers servers = start(Paths.get(args[0]), Paths.get(args[1]),
                args.length > 2 ? Integer.parseInt(args[2]) : 8780);
        System.out.println("stub servers on https://127.0.0.1:443 and http://127.0.0.1:" + servers.httpPort());
    }

    private static SSLContext tls() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = StubServers.class.getResourceAsStream("/stub-servers.p12")) {
            if (in == null) throw new IOException("stub-servers.p12 missing: build stubs/servers first");
            store.load(in, PASSWORD.toCharArray());
        }
        // The JDK's own TLS: under Robolectric, Conscrypt is the first provider, and its engine
        // stalls the JDK HTTPS server's handshake.
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keys.init(store, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    static String host(HttpExchange exchange) {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).toLowerCase();
        return host.replaceFirst(":443$", "");
    }

    private static void dispatch(HttpExchange exchange, Host host, boolean plain) {
        try {
            try {
                if (host == null) throw new Refusal(404, "unknown_host", "No such host here");
                String path = exchange.getRequestURI().getPath();
                host.handle(exchange, plain ? "/wp-json/maplink-updates/v1" + path : path);
            } catch (Refusal refusal) {
                send(exchange, refusal.status, new JSONObject().put("code", refusal.code)
                        .put("message", refusal.getMessage()).put("data", refusal.data));
            } catch (Exception e) {
                send(exchange, 500, new JSONObject().put("code", "server_error").put("message", String.valueOf(e)));
            }
        } catch (IOException ignored) {
            // The client went away.
        } finally {
            exchange.close();
        }
    }

    // ---- helpers for the hosts ----

    static JSONObject json(Path file) throws IOException {
        return new JSONObject(Files.readString(file));
    }

    static void send(HttpExchange exchange, int status, JSONObject body) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Reads a POST body as a JSON object; anything else is a 400 refusal. */
    static JSONObject body(HttpExchange exchange) throws Exception {
        if (!"POST".equals(exchange.getRequestMethod())) throw new Refusal(405, "method_not_allowed", "POST expected");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            in.transferTo(out);
        }
        try {
            return new JSONObject(out.toString(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new Refusal(400, "invalid_json", "The body is not a JSON object");
        }
    }

    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> values = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) return values;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    static void get(HttpExchange exchange) throws Refusal {
        if (!"GET".equals(exchange.getRequestMethod())) throw new Refusal(405, "method_not_allowed", "GET expected");
    }

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    /**
     * Sends file whole (200) when range is null and whole is allowed, else the asked range as 206
     * with Content-Range, X-DrataVio-Size and X-DrataVio-Sha256; an end past the file is cut to it.
     */
    static void sendFile(HttpExchange exchange, ServedFile file, String range, boolean whole) throws Exception {
        long start = 0;
        long end = file.size - 1;
        if (range != null) {
            Matcher m = RANGE.matcher(range.trim());
            if (!m.matches()) throw new Refusal(416, "bad_range", "Range not understood");
            start = Long.parseLong(m.group(1));
            if (!m.group(2).isEmpty()) end = Math.min(end, Long.parseLong(m.group(2)));
            if (start > end) throw new Refusal(416, "bad_range", "Range outside the file");
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + file.size);
        } else if (!whole) {
            throw new Refusal(416, "bad_range", "A byte range is required");
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        exchange.getResponseHeaders().set("X-DrataVio-Size", Long.toString(file.size));
        exchange.getResponseHeaders().set("X-DrataVio-Sha256", file.sha256);
        long length = end - start + 1;
        exchange.sendResponseHeaders(range == null ? 200 : 206, length);
        try (FileChannel channel = FileChannel.open(file.path); OutputStream out = exchange.getResponseBody()) {
            channel.position(start);
            InputStream in = Channels.newInputStream(channel);
            byte[] buffer = new byte[65536];
            while (length > 0) {
                int read = in.read(buffer, 0, (int) Math.min(buffer.length, length));
                if (read < 0) throw new IOException("file shrank");
                out.write(buffer, 0, read);
                length -= read;
            }
        }
    }
}
