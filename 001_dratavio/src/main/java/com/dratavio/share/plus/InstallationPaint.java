/*
 * Skips rebuilding the installation screen when nothing that affects its presentation has changed,
 * and supplies landscape layout helpers. `presentation` builds a key string from flow preferences,
 * the install coordinator's snapshot, activity fields, the configuration and the language.
 * `beginRender` compares this key with the last completed render and the same attached body view.
 * If they match, it only refreshes the controller and tells the caller to skip the build.
 * `finishRender` must follow each render that `beginRender` allowed. It stores the key only if the
 * presentation did not change during the build, then refreshes the controller through
 * `afterRender` and waits for the layout to settle.
 */
package com.dratavio.share.plus;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.WeakHashMap;

/** Skips repainting an installation frame whose presentation has not changed. */
public final class InstallationPaint {
    /**
     * Sentinel signature: every working phase with no error collapses to this one value, so phase
     * or title changes within working phases do not alter the key.
     */
    private static final String WORKING = "dratavio.installation.working";
    /**
     * Frames are keyed weakly by activity, so a frame does not keep a destroyed activity alive.
     */
    private static final Map<Activity, Frame> frames = new WeakHashMap<>();

    /**
     * `key` is the presentation of the last completed render, `building` is the presentation
     * captured when the current render began, and `body` weakly holds the view that was painted.
     */
    private static final class Frame {
        String key;
        String building;
        WeakReference<View> body = new WeakReference<>(null);
    }

    private InstallationPaint() {}

