/*
 * Decides whether the full edition is active, with a different rule for each package the code runs
 * in. Inside jp.pioneer.mbg.avicsync it reads a single local preference. Inside com.dratavio.plus it
 * reads three preferences fetched through plusPrefs and ties them to the navigation package's
 * first install time. Every other package, and any exception, yields false.
 */
package com.dratavio.share;

import android.content.Context;
import android.content.SharedPreferences;

public final class Edition {
    public static boolean full(Context context) {
        // The try covers the reflective lookup and the package query. A missing class, a failed
        // invoke or an absent navigation package all end in the false at the bottom.
        try {
            if ("jp.pioneer.mbg.avicsync".equals(context.getPackageName()))
                return "full".equals(context.getSharedPreferences("dratavio_set", 0)
                        .getString("set", "stock"));
            if ("com.dratavio.plus".equals(context.getPackageName())) {
                SharedPreferences prefs = plusPrefs(context);
                // The full edition only counts for the navigation install it was set up on
                return "full".equals(prefs.getString("igo_set", "stock"))
                        && "full".equals(prefs.getString("igo_set_done", "stock"))
                        && prefs.getLong("igo_set_done_install", 0) == context.getPackageManager()
                                .getPackageInfo("jp.pioneer.mbg.avicsync", 0).firstInstallTime;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Looks the class and its static prefs(Context) method up by name at run time, so this
     * compiles without that class. It throws if the class or method is absent.
     */
    public static SharedPreferences plusPrefs(Context context) throws Exception {
        return (SharedPreferences) Class.forName("com.dratavio.plus.traffic.TrafficConfig")
                .getMethod("prefs", Context.class).invoke(null, context);
    }
}
