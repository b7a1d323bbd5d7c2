/*
 * Wraps a JSON-over-HTTPS purchase bridge. reserve and notifySeller each first fetch the
 * capabilities endpoint, which refreshes the termsAcceptance flag and aborts with an
 * "incompatible" Failure unless the server reports contract version 1 and every required feature;
 * only then is the request posted to its own endpoint. All traffic goes through call, which sends
 * the language and an optional app key as headers, caps request bodies at 8192 bytes and responses
 * at 65536 bytes, rejects redirects, and turns every non-2xx status into a Failure carrying a
 * short code. reserve also runs the installation check before anything is sent.
 */
package com.dratavio.plus.ui;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class BridgeClient {
  private static final String ROOT = "https://shop.example/wp-json/dratavio-purchase/v1/";

  private final String appKey;
  private final String language;
  private boolean termsAcceptance;

  BridgeClient(String appKey, String language) {
    this.appKey = appKey;
    this.language = language;
  }

  JSONObject reserve(JSONObject request) throws Exception {
    ServiceAvailability.checkInstallation(language, appKey);
    capabilities();
    // The request is decorated only when the capabilities response just fetched asked for terms
    // acceptance, so capabilities must run before this check.
    if (termsAcceptance) TermsAcceptanceStore.decorate("reserve", request);
    return call("reserve", request);
  }

  JSONObject notifySeller(JSONObject request) throws Exception {
    capabilities();
    return call("notify", request);
  }

  private void capabilities() throws Exception {
    // The flag is reset before the call, so a thrown error leaves it false rather than holding a
    // value from an earlier response.
    termsAcceptance = false;
    JSONObject response = call("capabilities", null);
    termsAcceptance = response.optBoolean("terms_acceptance", false);
    // All four conditions must hold; for example, contract_version 2 or a missing silent_reserve
    // field both count as incompatible.
    boolean compatible = response.optInt("contract_version", 0) == 1
      && response.optBoolean("compatible", false)
      && response.optBoolean("silent_reserve", false)
      && response.optBoolean("notify_existing", false);
    if (!compatible) throw new Failure("incompatible");
  }

  private JSONObject call(String endpoint, JSONObject body) throws Exception {
    URL url = new URL(ROOT + endpoint);
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    try {
      connection.setConnectTimeout(15000);
      connection.setReadTimeout(25000);
      // Redirects are not followed, so a 3xx reaches the status check below and fails as
      // redirect_rejected.
      connection.setInstanceFollowRedirects(false);
      connection.setUseCaches(false);
      connection.setRequestProperty("Accept", "application/json");
      connection.setRequestProperty("Accept-Language", language);
      if (appKey != null && !appKey.isEmpty())
        connection.setRequestProperty("X-DrataVio-Plus-Key", appKey);
      connection.setRequestProperty("Cache-Control", "no-store");
      if (body != null) {
        byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
        // Bodies over 8192 UTF-8 bytes fail before any request is written.
        if (data.length > 8192) throw new Failure("invalid_request");
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        connection.setFixedLengthStreamingMode(data.length);
        try (OutputStream output = connection.getOutputStream()) { output.write(data); }
      }

      int status = connection.getResponseCode();
      if (status >= 300 && status < 400) throw new Failure("redirect_rejected");
      // Error statuses are read from the error stream, so the server's JSON error code can still
      // be parsed.
      InputStream input = status >= 200 && status < 300
        ? connection.getInputStream()
        : connection.getErrorStream();
      // A null stream means there is no body: 404 maps to unavailable, and any other status maps
      // to a code such as http_500.
      if (input == null) throw new Failure(status == 404 ? "unavailable" : "http_" + status);
      byte[] data = read(input);
      JSONObject response;
      try { response = new JSONObject(new String(data, StandardCharsets.UTF_8)); }
      catch (Exception parse) { throw new Failure("invalid_response"); }
      if (status < 200 || status >= 300) {
        String code = response.optString("code", "http_" + status);
        // A server code is kept only if it has 1 to 80 letters, digits or underscores; "bad code!"
        // becomes server_error, and a missing code stays http_<status>.
        if (!code.matches("[A-Za-z0-9_]{1,80}")) code = "server_error";
        throw new Failure(code);
      }
      return response;
    } finally { connection.disconnect(); }
  }

  private static byte[] read(InputStream input) throws IOException {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    try (InputStream stream = input) {
      int read;
      while ((read = stream.read(buffer)) != -1) {
        // The limit is checked before writing, so exactly 65536 bytes pass and 65537 fail.
        if (output.size() + read > 65536) throw new Failure("response_too_large");
        output.write(buffer, 0, read);
      }
    }
    return output.toByteArray();
  }

  /**
   * The message is the code with a PURCHASE_BRIDGE_ prefix, so code incompatible gives
   * PURCHASE_BRIDGE_incompatible; callers read the bare code from the field.
   */
  static final class Failure extends IOException {
    final String code;

    Failure(String code) {
      super("PURCHASE_BRIDGE_" + code);
      this.code = code;
    }
  }
}
