/*
 * Shows a short success or error message as a rounded panel near the bottom of the activity by
 * adding an overlay on top of the activity's content. After a delay on the main thread it hides the panel
 * and runs the caller's callback. show dismisses any earlier notice first, and dismiss cancels the
 * pending hide, so a replaced notice's callback never runs.
 */
package com.dratavio.plus.kml;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

final class PointEditNotice implements PointEditWorkflow.Notice {
    static final long DURATION_MS = 1_000L;

    private final Activity host;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private FrameLayout root;
    private Runnable close;

    PointEditNotice(Activity host) {
        this.host = host;
    }

    @Override
    public void show(String message, boolean success,
                     Runnable onHidden) {
        // This cancels the previous notice's timer and hides its root, so only one hide is ever
        // pending.
        dismiss();
        root = new FrameLayout(host);
        TextView notice = new TextView(host);
        notice.setText((success ? "✓  " : "!  ") + message);
        notice.setTextColor(Color.WHITE);
        notice.setTextSize(24);
        notice.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        notice.setGravity(Gravity.CENTER);
        notice.setPadding(dp(32), dp(18), dp(32), dp(18));
        GradientDrawable background = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {Color.rgb(38, 91, 162), Color.rgb(12, 35, 71)});
        background.setCornerRadius(dp(12));
        background.setStroke(dp(1), Color.rgb(117, 179, 240));
        notice.setBackground(background);
        notice.setElevation(dp(6));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        params.bottomMargin = dp(168);
        params.leftMargin = params.rightMargin = dp(20);
        root.addView(notice, params);
        // This overlays whatever the activity shows. Hiding root later leaves the previous content
        // visible.
        host.addContentView(root, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // The lambda clears close before running onHidden, so a show or dismiss called from inside
        // onHidden does not try to cancel a callback that already ran.
        close = () -> {
            root.setVisibility(View.GONE);
            close = null;
            onHidden.run();
        };
        handler.postDelayed(close, DURATION_MS);
    }

    @Override
    public void dismiss() {
        if (close != null) {
            handler.removeCallbacks(close);
            close = null;
        }
        if (root != null) {
            root.setVisibility(View.GONE);
            root = null;
        }
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel: 12 dp at density 2.625 gives 31.5 +
     * 0.5 = 32 px.
     */
    private int dp(int value) {
        return (int) (value * host.getResources().getDisplayMetrics().density + .5f);
    }
}
