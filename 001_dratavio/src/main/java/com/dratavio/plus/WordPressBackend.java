/*
 * Sends named API methods as JSON over HTTPS and tags each one with the language. call() is the
 * entry point. It lets TermsAcceptanceStore and FailureReporter adjust the payload, and may run a
 * "requirements" availability check first. It then performs the request, checks availability in
 * the response, records space needs from requirements or files replies, and runs FailureReporter's
 * after hook. callAvailable does one HTTP exchange and turns redirects, non-2xx codes and non-JSON
 * bodies into ApiError. Checked failures leave call() undeclared.
 */
package com.dratavio.plus;

import android.content.Context;

import com.dratavio.plus.ui.FailureReporter;
import com.dratavio.plus.ui.InstallationSpaceBudget;
import com.dratavio.plus.ui.ServiceAvailability;
import com.dratavio.plus.ui.TermsAcceptanceStore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

final class WordPressBackend implements Backend {
    static final String BASE = "https://plus.example/wp-json/plus/v1/";
    static final String APP_KEY = "";
    final String language;

    WordPressBackend(String language) {
        this.language = language;
    }

    private JSONObject callAvailable(String method, JSONObject payload) throws Exception {
        // The method name becomes a URL path segment, so it must match one listed name exactly;
        // String.matches anchors the whole string. Anything else, including an empty string, fails
        // with BAD_METHOD before any connection opens.
        if (!method.matches("requirements|request|activate|session|files|link|archive-repair-link|component|" +
                "complete|report|push-register|recover-access|device-bind-authorize|device-bind-challenge|" +
                "device-bind-finish|device-recover-challenge|device-recover-finish|device-rekey")) {
            throw new IOException("BAD_METHOD");
        }
        URL url = new URL(BASE + method);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Redirects are not followed, so a 3xx reaches the check below and is rejected rather than
        // sending the body to another address.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(30000);
        connection.setUseCaches(false);
        connection.setRequestProperty("Accept-Language", language);
        connection.setRequestProperty("Accept", "application/json");
        try {
            // "requirements" is the only GET and sends no body; every other method is a POST with
            // JSON.
            if (!"requirements".equals(method)) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // The payload is copied through its string form, so adding lang and
                // app_version_code leaves the caller's object unchanged. A null payload becomes an
                // object with just those two fields, and any lang key in the payload is
                // overwritten.
                JSONObject body = payload == null ? new JSONObject() : new JSONObject(payload.toString());
                body.put("lang", language);
                body.put("app_version_code", 60195);
                byte[] bytes = body.toString().getBytes("UTF-8");
                // The exact length must be set before getOutputStream. This sends Content-Length
                // up front instead of buffering the body.
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(bytes);
                }
            }
            int code = connection.getResponseCode();
            if (code >= 300 && code < 400) {
                throw new ApiError("redirect_blocked", "HTTPS API redirect blocked", code, new JSONObject());
            }
            // Codes of 400 and above carry their body on the error stream, and a null stream there
            // becomes EMPTY_RESPONSE. Either body is capped at 2 MiB.
            String body = read(code >= 400 ? connection.getErrorStream() : connection.getInputStream(), 2 * 1024 * 1024);
            JSONObject json;
            try {
                json = new JSONObject(body);
            } catch (JSONException e) {
                throw new ApiError("invalid_response", "HTTP " + code + ": invalid JSON response", code,
                        new JSONObject());
            }
            // A JSON error reply supplies its own code, message and data. These fall back to
            // http_error and "HTTP <code>", and ApiError replaces missing data with an empty
            // object.
            if (code < 200 || code >= 300) {
                throw new ApiError(json.optString("code", "http_error"),
                        json.optString("message", "HTTP " + code), code, json.optJSONObject("data"));
            }
            return json;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Buffers the whole stream as UTF-8 and closes it on every path. A body of exactly limit bytes
     * is allowed. For example, with limit 10, 8 bytes stored and a 3-byte chunk next, 11 is over
     * 10, so it throws.
     */
    static String read(InputStream input, int limit) throws IOException {
        if (input == null) {
            throw new IOException("EMPTY_RESPONSE");
        }
        try (InputStream stream = input; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = stream.read(buffer)) != -1) {
                if (out.size() + count > limit) {
                    throw new IOException("RESPONSE_TOO_LARGE");
                }
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        }
    }

    /**
     * Being an IOException, it is also caught by handlers written for plain I/O failures. Its data
     * is never null.
     */
    static final class ApiError extends IOException {
        final String code;
        final int status;
        final JSONObject data;

        ApiError(String code, String message, int status, JSONObject data) {
            super(message);
            this.code = code;
            this.status = status;
            this.data = data == null ? new JSONObject() : data;
        }
    }

    @Override
    public JSONObject call(String method, JSONObject payload) {
        try {
            // Both hooks run before any network traffic and receive the caller's payload object.
            TermsAcceptanceStore.decorate(method, payload);
            FailureReporter.prepareComponent(method, payload);
            try {
                // Availability is checked again on the real response, so a disabled service is
                // caught even when this extra round trip is skipped.
                if (ServiceAvailability.needsLegacyCheck(method)) {
                    ServiceAvailability.requireEnabled(callAvailable("requirements", null), language, false);
                }
                JSONObject response = callAvailable(method, payload);
                ServiceAvailability.requireEnabled(response, language, false);
                if ("requirements".equals(method) || "files".equals(method)) {
                    Context context = TermsAcceptanceStore.context();
                    // Space needs are recorded only when TermsAcceptanceStore has a context;
                    // otherwise the step is silently skipped.
                    if (context != null) {
                        InstallationSpaceBudget.observe(context, response);
                    }
                }
                // Runs only after the response passes the availability check.
                FailureReporter.afterComponent(this, method, payload);
                return response;
            } catch (ApiError error) {
                throw error;
            }
        } catch (Throwable thrown) {
            // Every failure, ApiError included, leaves as its original type. Callers must catch it
            // without the compiler requiring them to.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public boolean demo() {
        return false;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
