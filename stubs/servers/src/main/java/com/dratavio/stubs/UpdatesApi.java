/*
 * Stands in for updates.example: the app's update metadata (dratavio-updates/v1/latest, also
 * app-updates/v1/latest) and its download, the companion package list (app-updates/v1/packages,
 * maplink-updates/v1/packages), the package updater's package?key=&have= download (also served on
 * the plain loopback port for PkgUpdater's test address) and the map payment page. Versions and
 * package names come from data/updates.json; sizes, SHA-256 and signers from the APKs in the kit
 * directory. A package download answers 409 when "have" is the newest build, 403 when it is none
 * of the builds listed, else the newest APK with its SHA-256 as ETag.
 */
package com.dratavio.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class UpdatesApi implements StubServers.Host {
    private static final class Release {
        final JSONObject meta;
        final ServedFile file;
        final Set<String> builds = new HashSet<>();

        Release(JSONObject meta, ServedFile file) {
            this.meta = meta;
            this.file = file;
        }
    }

    private final Release app;
    private final Map<String, Release> packages = new LinkedHashMap<>();

    UpdatesApi(JSONObject data, Path dir) throws Exception {
        app = release(data.getJSONObject("app"), dir);
        JSONArray list = data.getJSONArray("packages");
        for (int i = 0; i < list.length(); i++) {
            Release r = release(list.getJSONObject(i), dir);
            if (r == null) continue;
            JSONArray older = list.getJSONObject(i).getJSONArray("builds");
            for (int j = 0; j < older.length(); j++) {
                ServedFile build = ServedFile.load(dir, older.getString(j));
                if (build != null) r.builds.add(build.sha256);
            }
            packages.put(r.meta.getString("key"), r);
        }
    }

    /** The published fields of one APK, or null when its file is not in the kit directory. */
    private static Release release(JSONObject meta, Path dir) throws Exception {
        ServedFile file = ServedFile.load(dir, meta.getString("file"));
        if (file == null) return null;
        JSONObject published = new JSONObject(meta.toString());
        published.remove("file");
        published.remove("builds");
        published.put("size", file.size).put("sha256", file.sha256);
        String signer = file.signer();
        if (signer != null) published.put("signer_sha256", signer);
        Release r = new Release(published, file);
        r.builds.add(file.sha256);
        return r;
    }

    @Override
    public void handle(HttpExchange exchange, String path) throws Exception {
        StubServers.get(exchange);
        Map<String, String> query = StubServers.query(exchange);
        switch (path) {
            case "/wp-json/dratavio-updates/v1/latest":
            case "/wp-json/app-updates/v1/latest":
                if (app == null) throw new StubServers.Refusal(404, "no_release", "No app release on this server.");
                StubServers.send(exchange, 200, new JSONObject(app.meta.toString()).put("download_url",
                        "https://updates.example/wp-json/dratavio-updates/v1/download?sha256=" + app.file.sha256));
                return;
            case "/wp-json/dratavio-updates/v1/download":
                if (app == null || !app.file.sha256.equals(query.get("sha256"))) throw new StubServers.Refusal(404, "not_found", "No such file.");
                StubServers.sendFile(exchange, app.file, exchange.getRequestHeaders().getFirst("Range"), true);
                return;
            case "/wp-json/app-updates/v1/packages":
            case "/wp-json/maplink-updates/v1/packages": {
                JSONArray list = new JSONArray();
                for (Release r : packages.values()) list.put(r.meta);
                StubServers.send(exchange, 200, new JSONObject().put("packages", list));
                return;
            }
            case "/wp-json/maplink-updates/v1/package": {
                Release r = packages.get(query.getOrDefault("key", ""));
                String have = query.getOrDefault("have", "");
                if (r == null) throw new StubServers.Refusal(404, "not_found", "No such package.");
                if (have.equals(r.file.sha256)) throw new StubServers.Refusal(409, "already_newest", "The installed build is the newest.");
                if (!r.builds.contains(have)) throw new StubServers.Refusal(403, "unknown_build", "The installed build is not known.");
                exchange.getResponseHeaders().set("ETag", "\"" + r.file.sha256 + "\"");
                StubServers.sendFile(exchange, r.file, null, true);
                return;
            }
            case "/maps-pay/":
                StubServers.send(exchange, 200, "text/html; charset=utf-8", ("<!doctype html><title>Map update payment</title><p>Request "
                        + query.getOrDefault("dlx_req", "").replaceAll("\\D", "") + ": this test page takes no payment; the request stays unpaid.</p>")
                        .getBytes(StandardCharsets.UTF_8));
                return;
            default:
                throw new StubServers.Refusal(404, "rest_no_route", "No route was found matching the URL and request method.");
        }
    }
}
