/*
 * Places dialogs relative to DratavioVisualPolicy's body. prepare registers a State as either a help
 * or a maps dialog. shown makes that state the activity's active one, dims and blurs what is
 * behind it, ties restore to the dialog leaving its window, and then refreshes. refresh hides body
 * buttons behind a visible help intro and calls position, which sizes the window and places it
 * under the intro or the last body button, kept 8dp inside the visible frame. resize and the
 * static refresh let callers re-run this after a layout change.
 */
package com.dratavio.plus.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

final class AnchoredDialogs {
    private static final class State {
        final WeakReference<Activity> activity;
        final WeakReference<AlertDialog> dialog;
        final boolean help;
        /**
         * Keeps the visibility each hidden button had before it was first hidden; later refreshes
         * don't overwrite it, so restore puts back the true value.
         */
        final Map<View, Integer> hidden = new WeakHashMap<>();
        /**
         * Once a dialog is clamped to a maxHeight, it stays clamped while that limit is unchanged.
         * Its measured height then fits, and without this it would flip back to wrap-content on
         * the next pass.
         */
        int clampedLimit;
        WeakReference<View> root;
        boolean restored;

        State(Activity activity, AlertDialog dialog, boolean help) {
            this.activity = new WeakReference<>(activity);
            this.dialog = new WeakReference<>(dialog);
            this.help = help;
        }

        int dp(float value) {
            return Math.round(value * activity.get().getResources().getDisplayMetrics().density);
        }

        void refresh() {
            // Does nothing after restore or while the dialog is not showing.
            Activity activity = this.activity.get();
            AlertDialog dialog = this.dialog.get();
            if (restored || activity == null || dialog == null || !dialog.isShowing()) return;
            LinearLayout body = DratavioVisualPolicy.bodyFor(activity);
            if (body != null) {
                root = new WeakReference<>(body.getRootView());
                // Branding is suppressed while the dialog is active; restore lifts it only when
                // this state is still the active one.
                EmptySpaceBranding.suppress(root.get(), true);
                View intro = body.findViewWithTag("dratavio.visual.intro");
                boolean introActive = help && intro != null && intro.getVisibility() == View.VISIBLE;
                if (introActive) {
                    for (int i = 0; i < body.getChildCount(); i++) {
                        View child = body.getChildAt(i);
                        if (!(child instanceof Button) || "dratavio.visual.language".equals(child.getTag())
                                || child.getVisibility() == View.GONE) continue;
                        if (!hidden.containsKey(child)) hidden.put(child, child.getVisibility());
                        // INVISIBLE keeps each button's space, so the body does not reflow under
                        // the dialog.
                        if (child.getVisibility() != View.INVISIBLE) child.setVisibility(View.INVISIBLE);
                    }
                }
            }
            position();
        }

        void position() {
            Activity activity = this.activity.get();
            AlertDialog dialog = this.dialog.get();
            if (activity == null || dialog == null) return;
            Window window = dialog.getWindow();
            if (window == null) return;
            View decor = activity.getWindow().getDecorView();
            Rect visible = new Rect();
            decor.getWindowVisibleDisplayFrame(visible);
            // The frame is empty before the window is laid out, so positioning waits for a later
            // call.
            if (visible.width() <= 0 || visible.height() <= 0) return;

            LinearLayout body = DratavioVisualPolicy.bodyFor(activity);
            View anchor = null;
            View intro = null;
            int[] location = new int[2];
            // Default placement is centred, up to 560dp wide with 14dp kept free on each side.
            int anchorWidth = Math.min(dp(560f), visible.width() - dp(28f));
            int anchorX = visible.left + (visible.width() - anchorWidth) / 2;
            int anchorBottom = -1;
            if (body != null) {
                intro = body.findViewWithTag("dratavio.visual.intro");
                for (int i = 0; i < body.getChildCount(); i++) {
                    View child = body.getChildAt(i);
                    if (!(child instanceof Button) || child.getVisibility() == View.GONE
                            || child.getWidth() <= 0 || "dratavio.visual.language".equals(child.getTag())) continue;
                    // The loop keeps overwriting, so the anchor ends up as the last visible,
                    // laid-out button that is not the language one.
                    anchor = child;
                }
                if (anchor != null) {
                    anchor.getLocationOnScreen(location);
                    anchorWidth = anchor.getWidth();
                    anchorX = location[0];
                    // A maps dialog opens 18dp below the anchor. A help dialog uses the intro
                    // instead, 6dp below it, and is centred vertically when no intro is shown.
                    if (!help) anchorBottom = location[1] + anchor.getHeight() + dp(18f);
                }
                if (help && intro != null && intro.getVisibility() == View.VISIBLE && intro.getHeight() > 0) {
                    intro.getLocationOnScreen(location);
                    anchorBottom = location[1] + intro.getHeight() + dp(6f);
                }
            }
            int width = Math.max(1, Math.min(anchorWidth, visible.width() - dp(16f)));
            // This may be 0 before the dialog's first measure pass, which lets the dialog fit
            // under the limit.
            int naturalHeight = dialog.getWindow().getDecorView().getMeasuredHeight();
            int maxHeight = Math.max(dp(120f), visible.height() - dp(16f));
            // WRAP_CONTENT is negative, so height > 0 only when clamped; e.g. natural 900 against
            // a limit of 800 gives a height of 800.
            int height = naturalHeight <= maxHeight && clampedLimit != maxHeight
                    ? ViewGroup.LayoutParams.WRAP_CONTENT : maxHeight;
            if (height > 0) clampedLimit = maxHeight;
            // When clamped, placement uses the clamped height, not the larger measured one.
            if (height > 0) naturalHeight = height;
            int defaultTop = visible.top + Math.max(dp(8f), (visible.height() - naturalHeight) / 2);
            int top = anchorBottom >= 0 ? anchorBottom : defaultTop;
            // Keeps the dialog 8dp inside the frame. If it cannot fit below the anchor, it moves
            // up, but never above the top margin.
            top = Math.max(visible.top + dp(8f), Math.min(top, visible.bottom - dp(8f) - naturalHeight));
            int left = Math.max(visible.left + dp(8f),
                    Math.min(anchorX, visible.right - dp(8f) - width));
            if (!help && body != null && body.isShown()) {
                // Maps dialogs over a shown body may instead take their left, width and top from
                // DialogStyle.coverPlace, followed by hideCut.
                int[] cover = DialogStyle.coverPlace(activity, body, visible, naturalHeight);
                if (cover != null) {
                    left = cover[0];
                    width = cover[1];
                    top = cover[2];
                    DialogStyle.hideCut(window, body, top, naturalHeight);
                }
            }
            WindowManager.LayoutParams params = window.getAttributes();
            // Offsets are measured from the visible frame's origin, for top-left gravity.
            int x = left - visible.left;
            int y = top - visible.top;
            // Returns early when nothing changed, so repeated calls do not push identical window
            // attributes.
            if (params.width == width && params.height == height && params.gravity == (Gravity.TOP | Gravity.LEFT)
                    && params.x == x && params.y == y) return;
            params.width = width;
            params.height = height;
            params.gravity = Gravity.TOP | Gravity.LEFT;
            params.x = x;
            params.y = y;
            window.setAttributes(params);
        }

