/*
 * Shows a floating warning panel while a download is running, and gives worker threads blocking
 * connectivity checks. All state is static and is changed only in runnables posted to the
 * main-looper handler, so callers on any thread just enqueue work. Download code calls begin or
 * progress (or installationProgress) to record bytes and start a once-per-second tick, and end or
 * endInstallation to stop it. Each tick asks a per-download SlowConnectionPolicy for a cause, then
 * builds, updates or removes the panel on the decor view of whichever activity was last bound.
 * Activities call bind and unbind to move the panel between screens.
 */
package com.dratavio.plus.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dratavio.share.plus.PageTransitions;

import java.io.InterruptedIOException;
import java.lang.ref.WeakReference;

import org.json.JSONObject;

/** Overlay panel warning about slow or absent network connections during a download. */
public final class SlowConnectionMonitor {
    /**
     * Main-thread handler; the posted lambdas and tick are the only places the static fields below
     * are assigned.
     */
    private static final Handler UI = new Handler(Looper.getMainLooper());
    /**
     * Held weakly so the static field does not keep a closed activity alive; get() returns null
     * once it has been collected or cleared.
     */
    private static WeakReference<Activity> screen = new WeakReference<>(null);
    /**
     * Application context, captured in progress; while it is still null, connected returns true
     * and network returns "", so the policy never reports offline.
     */
    private static Context app;
    private static String download = "";
    private static long bytes;
    private static long total;
    /**
     * Replaced whenever a different download id arrives, so samples and acknowledgements from one
     * download never carry over to the next.
     */
    private static SlowConnectionPolicy policy = new SlowConnectionPolicy();
    private static boolean active;
    private static View panel;
    private static TextView label;
    /**
     * Cause currently on screen, 0 while hidden; show compares it with the new cause to skip
     * redundant setText calls.
     */
    private static int showing;
    /**
     * Self-rescheduling tick: it samples even with no activity bound, so the policy's 30-second
     * window keeps filling. It stops only when active is false or its pending post is removed.
     */
    private static final Runnable tick = new Runnable() {
        @Override public void run() {
            if (!active) return;
            int next = policy.sample(SystemClock.elapsedRealtime(), bytes, total,
                    network(), connected(app));
            Activity current = screen.get();
            if (next == SlowConnectionPolicy.NONE || current == null
                    || current.isFinishing() || current.isDestroyed()) hide();
            else show(current, next);
            // Reposted after a hide too, so the panel can come back once the policy reports a
            // cause again.
            UI.postDelayed(this, 1000);
        }
    };

    private SlowConnectionMonitor() {}

    public static void bind(Activity activity) {
        // The panel is removed before the new activity is stored; otherwise panel would still
        // point into the old window and show would only change its text there.
        UI.post(() -> { hide(); screen = new WeakReference<>(activity);
            TermsAcceptanceStore.attach(activity); });
    }

    public static void unbind(Activity activity) {
        // Only the currently bound activity can clear the binding, so a late unbind from an
        // earlier screen does not drop a newer one.
        UI.post(() -> { if (screen.get() == activity) { hide(); screen.clear(); } });
    }

    public static void begin(Context context, String id, long expected) {
        // Starts a download as progress with zero bytes done.
        progress(context, id, 0, expected);
    }

    public static void progress(Context context, String id, long done, long expected) {
        UI.post(() -> {
            // A null context keeps the previously captured application context.
            if (context != null) app = context.getApplicationContext();
            // A new id hides any panel from the previous download and starts a fresh policy;
            // repeated calls with the same id only update the counters.
            if (!id.equals(download)) {
                hide(); download = id; policy = new SlowConnectionPolicy();
            }
            bytes = done; total = expected;
            // The active flag ensures one tick chain at a time; the first tick runs on a later
            // pass of the main loop, not inline.
            if (!active) { active = true; UI.post(tick); }
        });
    }

