/*
 * Shows a small notice dialog over an activity once access is activated, and keeps at most one
 * Session per activity in a weak map. show() must run on the main thread and reposts itself
 * otherwise. It reuses a live session by restarting its idle timer, and only builds a new one
 * while the activity's decor view has window focus. Each Session lays a clickable veil over the
 * activity content and shows a NoticeDialog that Geometry places near the union of visible
 * buttons. Pausing or destroying the activity, dismissing the dialog, detaching the veil, pressing
 * the button or five idle seconds all lead to Session.close, which tears down only once.
 */
package com.dratavio.share.plus;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/** Short-lived notice shown over an activity once access has been activated. */
public final class ActivationSuccessNotice {

    /**
     * Every timer post and removal goes through this main-looper handler, so timeouts always run
     * on the UI thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Weak keys let an activity be collected even if its session never closed; Session.close
     * removes an entry only while it still maps to that session.
     */
    private static final Map<Activity, Session> sessions = new WeakHashMap<>();
    /**
     * Applications that already carry the lifecycle callbacks, so each one is registered once.
     */
    private static final Set<Application> applications =
            Collections.newSetFromMap(new WeakHashMap<>());

    private ActivationSuccessNotice() { }

    private static int dp(Context c, int v) {
        return DrataVioStyle.dp(c, v);
    }

    private static String text(
            Context context, String russian, String ukrainian,
            String polish, String english) {
        return ShareText.pick(context, russian, ukrainian, polish, english);
    }

