/*
 * Downloads a file of known size and SHA-256 into a partial file, one HTTP byte range per loop
 * pass, always resuming at the partial file's current length so bytes already on disk are kept.
 * Each pass takes link metadata from Links and checks that it still describes the same file. The
 * link is fetched again before its validity runs out or after a direct-link 403. The pass then
 * requests the next range and writes the body at that offset. Socket failures and short bodies are
 * retried up to three times in a row; any other failure ends the download with an exception.
 */
package com.dratavio.plus;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/** Downloads a file in byte ranges, resuming from the length of the partial file. */
final class ResumableDownload {
  /**
   * Supplies the link description read by fetch: method, url, size, sha256, mode and
   * valid_seconds, plus optional chunk_bytes and headers.
   */
  interface Links {
    JSONObject get() throws Exception;
  }

  /**
   * Called after every buffer written, with the absolute byte count now in the file and the
   * expected size.
   */
  interface Progress {
    void update(long downloaded, long total);
  }

  /**
   * Returns once the partial file reaches expectedSize; expectedSha256 is only format-checked and
   * compared against link and response metadata.
   */
  static void fetch(File tmp, long expectedSize, String expectedSha256, Links links,
      String acceptLanguage, Progress progress) throws Exception {
    if (expectedSize <= 0) throw new IOException("BAD_SIZE");
    if (expectedSha256 == null || !expectedSha256.matches("[a-fA-F0-9]{64}")) {
      throw new IOException("BAD_SHA256");
    }
    if (tmp.exists() && !tmp.isFile()) throw new IOException("PARTIAL_NOT_FILE");
    // Every range starts at the file's length, so a partial file longer than the target cannot be
    // resumed.
    if (tmp.length() > expectedSize) throw new IOException("PARTIAL_TOO_LARGE");

    // retry counts consecutive failures and is reset only after a full chunk is read; d and
    // deadline cache the link between passes.
    int retry = 0;
    JSONObject d = null;
    long deadline = 0L;
    while (tmp.length() < expectedSize) {
      if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("CANCELLED");
      // A null d forces a fresh link, both on the first pass and after a rejected direct link.
      if (d == null || System.nanoTime() >= deadline) {
        d = links.get();
        long validSeconds = d.getLong("valid_seconds");
        if (validSeconds <= 0) throw new IOException("LINK_EXPIRED");
        // Refresh the link two minutes before it expires, and at least every four days.
        long refreshSeconds = Math.max(1L, Math.min(validSeconds, 4L * 24L * 60L * 60L) - 120L);
        // With valid_seconds 600 the link is reused for 480 s; with 60 the subtraction goes
        // negative and the 1 s floor makes nearly every pass refetch.
        deadline = System.nanoTime() + refreshSeconds * 1_000_000_000L;
      }
      // Every pass, cached or fresh, must still describe a GET of exactly this size and hash.
      if (!"GET".equals(d.getString("method")) || d.getLong("size") != expectedSize
          || !expectedSha256.equalsIgnoreCase(d.getString("sha256"))) {
        throw new IOException("LINK_METADATA_MISMATCH");
      }

      URL u = new URL(d.getString("url"));
      if (!"https".equals(u.getProtocol()) || u.getUserInfo() != null || u.getRef() != null) {
        throw new IOException("HTTPS_REQUIRED");
      }
      String mode = d.getString("mode");
      if (!"proxy".equals(mode) && !"link".equals(mode)) throw new IOException("BAD_DELIVERY_MODE");
      boolean proxyMode = "proxy".equals(mode);
      // Proxy delivery is accepted only from the fixed backend origin; a direct link may point
      // elsewhere but then cannot carry credential headers.
      boolean trustedOrigin = sameOrigin(u, new URL("https://backend.example/wp-json/app/v1/"));
      if (proxyMode && !trustedOrigin) throw new IOException("PROXY_ORIGIN_MISMATCH");

      long start = tmp.length();
      // chunk_bytes is clamped to 1 byte..32 MiB. With 100 MiB expected and 96 MiB on disk, end =
      // min(104857599, 100663296 + 33554431) = 104857599, the final byte.
      long chunk = Math.max(1L, Math.min(32L * 1024L * 1024L, d.optLong("chunk_bytes", 32L * 1024L * 1024L)));
      long end = Math.min(expectedSize - 1L, start + chunk - 1L);
      HttpURLConnection c = (HttpURLConnection) u.openConnection();
      // A redirect is not followed; its 3xx status falls through to INVALID_RANGE_RESPONSE below.
      c.setInstanceFollowRedirects(false);
      c.setConnectTimeout(20_000);
      c.setReadTimeout(30_000);
      c.setUseCaches(false);
      // Identity encoding keeps body byte counts equal to file offsets, which Content-Range and
      // Content-Length are checked against.
      c.setRequestProperty("Accept-Encoding", "identity");
      c.setRequestProperty("Accept-Language", acceptLanguage);
      JSONObject headers = d.optJSONObject("headers");
      if (headers != null) {
        for (Iterator<String> it = headers.keys(); it.hasNext();) {
          String k = it.next();
          String lower = k.toLowerCase(Locale.ROOT);
          if (!trustedOrigin && (lower.startsWith("x-dratavio") || k.equalsIgnoreCase("Authorization"))) {
            throw new IOException("CREDENTIAL_ORIGIN_MISMATCH");
          }
          // The method sets these itself, so the link may not override them.
          if (k.equalsIgnoreCase("Range") || k.equalsIgnoreCase("Host") || k.equalsIgnoreCase("Accept-Encoding")) {
            throw new IOException("UNSAFE_DOWNLOAD_HEADER");
          }
          c.setRequestProperty(k, headers.getString(k));
        }
      }
      c.setRequestProperty("Range", "bytes=" + start + "-" + end);
      if (proxyMode) c.setRequestProperty("X-DrataVio-Range", "bytes=" + start + "-" + end);
      try {
        int code = c.getResponseCode();
        // Up to three 403s on a direct link refetch the link; the counter is shared with the
        // socket retries below.
        if (code == 403 && !proxyMode && retry++ < 3) {
          // A rejected direct link is fetched again before retrying.
          d = null;
          continue;
        }
        if (code == 412) throw new WordPressBackend.ApiError("file_changed", "file_changed", code, null);
        // A 200 is accepted only when the request starts at byte 0 over a direct link, because the
        // whole-file body then lands at the right offset.
        if (!(code == HttpURLConnection.HTTP_PARTIAL || (code == HttpURLConnection.HTTP_OK && start == 0 && !proxyMode))) {
          if (code >= 400) {
            // An error body, read up to 64 KiB, becomes an ApiError when it parses as a JSON
            // object; otherwise only the status is reported.
            String body = WordPressBackend.read(c.getErrorStream(), 64 * 1024);
            try {
              JSONObject e = new JSONObject(body);
              throw new WordPressBackend.ApiError(
                  e.optString("code", "download_error"),
                  e.optString("message", "HTTP " + code),
                  code,
                  e.optJSONObject("data"));
            } catch (WordPressBackend.ApiError e) {
              // Lets the ApiError thrown just above pass through the generic catch unchanged.
              throw e;
            } catch (Exception e) {
              throw new IOException("DOWNLOAD_HTTP_" + code);
            }
          }
          throw new IOException("INVALID_RANGE_RESPONSE");
        }
        // A 206 may cover less than was asked; rangeLength returns what it covers, and the next
        // pass resumes after it.
        long wantedLength = code == HttpURLConnection.HTTP_PARTIAL
            ? rangeLength(c.getHeaderField("Content-Range"), start, end, expectedSize)
            : expectedSize;
        long contentLength = c.getContentLengthLong();
        // An absent Content-Length reads as -1 and is not checked.
        if (contentLength >= 0 && contentLength != wantedLength) throw new IOException("CONTENT_LENGTH_MISMATCH");
        if (proxyMode) {
          String responseSha256 = c.getHeaderField("X-DrataVio-Sha256");
          String responseSize = c.getHeaderField("X-DrataVio-Size");
          if ((responseSha256 != null && !expectedSha256.equalsIgnoreCase(responseSha256))
              || (responseSize != null && !Long.toString(expectedSize).equals(responseSize))) {
            throw new IOException("DOWNLOAD_METADATA_MISMATCH");
          }
        }
        String contentEncoding = c.getHeaderField("Content-Encoding");
        if (contentEncoding != null && !contentEncoding.equalsIgnoreCase("identity")) {
          throw new IOException("ENCODING_UNSUPPORTED");
        }

        long read = 0;
        try (InputStream in = c.getInputStream();
            RandomAccessFile raf = new RandomAccessFile(tmp, "rw")) {
          raf.seek(start);
          byte[] b = new byte[64 * 1024];
          int n;
          while ((n = in.read(b)) != -1) {
            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("CANCELLED");
            read += n;
            // Checked before writing, so excess bytes never reach the file and it cannot grow past
            // expectedSize.
            if (read > wantedLength) throw new IOException("DOWNLOAD_TOO_LARGE");
            raf.write(b, 0, n);
            progress.update(start + read, expectedSize);
          }
          // Flushes the range to the device before the next pass takes tmp.length() as its resume
          // point.
          raf.getFD().sync();
        }
        // Bytes from a short body stay in the file, so the retry resumes after them.
        if (read != wantedLength) throw new EOFException("SHORT_DOWNLOAD");
        retry = 0;
      } catch (SocketTimeoutException | SocketException | EOFException e) {
        // After three consecutive failures the original exception is thrown. The CANCELLED
        // InterruptedIOException is not a SocketTimeoutException, so it is never retried.
        if (retry++ >= 3) throw e;
      } finally {
        c.disconnect();
      }
    }
  }

