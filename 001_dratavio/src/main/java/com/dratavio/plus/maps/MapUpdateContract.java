/*
 * Checks a map update plan and its installation description, both JSON, against one fixed shape
 * and turns them into a Layout. validate() requires exact identifiers and operation, exact sets of
 * replaced, protected and forbidden paths, bounded integer sizes and a lowercase SHA-256, then
 * chooses between the legacy layout, whose archive entries sit under content/, and the one with
 * top-level roots. From that choice it derives the license move and the source directory for each
 * replaced content root, and asks MapSpacePolicy for the required free space. Every rejection is
 * an IOException with the same message prefix.
 */
package com.dratavio.plus.maps;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MapUpdateContract {
    public static final long MIN_FREE_BYTES = 0x4C0000000L;
    private static final long MAX_ENTRIES = 100_000L;
    private static final String IGO = "/storage/emulated/0/iGO";

    private MapUpdateContract() {
    }

    /**
     * Checks run in order and the first failure throws. The plan supplies the archive fields; the
     * installation supplies the file list, free-space and chunk settings and protected paths.
     */
    public static Layout validate(JSONObject plan, JSONObject installation) throws IOException {
        if (plan == null || installation == null) throw invalid("Missing file plan");
        JSONArray files = installation.optJSONArray("files");
        // Exactly one entry, and it must be a JSON object.
        if (files == null || files.length() != 1 || files.optJSONObject(0) == null) {
            throw invalid("Expected one maps archive");
        }
        exact(plan, "id", "maps");
        exact(files.optJSONObject(0), "id", "maps");
        exact(plan, "operation", "replace_and_extract");
        // These paths are only checked for form when present; their values are not kept.
        defaultPath(installation, "base_path");
        defaultPath(plan, "target_dir");
        long archiveBytes = integer(plan, "size", 1, Long.MAX_VALUE);
        long unpackedBytes = integer(plan, "unpacked_size", 1, Long.MAX_VALUE);
        // Guarantees the two sizes sum within a long: 2^62 and 2^62 would total 2^63, one past
        // Long.MAX_VALUE, and are rejected here.
        if (archiveBytes > Long.MAX_VALUE - unpackedBytes) throw invalid("Combined archive size overflow");
        // Null when the installation omits min_free_bytes; passed on as is.
        Long payloadFreeBytes = installation.has("min_free_bytes")
                ? integer(installation, "min_free_bytes", 0, Long.MAX_VALUE) : null;
        long minimumFreeBytes;
        long chunkBytes = integer(installation, "chunk_bytes", 1, Long.MAX_VALUE);
        // The plan can only lower the chunk size: installation 1048576 with plan 65536 gives
        // 65536, while plan 4194304 leaves 1048576.
        if (plan.has("chunk_bytes")) chunkBytes = Math.min(chunkBytes,
                integer(plan, "chunk_bytes", 1, Long.MAX_VALUE));
        // The casts here and below are exact because the ranges are 0 to 2 and 0 to MAX_ENTRIES.
        int strip = (int) integer(plan, "strip", 0, 2);
        long entries = integer(plan, "entries", 5, MAX_ENTRIES);
        String sha256 = string(plan, "sha256");
        // Only lowercase hex passes; an uppercase digest is rejected.
        if (!sha256.matches("[0-9a-f]{64}")) throw invalid("Invalid SHA-256");

        String[] roots = {"building", "map", "phoneme", "poi", "speedcam"};
        Set<String> replaceDirs = new HashSet<>();
        for (String root : roots) replaceDirs.add("content/" + root);
        // exactSet demands the same members, in any order, with no duplicates and no extras.
        exactSet(array(plan, "replace_dirs"), replaceDirs, "replace_dirs");
        exactSet(array(installation, "protected_paths"), set("save/"), "protected_paths");
        exactSet(array(plan, "forbidden_prefixes"), set("save/", "install/"), "forbidden_prefixes");
        Set<String> allowed = values(array(plan, "allowed_roots"), "allowed_roots");
        // Allowed roots of exactly {"content/"} select the legacy layout, which limits strip to 0
        // or 1.
        boolean legacy = allowed.equals(set("content/"));
        if (legacy) {
            if (strip > 1) throw invalid("Legacy archive supports strip 0 or 1");
        } else {
            Set<String> relative = new HashSet<>();
            for (String root : roots) relative.add(root + "/");
            Set<String> valid = new HashSet<>(relative);
            valid.add("license/");
            // Otherwise the roots must include all five content roots with a trailing slash and
            // may add only "license/".
            if (!allowed.containsAll(relative) || !valid.containsAll(allowed)) {
                throw invalid("Unexpected or missing allowed archive roots");
            }
        }

        JSONObject move = plan.optJSONObject("license_move");
        if (move == null) throw invalid("Missing license routing");
        String licenseSource = legacy ? "content/license" : "license";
        exact(move, "from", licenseSource);
        exact(move, "to", "license");
        int licenseFiles = (int) integer(move, "files", 0, MAX_ENTRIES);
        // entries minus the five roots bounds the license count: entries 12 allows at most 7,
        // entries 5 allows none.
        if (licenseFiles > entries - roots.length) throw invalid("License count exceeds archive entries");
        if (licenseFiles > 0 && !legacy && !allowed.contains("license/")) {
            throw invalid("License source is not an allowed root");
        }
        Map<String, String> replaceFrom = new LinkedHashMap<>();
        // Keys are target directories and values are archive sources: "content/map" comes from
        // "map", or from "content/map" in the legacy layout; insertion order follows roots.
        for (String root : roots) replaceFrom.put("content/" + root, legacy ? "content/" + root : root);
        if (plan.has("replace_from")) {
            JSONObject supplied = plan.optJSONObject("replace_from");
            // With exactly five keys and every expected key matching below, no extra or missing
            // route can pass.
            if (supplied == null || supplied.length() != roots.length) throw invalid("Invalid replacement routing");
            for (Map.Entry<String, String> route : replaceFrom.entrySet()) {
                exact(supplied, route.getKey(), route.getValue());
            }
        }
        try {
            // Any IOException from the space rule is reported as a storage requirement overflow.
            minimumFreeBytes = MapSpacePolicy.required(
                    payloadFreeBytes, archiveBytes, unpackedBytes);
        } catch (IOException e) {
            throw invalid("Storage requirement overflow");
        }
        return new Layout(legacy, strip, licenseFiles, archiveBytes, unpackedBytes, minimumFreeBytes,
                chunkBytes, entries, sha256, licenseSource, replaceFrom);
    }

    /**
     * Accepts only absolute paths without backslashes, NUL, "." or ".." segments; "/x/../y" is
     * rejected, while "/x//y" passes because empty segments are allowed.
     */
    private static void defaultPath(JSONObject object, String name) throws IOException {
        if (!object.has(name)) return;
        String path = string(object, name);
        if (!path.startsWith("/") || path.indexOf('\\') >= 0 || path.indexOf('\0') >= 0) {
            throw invalid("Invalid default path");
        }
        for (String segment : path.split("/", -1)) {
            if (segment.equals(".") || segment.equals("..")) throw invalid("Unsafe default path");
        }
    }

    private static JSONArray array(JSONObject object, String name) throws IOException {
        JSONArray value = object.optJSONArray(name);
        if (value == null) throw invalid("Missing " + name);
        return value;
    }

    private static Set<String> values(JSONArray values, String name) throws IOException {
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < values.length(); i++) {
            Object value = values.opt(i);
            // Non-string items and repeats both fail, so ["save/", "save/"] is rejected even
            // though its set equals {"save/"}.
            if (!(value instanceof String) || !seen.add((String) value)) {
                throw invalid("Invalid or duplicate " + name);
            }
        }
        return seen;
    }

    private static Set<String> set(String... values) {
        return new HashSet<>(Arrays.asList(values));
    }

    private static void exactSet(JSONArray actual, Set<String> expected, String name) throws IOException {
        if (!values(actual, name).equals(expected)) throw invalid("Unexpected " + name);
    }

    private static String string(JSONObject object, String name) throws IOException {
        Object value = object.opt(name);
        if (!(value instanceof String)) throw invalid("Invalid " + name);
        return (String) value;
    }

    private static void exact(JSONObject object, String name, String expected) throws IOException {
        if (!expected.equals(string(object, name))) throw invalid("Unexpected " + name);
    }

    /**
     * Accepts any JSON number whose exact value is a whole long: 3.0 gives 3, while 3.5, 1e20 or
     * NaN fail as invalid integers; booleans and numeric strings fail the Number check.
     */
    private static long integer(JSONObject object, String name, long min, long max) throws IOException {
        Object value = object.opt(name);
        if (!(value instanceof Number)) throw invalid("Invalid " + name);
        try {
            long parsed = new BigDecimal(value.toString()).longValueExact();
            if (parsed < min || parsed > max) throw invalid("Out of range " + name);
            return parsed;
        } catch (NumberFormatException | ArithmeticException e) {
            throw invalid("Invalid integer " + name);
        }
    }

    /**
     * Returns the exception instead of throwing it, so call sites write throw invalid(...) and the
     * compiler sees the branch end.
     */
    private static IOException invalid(String detail) {
        return new IOException("Invalid map update plan: " + detail);
    }

    /**
     * Immutable result of validate; only validate can build one through the private constructor.
     */
    public static final class Layout {
        public final boolean isLegacy;
        public final int strip;
        public final int expectedLicenseFiles;
        public final long archiveBytes;
        public final long unpackedBytes;
        public final long minimumFreeBytes;
        public final long chunkBytes;
        public final long entries;
        public final String sha256;
        public final String licenseSource;
        public final Map<String, String> replaceFrom;

        private Layout(boolean legacy, int strip, int licenses,
                       long archiveBytes, long unpackedBytes, long minimumFreeBytes,
                       long chunkBytes, long entries, String sha256, String licenseSource,
                       Map<String, String> replaceFrom) {
            isLegacy = legacy;
            this.strip = strip;
            expectedLicenseFiles = licenses;
            this.archiveBytes = archiveBytes;
            this.unpackedBytes = unpackedBytes;
            this.minimumFreeBytes = minimumFreeBytes;
            this.chunkBytes = chunkBytes;
            this.entries = entries;
            this.sha256 = sha256;
            this.licenseSource = licenseSource;
            // Copied and wrapped so later changes to the passed map cannot reach the layout, and
            // iteration keeps root order.
            this.replaceFrom = Collections.unmodifiableMap(new LinkedHashMap<>(replaceFrom));
        }
    }
}