    /**
     * If building or opening the session throws a RuntimeException, the notice is dropped; a
     * session that was already stored is closed, which removes its map entry, veil and dialog.
     */
    public static void show(Activity activity) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            MAIN.post(() -> show(activity));
            return;
        }
        if (activity.isFinishing() || activity.isDestroyed()) return;
        Session active = sessions.get(activity);
        if (active != null) {
            active.restart();
            return;
        }
        // Without window focus (for example while another window is in front) the call is dropped,
        // not deferred.
        if (!activity.getWindow().getDecorView().hasWindowFocus()) {
            return;
        }
        // Registration comes before the session is built, so pausing or destroying this activity
        // always reaches close.
        lifecycle(activity.getApplication());
        Session session = null;
        try {
            session = new Session(activity);
            sessions.put(activity, session);
            session.open();
        } catch (RuntimeException ignored) {
            if (session != null) session.close();
        }
    }

    /**
     * Does nothing when the activity has no session.
     */
    public static void close(Activity activity) {
        Session session = sessions.get(activity);
        if (session != null) session.close();
    }

    private static void lifecycle(Application app) {
        // Set.add returns false for an application already present, so repeat calls return at
        // once.
        if (app == null || !applications.add(app)) return;
        app.registerActivityLifecycleCallbacks(
                new Application.ActivityLifecycleCallbacks() {
                    @Override public void onActivityPaused(Activity a) { close(a); }
                    @Override public void onActivityDestroyed(Activity a) { close(a); }
                    @Override public void onActivityCreated(Activity a, Bundle b) { }
                    @Override public void onActivityStarted(Activity a) { }
                    @Override public void onActivityResumed(Activity a) { }
                    @Override public void onActivityStopped(Activity a) { }
                    @Override public void onActivitySaveInstanceState(Activity a, Bundle b) { }
                });
    }

    /**
     * Resolves the body view by reflection on a class named by string; any failure, from a missing
     * class or method or from the call itself, falls back to the content frame.
     */
    private static View body(Activity a) {
        try {
            Class<?> policy = a.getClassLoader().loadClass(
                    "com.dratavio.plus.ui.DratavioVisualPolicy");
            Method bodyFor = policy.getDeclaredMethod(
                    "bodyFor", Activity.class);
            bodyFor.setAccessible(true);
            return (View) bodyFor.invoke(null, a);
        } catch (Exception ignored) {
            return a.findViewById(android.R.id.content);
        }
    }

    /**
     * Recursively unions the global visible rects of shown Button views under v, skipping buttons
     * tagged "dratavio.visual.language"; returns null when none is found, and after the first hit
     * acc is grown in place.
     */
    private static Rect buttonBounds(View v, Rect scope, Rect acc) {
        // A view that isn't shown prunes its whole subtree.
        if (!v.isShown()) return acc;
        if (v instanceof Button && !"dratavio.visual.language".equals(v.getTag())) {
            Rect r = new Rect();
            // Buttons with no on-screen visible area don't widen the anchor.
            if (v.getGlobalVisibleRect(r) && r.width() > 0) {
                if (acc == null) acc = r; else acc.union(r);
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                acc = buttonBounds(g.getChildAt(i), scope, acc);
            }
        }
        return acc;
    }

    /**
     * Reports focus, touch and key activity to the session: a press pauses the countdown and a
     * release or cancel restarts a full interval, so the notice never closes while the user is
     * interacting.
     */
    private static final class NoticeDialog extends Dialog {
        final Session session;

        NoticeDialog(Session s) {
            super(s.owner, android.R.style.Theme_Material_Light_Dialog_NoActionBar);
            session = s;
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            super.onWindowFocusChanged(hasFocus);
            // Losing focus to another window pauses; regaining it restarts from the full interval.
            if (hasFocus) session.restart(); else session.pauseTimer();
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent e) {
            if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                session.pauseTimer();
            }
            boolean handled = super.dispatchTouchEvent(e);
            if (e.getActionMasked() == MotionEvent.ACTION_UP
                    || e.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                session.restart();
            }
            return handled;
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent e) {
            if (e.getAction() == KeyEvent.ACTION_DOWN) {
                session.pauseTimer();
            }
            boolean handled = super.dispatchKeyEvent(e);
            if (e.getAction() == KeyEvent.ACTION_UP) {
                session.restart();
            }
            return handled;
        }
    }

    /**
     * One notice for one activity, owning its dialog, veil and timer. closed turns true only in
     * close, and every other method checks it, so callbacks that arrive after teardown do nothing.
     */
    private static final class Session {
        final Activity owner;
        final NoticeDialog dialog;
        final ViewGroup background;
        final View veil;
        final LinearLayout panel;
        /**
         * Held in a field so close can remove the same listener instance.
         */
        final ViewTreeObserver.OnGlobalLayoutListener geometry = this::position;
        final IdleDeadline deadline = new IdleDeadline();
        /**
         * The same Runnable is posted and removed, so removeCallbacks cancels exactly the pending
         * timeout.
         */
        final Runnable timer = this::timeout;
        /**
         * The decor view's observer, captured in open; close removes the listener only while it is
         * still alive.
         */
        ViewTreeObserver observed;
        boolean closed;

        Session(Activity activity) {
            owner = activity;
            dialog = new NoticeDialog(this);
            dialog.setOwnerActivity(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // The veil is added into the content frame, so without it the constructor throws and
            // show drops the notice.
            background = activity.findViewById(android.R.id.content);
            if (background == null) {
                throw new IllegalStateException("Missing activity content");
            }
            veil = new View(activity);
            veil.setTag("dratavio.access.veil");
            DrataVioStyle.background(activity, veil);
            // Being clickable makes the veil consume touches instead of passing them to the
            // activity's views.
            veil.setClickable(true);

            panel = new LinearLayout(activity);
            panel.setTag("dratavio.access.panel");
            panel.setOrientation(LinearLayout.VERTICAL);
            panel.setPadding(dp(activity, 12), dp(activity, 12),
                    dp(activity, 12), dp(activity, 8));
            GradientDrawable panelBg =
                    DrataVioStyle.shape(activity, Color.WHITE, 18);
            // The border stays at least 1 px even where 2 dp rounds to zero.
            panelBg.setStroke(Math.max(1, dp(activity, 2)), 0xFF2271B1);
            panel.setBackground(panelBg);
            TextView message = new TextView(activity);
            message.setTag("dratavio.access.message");
            message.setText(text(activity,
                    "Доступ активирован", "Доступ активовано",
                    "Dostęp aktywowany", "Access activated"));
            message.setGravity(Gravity.CENTER);
            message.setTypeface(null, Typeface.NORMAL);
            message.setTextColor(0xFF2271B1);
            message.setIncludeFontPadding(false);
            message.setHorizontallyScrolling(false);
            message.setEllipsize(null);
            message.setMaxLines(2);
            // Text auto-sizes from 14 to 24 sp in 1 sp steps and may wrap to two lines.
            message.setAutoSizeTextTypeUniformWithConfiguration(
                    14, 24, 1, TypedValue.COMPLEX_UNIT_SP);
            // Weight 1 at zero height makes the header fill whatever height the window has left
            // after the 48 dp button and 28 dp version bar.
            panel.addView(new BrandedHeader(
                            activity, message, "dratavio.access.logo"),
                    new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

            Button acknowledge = new Button(activity);
            DrataVioStyle.small(acknowledge);
            acknowledge.setTag("dratavio.access.accept");
            acknowledge.setText(text(activity, "Понятно", "Зрозуміло",
                    "Rozumiem", "Got it"));
            acknowledge.setAutoSizeTextTypeUniformWithConfiguration(
                    12, 16, 1, TypedValue.COMPLEX_UNIT_SP);
            acknowledge.setOnClickListener(v -> close());
            panel.addView(acknowledge, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, dp(activity, 48)));

            FrameLayout verticalBar = new FrameLayout(activity);
            TextView version = new TextView(activity);
            String versionName = "6.40";
            // If the package lookup throws, the text shown stays "6.40".
            try {
                versionName = activity.getPackageManager().getPackageInfo(
                        activity.getPackageName(), 0).versionName;
            } catch (Exception ignored) { }
            version.setTag("dratavio.access.version");
            version.setText(versionName);
            version.setTextColor(0xFF173A57);
            version.setTextSize(11);
            version.setGravity(Gravity.CENTER);
            verticalBar.addView(version, new FrameLayout.LayoutParams(
                    dp(activity, 64), FrameLayout.LayoutParams.MATCH_PARENT,
                    Gravity.CENTER));
            panel.addView(verticalBar, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, dp(activity, 28)));

            dialog.setContentView(panel);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            // Every dismissal, including back and touches outside as enabled above, routes into
            // close.
            dialog.setOnDismissListener(d -> close());
        }

        /**
         * The veil and its detach listener are in place before the dialog shows; the window's
         * background and dim are set after show, and placement and the timer start last.
         */
        void open() {
            background.addView(veil, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            veil.addOnAttachStateChangeListener(
                    new View.OnAttachStateChangeListener() {
                        @Override public void onViewDetachedFromWindow(View v) {
                            // Detaching the veil, such as when the content is torn down, ends the
                            // session.
                            if (!closed) close();
                        }
                        @Override public void onViewAttachedToWindow(View v) { }
                    });
            dialog.show();
            Window window = dialog.getWindow();
            // A transparent window background leaves only the panel's rounded shape visible, while
            // the 0.28 dim darkens the activity behind.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(0.28f);
            observed = owner.getWindow().getDecorView().getViewTreeObserver();
            // Each layout pass of the activity re-runs position, so the dialog follows keyboard,
            // rotation and button changes.
            observed.addOnGlobalLayoutListener(geometry);
            position();
            restart();
        }

        /**
         * Cancels any pending timeout and schedules a fresh one a full IDLE_MILLIS from now.
         */
        void restart() {
            if (closed) return;
            MAIN.removeCallbacks(timer);
            deadline.restart(SystemClock.uptimeMillis());
            MAIN.postDelayed(timer, IdleDeadline.IDLE_MILLIS);
        }

        /**
         * Stops the countdown until the next restart; due() stays false while paused.
         */
        void pauseTimer() {
            if (closed) return;
            deadline.pause();
            MAIN.removeCallbacks(timer);
        }

        /**
         * Closes when the activity is finishing or the dialog stopped showing; otherwise, if the
         * deadline was pushed back since this post, it reposts for the remaining time.
         */
        void timeout() {
            if (closed) return;
            if (owner.isFinishing() || owner.isDestroyed() || !dialog.isShowing()) {
                close();
                return;
            }
            long now = SystemClock.uptimeMillis();
            if (deadline.due(now)) {
                close();
            } else {
                MAIN.postDelayed(timer, deadline.remaining(now));
            }
        }

        /**
         * deadline.finish is true only on the first call. The dismiss listener's re-entrant close
         * and the veil's detach callback both see closed already true and return.
         */
        void close() {
            if (closed || !deadline.finish()) return;
            closed = true;
            MAIN.removeCallbacks(timer);
            if (observed != null && observed.isAlive()) {
                observed.removeOnGlobalLayoutListener(geometry);
            }
            // A newer session stored for the same activity is left in place.
            if (sessions.get(owner) == this) sessions.remove(owner);
            if (dialog.isShowing()) dialog.dismiss();
            ViewParent parent = veil.getParent();
            if (parent == background) background.removeView(veil);
        }

        /**
         * Anchors on the union of visible buttons in the content, else on the body's visible rect
         * minus its horizontal padding, else on nothing, which centers the dialog in the visible
         * frame.
         */
        void position() {
            if (closed || !dialog.isShowing()) return;
            Rect visible = new Rect();
            owner.getWindow().getDecorView().getWindowVisibleDisplayFrame(visible);
            // An empty frame during a layout change is skipped; the next layout pass retries.
            if (visible.width() <= 0 || visible.height() <= 0) return;

            ViewParent parent = veil.getParent();
            // Keeps the veil topmost when the activity adds views to the content frame later.
            if (parent == background
                    && background.indexOfChild(veil) != background.getChildCount() - 1) {
                veil.bringToFront();
            }
            View body = body(owner);
            Rect anchor = buttonBounds(background, visible, null);
            if (anchor == null && body != null) {
                Rect bodyRect = new Rect();
                if (body.getGlobalVisibleRect(bodyRect) && bodyRect.width() > 0) {
                    bodyRect.left += body.getPaddingLeft();
                    bodyRect.right -= body.getPaddingRight();
                    anchor = bodyRect;
                }
            }
            // Height cap is 232 dp when font scale exceeds 1.1, otherwise 212 dp; Geometry
            // receives it as maxHeight and uses it to bound the height.
            int maxHeightDp = owner.getResources().getConfiguration()
                    .fontScale > 1.1f ? 232 : 212;
            // Anchor coordinates become frame-relative by subtracting visible.left and
            // visible.top; -1 as anchorCenterY tells Geometry to center vertically.
            int[] g = Geometry.placement(visible.width(), visible.height(),
                    anchor == null ? 0 : anchor.left - visible.left,
                    anchor == null ? 0 : anchor.width(),
                    anchor == null ? -1 : anchor.centerY() - visible.top,
                    dp(owner, maxHeightDp), dp(owner, 8));

            Window window = dialog.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            // Attributes are written only when something changed, so layout passes where nothing
            // moved cause no window update.
            if (lp.width != g[0] || lp.height != g[1]
                    || lp.x != g[2] || lp.y != g[3]
                    || lp.gravity != (Gravity.TOP | Gravity.LEFT)) {
                lp.width = g[0];
                lp.height = g[1];
                lp.x = g[2];
                lp.y = g[3];
                lp.gravity = Gravity.TOP | Gravity.LEFT;
                window.setAttributes(lp);
            }
        }
    }

    /** Computes the dialog's width, height, x and y inside the visible frame. */
    static final class Geometry {
        /**
         * Width is the anchor width plus one edge on each side, centered on the anchor and clamped
         * inside the frame. Example: rootW 1080, rootH 2000, localEdge 24, anchor left 100 and
         * width 600, maxHeight 636, center 1500 give edge 24, width 648, x 76, height 636, y
         * min(1182, 1340) = 1182. With no anchor the width is 1032 and x is 24.
         */
        static int[] placement(
                int rootW, int rootH, int accessibleLeft, int accessibleW,
                int anchorCenterY, int maxHeight, int localEdge) {
            // The edge is at most a quarter of the shorter side, so small frames keep room for the
            // dialog.
            int edge = Math.max(0, Math.min(localEdge,
                    Math.min(rootW, rootH) / 4));
            // Math.max(1, …) keeps sizes positive when the frame is narrower than two edges.
            int available = Math.max(1, Math.min(
                    accessibleW > 0 ? accessibleW + 2 * edge : rootW - 2 * edge,
                    rootW - 2 * edge));
            int h = Math.max(1, Math.min(maxHeight, rootH - 2 * edge));
            int x = Math.max(edge, Math.min(
                    accessibleW > 0
                            ? accessibleLeft + accessibleW / 2 - available / 2
                            : (rootW - available) / 2,
                    rootW - edge - available));
            // A negative center means no anchor, so the dialog is centered vertically.
            int y = anchorCenterY < 0 ? rootH / 2 : anchorCenterY;
            return new int[] {
                    available, h, x, Math.max(edge, Math.min(
                    y - h / 2, rootH - edge - h))
            };
        }
    }

    /**
     * Idle timeout: focus and interaction defer completion
     * instead of dismissing the dialog while the user is still reading.
     */
    static final class IdleDeadline {
        /**
         * The idle interval; restart always pushes completion this far from its own time.
         */
        static final long IDLE_MILLIS = 5_000L;

        private long dueAt;
        /**
         * While paused, due() never reports true.
         */
        private boolean paused;
        /**
         * Once set, restart and pause do nothing and due() stays false for good.
         */
        private boolean finished;

        void restart(long now) {
            if (!finished) {
                paused = false;
                dueAt = now + IDLE_MILLIS;
            }
        }

        void pause() {
            if (!finished) paused = true;
        }

        boolean due(long now) {
            return !finished && !paused && now >= dueAt;
        }

        long remaining(long now) {
            // At least 1 ms, so a repost never gets a zero or negative delay.
            return Math.max(1, dueAt - now);
        }

        /** Returns false if the deadline had already been finished. */
        boolean finish() {
            if (finished) return false;
            finished = true;
            return true;
        }
    }
}
