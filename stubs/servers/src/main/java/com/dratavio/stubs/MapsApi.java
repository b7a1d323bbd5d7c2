/*
 * Stands in for the map update service on maps.example: the entry check
 * /wp-json/maps-api/v1/info and the API /wp-json/dratavio-maps/v1/<action> with its ranged
 * download. The release is described by data/maps.json; size, SHA-256, entry count, unpacked size
 * and licence file count come from the map archive in the kit directory. "reserve" hands out
 * requests whose payment "status" always stays unpaid; "activate" is the licence check and always
 * refuses. Sessions exist only when a test opens one (StubServers.openMapSession).
 */
package com.dratavio.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class MapsApi implements StubServers.Host {
    private static final String API = "/wp-json/dratavio-maps/v1/";
    private static final Pattern VERSION = Pattern.compile("(\\d{4})\\.Q([1-4])");

    private static final class Session {
        final Requests.Request request;
        final String token;
        String stage = "pending";
        boolean verified;
        boolean completed;

        Session(Requests.Request request, String token) {
            this.request = request;
            this.token = token;
        }
    }

    private final String version;
    private final ServedFile archive;
    private final JSONObject plan;
    private final long chunk;
    private final Requests requests;
    private final Map<String, Session> sessions = new HashMap<>();
    /** Failure reports received, kept in arrival order. */
    final java.util.List<JSONObject> reports = new java.util.concurrent.CopyOnWriteArrayList<>();

    MapsApi(JSONObject release, Path dir, Requests requests) throws Exception {
        this.requests = requests;
        version = release.getString("maps_version");
        chunk = release.getLong("chunk_bytes");
        archive = ServedFile.load(dir, release.getString("file"));
        if (archive == null) {
            plan = null;
            return;
        }
        int strip = release.getInt("strip");
        JSONArray roots = release.getJSONArray("allowed_roots");
        boolean legacy = roots.length() == 1 && "content/".equals(roots.getString(0));
        // Licence files are the files directly in license/ (content/license/ in the legacy
        // layout) once strip leading folders are removed.
        long licenses = archive.files(name -> name.replaceFirst("^([^/]+/){" + strip + "}", "")
                .replaceFirst("^content/", "").matches("license/[^/]+"), false);
        JSONArray replace = new JSONArray();
        for (String root : new String[] {"building", "map", "phoneme", "poi", "speedcam"}) replace.put("content/" + root);
        plan = new JSONObject().put("id", "maps").put("operation", "replace_and_extract").put("size", archive.size)
                .put("unpacked_size", archive.files(name -> true, true)).put("strip", strip)
                .put("entries", archive.entries()).put("sha256", archive.sha256).put("replace_dirs", replace)
                .put("forbidden_prefixes", new JSONArray().put("save/").put("install/")).put("allowed_roots", roots)
                .put("license_move", new JSONObject().put("from", legacy ? "content/license" : "license")
                        .put("to", "license").put("files", licenses));
    }

    @Override
    public void handle(HttpExchange exchange, String path) throws Exception {
        if (path.equals("/wp-json/maps-api/v1/info") || path.equals(API + "info")) {
            StubServers.get(exchange);
            StubServers.send(exchange, 200, info(StubServers.query(exchange).get("current_maps")));
        } else if (path.equals(API + "download")) {
            download(exchange);
        } else if (path.startsWith(API)) {
            JSONObject body = StubServers.body(exchange);
            JSONObject reply;
            synchronized (this) {
                reply = call(path.substring(API.length()), body);
            }
            StubServers.send(exchange, 200, reply);
        } else {
            throw new StubServers.Refusal(404, "rest_no_route", "No route was found matching the URL and request method.");
        }
    }

    private JSONObject info(String current) {
        JSONObject reply = new JSONObject().put("downloads_enabled", true);
        if (plan == null) return reply.put("available", false).put("message", "No map release on this server.");
        reply.put("available", true).put("maps_version", version).put("release", version).put("message", "")
                .put("size", archive.size).put("unpacked_size", plan.getLong("unpacked_size"))
                .put("min_free_bytes", archive.size + plan.getLong("unpacked_size"));
        Matcher have = VERSION.matcher(String.valueOf(current));
        Matcher offered = VERSION.matcher(version);
        if (have.matches() && offered.matches()) {
            reply.put("update_needed", (offered.group(1) + offered.group(2)).compareTo(have.group(1) + have.group(2)) > 0);
        }
        return reply;
    }

    private JSONObject call(String action, JSONObject body) throws Exception {
        switch (action) {
            case "reserve": {
                Requests.Request r = requests.issue("maps", body.optString("device_id"), body.optString("client_request_key"));
                return new JSONObject().put("request_id", r.id).put("number", r.number).put("paid", false)
                        .put("pay_url", "https://updates.example/maps-pay/?dlx_req=" + r.number);
            }
            case "status": {
                Requests.Request r = requests.find(body.optString("request_id"));
                if (r == null || !r.product.equals("maps")) throw new StubServers.Refusal(404, "not_found", "No such request.");
                return new JSONObject().put("status", "new").put("paid", false).put("message", "");
            }
            case "activate":
                throw new StubServers.Refusal(403, "invalid_code", "The access code is not valid.");
            case "report":
                reports.add(body);
                return new JSONObject().put("received", true);
            case "session": case "files": case "link": case "component": case "complete":
                return sessionCall(action, body);
            default:
                throw new StubServers.Refusal(404, "rest_no_route", "No route was found matching the URL and request method.");
        }
    }

    private Session session(String requestId, String token) throws StubServers.Refusal {
        Session s = sessions.get(requestId);
        if (s == null || !s.token.equals(token)) throw new StubServers.Refusal(401, "no_session", "No active session for this request.");
        return s;
    }

    private JSONObject sessionCall(String action, JSONObject body) throws Exception {
        Session s = session(body.optString("request_id"), body.optString("session_token"));
        if (action.equals("session")) {
            return new JSONObject().put("status", s.completed ? "completed" : "active").put("can_continue", !s.completed)
                    .put("maps_version", version).put("message", "");
        }
        if (s.completed) throw new StubServers.Refusal(409, "stopped", "The session is completed.");
        if (plan == null) throw new StubServers.Refusal(404, "no_release", "No map release on this server.");
        boolean extracted = s.stage.equals("extracted");
        switch (action) {
            case "files":
                return new JSONObject().put("chunk_bytes", chunk).put("protected_paths", new JSONArray().put("save/"))
                        .put("min_free_bytes", archive.size + plan.getLong("unpacked_size")).put("maps_version", version)
                        .put("files", new JSONArray().put(new JSONObject(plan.toString()).put("installed", extracted).put("verified", s.verified)));
            case "link":
                if (!"maps".equals(body.optString("file_id"))) throw new StubServers.Refusal(404, "not_found", "No such file.");
                return new JSONObject().put("size", archive.size).put("sha256", archive.sha256).put("chunk_bytes", chunk)
                        .put("url", "https://maps.example" + API + "download?file_id=maps")
                        .put("headers", new JSONObject().put("X-DrataVio-Request", s.request.id).put("X-DrataVio-Token", s.token));
            case "component": {
                String stage = body.optString("stage");
                if (!"maps".equals(body.optString("file_id")) || !stage.matches("downloaded|verified|extracted|error")) {
                    throw new StubServers.Refusal(400, "bad_stage", "Unknown file or stage.");
                }
                if (stage.equals("verified") && !archive.sha256.equalsIgnoreCase(body.optString("sha256"))) {
                    s.verified = false;
                    throw new StubServers.Refusal(409, "sha_mismatch", "The archive does not match.");
                }
                if (stage.equals("extracted") && !s.verified) throw new StubServers.Refusal(409, "need_verify", "Verify the archive first.");
                if (!extracted) s.stage = stage;
                if (stage.equals("verified")) s.verified = true;
                return new JSONObject().put("stage", s.stage);
            }
            default:
                if (!extracted) throw new StubServers.Refusal(409, "not_all_done", "The maps are not installed yet.");
                s.completed = true;
                return new JSONObject().put("status", "completed").put("maps_version", version);
        }
    }

    private void download(HttpExchange exchange) throws Exception {
        StubServers.get(exchange);
        synchronized (this) {
            Session s = session(String.valueOf(exchange.getRequestHeaders().getFirst("X-DrataVio-Request")),
                    String.valueOf(exchange.getRequestHeaders().getFirst("X-DrataVio-Token")));
            if (s.completed || plan == null || !"file_id=maps".equals(exchange.getRequestURI().getRawQuery())) {
                throw new StubServers.Refusal(404, "not_found", "No such download.");
            }
        }
        String range = exchange.getRequestHeaders().getFirst("X-DrataVio-Range");
        StubServers.sendFile(exchange, archive, range != null ? range : exchange.getRequestHeaders().getFirst("Range"), false);
    }

    synchronized void openSession(String requestId, String token) throws StubServers.Refusal {
        Requests.Request r = requests.find(requestId);
        if (r == null || !r.product.equals("maps")) throw new StubServers.Refusal(404, "not_found", "No such request.");
        if (!token.matches("[0-9a-f]{64}")) throw new StubServers.Refusal(400, "bad_session", "The session key must be 64 lowercase hex digits.");
        Session s = sessions.get(requestId);
        if (s != null && !s.token.equals(token)) throw new StubServers.Refusal(409, "session_active", "Another session key holds this request.");
        if (s == null) sessions.put(requestId, new Session(r, token));
        r.used = true;
    }
}