  /**
   * Missing ports become the scheme default, so an https URL without a port matches the same host
   * with port 443.
   */
  static boolean sameOrigin(URL a, URL b) {
    int ap = a.getPort() < 0 ? a.getDefaultPort() : a.getPort();
    int bp = b.getPort() < 0 ? b.getDefaultPort() : b.getPort();
    return a.getProtocol().equalsIgnoreCase(b.getProtocol()) && a.getHost().equalsIgnoreCase(b.getHost()) && ap == bp;
  }

  /**
   * Requires Content-Range to begin at start, name total and end within start..end. Asked
   * 0-99/1000 with header bytes 0-49/1000 returns 50; a null header becomes the string null and
   * fails the match.
   */
  static long rangeLength(String header, long start, long end, long total) throws IOException {
    if (start < 0 || end < start || total <= end) throw new IOException("CONTENT_RANGE_MISMATCH");
    Matcher m = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)").matcher(String.valueOf(header));
    if (!m.matches()) throw new IOException("CONTENT_RANGE_MISMATCH");
    try {
      long responseStart = Long.parseLong(m.group(1));
      long responseEnd = Long.parseLong(m.group(2));
      long responseTotal = Long.parseLong(m.group(3));
      if (responseStart != start || responseTotal != total || responseEnd < start || responseEnd > end) {
        throw new IOException("CONTENT_RANGE_MISMATCH: asked " + start + "-" + end + "/" + total
            + ", got " + header);
      }
      return responseEnd - start + 1L;
    } catch (NumberFormatException e) {
      throw new IOException("CONTENT_RANGE_MISMATCH", e);
    }
  }
}
