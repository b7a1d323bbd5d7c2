/*
 * Hands the edition mode the server chose (igo_set) to the navigation app's current install. When
 * that mode differs from the one in force for the install (igo_set_done, tied to the
 * firstInstallTime kept in igo_set_done_install; nothing stored means stock), it records the mode
 * as done for this install and raises the restart card for it (igo_set_card) as one attempt
 * through EditionProvider, whose confirmation stores the card revision and lets EditionDelivery
 * ask for the restart that carries the mode to the navigation app. IgoServer calls it after each
 * server answer, PkgUpdater after updating the navigation app.
 */
package com.dratavio.plus.traffic;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.dratavio.share.plus.EditionProvider;

final class IgoSet {
    private static final String IGO = "jp.pioneer.mbg.avicsync";

    private IgoSet() {}

    static void resendIfNeeded(Context context) {
        try {
            SharedPreferences prefs = TrafficConfig.prefs(context);
            String mode = prefs.getString("igo_set", "");
            long install = context.getPackageManager().getPackageInfo(IGO, 0).firstInstallTime;
            boolean full = "full".equals(prefs.getString("igo_set_done", "stock"))
                    && prefs.getLong("igo_set_done_install", 0L) == install;
            if (!("full".equals(mode) || "stock".equals(mode)) || "full".equals(mode) == full) return;
            // The attempt lives only for this call; a server answer that changes igo_set or
            // igo_srv_changed meanwhile makes mayConfirm drop it.
            Object attempt = new Object();
            EditionProvider.applying(context, attempt, mode);
            if (!EditionProvider.mayConfirm(context, mode, attempt)) return;
            prefs.edit().putString("igo_set_done", mode).putLong("igo_set_done_install", install)
                    .putString("igo_set_card", mode).commit();
            EditionProvider.confirmed(context, mode, attempt);
        } catch (PackageManager.NameNotFoundException ignored) {
            // Without the navigation app there is nothing to hand the mode to.
        }
    }
}
