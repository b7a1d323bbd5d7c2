/*
 * Sends JSON requests to a fixed maps API host and downloads a map file from it in verified byte
 * ranges, resuming from whatever length is already on disk. Public entry points pass a real
 * connection factory; the package-private overloads accept a factory so connections can be
 * substituted. Both paths check the caller's URL against the fixed host, build each connection
 * through configure, and turn non-success responses into ApiException through responseError.
 * Interruption of the calling thread is checked between steps, so a download can be cancelled
 * between reads and then resumed later.
 */
package com.dratavio.plus.maps;

import android.content.Context;

import com.dratavio.plus.look.HomeChoice;
import com.dratavio.plus.ui.SlowConnectionMonitor;
import com.dratavio.plus.ui.TermsAcceptanceStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/** Blocking HTTPS transport restricted to the map update endpoints. */
public final class MapUpdateTransport {
  /**
   * Every request and download must target this host; caller-supplied URLs are only validated
   * against it, and requests are rebuilt from it.
   */
  private static final String HOST = "maps.example";
  private static final String API_PATH = "/wp-json/dratavio-maps/v1/";
  /**
   * Cap for both an outgoing JSON body and any response body read through readLimited.
   */
  private static final int MAX_JSON_BYTES = 1024 * 1024;
  /**
   * Upper bound on a single ranged GET, applied even if the caller asks for larger chunks.
   */
  private static final long MAX_CHUNK_BYTES = 32L * 1024L * 1024L;
  /**
   * The only endpoints sent as POST; "info" is the single GET endpoint and is handled separately
   * in request.
   */
  private static final Set<String> POST_ENDPOINTS = new HashSet<>(Arrays.asList(
      "reserve", "status", "activate", "session", "files", "link", "component", "complete", "report"));
  /**
   * Accept-Language falls back to "en" for any value outside this set, including null.
   */
  private static final Set<String> LANGUAGES = new HashSet<>(Arrays.asList("ru", "uk", "pl", "en"));

  /**
   * Opens connections, so the package-private overloads can use a substitute factory.
   */
  interface ConnectionFactory {
    HttpURLConnection open(URL url) throws IOException;
  }

  private static final ConnectionFactory CONNECTIONS =
      url -> (HttpURLConnection) url.openConnection();

  public interface Progress {
    void onProgress(long done, long total);
  }

  /**
   * code is a short machine-readable reason; httpStatus is 0 when the failure was detected locally
   * rather than reported by the server.
   */
  public static final class ApiException extends IOException {
    private static final long serialVersionUID = 1L;
    public final String code;
    public final int httpStatus;

    public ApiException(String code, int httpStatus, String message) {
      super(message);
      this.code = code;
      this.httpStatus = httpStatus;
    }
  }

  private MapUpdateTransport() {}

  public static JSONObject request(String apiUrl, String endpoint,
      JSONObject body, String language, String appKey) throws IOException {
    try {
      // Adds acceptance metadata to the body before validation, so a JSONException here surfaces
      // as a plain IOException.
      TermsAcceptanceStore.decorate(endpoint, body);
    } catch (JSONException error) {
      throw new IOException("Invalid acceptance metadata", error);
    }
    return request(apiUrl, endpoint, body, language, appKey, CONNECTIONS);
  }

