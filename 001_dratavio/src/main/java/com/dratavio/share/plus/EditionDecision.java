/*
 * Validates a choice, then records it and dismisses the prompt only while that revision and mode
 * are still the pending state. A skip acknowledges the revision to EditionProvider. A restart
 * calls the navigation app's content provider on a background thread. An accepted or open_required
 * reply launches that app, and any other outcome shows a localized toast. Any mismatch with the
 * current state hands control back to EditionDelivery.pending.
 */
package com.dratavio.share.plus;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.util.HashSet;
import java.util.Set;

/** Applies the user's choice on an edition prompt and, when asked, restarts navigation. */
public final class EditionDecision {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Revisions with a restart call outstanding. It is used only on the main thread, so a second
     * confirmation before the reply is dropped.
     */
    private static final Set<String> inFlight = new java.util.HashSet<>();

    private EditionDecision() {
    }

    // True while the given revision and mode are still the pending state.
    private static boolean current(Context app, String revision, String mode) {
        // A missing revision or mode falls back to an empty string, which never equals a validated
        // argument.
        Bundle now = EditionProvider.snapshot(app);
        return now.getBoolean("pending")
                && revision.equals(now.getString("revision", ""))
                && mode.equals(now.getString("mode", ""));
    }

    /** Any thread. Executes the decision on the main thread. */
    public static void decide(Context context, String revision, String mode, boolean restart) {
        Context app = context.getApplicationContext();
        MAIN.post(() -> {
            // The revision must be exactly 64 lowercase hex characters and the mode must be full
            // or stock. Anything else is dropped without touching state.
            if (revision == null || !revision.matches("[0-9a-f]{64}")
                    || !("full".equals(mode) || "stock".equals(mode))) return;
            if (!current(app, revision, mode)) {
                // A stale prompt does nothing itself and lets the current state decide what to
                // show.
                EditionDelivery.pending(app);
                return;
            }
            // Recorded before any outcome, so this revision and mode stay answered even if the
            // restart call fails.
            EditionOverlay.recordDecision(app, revision, mode);
            EditionOverlay.dismiss(app, revision);
            if (!restart) {
                EditionProvider.acknowledge(app, revision, mode);
                return;
            }
            // Only the current revision/mode is ever sent: a superseded prompt
            // must not command navigation. Duplicate confirmations are collapsed.
            if (!inFlight.add(revision)) return;
            Thread thread = new Thread(() -> {
                Bundle result = null;
                try {
                    // Checked again on the worker thread because the state may have moved on since
                    // the main-thread check.
                    if (current(app, revision, mode)) {
                        Bundle args = new Bundle();
                        args.putString("mode", mode);
                        result = app.getContentResolver().call(android.net.Uri.parse(
                                        "content://jp.pioneer.mbg.avicsync.edition"),
                                "restart", revision, args);
                    }
                } catch (Exception ignored) {
                    // A failed call falls through to the safe state too.
                }
                // Copied into an effectively final local so the posted lambda can capture it.
                Bundle response = result;
                MAIN.post(() -> {
                    // Cleared before the state check so a later confirmation of this revision can
                    // call again.
                    inFlight.remove(revision);
                    if (!current(app, revision, mode)) {
                        // A newer revision owns the client state. Reevaluate it
                        // instead of consuming it with this superseded response.
                        EditionDelivery.pending(app);
                        return;
                    }
                    if (response != null && (response.getBoolean("accepted")
                            || response.getBoolean("open_required"))) {
                        try {
                            Intent intent = app.getPackageManager()
                                    .getLaunchIntentForPackage("jp.pioneer.mbg.avicsync");
                            // A missing launch intent, a launch failure, or a null or negative
                            // reply all fall through to the toast.
                            if (intent != null) {
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                app.startActivity(intent);
                                return;
                            }
                        } catch (RuntimeException ignored) {
                        }
                    }
                    Toast.makeText(app,
                            ShareText.pick(app,
                            "Не удалось подтвердить перезапуск. При необходимости перезапустите iGO вручную.",
                            "Не вдалося підтвердити перезапуск. За потреби перезапустіть iGO вручну.",
                            "Nie udało się potwierdzić ponownego uruchomienia. W razie potrzeby uruchom iGO ponownie ręcznie.",
                            "Could not confirm the restart. Restart iGO manually if needed."),
                            Toast.LENGTH_LONG).show();
                });
            }, "DrataVio-Edition-Decision");
            thread.setDaemon(true);
            thread.start();
        });
    }
}