    public static void end(String id) {
        // An end for an id that is no longer current is ignored, so a stale end cannot stop a
        // newer download's monitoring.
        UI.post(() -> { if (id.equals(download)) { active = false; UI.removeCallbacks(tick); hide(); } });
    }

    public static void endInstallation() {
        // Matches by prefix, so it stops any installation download whatever its item id and hash.
        UI.post(() -> { if (download.startsWith("installation:")) {
            active = false; UI.removeCallbacks(tick); hide();
        } });
    }

    public static void installationProgress(Context context, JSONObject item,
                                            long done, long expected) {
        // The id combines the item's id and sha256 (optString gives "" when a key is absent), so a
        // changed hash counts as a new download with a fresh policy.
        progress(context, "installation:" + item.optString("id") + ":"
                + item.optString("sha256"), done, expected);
    }

    /**
     * Treats a null context or a missing permission as connected, so neither the offline warning
     * nor awaitConnection is triggered when the state cannot be read. It is online only with an
     * active network that has both INTERNET and VALIDATED capabilities.
     */
    public static boolean connected(Context context) {
        if (context == null) return true;
        try {
            ConnectivityManager manager = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // This local shadows the static active field.
            Network active = manager.getActiveNetwork();
            NetworkCapabilities capabilities = active == null
                    ? null : manager.getNetworkCapabilities(active);
            return capabilities != null
                    && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        } catch (SecurityException not_granted) { return true; }
    }

    private static String network() {
        return networkIdentity(app);
    }