        void restore() {
            if (restored) return;
            restored = true;
            Activity activity = this.activity.get();
            AlertDialog dialog = this.dialog.get();
            for (Map.Entry<View, Integer> entry : hidden.entrySet()) {
                // Only views still INVISIBLE get their old state back; anything changed elsewhere
                // in the meantime is left alone.
                if (entry.getKey().getVisibility() == View.INVISIBLE) {
                    entry.getKey().setVisibility(entry.getValue());
                }
            }
            hidden.clear();
            // A newer dialog that has become the active one keeps its registration and branding
            // suppression.
            if (ACTIVE.get(activity) == this) {
                ACTIVE.remove(activity);
                if (root != null && root.get() != null) EmptySpaceBranding.suppress(root.get(), false);
            }
            DIALOGS.remove(dialog);
        }
    }

    /**
     * Weak keys, so entries for discarded dialogs or activities do not linger.
     */
    private static final WeakHashMap<AlertDialog, State> DIALOGS = new WeakHashMap<>();
    private static final WeakHashMap<Activity, State> ACTIVE = new WeakHashMap<>();

    private AnchoredDialogs() {}

    /**
     * Must run before shown, resize, help or maps; unprepared dialogs are ignored or report false.
     */
    static void prepare(Activity activity, AlertDialog dialog, boolean help) {
        State state = new State(activity, dialog, help);
        DIALOGS.put(dialog, state);
    }

    static boolean help(AlertDialog dialog) {
        State state = DIALOGS.get(dialog);
        return state != null && state.help;
    }

    static boolean maps(AlertDialog dialog) {
        State state = DIALOGS.get(dialog);
        return state != null && !state.help;
    }

    static void shown(AlertDialog dialog) {
        State state = DIALOGS.get(dialog);
        if (state == null) return;
        // The latest shown dialog replaces any earlier active state for the same activity.
        ACTIVE.put(state.activity.get(), state);
        Window window = dialog.getWindow();
        if (window == null) return;
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setDimAmount(0.28f);
        // The 0.45dp radius is rounded to pixels, and apply raises it to at least 1.
        Blur.apply(window, state.dp(0.45f));
        window.getDecorView().addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                    @Override public void onViewAttachedToWindow(View view) {}
                    @Override public void onViewDetachedFromWindow(View view) {
                        state.restore();
                    }
                });
        state.refresh();
    }

    /**
     * The return value tells the caller whether this dialog is managed here.
     */
    static boolean resize(AlertDialog dialog) {
        State state = DIALOGS.get(dialog);
        if (state == null) return false;
        state.position();
        return true;
    }

    static void refresh(Activity activity) {
        State state = ACTIVE.get(activity);
        if (state != null) state.refresh();
    }

    private static final class Blur {
        static void apply(Window window, int radius) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.setBlurBehindRadius(Math.max(1, radius));
            params.flags |= WindowManager.LayoutParams.FLAG_BLUR_BEHIND;
            window.setAttributes(params);
        }
    }

}