    public static boolean landscape(Activity activity) {
        return activity.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static int headingTextSize(Activity activity) {
        return landscape(activity) ? 20 : 26;
    }

    /** True for the installation heading while in landscape. */
    public static boolean ownsHeading(View view) {
        return "dratavio.install.heading".equals(view.getTag())
                && view.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Horizontal when the indicator is active, or in landscape regardless of activity.
     */
    public static boolean indicatorHorizontal(View view, boolean active) {
        return active || view.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
    }

    /** Collapses blank lines of a notice in landscape. */
    public static String noticeLines(View view, String text) {
        // `replace` works left to right without overlap, so "a\n\n\nb" becomes "a\n\nb" rather
        // than a single break.
        return view.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE
                ? text.replace("\n\n", "\n") : text;
    }

    /** Text size of a three-line notice in landscape. */
    public static int noticeTextSize(Activity activity, int lines, int portraitSize) {
        // Only a three-line notice in landscape changes size: 23 when screenHeightDp is below 480,
        // otherwise 20; every other case keeps the portrait size.
        if (lines == 3 && landscape(activity)) {
            return activity.getResources().getConfiguration().screenHeightDp < 480 ? 23 : 20;
        }
        return portraitSize;
    }

    /**
     * Looks only at the runtime class's own fields, so an inherited field throws
     * NoSuchFieldException and falls into the callers' catch blocks.
     */
    private static Object field(Object owner, String name)
            throws ReflectiveOperationException {
        Field value = owner.getClass().getDeclaredField(name);
        value.setAccessible(true);
        return value.get(owner);
    }

    private static Object call(Object owner, String name, Class<?>[] types,
            Object... arguments) throws ReflectiveOperationException {
        Method method = owner.getClass().getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(owner, arguments);
    }

    private static Frame frame(Activity activity) {
        return frames.computeIfAbsent(activity, ignored -> new Frame());
    }

    public static boolean beginRender(Activity activity) {
        Frame frame = frame(activity);
        // Cleared first, so a value left by an aborted render can never match in `finishRender`.
        frame.building = null;
        try {
            String presentation = presentation(activity);
            View body = (View) field(activity, "body");
            // A null presentation (error, paused or terminal state) never matches, so those
            // screens always rebuild.
            if (presentation != null && presentation.equals(frame.key)
                    && body != null && body == frame.body.get()
                    && body.isAttachedToWindow()) {
                afterRender(activity);
                return false;
            }
            frame.building = presentation;
            return true;
        } catch (ReflectiveOperationException | RuntimeException exception) {
            // On failure the stored key is dropped and the caller renders, so the next call cannot
            // skip on a stale key.
            frame.key = null;
            return true;
        }
    }

    public static void finishRender(Activity activity) {
        Frame frame = frame(activity);
        try {
            View body = (View) field(activity, "body");
            String presentation = presentation(activity);
            // If the presentation changed while building, the key is cleared so the next
            // `beginRender` rebuilds instead of skipping over a mismatched screen.
            if (frame.building != null && frame.building.equals(presentation)) {
                frame.key = presentation;
                frame.body = new WeakReference<>(body);
            } else {
                frame.key = null;
            }
            afterRender(activity);
            // Adds a fresh pre-draw listener on every completed render.
            settleFirstFrame(activity, body);
        } catch (ReflectiveOperationException | RuntimeException exception) {
            frame.key = null;
        } finally {
            // Always cleared, so `building` is non-null only between a `beginRender` that allowed
            // a build and its `finishRender`.
            frame.building = null;
        }
    }

    private static String presentation(Activity activity)
            throws ReflectiveOperationException {
        SharedPreferences saved = activity.getSharedPreferences("flow", Context.MODE_PRIVATE);
        String phase = saved.getString("phase", "NEW");
        String error = saved.getString("error", "");
        Object coordinator = activity.getClassLoader()
                .loadClass("com.dratavio.plus.install.InstallCoordinator")
                .getMethod("get", Context.class).invoke(null, activity);
        Object snapshot = coordinator.getClass().getMethod("snapshot").invoke(coordinator);
        boolean pending = Boolean.TRUE.equals(call(activity, "matchesPending",
                new Class<?>[]{snapshot.getClass()}, snapshot));
        Object state = field(snapshot, "state");
        // These phases and snapshot states return null, which disables skipping.
        if ("ERROR".equals(phase) || "PAUSED".equals(phase)
                || "SUCCEEDED".equals(String.valueOf(state))
                || "FAILED".equals(String.valueOf(state))
                || "RECOVERY_REQUIRED".equals(String.valueOf(state))) return null;
        boolean processing = Boolean.TRUE.equals(call(activity, "queueInProgress",
                new Class<?>[]{state.getClass()}, state));
        boolean apk = "WAIT_APK".equals(phase) || "APK_INSTALLING".equals(phase)
                || pending && (processing
                || "FAILED".equals(String.valueOf(state)) && "INSTALL_FAILED".equals(error));
        boolean busy = Boolean.TRUE.equals(activity.getClassLoader()
                .loadClass("com.dratavio.plus.DemoWorkService")
                .getMethod("isRunning").invoke(null));
        boolean requested = Boolean.TRUE.equals(field(activity, "serviceRequested"));
        // The non-APK key reuses `signature`, so working phases share one key; `serviceRequested`
        // is appended after it.
        String base = signature("INSTALLATION", phase, error,
                saved.getString("title", ""), busy)
                + "|" + requested;
        // While waiting on an APK install, the key also tracks install permission, the declined
        // flag, the saved pending APK entry and the snapshot's installer fields, so any change
        // there forces a rebuild.
        String head = apk ? "apk|" + pending + '|'
                + activity.getPackageManager().canRequestPackageInstalls() + '|'
                + field(activity, "installDeclined") + '|' + error + '|' + busy
                + '|' + requested + '|'
                + saved.getString("pending_apk", "{}")
                + "|" + field(snapshot, "state")
                + "|" + field(snapshot, "sessionId")
                + "|" + field(snapshot, "componentId")
                + "|" + field(snapshot, "message")
                + "|" + field(snapshot, "canRetryCurrent")
                + "|" + field(snapshot, "installerStatus")
                + "|" + field(snapshot, "installerMessage") : base;
        // The configuration string and language are appended, so a rotation or locale change
        // produces a new key.
        return head + "|" + field(activity, "busy") + "|"
                + activity.getResources().getConfiguration().toString()
                + "|" + ShareText.language(activity);
    }

    /** Refreshes on pre-draw until the layout settles, at most three attempts. */
    private static void settleFirstFrame(Activity activity, View body) {
        // Each pre-draw refreshes the controller. While layout is still requested on the body or
        // root, the draw is cancelled and another frame is scheduled. Example: layout pending on
        // passes 1 and 2 cancels both draws; pass 3 reaches attempts=3, removes the listener and
        // draws.
        if (body == null) return;
        ViewTreeObserver observer = body.getViewTreeObserver();
        observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            private int attempts;

            @Override
            public boolean onPreDraw() {
                if (activity.isFinishing() || activity.isDestroyed()
                        || !body.isAttachedToWindow()) {
                    remove();
                    return true;
                }
                afterRender(activity);
                if (!body.isLayoutRequested() && !body.getRootView().isLayoutRequested()
                        || ++attempts >= 3) {
                    remove();
                    return true;
                }
                body.postInvalidateOnAnimation();
                return false;
            }

            private void remove() {
                // Removal is skipped on an observer that is no longer alive, because Android
                // throws IllegalStateException for that case.
                if (observer.isAlive()) observer.removeOnPreDrawListener(this);
            }
        });
    }

