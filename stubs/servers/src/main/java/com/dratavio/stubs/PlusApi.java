/*
 * Stands in for the install API https://plus.example/wp-json/plus/v1/<method> and its twin host
 * backend.example (availability probe "requirements" and the proxy download origin). The kit is
 * described by data/kit.json; sizes, SHA-256, signers and unpacked sizes come from the files in the
 * kit directory. "request" hands out request numbers; "activate" is the licence check and always
 * refuses. Sessions exist only when a test opens one (StubServers.openInstallSession); then
 * session, files, link, archive-repair-link, component, complete and push-register work, and
 * backend.example serves the kit files in byte ranges to the session's headers. Component stages
 * follow the order the app's demo emulator keeps: downloaded, verified, installed or extracted.
 * The device-* methods (binding a completed session to a navigation-app key) are in DeviceBindings.
 */
package com.dratavio.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class PlusApi implements StubServers.Host {
    private static final String BASE = "/wp-json/plus/v1/";

    static final class Session {
        final Requests.Request request;
        String token;
        final int number;
        final long activated = System.currentTimeMillis();
        long completedAt;
        final Map<String, String> stage = new HashMap<>();
        final Set<String> verified = new HashSet<>();
        final Map<String, Integer> shaFailures = new HashMap<>();
        boolean completed;
        int repairs;

        Session(Requests.Request request, String token, int number) {
            this.request = request;
            this.token = token;
            this.number = number;
        }
    }

    final String kitVersion;
    private final Map<String, JSONObject> components = new LinkedHashMap<>();
    private final Map<String, ServedFile> files = new HashMap<>();
    private final boolean complete;
    private long minFree;
    private final Requests requests;
    private final Map<String, Session> sessions = new HashMap<>();
    private final List<JSONObject> reports = new ArrayList<>();
    private final DeviceBindings devices = new DeviceBindings(this);
    /** The "requirements" kill switch; set only by a test (StubServers.downloadsEnabled). */
    volatile boolean downloadsEnabled = true;

    PlusApi(JSONObject kit, Path dir, Requests requests) throws Exception {
        this.requests = requests;
        kitVersion = kit.getString("kit_version");
        JSONArray list = kit.getJSONArray("components");
        boolean all = true;
        for (int i = 0; i < list.length(); i++) {
            JSONObject c = new JSONObject(list.getJSONObject(i).toString());
            ServedFile file = ServedFile.load(dir, (String) c.remove("file"));
            if (file == null) {
                all = false;
                continue;
            }
            c.put("size", file.size).put("sha256", file.sha256);
            if ("install_apk".equals(c.getString("operation"))) {
                String signer = file.signer();
                if (signer != null) c.put("signer_sha256", signer);
            } else {
                // The app extracts every entry but a top-level save folder unless save_mode is
                // "extract"; unpacked_size must be exactly the bytes it writes.
                boolean withSave = "extract".equals(c.optString("save_mode"));
                c.put("unpacked_size", file.files(name -> withSave || !name.matches("[^/]+/(?i:save)(/.*)?"), true));
                minFree += c.getLong("unpacked_size");
            }
            minFree += file.size;
            components.put(c.getString("id"), c);
            files.put(c.getString("id"), file);
        }
        complete = all && !components.isEmpty();
    }

    @Override
    public void handle(HttpExchange exchange, String path) throws Exception {
        boolean backend = "backend.example".equals(StubServers.host(exchange));
        if (path.equals(BASE + "requirements")) {
            StubServers.get(exchange);
            StubServers.send(exchange, 200, requirements());
        } else if (backend && path.equals(BASE + "download")) {
            download(exchange);
        } else if (!backend && path.startsWith(BASE)) {
            JSONObject body = StubServers.body(exchange);
            JSONObject reply;
            synchronized (this) {
                reply = call(path.substring(BASE.length()), body);
            }
            StubServers.send(exchange, 200, reply);
        } else {
            throw new StubServers.Refusal(404, "rest_no_route", "No route was found matching the URL and request method.");
        }
    }

    private JSONObject requirements() {
        JSONObject reply = new JSONObject().put("downloads_enabled", downloadsEnabled);
        if (!complete) return reply.put("available", false).put("message", "The kit files are not on this server.");
        return reply.put("available", true).put("min_free_bytes", minFree).put("kit_version", kitVersion)
                .put("components", new JSONArray(components.values()));
    }

    private JSONObject call(String method, JSONObject body) throws Exception {
        switch (method) {
            case "request": {
                Requests.Request r = requests.issue("install", body.optString("device_id"), body.optString("client_request_key"));
                return new JSONObject().put("request_id", r.id).put("number", r.number);
            }
            case "activate":
                throw new StubServers.Refusal(403, "invalid_code", "The access code is not valid.");
            case "report":
                reports.add(body);
                return new JSONObject().put("received", true);
            case "session": case "files": case "link": case "archive-repair-link": case "component":
            case "complete": case "push-register":
                return sessionCall(method, session(body.optString("request_id"), body.optString("session_token")), body);
            case "device-bind-authorize": case "device-bind-challenge": case "device-bind-finish":
            case "device-recover-challenge": case "device-recover-finish": case "device-rekey":
                return devices.call(method, body);
            default:
                throw new StubServers.Refusal(404, "rest_no_route", "No route was found matching the URL and request method.");
        }
    }

    Session byRequest(String requestId) {
        return sessions.get(requestId);
    }

    Session session(String requestId, String token) throws StubServers.Refusal {
        Session s = sessions.get(requestId);
        if (s == null || !s.token.equals(token)) throw new StubServers.Refusal(401, "unauthorized", "No active session for this request.");
        return s;
    }

    private JSONObject sessionCall(String method, Session s, JSONObject body) throws Exception {
        if (method.equals("session")) {
            return new JSONObject().put("status", s.completed ? "completed" : "active").put("can_continue", !s.completed)
                    .put("session_no", s.number).put("kit_version", kitVersion).put("message", "");
        }
        if (s.completed) {
            if (method.equals("complete")) return new JSONObject().put("status", "completed");
            throw new StubServers.Refusal(409, "not_active", "The session is completed.");
        }
        switch (method) {
            case "files": {
                JSONArray list = new JSONArray();
                for (JSONObject c : components.values()) {
                    String stage = s.stage.getOrDefault(c.getString("id"), "pending");
                    list.put(new JSONObject(c.toString()).put("stage", stage).put("verified", s.verified.contains(c.getString("id")))
                            .put("installed", installed(stage)));
                }
                return new JSONObject().put("files", list).put("session_no", s.number).put("kit_version", kitVersion)
                        .put("base_path", "/storage/emulated/0/iGO").put("base_dir", "iGO")
                        .put("protected_paths", new JSONArray().put("save/")).put("forbidden_paths", new JSONArray().put("install/"))
                        .put("min_free_bytes", minFree);
            }
            case "link":
                return link(s, component(body.optString("file_id")));
            case "archive-repair-link": {
                JSONObject c = component(body.optString("file_id"));
                if (!"extract_zip".equals(c.getString("operation"))) throw new StubServers.Refusal(400, "not_archive", "Only the archive can be repaired.");
                if (!c.getString("sha256").equalsIgnoreCase(body.optString("sha256"))) throw new StubServers.Refusal(409, "file_changed", "The archive on the server is another one.");
                if (++s.repairs > 3) throw new StubServers.Refusal(429, "repair_limit", "The archive was repaired too often.");
                return link(s, c);
            }
            case "component":
                return component(s, body);
            case "push-register": {
                if (body.optString("fcm_token").isEmpty()) throw new StubServers.Refusal(400, "bad_token", "fcm_token is missing.");
                return new JSONObject().put("registered", true);
            }
            default: {
                for (JSONObject c : components.values()) {
                    String stage = s.stage.getOrDefault(c.getString("id"), "pending");
                    if (!installed(stage) && (c.getBoolean("required") || !stage.equals("skipped"))) {
                        throw new StubServers.Refusal(409, "not_all_done", "Not every file is installed.");
                    }
                }
                s.completed = true;
                s.completedAt = System.currentTimeMillis();
                return new JSONObject().put("status", "completed").put("offer_uninstall", true);
            }
        }
    }

    private JSONObject component(Session s, JSONObject a) throws Exception {
        String id = a.optString("file_id");
        String stage = a.optString("stage");
        JSONObject c = component(id);
        if (!stage.matches("downloading|downloaded|verified|installed|extracted|error|skipped")) throw refusal("bad_stage");
        boolean apk = c.getString("operation").equals("install_apk");
        String old = s.stage.getOrDefault(id, "pending");
        boolean installedBefore = installed(old);
        if (stage.equals("skipped") && c.getBoolean("required")) throw refusal("bad_stage");
        if (stage.equals("installed") && !apk || stage.equals("extracted") && apk) throw refusal("bad_stage");
        if (stage.equals("verified")) {
            if (!c.getString("sha256").equalsIgnoreCase(a.optString("sha256"))) {
                int attempts = s.shaFailures.merge(id, 1, Integer::sum);
                if (!installedBefore) {
                    s.verified.remove(id);
                    s.stage.put(id, "error");
                }
                throw new StubServers.Refusal(409, "sha_mismatch", "sha_mismatch", new JSONObject().put("retry_allowed", attempts <= 3));
            }
            if (!installedBefore && !s.verified.contains(id) && !old.equals("downloaded")) throw refusal("not_started");
        }
        if (stage.equals("installed") || stage.equals("extracted")) {
            if (!s.verified.contains(id)) throw refusal("need_verify");
            if (apk && !"success".equals(a.optString("installer_status"))) {
                if (!installedBefore) s.stage.put(id, "error");
                throw refusal("install_failed");
            }
            if (apk && (!a.optString("package").equals(c.getString("package"))
                    || a.optLong("version_code", -1) < c.getLong("version_code")
                    || c.has("signer_sha256") && !c.getString("signer_sha256").equalsIgnoreCase(a.optString("signer_sha256")))) {
                throw refusal("pkg_mismatch");
            }
        }
        String next = installedBefore ? old : stage;
        if (!installedBefore && s.verified.contains(id) && (stage.equals("downloading") || stage.equals("downloaded"))) next = "verified";
        s.stage.put(id, next);
        if (stage.equals("verified")) s.verified.add(id);
        return new JSONObject().put("file_id", id).put("stage", next).put("verified", s.verified.contains(id))
                .put("installed", installed(next));
    }

    private JSONObject link(Session s, JSONObject c) {
        return new JSONObject().put("method", "GET")
                .put("url", "https://backend.example" + BASE + "download?file_id=" + c.getString("id"))
                .put("size", c.getLong("size")).put("sha256", c.getString("sha256")).put("mode", "proxy")
                .put("valid_seconds", 600).put("chunk_bytes", 8L * 1024 * 1024)
                .put("headers", new JSONObject().put("X-DrataVio-Request", s.request.id).put("X-DrataVio-Token", s.token));
    }

    /** backend.example: a byte range of a kit file for the session named by the link's headers. */
    private void download(HttpExchange exchange) throws Exception {
        StubServers.get(exchange);
        ServedFile file;
        synchronized (this) {
            Session s = session(String.valueOf(exchange.getRequestHeaders().getFirst("X-DrataVio-Request")),
                    String.valueOf(exchange.getRequestHeaders().getFirst("X-DrataVio-Token")));
            if (s.completed) throw new StubServers.Refusal(409, "not_active", "The session is completed.");
            file = files.get(component(StubServers.query(exchange).getOrDefault("file_id", "")).getString("id"));
        }
        String range = exchange.getRequestHeaders().getFirst("X-DrataVio-Range");
        StubServers.sendFile(exchange, file, range != null ? range : exchange.getRequestHeaders().getFirst("Range"), false);
    }

    synchronized int openSession(String requestId, String token) throws StubServers.Refusal {
        Requests.Request r = requests.find(requestId);
        if (r == null || !r.product.equals("install")) throw new StubServers.Refusal(404, "not_found", "No such request.");
        if (!token.matches("[0-9a-fA-F]{64}")) throw new StubServers.Refusal(400, "bad_session_key", "The session key must be 64 hex digits.");
        Session s = sessions.get(requestId);
        if (s != null && !s.token.equals(token)) throw new StubServers.Refusal(409, "session_active", "Another session key holds this request.");
        if (s == null) sessions.put(requestId, s = new Session(r, token, sessions.size() + 1));
        r.used = true;
        return s.number;
    }

    private JSONObject component(String id) throws StubServers.Refusal {
        JSONObject c = components.get(id);
        if (c == null) throw new StubServers.Refusal(404, "no_file", "No such file.");
        return c;
    }

    private static boolean installed(String stage) {
        return stage.equals("installed") || stage.equals("extracted");
    }

    private static StubServers.Refusal refusal(String code) {
        return new StubServers.Refusal(409, code, code);
    }
}
