/*
 * Parses the storage metadata in one JSON response into an archive size, an unpacked size and an
 * optional minimum free space, and computes the required bytes through MapSpacePolicy.required at
 * construction. parse accepts a "files" or "components" array, summed entry by entry, or single
 * download_bytes and unpacked_bytes fields, optionally nested under "data". Malformed values raise
 * IOException, while absent metadata or an unavailable download yields null.
 */
package com.dratavio.plus.maps;

import java.io.IOException;
import java.math.BigDecimal;

import org.json.JSONArray;
import org.json.JSONObject;

/** Immutable storage requirements parsed from one installation metadata response. */
public final class InstallationSpacePlan {
    /**
     * Null when the response had no min_free_bytes, in which case MapSpacePolicy applies its
     * fallback minimum.
     */
    public final Long minimum;
    public final long size;
    public final long unpacked;
    public final long required;

    private InstallationSpacePlan(Long minimum, long size, long unpacked) throws IOException {
        this.minimum = minimum;
        this.size = size;
        this.unpacked = unpacked;
        required = MapSpacePolicy.required(minimum, size, unpacked);
    }

    /** Parse either single-download metadata or a list of files/components. */
    public static InstallationSpacePlan parse(JSONObject response) throws IOException {
        if (response == null) return null;
        JSONObject fields = response.optJSONObject("data");
        // The "data" object is unwrapped only when the top level carries neither array.
        if (fields != null && !response.has("files") && !response.has("components")) response = fields;
        JSONArray components = response.optJSONArray("files");
        // "files" is preferred; "components" is used only when "files" is not an array.
        if (components == null) components = response.optJSONArray("components");
        long size = 0, unpacked = 0;
        if (components != null) {
            for (int i = 0; i < components.length(); i++) {
                JSONObject component = components.optJSONObject(i);
                if (component == null) throw new IOException("Invalid installation file metadata");
                // Sums go through MapSpacePolicy.add, which throws on overflow; unpacked_size is
                // optional per entry, so the unpacked total may cover only some entries.
                size = MapSpacePolicy.add(size, number(component, "size"));
                if (component.has("unpacked_size")) {
                    unpacked = MapSpacePolicy.add(unpacked, number(component, "unpacked_size"));
                }
            }
        } else if (response.has("files") || response.has("components")) {
            throw new IOException("Invalid installation files array");
        } else if (response.has("download_bytes")) {
            size = number(response, "download_bytes");
            if (response.has("unpacked_bytes")) unpacked = number(response, "unpacked_bytes");
        } else {
            return null;
        }
        // A zero size, which an empty array also produces, becomes null when available is false,
        // and an error otherwise.
        if (size <= 0) {
            if (Boolean.FALSE.equals(response.opt("available"))) return null;
            throw new IOException("Installation download size is missing");
        }
        Long minimum = response.has("min_free_bytes") ? number(response, "min_free_bytes") : null;
        return new InstallationSpacePlan(minimum, size, unpacked);
    }

    private static long number(JSONObject object, String name) throws IOException {
        Object raw = object.opt(name);
        if (!(raw instanceof Number)) throw new IOException("Invalid storage metadata: " + name);
        try {
            // longValueExact accepts 1.0 as 1 but rejects 1.5 and values beyond the long range,
            // each reported as an invalid integer.
            long value = new BigDecimal(raw.toString()).longValueExact();
            if (value < 0) throw new IOException("Negative storage size");
            return value;
        } catch (ArithmeticException | NumberFormatException e) {
            throw new IOException("Invalid storage integer", e);
        }
    }
}
