/*
 * Tracks whether an edition mode chosen in the app has been applied and confirmed for the IGO
 * package, and serves that state to the IGO package through provider calls. An attempt is
 * registered with applying, checked with mayConfirm and consumed by the three-argument confirmed,
 * which stores a card revision; observed can store one from a manifest instead. snapshot reports a
 * pending notice only when the card, active and done modes agree, the install time matches and the
 * card revision equals the current server revision; acknowledge clears that state on the main
 * thread. Refreshes run on the main looper against a server class looked up by name, and a forced
 * request made while it runs is replayed by checkFinished.
 */
package com.dratavio.share.plus;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.dratavio.share.Edition;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public final class EditionProvider extends ContentProvider {
    /**
     * Refreshes, deferred replays and acknowledgement writes are posted here, so they run one at a
     * time on the main thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final String IGO = "jp.pioneer.mbg.avicsync";
    private static final String CARD_REVISION = "igo_set_card_revision";
    /**
     * Weak keys mean an attempt disappears once its owner object is collected, even if confirmed
     * is never called; only the synchronized methods touch this map.
     */
    private static final Map<Object, Applied> applying = new WeakHashMap<>();
    /**
     * Combined with OR, so a forced request is never downgraded: forced then unforced during one
     * poll still leaves it true, while unforced requests alone leave it false and are not
     * replayed.
     */
    private static boolean pendingForced;

    /**
     * Returns at once; the application context keeps the posted task from holding an activity.
     */
    public static void refresh(Context context, boolean forced) {
        Context application = context.getApplicationContext();
        MAIN.post(() -> refreshOnMain(application, forced));
    }

    private static void refreshOnMain(Context context, boolean forced) {
        try {
            Class<?> server = Class.forName("com.dratavio.plus.traffic.IgoServer");
            Field running = server.getDeclaredField("running");
            running.setAccessible(true);
            // A poll already in progress absorbs this request; checkFinished replays it later if
            // it was forced.
            if (running.getBoolean(null)) {
                pendingForced |= forced;
                return;
            }
            Method poll = server.getDeclaredMethod("poll", Context.class, boolean.class);
            poll.setAccessible(true);
            poll.invoke(null, context, forced);
        } catch (Exception ignored) {
            // Reached on any reflection failure or exception thrown by poll; the deferred flag is
            // cleared so checkInProgress stops reporting work.
            pendingForced = false;
            // Without the server, decide from the current stored state.
            EditionDelivery.checked(context);
        }
    }

    /**
     * True while a replay is queued even after the server flag has cleared; false when the flag
     * cannot be read at all.
     */
    public static boolean checkInProgress() {
        if (pendingForced) {
            return true;
        }
        try {
            Class<?> server = Class.forName("com.dratavio.plus.traffic.IgoServer");
            Field running = server.getDeclaredField("running");
            running.setAccessible(true);
            return running.getBoolean(null);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Meant to follow a finished poll: a deferred forced request is replayed once as forced,
     * otherwise delivery is decided from stored state.
     */
    public static void checkFinished(Context context) {
        Context application = context.getApplicationContext();
        MAIN.post(() -> {
            if (pendingForced) {
                pendingForced = false;
                refreshOnMain(application, true);
                return;
            }
            EditionDelivery.checked(application);
        });
    }

    /**
     * The revision is captured now, and only when the snapshot's mode equals the requested mode
     * (otherwise empty), so state changes before the runnable runs do not alter the revision it
     * passes.
     */
    public static Runnable noticeAction(Context context, String mode, boolean silent, boolean checkDone) {
        if (silent) {
            return () -> {};
        }
        Context application = context.getApplicationContext();
        Bundle snapshot = snapshot(application);
        String revision = mode.equals(snapshot.getString("mode", ""))
                ? snapshot.getString("revision", "") : "";
        return () -> EditionDecision.decide(application, revision, mode, checkDone);
    }

    /**
     * Calls EditionDelivery.pending by name; any exception, including one thrown inside pending,
     * is swallowed.
     */
    public static void confirmed(Context context) {
        try {
            Class.forName("com.dratavio.share.plus.EditionDelivery").getMethod("pending", Context.class)
                    .invoke(null, context.getApplicationContext());
        } catch (Exception ignored) {
        }
    }

    // Records the mode and current server revision for this attempt and
    // clears any previously confirmed card revision.
    public static synchronized void applying(Context context, Object owner, String mode) {
        // Clearing the card revision makes snapshot report nothing pending until this attempt or
        // observed stores a new one; if anything throws, no attempt is kept for the owner.
        try {
            SharedPreferences prefs = Edition.plusPrefs(context);
            applying.put(owner, new Applied(mode, prefs.getString("igo_srv_changed", "")));
            prefs.edit().remove("igo_set_card_revision").apply();
        } catch (Exception ignored) {
            applying.remove(owner);
        }
    }

    // Checks that the recorded attempt still matches the selected mode and
    // server revision; a mismatching attempt is dropped.
    public static synchronized boolean mayConfirm(Context context, String mode, Object owner) {
        // A matching attempt is not consumed, so this can run repeatedly before confirmed.
        // Example: attempt for "full" at server revision r1; once igo_srv_changed becomes r2 this
        // returns false and drops the attempt, so a later confirmed stores nothing.
        try {
            Applied p = applying.get(owner);
            SharedPreferences prefs = Edition.plusPrefs(context);
            boolean ok = p != null && mode.equals(p.mode)
                    && mode.equals(prefs.getString("igo_set", ""))
                    && p.revision.equals(prefs.getString("igo_srv_changed", ""));
            if (!ok) {
                applying.remove(owner);
            }
            return ok;
        } catch (Exception ignored) {
            applying.remove(owner);
            return false;
        }
    }

    // Consumes the attempt and, if every stored mode and the revision still
    // match, stores the attempt's revision as the card revision.
    public static synchronized void confirmed(Context context, String mode, Object owner) {
        // Removed before any check, so each applying call allows at most one confirmation even
        // when the checks fail or throw.
        Applied p = applying.remove(owner);
        try {
            SharedPreferences prefs = Edition.plusPrefs(context);
            if (p == null || !mode.equals(p.mode)
                    || !mode.equals(prefs.getString("igo_set_card", ""))
                    || !mode.equals(prefs.getString("igo_set", ""))
                    || !mode.equals(prefs.getString("igo_set_done", ""))
                    || !p.revision.equals(prefs.getString("igo_srv_changed", ""))) {
                return;
            }
            // At this point the stored value equals igo_srv_changed, which is exactly what
            // snapshot needs to report a pending notice.
            prefs.edit().putString("igo_set_card_revision", p.revision).apply();
            confirmed(context);
        } catch (Exception ignored) {
        }
    }

    // Stores the revision reported by iGO only when the reported mode matches
    // all stored modes and the installed iGO is unchanged.
    public static void observed(Context context, JSONObject manifest) {
        // Only "full" or "stock" with a non-empty set_changed are accepted; if the IGO package is
        // not installed, getPackageInfo throws and nothing is stored. The echoed value only yields
        // a notice when it equals igo_srv_changed.
        try {
            String mode = manifest.optString("set", "");
            String echoed = manifest.optString("set_changed", "");
            SharedPreferences prefs = Edition.plusPrefs(context);
            if (("full".equals(mode) || "stock".equals(mode)) && !echoed.isEmpty()
                    && mode.equals(prefs.getString("igo_set_card", ""))
                    && mode.equals(prefs.getString("igo_set", ""))
                    && mode.equals(prefs.getString("igo_set_done", ""))
                    && context.getPackageManager().getPackageInfo(IGO, 0).firstInstallTime
                    == prefs.getLong("igo_set_done_install", 0L)) {
                prefs.edit().putString("igo_set_card_revision", echoed).apply();
            }
        } catch (Exception ignored) {
        }
    }

    public static boolean noticeReady(Context context) {
        return snapshot(context).getBoolean("pending");
    }

    /**
     * During call, getCallingUid is the requester's uid; every package sharing that uid is
     * checked, and then the IGO package must have a signature matching this app's, otherwise the
     * SecurityException goes back to the caller.
     */
    private void trustedCaller() {
        Context context = getContext();
        PackageManager pm = context.getPackageManager();
        boolean compatible = false;
        String[] packages = pm.getPackagesForUid(Binder.getCallingUid());
        if (packages != null) {
            for (String value : packages) {
                compatible |= IGO.equals(value);
            }
        }
        if (!compatible || pm.checkSignatures(context.getPackageName(), IGO) != PackageManager.SIGNATURE_MATCH) {
            throw new SecurityException("Compatible signed iGO required");
        }
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // Runs before any method name is inspected, so unknown methods from other callers also get
        // the SecurityException.
        trustedCaller();
        if ("poll".equals(method)) {
            // The refresh is only posted, so the snapshot returned below reflects stored state
            // from before this refresh runs.
            refresh(getContext(), false);
            confirmed(getContext());
            return snapshot(getContext());
        }
        if ("pending".equals(method)) {
            return snapshot(getContext());
        }
        if ("ack".equals(method)) {
            Bundle result = new Bundle();
            // arg carries the revision key from a snapshot; with no extras the mode is empty and
            // the acknowledgement cannot match.
            result.putBoolean("ok", acknowledge(getContext(), arg,
                    extras == null ? "" : extras.getString("mode", "")));
            return result;
        }
        throw new IllegalArgumentException("Unknown edition request");
    }

    /**
     * Returns an empty Bundle unless every condition holds, so callers read pending as false; any
     * exception, such as the IGO package not being installed, has the same result.
     */
    public static Bundle snapshot(Context context) {
        Bundle result = new Bundle();
        try {
            SharedPreferences prefs = Edition.plusPrefs(context);
            String mode = prefs.getString("igo_set_card", "");
            String active = prefs.getString("igo_set", "");
            String done = prefs.getString("igo_set_done", "");
            String srvChanged = prefs.getString("igo_srv_changed", "");
            long install = context.getPackageManager().getPackageInfo(IGO, 0).firstInstallTime;
            if (install > 0 && ("full".equals(mode) || "stock".equals(mode))
                    && mode.equals(active) && mode.equals(done)
                    && install == prefs.getLong("igo_set_done_install", 0L)
                    && !srvChanged.isEmpty()
                    && srvChanged.equals(prefs.getString(CARD_REVISION, ""))) {
                result.putString("mode", mode);
                // A hash is handed out instead of the raw server revision, tying it to this mode
                // and install time; acknowledge must receive this same value.
                result.putString("revision", revisionKey(srvChanged, mode, install));
                result.putBoolean("pending", true);
            }
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * SHA-256 of "revision|mode|install" in UTF-8 as 64 lowercase hex digits; revision "r1", mode
     * "full" and install 1000 hash the string "r1|full|1000".
     */
    static String revisionKey(String revision, String mode, long install) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                (revision + "|" + mode + "|" + install).getBytes(StandardCharsets.UTF_8));
        StringBuilder key = new StringBuilder();
        for (byte value : digest) {
            key.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return key.toString();
    }

    /**
     * Returns false on timeout, interruption, mismatch or failed commit. Off the main thread the
     * caller waits up to 1700 ms, and a write that has not started within 1500 ms of the call
     * skips its work, so a late write does not run after the caller has nearly stopped waiting.
     */
    public static boolean acknowledge(Context context, String revision, String mode) {
        Bundle result = new Bundle();
        CountDownLatch done = new CountDownLatch(1);
        long deadline = SystemClock.uptimeMillis() + 1500L;
        Runnable write = () -> {
            try {
                if (SystemClock.uptimeMillis() > deadline) {
                    return;
                }
                // Rechecked on the main thread, so an acknowledgement for an older revision key or
                // another mode clears nothing.
                Bundle current = snapshot(context);
                if (!current.getBoolean("pending")
                        || !current.getString("revision", "").equals(revision)
                        || !current.getString("mode", "").equals(mode)) {
                    return;
                }
                // commit instead of apply, so ok reports whether the removal was written; removing
                // igo_set_card ends the pending state in snapshot.
                boolean ok = Edition.plusPrefs(context).edit().remove("igo_set_card")
                        .remove(CARD_REVISION).commit();
                result.putBoolean("ok", ok);
                if (ok) {
                    EditionDelivery.acknowledged(context);
                }
            } catch (Exception ignored) {
            } finally {
                done.countDown();
            }
        };
        // Running directly on the main thread avoids posting and then blocking that same thread on
        // a latch only it could release.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            write.run();
        } else {
            MAIN.post(write);
            try {
                done.await(1700, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ignored) {
                // Restores the interrupt flag; the result stays false unless the write had already
                // set it.
                Thread.currentThread().interrupt();
            }
        }
        return result.getBoolean("ok");
    }

    /**
     * One recorded attempt: the requested mode and the igo_srv_changed value at the time applying
     * ran.
     */
    private static final class Applied {
        final String mode;
        final String revision;

        Applied(String mode, String revision) {
            this.mode = mode;
            this.revision = revision;
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Only call is served; the table operations below throw or return null.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
}