    /**
     * Example: navigation INSTALLATION, installing=true, error "" and phase DOWNLOADING gives
     * `WORKING`; otherwise the result is "phase:error:title:installing", e.g.
     * "PAUSED::Maps:false".
     */
    public static String signature(Object navigation, String phase, String error,
            String title, boolean installing) {
        if ("INSTALLATION".equals(String.valueOf(navigation)) && installing
                && "".equals(error) && workingPhase(phase)) {
            return WORKING;
        }
        return phase + ":" + error + ":" + title + ":" + installing;
    }

    private static boolean workingPhase(String phase) {
        return "PREPARING".equals(phase) || "DOWNLOADING".equals(phase)
                || "VERIFYING_FILE".equals(phase) || "EXTRACTING".equals(phase)
                || "COMPLETING".equals(phase);
    }

    /**
     * Writes `WORKING` into the activity's `lastPaint` field only when the current signature is
     * the working sentinel; any other state leaves the field as it was.
     */
    public static void headerRendered(Activity activity) {
        try {
            SharedPreferences saved = activity.getSharedPreferences("flow", Context.MODE_PRIVATE);
            Method running = activity.getClassLoader()
                    .loadClass("com.dratavio.plus.DemoWorkService").getDeclaredMethod("isRunning");
            running.setAccessible(true);
            String signature = signature("INSTALLATION", saved.getString("phase", "NEW"),
                    saved.getString("error", ""), saved.getString("title", ""),
                    Boolean.TRUE.equals(running.invoke(null)));
            if (!WORKING.equals(signature)) return;
            Field paint = activity.getClass().getDeclaredField("lastPaint");
            paint.setAccessible(true);
            paint.set(activity, signature);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
    }

    /**
     * Applies only to an activity whose class is named MainActivity and whose navigation reports
     * INSTALLATION. It looks up that activity's controller in the application's `controllers` map
     * and invokes its `refresh`; all failures are ignored.
     */
    public static void afterRender(Activity activity) {
        try {
            if (activity == null || activity.isFinishing() || activity.isDestroyed()
                    || !"com.dratavio.plus.MainActivity".equals(activity.getClass().getName()))
                return;
            Field navigationField = activity.getClass().getDeclaredField("navigation");
            navigationField.setAccessible(true);
            Object navigation = navigationField.get(activity);
            if (navigation == null) return;
            if (!"INSTALLATION".equals(String.valueOf(navigation.getClass().getMethod("current")
                    .invoke(navigation)))) return;
            Application application = activity.getApplication();
            Field controllers = application.getClass().getDeclaredField("controllers");
            controllers.setAccessible(true);
            Object controller = ((Map<?, ?>) controllers.get(application)).get(activity);
            if (controller == null) return;
            Method refresh = controller.getClass().getDeclaredMethod("refresh");
            refresh.setAccessible(true);
            refresh.invoke(controller);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
    }
}
