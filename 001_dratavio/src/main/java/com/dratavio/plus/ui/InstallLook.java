/*
 * Static look-and-feel helpers for the install screens, all driven from the main thread through
 * shared static state. A bitmap veil placed in a view's overlay can be faded out by lift and is
 * torn down by drop, which beforeScreen calls before a new screen. steps turns stored plan and
 * download counters into a progress fraction. centerRow lays out the loading row and keeps it
 * vertically centred in its scroller through centre, and runDots animates dots after an extracting
 * label. notice shows one non-touchable popup at a time, placed in the free space below the
 * content and dismissed automatically.
 */
package com.dratavio.plus.ui;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.dratavio.share.plus.InstallationPaint;

import org.json.JSONArray;

public final class InstallLook {

    /**
     * Main-looper handler; LIFT is a single shared instance so drop can cancel a pending lift with
     * removeCallbacks.
     */
    private static final Handler UI = new Handler(Looper.getMainLooper());
    private static final Runnable LIFT = new Runnable() {
        @Override public void run() { lift(); }
    };
    /**
     * Veil drawable, the view whose overlay holds it, the running fade and the current notice
     * popup; each is replaced or cleared as one static slot.
     */
    private static BitmapDrawable veil;
    private static View veiled;
    private static ValueAnimator fading;
    private static PopupWindow shown;

    private InstallLook() {}

