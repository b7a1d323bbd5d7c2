/*
 * Reads an edition-change revision from a message map and keeps the higher of two revisions. The
 * map must have exactly three entries, with schema 1 and type edition_changed. A revision is a
 * decimal string of 1 to 20 digits without a leading zero, compared as a BigInteger because 20
 * digits can exceed long.
 */
package com.dratavio.share.core;

import java.math.BigInteger;
import java.util.Map;

public final class EditionSignal {
    private EditionSignal() {}

    public static String revision(Map<String, String> data) {
        if (data == null || data.size() != 3
                || !"1".equals(data.get("schema")) || !"edition_changed".equals(data.get("type"))) {
            return null;
        }
        String value = data.get("revision");
        // A missing or badly formed revision returns null, just like a wrong map, so callers see
        // null for any unusable message.
        return value != null && value.matches("[1-9][0-9]{0,19}") ? value : null;
    }

    public static String newest(String current, String incoming) {
        // Example: newest("9", "10") returns "10" by numeric comparison, not by string order. An
        // invalid or null current yields incoming, while an invalid incoming throws.
        if (incoming == null || !incoming.matches("[1-9][0-9]{0,19}")) throw new IllegalArgumentException("Invalid revision");
        if (current == null || !current.matches("[1-9][0-9]{0,19}")) return incoming;
        return new BigInteger(incoming).compareTo(new BigInteger(current)) > 0 ? incoming : current;
    }
}
