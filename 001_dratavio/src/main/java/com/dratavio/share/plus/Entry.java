/*
 * Adds an entry button that opens ShareActivity to the host activity's home screen. attach runs
 * the same pass on the next frame and again after 250 ms, so a layout built late is still found,
 * and a repeated pass finds the tagged button and updates it instead of adding another. The pass
 * expects the content root to be a LinearLayout holding a ScrollView whose child LinearLayout is
 * the column; any other shape is left alone. Off the home column the button is removed, and on it
 * the error details button is kept last.
 */
package com.dratavio.share.plus;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.Arrays;

public final class Entry {
    public static void attach(Activity activity) {
        activity.getWindow().getDecorView().post(() -> attachReady(activity));
        activity.getWindow().getDecorView().postDelayed(() -> attachReady(activity), 250L);
    }

    private static void attachReady(Activity activity) {
        // Any RuntimeException abandons this pass silently; the other scheduled pass may still
        // succeed.
        try {
            DeviceRecovery.resume(activity);
            ViewGroup content = activity.findViewById(android.R.id.content);
        if (content == null || content.getChildCount() == 0) {
            return;
        }
        View rootView = content.getChildAt(0);
        if (!(rootView instanceof LinearLayout)) {
            return;
        }
        LinearLayout root = (LinearLayout) rootView;
        com.dratavio.share.plus.UiIcons.decorate(root);
        LinearLayout column = null;
        // If several ScrollViews qualify, the last one wins.
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof ScrollView) {
                View scrollChild = ((ScrollView) root.getChildAt(i)).getChildAt(0);
                if (scrollChild instanceof LinearLayout) {
                    column = (LinearLayout) scrollChild;
                }
            }
        }
        if (column == null) {
            return;
        }
        // Searched from the root, so the button is found wherever an earlier pass placed it.
        View existing = root.findViewWithTag("dratavio-share-entry");
        // On a non-home screen the entry button is taken out and DeviceRecovery.decorate is not
        // applied.
        if (!isHome(column)) {
            if (existing != null && existing.getParent() instanceof ViewGroup) {
                ((ViewGroup) existing.getParent()).removeView(existing);
            }
            return;
        }
        DeviceRecovery.decorate(activity, column);
        if (existing != null) {
            if (existing instanceof Button) {
                ((Button) existing).setText(Compatibility.title(activity));
            }
            // Title and visibility are recomputed on every pass; GONE collapses the button
            // whenever Compatibility reports not installed.
            existing.setVisibility(Compatibility.check(activity).installed ? View.VISIBLE : View.GONE);
            errorDetailsLast(column);
            return;
        }
        Button button = new Button(activity);
        button.setTag("dratavio-share-entry");
        button.setText(Compatibility.title(activity));
        DrataVioStyle.button(button, false);
        button.setVisibility(Compatibility.check(activity).installed ? View.VISIBLE : View.GONE);
        com.dratavio.share.plus.UiIcons.exchange(button);
        PageTransitions.setClick(button, v -> {
            // Compatibility is checked again at click time, since it may have changed after the
            // button was shown.
            if (!Compatibility.require(activity)) {
                return;
            }
            Intent intent = new Intent(activity, ShareActivity.class);
            PageTransitions.start(activity, intent);
        });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                DrataVioStyle.dp(activity, Math.min(440, activity.getResources().getConfiguration().screenWidthDp - 48)),
                ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_HORIZONTAL;
            params.topMargin = DrataVioStyle.dp(activity, 10);
            column.addView(button, params);
            // Runs after adding so the new button ends up above the error details button.
            errorDetailsLast(column);
        } catch (RuntimeException ignored) {
        }
    }

    // The home column is recognised by its language choice button.
    private static boolean isHome(LinearLayout column) {
        // Compares the exact runtime class name, so a subclass of that button is not recognised.
        for (int i = 0; i < column.getChildCount(); i++) {
            if ("com.dratavio.plus.ui.LanguageChoiceButton".equals(
                column.getChildAt(i).getClass().getName())) {
                return true;
            }
        }
        return false;
    }

    // Moves the error details button to the end of the home column.
    private static void errorDetailsLast(LinearLayout column) {
        // The details button is found by its label in any of four languages, and the last match
        // wins; nothing moves unless the column is home and the button is not already last.
        boolean home = false;
        View details = null;
        for (int i = 0; i < column.getChildCount(); i++) {
            View child = column.getChildAt(i);
            home |= "com.dratavio.plus.ui.LanguageChoiceButton".equals(child.getClass().getName());
            if (child instanceof Button) {
                CharSequence label = ((Button) child).getText();
                if (Arrays.asList("Подробности ошибки", "Подробиці помилки",
                    "Szczegóły błędu", "Error details").contains(label.toString())) {
                    details = child;
                }
            }
        }
        if (!home || details == null || column.indexOfChild(details) == column.getChildCount() - 1) {
            return;
        }
        ViewGroup.LayoutParams params = details.getLayoutParams();
        column.removeView(details);
        // Re-added with its own layout params so its size and margins are unchanged at the new
        // position.
        column.addView(details, params);
    }
}