    /**
     * Fades alpha from 255 to 0 over 170 ms; the listener captured picture, so once the veil is
     * replaced it stops touching it, and on the final frame it calls drop to remove and recycle
     * the bitmap.
     */
    private static void lift() {
        final BitmapDrawable picture = veil;
        if (picture == null) return;
        fading = ValueAnimator.ofInt(255, 0);
        fading.setDuration(170L);
        fading.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override public void onAnimationUpdate(ValueAnimator animator) {
                if (veil != picture) return;
                picture.setAlpha((Integer) animator.getAnimatedValue());
                if (veiled != null) veiled.invalidate();
                if (animator.getAnimatedFraction() >= 1f) drop();
            }
        });
        fading.start();
    }

    /**
     * Cancels any pending lift and fade, removes the veil from its overlay and recycles the
     * bitmap; overlay errors are swallowed so the bitmap is still released, and it returns early
     * when there is no veil.
     */
    private static void drop() {
        UI.removeCallbacks(LIFT);
        if (fading != null) {
            ValueAnimator animator = fading;
            fading = null;
            animator.cancel();
        }
        if (veil == null) return;
        try {
            if (veiled != null)
                veiled.getOverlay().remove(veil);
        } catch (RuntimeException ignored) {
        }
        Bitmap picture = veil.getBitmap();
        veil = null;
        veiled = null;
        if (picture != null) picture.recycle();
    }

    /**
     * Example: plan has 4 entries, done_ids 1, progress 50 of total 200, so current is 0.25 and
     * the result is (1 + 0.25) / 4 = 0.3125; -1 means no plan or unreadable data, and a finished
     * plan gives exactly 1.
     */
    public static float steps(SharedPreferences prefs) {
        try {
            int steps = new JSONArray(prefs.getString("plan", "[]")).length();
            if (steps <= 0) return -1f;
            int done = new JSONArray(prefs.getString("done_ids", "[]")).length();
            long progress = prefs.getLong("progress", 0L);
            long total = prefs.getLong("total", 0L);
            // Partial progress counts only when both counters are positive and is capped at 1, so
            // a stale progress above total cannot push past one whole step.
            float current = total > 0L && progress > 0L
                    ? Math.min(1f, (float) progress / (float) total) : 0f;
            if (done >= steps) return 1f;
            float value = (done + current) / (float) steps;
            return Math.max(0f, Math.min(1f, value));
        } catch (Exception ignored) {
            return -1f;
        }
    }

    public static void beforeScreen(Activity activity) {
        drop();
    }

    /**
     * Example: 24 dp at density 2.75 rounds to 66 px.
     */
    private static int dp(View where, float value) {
        return Math.round(value * where.getResources().getDisplayMetrics().density);
    }

    /**
     * Nearest ScrollView ancestor, or null when the view is not inside one.
     */
    private static ScrollView scrollOf(View view) {
        ViewParent node = view.getParent();
        while (node != null) {
            if (node instanceof ScrollView) return (ScrollView) node;
            node = node.getParent();
        }
        return null;
    }

    /**
     * Tags the row, picks a side-by-side or stacked layout, and keeps it centred with a layout
     * listener that is removed on detach so it does not outlive the row; any failure leaves the
     * row as it was.
     */
    public static void centerRow(final LinearLayout row, View indicator, TextView label,
                                 final LinearLayout body) {
        row.setTag("dratavio.loading.row");
        try {
            // The short-screen test uses height in dp, for example 1400 px at density 2 is 700 dp,
            // which is not below 520.
            float density = row.getResources().getDisplayMetrics().density;
            boolean horizontal = InstallationPaint.indicatorHorizontal(row,
                    row.getResources().getDisplayMetrics().heightPixels / density < 520f);
            // Horizontal layout uses an 88 dp indicator beside the label; stacked uses 124 dp
            // above a full-width centred label.
            int spinner = dp(row, horizontal ? 88 : 124);
            row.setPadding(dp(row, 4), dp(row, 6), dp(row, 4), dp(row, 6));
            if (horizontal) {
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER);
                indicator.setLayoutParams(new LinearLayout.LayoutParams(spinner, spinner));
                label.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                label.setPadding(dp(row, 14), 0, 0, 0);
                label.setGravity(Gravity.CENTER_VERTICAL);
            } else {
                row.setOrientation(LinearLayout.VERTICAL);
                row.setGravity(Gravity.CENTER_HORIZONTAL);
                LinearLayout.LayoutParams placement = new LinearLayout.LayoutParams(spinner, spinner);
                placement.gravity = Gravity.CENTER_HORIZONTAL;
                indicator.setLayoutParams(placement);
                label.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                label.setPadding(0, dp(row, 10), 0, 0);
                label.setGravity(Gravity.CENTER);
            }
            label.setTextSize(20f);

            final ViewTreeObserver.OnGlobalLayoutListener place =
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override public void onGlobalLayout() { centre(row, body); }
                    };
            row.getViewTreeObserver().addOnGlobalLayoutListener(place);
            row.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override public void onViewAttachedToWindow(View ignored) {}
                @Override public void onViewDetachedFromWindow(View ignored) {
                    try {
                        row.getViewTreeObserver().removeOnGlobalLayoutListener(place);
                    } catch (RuntimeException ignored2) {
                    }
                    row.removeOnAttachStateChangeListener(this);
                }
            });
        } catch (Throwable ignored) {
        }
    }

    /**
     * Labels runDots recognizes; any other status text is left untouched.
     */
    private static final String[] EXTRACTING = {"Распаковка", "Розпакування", "Rozpakowywanie", "Extracting"};

    // Cycles one to three visible trailing dots after a known "extracting" label.
    private static void runDots(final TextView status) {
        status.post(new Runnable() {
            private int shown;
            @Override public void run() {
                // Stops the loop once the view is detached; otherwise it reposts itself every 450
                // ms, even while the text is not a known label.
                if (!status.isAttachedToWindow()) return;
                String current = status.getText().toString();
                int end = current.length();
                // Strips trailing dots, ellipsis and spaces, so the bare word matches both the
                // original label and this method's own rewritten text.
                while (end > 0) {
                    char c = current.charAt(end - 1);
                    if (c != '.' && c != '…' && c != ' ') break;
                    end--;
                }
                String word = current.substring(0, end);
                boolean ours = false;
                for (String known : EXTRACTING) if (known.equals(word)) ours = true;
                if (ours) {
                    // Cycles shown through 1, 2, 3, 1, and so on.
                    shown = shown % 3 + 1;
                    SpannableString text = new SpannableString(word + "...");
                    // Remaining dots stay in place but are drawn transparent so the width does not jump.
                    if (shown < 3) text.setSpan(new ForegroundColorSpan(0x00000000),
                            word.length() + shown, word.length() + 3,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    status.setText(text);
                }
                status.postDelayed(this, 450L);
            }
        });
    }

    /**
     * Body height minus the row's current top margin gives the content height without the spacer.
     * Example: usable 1200, body 900 with margin 100, so content is 800 and the new margin is 200.
     * Changes of 2 px or less are ignored, so setLayoutParams does not trigger an endless chain of
     * layout passes that each call centre again.
     */
    private static void centre(LinearLayout row, LinearLayout body) {
        ScrollView scroller = scrollOf(body);
        if (scroller == null || scroller.getHeight() <= 0 || body.getHeight() <= 0) return;
        if (!(row.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) return;
        ViewGroup.MarginLayoutParams place = (ViewGroup.MarginLayoutParams) row.getLayoutParams();
        int contentHeight = body.getHeight() - place.topMargin;
        int usable = scroller.getHeight() - scroller.getPaddingTop() - scroller.getPaddingBottom();
        int top = Math.max(0, (usable - contentHeight) / 2);
        if (Math.abs(top - place.topMargin) > 2) {
            place.topMargin = top;
            row.setLayoutParams(place);
        }
    }


    private static String waitText(Activity activity) {
        String language = ConsentTexts.language(activity);
        if ("ru".equals(language)) return "Дождитесь завершения загрузки";
        if ("uk".equals(language)) return "Дочекайтеся завершення завантаження";
        if ("pl".equals(language)) return "Poczekaj na zakończenie pobierania";
        return "Wait for the download to finish";
    }

    /**
     * Measures at an exact width with unbounded height to get the wrapped text height.
     */
    private static int measured(TextView bubble, int width) {
        bubble.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return bubble.getMeasuredHeight();
    }

    // Returns the free band between the visible content and the scroller's bottom, relative to the anchor.
    private static int[] freeGap(Activity activity, View anchor) {
        try {
            LinearLayout content = DratavioVisualPolicy.bodyFor(activity);
            ScrollView scroller = content == null ? null : scrollOf(content);
            if (scroller == null || !scroller.isShown()) return null;
            int[] where = new int[2];
            int[] root = new int[2];
            anchor.getLocationInWindow(root);
            int contentBottom = -1;
            for (int index = 0; index < content.getChildCount(); index++) {
                View candidate = content.getChildAt(index);
                if (candidate.getVisibility() != View.VISIBLE || candidate.getHeight() <= 0) continue;
                candidate.getLocationInWindow(where);
                contentBottom = Math.max(contentBottom, where[1] + candidate.getHeight());
            }
            scroller.getLocationInWindow(where);
            int visibleBottom = where[1] + scroller.getHeight();
            if (contentBottom < 0) contentBottom = where[1];
            int top = Math.min(contentBottom, visibleBottom) - root[1];
            int bottom = visibleBottom - root[1];
            return new int[]{top, bottom};
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Replaces any earlier notice, swaps busy text for a localized wait message, sizes the bubble
     * to the free gap below the content, and falls back to a Toast if anything throws.
     */
    public static void notice(final Activity activity, String kind, String text) {
        try {
            if ("busy".equals(kind)) text = waitText(activity);
            final View overlay = activity.getWindow().getDecorView();
            if (shown != null) {
                try { shown.dismiss(); } catch (RuntimeException ignored) {}
                shown = null;
            }

            TextView bubble = new TextView(activity);
            bubble.setText(text);
            bubble.setTextColor(0xFFFFFFFF);
            bubble.setTextSize(19f);
            bubble.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            bubble.setGravity(Gravity.CENTER);
            bubble.setLineSpacing(dp(overlay, 3), 1f);
            int pad = dp(overlay, 24);
            bubble.setPadding(pad, pad, pad, pad);

            GradientDrawable skin = new GradientDrawable(
                    GradientDrawable.Orientation.LEFT_RIGHT,
                    new int[]{0xF2274A5C, 0xF21F3A55});
            skin.setCornerRadius(dp(overlay, 26));
            bubble.setBackground(skin);

            // Example: density 3 and a 1080 px wide window give min(660, 936) = 660 px wide and a
            // 330 px square minimum height.
            int width = Math.min(dp(overlay, 220), overlay.getWidth() - dp(overlay, 48));
            int[] gap = freeGap(activity, overlay);
            int square = Math.round(width * 0.5f);
            int clearance = dp(overlay, 10);
            int textHeight = measured(bubble, width);
            int height;
            // When the gap cannot hold the taller of square and text plus 10 dp above and below,
            // the bubble becomes a wider, shorter strip with smaller text.
            if (gap != null && gap[1] - gap[0] < Math.max(square, textHeight) + clearance * 2) {
                bubble.setPadding(pad, dp(overlay, 12), pad, dp(overlay, 12));
                bubble.setTextSize(17f);
                width = Math.min(dp(overlay, 340), overlay.getWidth() - dp(overlay, 48));
                height = measured(bubble, width);
            } else {
                bubble.setMinimumHeight(square);
                height = Math.max(square, textHeight);
            }

            final PopupWindow window = new PopupWindow(bubble, width, height);
            window.setFocusable(false);
            window.setTouchable(false);
            window.setClippingEnabled(true);
            window.setAnimationStyle(android.R.style.Animation_Toast);

            // Centred in the gap when it fits, otherwise bottom-aligned to the gap and clamped at
            // 0. Example: gap 1000 to 1600 with height 400 places the top at 1100.
            if (gap != null) {
                int opening = gap[1] - gap[0];
                int pulled = opening >= height
                        ? gap[0] + (opening - height) / 2
                        : gap[1] - height;
                window.showAtLocation(overlay, Gravity.TOP | Gravity.CENTER_HORIZONTAL,
                        0, Math.max(0, pulled));
            } else {
                // Without a gap the bubble sits above the bottom edge, raised by 11% of the window
                // height.
                window.showAtLocation(overlay, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,
                        0, Math.round(overlay.getHeight() * 0.11f));
            }
            shown = window;
            // Closes the popup after 2.8 s; shown is cleared only if it still points to this
            // window, so a newer notice is not forgotten.
            UI.postDelayed(new Runnable() {
                @Override public void run() {
                    try {
                        if (window.isShowing())
                            window.dismiss();
                    } catch (RuntimeException ignored) {
                    }
                    if (shown == window) shown = null;
                }
            }, 2800L);
        } catch (Throwable escaped) {
            try {
                Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
            } catch (RuntimeException ignored) {
            }
        }
    }
}
