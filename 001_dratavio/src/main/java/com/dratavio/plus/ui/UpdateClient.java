/*
 * Downloads and parses the update metadata document from the one endpoint that UpdatePolicy
 * approved at construction. fetch runs a single bounded GET: no redirects, no caching, a 200
 * response with a JSON content type, at most 16384 bytes, and an overall deadline. It then maps
 * seven required fields into UpdatePolicy.Metadata. The live connection is held in a volatile
 * field, so cancel, called from another thread, can disconnect it and make the blocked fetch fail.
 */
package com.dratavio.plus.ui;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class UpdateClient {
    private final String metadataUrl;
    private volatile HttpURLConnection connection;

    UpdateClient(String metadataUrl) {
        if (!UpdatePolicy.metadataUrlAllowed(metadataUrl))
            throw new IllegalArgumentException("Invalid metadata endpoint");
        this.metadataUrl = metadataUrl;
    }

    UpdatePolicy.Metadata fetch() throws Exception {
        HttpURLConnection current = (HttpURLConnection) new URL(metadataUrl).openConnection();
        connection = current;
        // Total budget of 24 seconds from the start of fetch. It is checked only between read
        // chunks, while the 12-second connect and read timeouts cover each blocking call.
        long deadline = System.nanoTime() + 24_000_000_000L;
        try {
            // Redirects are not followed, so a 3xx reply fails the status check below instead of
            // reaching another location.
            current.setInstanceFollowRedirects(false);
            current.setRequestMethod("GET");
            current.setConnectTimeout(12_000);
            current.setReadTimeout(12_000);
            current.setUseCaches(false);
            current.setRequestProperty("Accept", "application/json");
            current.setRequestProperty("Cache-Control", "no-cache");
            if (Thread.currentThread().isInterrupted()) throw new IOException("Cancelled");
            int status = current.getResponseCode();
            if (status != 200) throw new IOException("Update metadata unavailable");
            String type = current.getContentType();
            // Parameters after ";" are ignored, so "application/json; charset=utf-8" passes.
            if (type == null || !type.split(";", 2)[0].trim().equalsIgnoreCase("application/json"))
                throw new IOException("Unexpected metadata response");
            // A declared length over the limit fails early. An unknown length (-1) passes here,
            // and the limit is then enforced while reading.
            if (current.getContentLengthLong() > 16384L)
                throw new IOException("Metadata response too large");
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            try (InputStream input = current.getInputStream()) {
                byte[] chunk = new byte[2048]; int read;
                while ((read = input.read(chunk)) != -1) {
                    if (Thread.currentThread().isInterrupted() || System.nanoTime() > deadline)
                        throw new IOException("Cancelled or timed out");
                    // Checked before writing, so the buffer never exceeds 16384 bytes, even when
                    // the response omitted or misstated its length.
                    if (result.size() + read > 16384)
                        throw new IOException("Metadata response too large");
                    result.write(chunk, 0, read);
                }
            }
            // A missing field makes JSONObject.get throw, so every listed field is required.
            JSONObject json = new JSONObject(new String(result.toByteArray(), StandardCharsets.UTF_8));
            return new UpdatePolicy.Metadata(
                string(json, "package"),
                integer(json, "version_code"),
                string(json, "version_name"),
                string(json, "download_url"),
                string(json, "sha256"),
                string(json, "signer_sha256"),
                integer(json, "size"));
        } finally {
            // Clears the field only if it still holds this call's connection, so a later fetch's
            // connection stays cancellable.
            if (connection == current) connection = null;
            current.disconnect();
        }
    }

    void cancel() {
        HttpURLConnection current = connection;
        if (current != null) current.disconnect();
    }

    /**
     * Accepts only JSON strings; numbers and other types are rejected rather than converted.
     */
    private static String string(JSONObject json, String name) throws Exception {
        Object value = json.get(name);
        if (!(value instanceof String)) throw new IOException("Invalid metadata field");
        return (String) value;
    }

    private static long integer(JSONObject json, String name) throws Exception {
        return UpdatePolicy.positiveInteger(json.get(name));
    }
}