    /**
     * Returns the active network's handle as a decimal string, or "" when there is no network, no
     * context or any failure; the policy ignores "", so losing the network does not reset its
     * history.
     */
    public static String networkIdentity(Context context) {
        if (context == null) return "";
        try {
            Network active = ((ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetwork();
            return active == null ? "" : String.valueOf(active.getNetworkHandle());
        } catch (Exception ignored) { return ""; }
    }

    /**
     * Blocks the calling worker thread, checking once a second, and returns at once if already
     * connected. An interrupt restores the interrupt flag and becomes an InterruptedIOException,
     * so I/O-style callers abort their download.
     */
    public static void awaitConnection(Context context) throws InterruptedIOException {
        while (!connected(context)) {
            try { Thread.sleep(1000); }
            catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("Download interrupted");
            }
            // Catches an interrupt that arrives after sleep has already returned normally.
            if (Thread.currentThread().isInterrupted())
                throw new InterruptedIOException("Download interrupted");
        }
    }

    private static void hide() {
        // Safe to call repeatedly; it detaches the panel only when it is still attached to a
        // ViewGroup.
        if (panel != null && panel.getParent() instanceof ViewGroup) ((ViewGroup) panel.getParent()).removeView(panel);
        panel = null; label = null; showing = 0;
    }

    /**
     * Reuses an existing panel, changing only its text when the cause differs; otherwise it builds
     * the panel and adds it to the activity's decor view.
     */
    private static void show(Activity activity, int cause) {
        String language = FailureReporter.language(activity);
        String message = text(language, cause == SlowConnectionPolicy.OFFLINE);
        if (panel != null) {
            if (showing != cause) label.setText(message);
            showing = cause; return;
        }
        View content = activity.getWindow().getDecorView();
        // Nothing is shown if the decor is not a FrameLayout; panel stays null, so the next tick
        // tries again.
        if (!(content instanceof FrameLayout)) return;
        FrameLayout root = (FrameLayout) content;
        float density = activity.getResources().getDisplayMetrics().density;
        int minHeight = (int) (130 * density);
        // Example at density 2 with a 1600 px root: minHeight 260, maxHeight 1600 − 340 = 1260. A
        // root not yet laid out (height 0) falls back to 260.
        int maxHeight = Math.max(minHeight, root.getHeight() - (int) (170 * density));
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding((int) (16 * density), (int) (12 * density),
                (int) (16 * density), (int) (10 * density));
        GradientDrawable outer = new GradientDrawable();
        outer.setColor(0xFFF2F7FF);
        outer.setCornerRadius(20 * density);
        outer.setStroke(Math.max(1, Math.round(1.5f * density)), 0xFF89A9D2);
        layout.setBackground(outer);
        layout.setElevation(8 * density);
        ScrollView scroll = new ScrollView(activity);
        label = new TextView(activity);
        label.setText(message);
        label.setTextSize(18);
        label.setTextColor(0xFF183B5A);
        label.setGravity(Gravity.CENTER);
        label.setLineSpacing(3 * density, 1);
        scroll.addView(label);
        int rowHeight = (int) (48 * density);
        // Scroll height is clamped between one 48dp row and 205dp. At density 2 with maxHeight
        // 1260 it is max(96, min(410, 1092)) = 410 px; with maxHeight 260 it is max(96, min(410,
        // 92)) = 96.
        layout.addView(scroll, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, Math.max(rowHeight,
                Math.min((int) (205 * density), maxHeight - (int) (84 * density)))));
        Button close = new Button(activity);
        close.setText(ok(language));
        close.setAllCaps(false);
        close.setTextSize(16);
        close.setMinHeight(rowHeight);
        close.setTextColor(0xFFFFFFFF);
        GradientDrawable button = new GradientDrawable();
        button.setColor(0xFF2271B1);
        button.setCornerRadius(13 * density);
        close.setBackground(button);
        // The button reuses minHeight (130dp) as its width.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                minHeight, rowHeight);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        params.topMargin = (int) (8 * density);
        layout.addView(close, params);
        // Acknowledging before hiding makes the policy return NONE for the next 30 seconds, so the
        // following tick does not show the panel again at once.
        PageTransitions.setClick(close, control -> { policy.acknowledge(SystemClock.elapsedRealtime()); hide(); });
        // Width is capped at 362dp. At density 3 on a 1080 px root: min(1080 − 84, 1086) = 996 px.
        FrameLayout.LayoutParams wrapper = new FrameLayout.LayoutParams(
                Math.min(root.getWidth() - (int) (28 * density), (int) (362 * density)),
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        wrapper.topMargin = (int) (70 * density);
        root.addView(layout, wrapper);
        panel = layout; showing = cause;
    }

    /**
     * Language codes are matched exactly; any other value, including a null, gets English.
     */
    private static String ok(String language) {
        if ("ru".equals(language)) return "Понятно";
        if ("uk".equals(language)) return "Зрозуміло";
        if ("pl".equals(language)) return "Rozumiem";
        return "Understood";
    }

    /**
     * Picks the offline or slow sentence, then adds the shared note that the download resumes by
     * itself.
     */
    private static String text(String language, boolean offline) {
        if ("ru".equals(language)) return (offline
                ? "Нет подключения к интернету."
                : "Скорость интернета слишком низкая.\n\nПопробуйте подключиться к сети с более высокой скоростью.")
                + "\n\nЗагрузка продолжится автоматически после восстановления связи.";
        if ("uk".equals(language)) return (offline
                ? "Немає підключення до інтернету."
                : "Швидкість інтернету занадто низька.\n\nСпробуйте підключитися до мережі з вищою швидкістю.")
                + "\n\nЗавантаження продовжиться автоматично після відновлення зв’язку.";
        if ("pl".equals(language)) return (offline
                ? "Brak połączenia z internetem."
                : "Prędkość internetu jest zbyt niska.\n\nSpróbuj połączyć się z szybszą siecią.")
                + "\n\nPobieranie będzie kontynuowane automatycznie po przywróceniu połączenia.";
        return (offline ? "No internet connection."
                : "The internet connection is too slow.\n\nTry connecting to a faster network.")
                + "\n\nThe download will resume automatically when the connection is restored.";
    }
}