  static JSONObject request(String apiUrl, String endpoint, JSONObject body,
      String language, String appKey, ConnectionFactory factory) throws IOException {
    checkInterrupted();
    URL trustedInfo = validatedUrl(apiUrl, false);
    // Accepts the API base path with or without its trailing slash, e.g. "/wp-json/dratavio-maps/v1"
    // or "/wp-json/dratavio-maps/v1/".
    if (!API_PATH.equals(trustedInfo.getPath())
        && !API_PATH.substring(0, API_PATH.length() - 1).equals(trustedInfo.getPath())) {
      throw failure("bad_endpoint", "Invalid maps API address.");
    }
    if (trustedInfo.getQuery() != null) {
      throw failure("bad_endpoint", "Invalid maps API address.");
    }
    // A GET is chosen only for "info" with a null body; "info" with a body, or any POST endpoint
    // without one, is rejected.
    boolean info = "info".equals(endpoint) && body == null;
    if (!info && (!POST_ENDPOINTS.contains(endpoint) || body == null)) {
      throw failure("bad_endpoint", "Unsupported maps API request.");
    }

    // The request URL is rebuilt from constants; apiUrl only has to pass validation and
    // contributes nothing to the address.
    HttpURLConnection connection = factory.open(new URL("https://" + HOST + API_PATH + endpoint));
    try {
      configure(connection, 15_000, 45_000);
      connection.setRequestProperty("Accept", "application/json");
      connection.setRequestProperty("Accept-Language",
          LANGUAGES.contains(language) ? language : "en");
      if (appKey != null && !appKey.isEmpty()) {
        // Rejects control characters and keys over 8192 chars before they reach a header.
        if (!safeHeader(appKey, 8192)) throw failure("bad_key", "Invalid application key.");
        connection.setRequestProperty("X-DrataVio-Plus-Key", appKey);
      }
      connection.setRequestMethod(info ? "GET" : "POST");
      if (!info) {
        byte[] encoded = body.toString().getBytes(StandardCharsets.UTF_8);
        if (encoded.length > MAX_JSON_BYTES) {
          throw failure("request_too_large", "Maps request is too large.");
        }
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        // Fixed-length mode sends the already-encoded byte count, so the body is not buffered
        // again by the connection.
        connection.setFixedLengthStreamingMode(encoded.length);
        try (OutputStream output = connection.getOutputStream()) {
          checkInterrupted();
          output.write(encoded);
        }
      }
      int status = connection.getResponseCode();
      // Any 3xx lands here too, because configure disables redirect following.
      if (status < 200 || status >= 300) throw responseError(connection, status);
      try (InputStream input = connection.getInputStream()) {
        JSONObject result = parseJson(readLimited(input, MAX_JSON_BYTES));
        checkInterrupted();
        return result;
      }
    } finally {
      connection.disconnect();
    }
  }

  /**
   * Retries the download only when the network was lost or changed during an attempt; API errors,
   * interruption, or a failure on the same still-connected network are rethrown.
   */
  public static void download(String url, JSONObject session, long size,
      String expectedSha256, long chunkBytes, File destination, Progress progress)
      throws IOException {
    while (true) {
      Context context = TermsAcceptanceStore.context();
      String identity = SlowConnectionMonitor.networkIdentity(context);
      try {
        download(url, session, size, expectedSha256, chunkBytes,
            destination, progress, CONNECTIONS);
        return;
      } catch (IOException error) {
        // identity is captured before the attempt, so a changed networkIdentity afterwards means a
        // network switch occurred mid-download.
        if (error instanceof ApiException || Thread.currentThread().isInterrupted()
            || (SlowConnectionMonitor.connected(context)
                && identity.equals(SlowConnectionMonitor.networkIdentity(context)))) {
          throw error;
        }
      }
      // After waiting, the loop calls download again, which resumes from the file's current
      // length.
      SlowConnectionMonitor.awaitConnection(context);
    }
  }

