/*
 * Shows a modal dialog with a dimmed full-screen backdrop and a centred card that reports map
 * update progress; the card holds an optional logo and an ActivityIndicator. The constructor
 * builds the view tree once. Callers then call show(), feed percentages through setPercent(), and
 * end with dismiss(), which also stops the indicator. The same dialog and indicator are reused
 * across show and dismiss cycles.
 */
package com.dratavio.plus.ui;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

final class MapUpdateProgressOverlay {
    private final Activity activity;
    private final Dialog dialog;
    private final ActivityIndicator indicator;

    MapUpdateProgressOverlay(Activity activity) {
        this.activity = activity;
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // With both cancel paths turned off, back presses and outside touches leave the dialog
        // open, so only dismiss() closes it.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        FrameLayout backdrop = new FrameLayout(activity);
        backdrop.setBackgroundColor(0x99040D18);

        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER);
        card.setPadding(dp(20), dp(20), dp(20), dp(20));
        DialogStyle.styleCard(card);
        card.setElevation(dp(8));
        // getIdentifier returns 0 when the drawable does not exist, and the card is then built
        // without a logo.
        int logoRes = activity.getResources().getIdentifier("dratavio_plus_horizontal_logo",
                "drawable", activity.getPackageName());
        if (logoRes != 0) {
            ImageView logo = new ImageView(activity);
            logo.setImageResource(logoRes);
            logo.setAdjustViewBounds(true);
            logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            logo.setContentDescription("DrataVio");
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, dp(64));
            lp.bottomMargin = dp(12);
            card.addView(logo, lp);
        }

        indicator = new ActivityIndicator(activity, 0xFF2879BA);
        card.addView(indicator, new LinearLayout.LayoutParams(dp(112), dp(112)));

        // The card is 320dp wide, capped at the screen width less 40dp and floored at 180dp. For
        // example, at density 2 on a 600px screen, min(640, 520) = 520 and max(360, 520) = 520 px.
        int width = Math.min(dp(320), activity.getResources().getDisplayMetrics().widthPixels - dp(40));
        FrameLayout.LayoutParams cardParams =
                new FrameLayout.LayoutParams(Math.max(dp(180), width), -2, Gravity.CENTER);
        backdrop.addView(card, cardParams);
        dialog.setContentView(backdrop);

        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams params = window.getAttributes();
            params.dimAmount = 0.48f;
            window.setAttributes(params);
        }
    }

    void show() {
        // Showing is skipped once the activity is finishing or destroyed, because its window can
        // no longer host the dialog.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        // The indicator is reset with -1 on every show; setPercent never sends this value because
        // it clamps.
        indicator.update(-1, true);
        if (!dialog.isShowing()) dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            // Keep the progress surface screen-wide after every show.
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT);
        }
    }

    void setPercent(int value) {
        // Clamps to 0..100, so 150 becomes 100 and -5 becomes 0.
        indicator.update(Math.max(0, Math.min(100, value)), true);
    }

    void dismiss() {
        indicator.stop();
        if (dialog.isShowing()) dialog.dismiss();
    }

    private int dp(float value) {
        // Rounds to the nearest pixel: 20dp at density 2.75 gives 55 + 0.5 = 55.5, truncated to
        // 55.
        return (int) (value * activity.getResources().getDisplayMetrics().density + 0.5f);
    }
}
