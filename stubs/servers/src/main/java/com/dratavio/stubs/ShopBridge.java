/*
 * Stands in for the shop: the purchase bridge https://shop.example/wp-json/dratavio-purchase/v1/
 * (capabilities, reserve, notify) and the checkout page https://shop.example/?dlx_pay=1&dlx_req=N.
 * "reserve" hands out a request from the shared register, pending for 24 hours; nothing is ever
 * paid. "notify" checks the request and its number but sends no mail, so it answers
 * mail_status "failed". The checkout page takes no payment.
 */
package com.dratavio.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

final class ShopBridge implements StubServers.Host {
    private static final String BASE = "/wp-json/dratavio-purchase/v1/";
    private final Requests requests;

    ShopBridge(Requests requests) {
        this.requests = requests;
    }

    @Override
    public void handle(HttpExchange exchange, String path) throws Exception {
        if (path.matches("/((ru|uk)/)?") && "1".equals(StubServers.query(exchange).get("dlx_pay"))) {
            StubServers.send(exchange, 200, "text/html; charset=utf-8",
                    ("<!doctype html><title>Checkout</title><p>Request " + StubServers.query(exchange).getOrDefault("dlx_req", "").replaceAll("\\D", "")
                            + ": this test shop takes no payment; the request stays unpaid.</p>").getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (path.equals(BASE + "capabilities")) {
            StubServers.get(exchange);
            StubServers.send(exchange, 200, new JSONObject().put("contract_version", 1).put("compatible", true)
                    .put("silent_reserve", true).put("notify_existing", true).put("terms_acceptance", true));
        } else if (path.equals(BASE + "reserve")) {
            JSONObject body = StubServers.body(exchange);
            Requests.Request r = requests.issue("install", body.optString("device_id"), body.optString("client_request_key"));
            SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            StubServers.send(exchange, 200, new JSONObject().put("request_id", r.id).put("number", r.number)
                    .put("paid", false).put("expires_at_utc", utc.format(new Date(r.created + 24L * 3600 * 1000))));
        } else if (path.equals(BASE + "notify")) {
            JSONObject body = StubServers.body(exchange);
            Requests.Request r = requests.find(body.optString("request_id"));
            if (r == null || r.number != body.optLong("number")) throw new StubServers.Refusal(404, "request_not_found", "No such request.");
            StubServers.send(exchange, 200, new JSONObject().put("request_id", r.id).put("number", r.number)
                    .put("paid", false).put("mail_status", "failed"));
        } else {
            throw new StubServers.Refusal(404, "rest_no_route", "No route was found matching the URL and request method.");
        }
    }
}