  static void download(String url, JSONObject session, long size,
      String expectedSha256, long chunkBytes, File destination, Progress progress,
      ConnectionFactory factory) throws IOException {
    URL source = validatedUrl(url, true);
    // Only the exact download path with the query "file_id=maps" is allowed.
    if (!(API_PATH + "download").equals(source.getPath())
        || !"file_id=maps".equals(source.getQuery())) {
      throw failure("bad_endpoint", "Invalid map download address.");
    }
    if (size <= 0 || expectedSha256 == null
        || !expectedSha256.matches("[0-9a-fA-F]{64}") || chunkBytes <= 0) {
      throw failure("bad_metadata", "Invalid map download metadata.");
    }
    // Refuses to write through a symbolic link at the destination.
    if (destination == null || Files.isSymbolicLink(destination.toPath())) {
      throw failure("unsafe_path", "Invalid map download file.");
    }
    // A null session yields empty strings, which then fail the format checks and raise no_session.
    String requestId = session == null ? "" : session.optString("X-DrataVio-Request", "");
    String token = session == null ? "" : session.optString("X-DrataVio-Token", "");
    if (!requestId.matches("[0-9a-f]{24}") || !token.matches("[0-9a-f]{64}")) {
      throw failure("no_session", "Invalid map download session.");
    }

    // The MAX_CHUNK_BYTES cap is applied after validation, so any positive request is accepted and
    // then clamped to 32 MiB.
    chunkBytes = Math.min(chunkBytes, MAX_CHUNK_BYTES);
    checkInterrupted();
    try (RandomAccessFile output = new RandomAccessFile(destination, "rw")) {
      // The existing file length is the resume point; each committed chunk is synced, so this
      // length counts only fully verified ranges.
      long offset = output.length();
      if (offset > size) {
        throw failure("bad_range", "The local map download has an invalid size.");
      }
      if (progress != null) progress.onProgress(offset, size);

      while (offset < size) {
        checkInterrupted();
        // Example: size 100, chunkBytes 40 gives ranges 0-39, 40-79, then min(40, 20) = 20 for
        // 80-99.
        long requestedLength = Math.min(chunkBytes, size - offset);
        long chunkEnd = offset + requestedLength - 1;
        HttpURLConnection connection = factory.open(source);
        try {
          configure(connection, 20_000, 90_000);
          connection.setRequestMethod("GET");
          connection.setRequestProperty("Accept-Encoding", "identity");
          connection.setRequestProperty("X-DrataVio-Request", requestId);
          connection.setRequestProperty("X-DrataVio-Token", token);
          // Inclusive end, matching the Content-Range value checked below, e.g. "bytes 80-99/100".
          connection.setRequestProperty("X-DrataVio-Range",
              "bytes=" + offset + "-" + chunkEnd);

          int status = connection.getResponseCode();
          // Only a partial-content reply is accepted; a full 200 response is treated as an error.
          if (status != HttpURLConnection.HTTP_PARTIAL) throw responseError(connection, status);
          // These checks detect a server file that changed between chunks; a header that is absent
          // passes.
          verifyHeader(connection, "Content-Range",
              "bytes " + offset + "-" + chunkEnd + "/" + size, false, "bad_range");
          verifyHeader(connection, "X-DrataVio-Size", Long.toString(size), false,
              "file_changed");
          verifyHeader(connection, "X-DrataVio-Sha256", expectedSha256, true,
              "file_changed");
          verifyHeader(connection, "Content-Length",
              Long.toString(requestedLength), false, "download_size_mismatch");
          String encoding = connection.getHeaderField("Content-Encoding");
          if (encoding != null && !encoding.isEmpty()
              && !"identity".equalsIgnoreCase(encoding)) {
            throw failure("bad_range", "Map download used an unexpected encoding.");
          }

          // Seeking to offset overwrites any bytes past the last committed chunk.
          long written = 0;
          output.seek(offset);
          try (InputStream input = connection.getInputStream()) {
            byte[] buffer = new byte[128 * 1024];
            while (true) {
              checkInterrupted();
              int read = input.read(buffer);
              if (read == -1) break;
              if (read == 0) continue;
              // Compared against the remaining length, so the chunk can never write past its
              // requested end.
              if (read > requestedLength - written) {
                throw failure("download_size_mismatch",
                    "Map download exceeded its requested range.");
              }
              output.write(buffer, 0, read);
              written += read;
              if (progress != null) progress.onProgress(offset + written, size);
            }
          }
          if (written != requestedLength) {
            throw failure("download_size_mismatch",
                "Map download ended before its requested range was complete.");
          }
          // Syncing before advancing offset makes the file length a reliable resume point if a
          // later chunk fails.
          output.getFD().sync();
          offset += written;
        } catch (IOException | RuntimeException error) {
          // Do not trust a partial range: truncate to the last fully committed chunk.
          try {
            // Cuts the file back to the start of the failed chunk so no partly received bytes
            // survive into the next attempt.
            output.setLength(offset);
            output.seek(offset);
            output.getFD().sync();
          } catch (IOException truncateError) {
            error.addSuppressed(truncateError);
          }
          // Runtime failures are wrapped so callers only see IOException.
          if (error instanceof IOException) throw (IOException) error;
          throw new IOException("Map download failed.", error);
        } finally {
          connection.disconnect();
        }
      }
    }
  }

  /**
   * Requires https, the fixed host, the default port, and no user info or fragment; allowQuery
   * decides whether a query string may be present.
   */
  private static URL validatedUrl(String value, boolean allowQuery) throws IOException {
    URL result;
    try {
      result = new URL(value);
    } catch (Exception error) {
      throw failure("bad_endpoint", "Invalid maps address.");
    }
    if (!"https".equalsIgnoreCase(result.getProtocol()) || !HOST.equalsIgnoreCase(result.getHost())
        || (result.getPort() != -1 && result.getPort() != 443)
        || result.getUserInfo() != null || result.getRef() != null
        || (!allowQuery && result.getQuery() != null)) {
      throw failure("bad_endpoint", "Untrusted maps address.");
    }
    return result;
  }

