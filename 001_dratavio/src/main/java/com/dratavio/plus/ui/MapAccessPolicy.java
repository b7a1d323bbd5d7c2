/*
 * Plain UI checks: a string counts only when non-blank, and the form needs all four conditions
 * true.
 */
package com.dratavio.plus.ui;

public final class MapAccessPolicy {
    private MapAccessPolicy() {}
    public static boolean hasValue(String value) { return value != null && !value.trim().isEmpty(); }
    public static boolean canShowForm(boolean signedIn, boolean confirmed, boolean hasRelease, boolean purchased) {
        return signedIn && confirmed && hasRelease && purchased;
    }
}
