/*
 * Derives a YYYY.QN map release label from the FBL file names in a directory and computes a
 * signature of that directory's FBL inventory. parse extracts the label from one name, and
 * fromMapDirectory takes the label that appears most often. inventorySignature hashes the names,
 * sizes and modification times of the FBL files. savedVersionForInventory combines parse with a
 * signature comparison, so a saved label is reused only while the inventory is unchanged. Symbolic
 * links are skipped, both for the directory and for each file.
 */
package com.dratavio.plus.maps;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Derive the public map release label from FBL names, not from inventory bytes. */
public final class MapReleaseVersion {
    /**
     * A year 20xx followed by optional separators and Q1–Q4, with no digit directly before the
     * year or after the quarter: "Europe_2023_Q4.fbl" gives "2023.Q4".
     */
    private static final Pattern YEAR_FIRST =
            Pattern.compile("(?i)(?<![0-9])(20\\d{2})[._ -]*Q([1-4])(?![0-9])");
    /**
     * The reversed order: "Q2-2024" gives "2024.Q2".
     */
    private static final Pattern QUARTER_FIRST =
            Pattern.compile("(?i)Q([1-4])[._ -]*(20\\d{2})(?![0-9])");

    private MapReleaseVersion() {}

    /** Return a normalized YYYY.QN label from an FBL name, or null when none is present. */
    public static String parse(String fileName) {
        if (fileName == null) return null;
        Matcher leading = YEAR_FIRST.matcher(fileName);
        // When both forms occur, the year-first match wins.
        if (leading.find()) return leading.group(1) + ".Q" + leading.group(2);
        Matcher trailing = QUARTER_FIRST.matcher(fileName);
        return trailing.find() ? trailing.group(2) + ".Q" + trailing.group(1) : null;
    }

    /** Most frequent label among the directory's FBL files; ties go to the lexicographically latest label. */
    public static String fromMapDirectory(File directory) {
        if (directory == null || Files.isSymbolicLink(directory.toPath())) return null;
        File[] files = directory.listFiles();
        if (files == null) return null;
        Map<String, Integer> counts = new HashMap<>();
        for (File file : files) {
            if (Files.isSymbolicLink(file.toPath()) || !Files.isRegularFile(file.toPath(), LinkOption.NOFOLLOW_LINKS)) continue;
            if (!file.getName().toLowerCase(Locale.ROOT).endsWith(".fbl")) continue;
            String version = parse(file.getName());
            // Files whose names carry no label are not counted.
            if (version != null) counts.put(version, counts.containsKey(version) ? counts.get(version) + 1 : 1);
        }
        String result = null;
        int best = 0;
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            int count = entry.getValue();
            // Ties go to the greater string, which, given the fixed YYYY.QN form, is the later
            // release: counts {2023.Q4: 3, 2024.Q1: 3} give 2024.Q1 whatever the HashMap order.
            // The result is null when no label was found.
            if (count > best || count == best && result != null && entry.getKey().compareTo(result) > 0) {
                result = entry.getKey();
                best = count;
            }
        }
        return result;
    }

    /** SHA-256 hex over the directory path and the names, sizes and mtimes of its FBL files, never file bytes. */
    public static String inventorySignature(File directory) {
        if (directory == null || Files.isSymbolicLink(directory.toPath()) || !directory.isDirectory()) return null;
        File[] files = directory.listFiles();
        if (files == null) return null;
        try {
            java.util.ArrayList<String> rows = new java.util.ArrayList<>();
            for (File file : files) {
                if (Files.isSymbolicLink(file.toPath()) || !Files.isRegularFile(file.toPath(), LinkOption.NOFOLLOW_LINKS)) continue;
                if (!file.getName().toLowerCase(Locale.ROOT).endsWith(".fbl")) continue;
                // Only metadata is hashed, never file contents; NUL separators keep name, size and
                // time apart.
                rows.add(file.getName() + "\0" + file.length() + "\0" + file.lastModified());
            }
            if (rows.isEmpty()) return null;
            // Sorting makes the hash independent of the order in which listFiles returns entries.
            Collections.sort(rows);
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            // The canonical path is included, so identical files in another directory produce a
            // different signature.
            sha.update(directory.getCanonicalPath().getBytes(StandardCharsets.UTF_8));
            for (String row : rows) {
                // A NUL byte before each row separates consecutive rows.
                sha.update((byte) 0);
                sha.update(row.getBytes(StandardCharsets.UTF_8));
            }
            StringBuilder result = new StringBuilder(64);
            // Produces 64 lowercase hex characters.
            for (byte value : sha.digest()) result.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            return result.toString();
        } catch (IOException | NoSuchAlgorithmException ignored) {
            return null;
        }
    }

    /** Return the label from the saved name only while the saved signature still matches the directory. */
    public static String savedVersionForInventory(File directory, String fileName, String signature) {
        // null whenever the name carries no label, the signature cannot be computed, or it differs
        // from the saved one.
        String fileVersion = parse(fileName);
        String currentSignature = inventorySignature(directory);
        return fileVersion != null && currentSignature != null && currentSignature.equals(signature)
                ? fileVersion : null;
    }
}