  private static void configure(HttpURLConnection connection, int connectTimeout,
      int readTimeout) {
    HomeChoice.requestLanguage(connection);
    // Redirects are not followed, so a 3xx reaches responseError as redirect_blocked.
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(connectTimeout);
    connection.setReadTimeout(readTimeout);
    connection.setUseCaches(false);
    connection.setRequestProperty("Cache-Control", "no-store");
  }

  /**
   * A missing header is accepted; only a present header with a different trimmed value raises the
   * given code.
   */
  private static void verifyHeader(HttpURLConnection connection, String name,
      String expected, boolean ignoreCase, String code) throws IOException {
    String actual = connection.getHeaderField(name);
    if (actual == null) return;
    actual = actual.trim();
    boolean matches = ignoreCase ? expected.equalsIgnoreCase(actual) : expected.equals(actual);
    if (!matches) {
      throw failure(code, "Map download metadata did not match the requested file.");
    }
  }

  /**
   * Builds, but does not throw, the exception; the server's code and message replace the defaults
   * only if they pass the format and length checks.
   */
  private static ApiException responseError(HttpURLConnection connection, int status)
      throws IOException {
    if (status >= 300 && status < 400) {
      return new ApiException("redirect_blocked", status,
          "The maps server returned an unexpected redirect.");
    }
    String code = "http_error";
    String message = "The maps server could not complete the request.";
    try (InputStream input = connection.getErrorStream()) {
      // Reached when download gets a 2xx other than 206 without an error stream; the normal body
      // is then read for an error code.
      if (input == null && status >= 200 && status < 300) {
        try (InputStream jsonInput = connection.getInputStream()) {
          byte[] data = readLimited(jsonInput, MAX_JSON_BYTES);
          try {
            JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
            String safeCode = json.optString("code", "");
            if (safeCode.matches("[a-z][a-z0-9_]{0,63}")) code = safeCode;
            String safeMessage = json.optString("message", "");
            if (!safeMessage.isEmpty() && safeMessage.length() <= 4096) {
              message = safeMessage;
            }
          } catch (JSONException ignored) {
            // HTTP status information is still precise enough.
          }
        }
        return new ApiException(code, status, message);
      }
      // A null error stream reads as an empty array, which fails JSON parsing and leaves the
      // generic http_error code.
      byte[] data = readLimited(input, MAX_JSON_BYTES);
      try {
        JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
        String safeCode = json.optString("code", "");
        if (safeCode.matches("[a-z][a-z0-9_]{0,63}")) code = safeCode;
        String safeMessage = json.optString("message", "");
        if (!safeMessage.isEmpty() && safeMessage.length() <= 4096) message = safeMessage;
      } catch (JSONException ignored) {
        // HTTP status information is still precise enough.
      }
    }
    return new ApiException(code, status, message);
  }

  private static JSONObject parseJson(byte[] data) throws IOException {
    try {
      return new JSONObject(new String(data, StandardCharsets.UTF_8));
    } catch (JSONException error) {
      throw failure("bad_response", "The maps server returned an invalid response.");
    }
  }

  /**
   * Reads until end of stream or until maxBytes would be exceeded, returning empty for a null
   * stream.
   */
  private static byte[] readLimited(InputStream input, int maxBytes) throws IOException {
    if (input == null) return new byte[0];
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    while (true) {
      checkInterrupted();
      int read = input.read(buffer);
      if (read == -1) break;
      if (read == 0) continue;
      // Compared against the remaining room instead of adding to size, e.g. with 576 bytes left an
      // 8192-byte read fails.
      if (read > maxBytes - output.size()) {
        throw failure("response_too_large", "The maps server response is too large.");
      }
      output.write(buffer, 0, read);
    }
    return output.toByteArray();
  }

  private static boolean safeHeader(String value, int maxLength) {
    if (value.length() > maxLength) return false;
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      if (c < 0x20 || c == 0x7f) return false;
    }
    return true;
  }

  /**
   * Status 0 marks a failure detected locally rather than reported by the server.
   */
  private static ApiException failure(String code, String message) {
    return new ApiException(code, 0, message);
  }

  /**
   * Checks the interrupt flag without clearing it, so the download wrapper still sees the
   * interruption and stops retrying.
   */
  private static void checkInterrupted() throws InterruptedIOException {
    if (Thread.currentThread().isInterrupted()) {
      throw new InterruptedIOException("Map operation interrupted.");
    }
  }
}
