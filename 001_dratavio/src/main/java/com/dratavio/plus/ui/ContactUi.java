/*
 * Shows a help dialog with three contact entries and opens the chosen one through an intent.
 * helpButton builds a small styled button whose click runs the caller's load action and then calls
 * show, which fills a scrolling list of buttons carrying drawn ContactIcon glyphs. Picking an
 * entry dismisses the list: the second entry first asks for confirmation with a business-hours
 * message, and the others go straight to open. open launches the intent and, when no app can
 * handle it, shows the raw target in a plain dialog instead. language resolves the language for
 * every label and message.
 */
package com.dratavio.plus.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.dratavio.share.plus.PageTransitions;

import java.lang.reflect.Method;
import java.util.Locale;

final class ContactUi {
    /** Reads the app language from Texts via reflection, falling back to the system locale. */
    static String language(Activity activity) {
        try {
            Class<?> texts = activity.getClassLoader().loadClass("com.dratavio.plus.Texts");
            Method method = texts.getDeclaredMethod("language", Context.class);
            method.setAccessible(true);
            return String.valueOf(method.invoke(null, activity));
        } catch (Exception ignored) {
            return Locale.getDefault().getLanguage();
        }
    }

    /** Builds the help button that opens the contact dialog. */
    static Button helpButton(Activity activity, Runnable load) {
        Button help = new Button(activity);
        help.setText("?  " + PurchaseTexts.get(language(activity), "help"));
        help.setAllCaps(false);
        help.setTextSize(12);
        help.setTextColor(0xFF174E78);
        help.setMinHeight(dp(activity, 34));
        help.setMinimumHeight(dp(activity, 34));
        help.setMinWidth(0);
        help.setMinimumWidth(0);
        help.setPadding(dp(activity, 8), 0, dp(activity, 8), 0);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xFFEEF6FC);
        background.setCornerRadius(dp(activity, 8));
        background.setStroke(dp(activity, 1), 0xFF90B5D1);
        help.setBackground(background);
        help.setBackgroundTintList(null);
        // load runs before the dialog is built on every click, and the language is looked up again
        // at that point, so a language change made after the button was created is picked up.
        PageTransitions.setClick(help, view -> {
            load.run();
            show(activity, language(activity), PurchaseTexts.get(language(activity), "help"));
        });
        return help;
    }

    static void show(Activity activity, String language, String title) {
        // The dialog needs a live activity window, so the method returns without showing anything
        // once the activity is finishing or destroyed.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(activity, 16), dp(activity, 8), dp(activity, 16), dp(activity, 8));
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(content);
        // The dialog is created before its buttons so that each button's click handler can capture
        // and dismiss it.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(scroll)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        // actions and targets share one index with the icon kind: the label at i pairs with the
        // target at i and with ContactIcon(i).
        String[] actions = {
                "E-mail\nsupport@mail.example",
                "WhatsApp\n+10 555 010 010",
                "Telegram\nSupportChannel"
        };
        String[] targets = {
                "mailto:support@mail.example",
                "https://wa.me/10555010010",
                "https://t.me/SupportChannel"
        };
        // Sets the display order: entries 1 and 2 come first and entry 0 last, while the index,
        // not the position, still drives the target, icon and behaviour.
        int[] order = {1, 2, 0};
        for (int index : order) {
            Button button = new Button(activity);
            button.setText(actions[index]);
            button.setAllCaps(false);
            button.setTextSize(16);
            button.setTextColor(0xFF173A57);
            button.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            button.setPadding(dp(activity, 12), dp(activity, 10), dp(activity, 12), dp(activity, 10));
            button.setMinHeight(dp(activity, 64));
            button.setMinimumHeight(dp(activity, 64));
            GradientDrawable background = new GradientDrawable();
            background.setColor(0xFFF1F7FC);
            background.setCornerRadius(dp(activity, 12));
            button.setBackground(background);
            button.setBackgroundTintList(null);
            Drawable icon = new ContactIcon(index);
            int size = dp(activity, 32);
            icon.setBounds(0, 0, size, size);
            button.setCompoundDrawables(icon, null, null, null);
            button.setCompoundDrawablePadding(dp(activity, 14));
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, giving full-width buttons stacked with
            // an 8dp gap.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
            params.bottomMargin = dp(activity, 8);
            content.addView(button, params);
            // The list is dismissed first, so it is closed before any follow-up dialog or activity
            // appears.
            PageTransitions.setClick(button, view -> {
                dialog.dismiss();
                if (index == 1) {
                    // OK on the confirmation calls open with the same index and target; Cancel
                    // leaves nothing open.
                    DialogStyle.show(new AlertDialog.Builder(activity)
                            .setTitle("WhatsApp")
                            .setMessage(PurchaseTexts.get(language, "business_hours"))
                            .setNegativeButton(android.R.string.cancel, null)
                            .setPositiveButton(android.R.string.ok, (ignored, clicked) ->
                                    open(activity, title, index, targets[index])));
                } else {
                    open(activity, title, index, targets[index]);
                }
            });
        }
        DialogStyle.showHelp(activity, dialog);
    }

    /**
     * Only index 0 uses ACTION_SENDTO, which suits its mailto target; the other entries use
     * ACTION_VIEW on web links.
     */
    private static void open(Activity activity, String title, int index, String target) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        try {
            Intent intent = new Intent(index == 0 ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW,
                    Uri.parse(target));
            PageTransitions.start(activity, intent);
        } catch (ActivityNotFoundException ignored) {
            DialogStyle.show(new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setMessage(target)
                    .setPositiveButton(android.R.string.ok, null));
        }
    }

    /**
     * Rounds dp to pixels with the activity's density; for example, 34 at density 3 gives 102.
     */
    static int dp(Activity activity, int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Draws the vector glyph for a contact entry on a 32×32 design grid: kind 0 gives an envelope,
     * 2 a folded paper-plane shape, and any other value a speech bubble with a handset, each in
     * white on a coloured circle.
     */
    private static final class ContactIcon extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int kind;

        ContactIcon(int kind) {
            this.kind = kind;
        }

        @Override
        public void draw(Canvas canvas) {
            // Saving and then restoring to the saved count undoes the translate and scale, so
            // later drawing on the same canvas is unaffected.
            int count = canvas.save();
            canvas.translate(getBounds().left, getBounds().top);
            // Scaling by bounds/32 lets every coordinate below stay in the design grid; with the
            // dp(32) bounds set in show at density 2, the factor is 2.
            canvas.scale(getBounds().width() / 32f, getBounds().height() / 32f);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(kind == 1 ? 0xFF168C4B : (kind == 2 ? 0xFF248EC7 : 0xFF2271B1));
            canvas.drawCircle(16, 16, 16, paint);
            paint.setColor(Color.WHITE);
            if (kind == 0) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(1.8f);
                canvas.drawRoundRect(new RectF(6, 9, 26, 23), 2, 2, paint);
                Path mail = new Path();
                mail.moveTo(7, 10);
                mail.lineTo(16, 17);
                mail.lineTo(25, 10);
                canvas.drawPath(mail, paint);
            } else if (kind == 2) {
                Path plane = new Path();
                plane.moveTo(5, 15);
                plane.lineTo(27, 6);
                plane.lineTo(22, 26);
                plane.lineTo(15, 20);
                plane.lineTo(11, 24);
                plane.lineTo(11, 18);
                plane.close();
                canvas.drawPath(plane, paint);
                // The lighter fill is drawn over the white plane to mark its fold.
                paint.setColor(0xFFC1E3F4);
                Path fold = new Path();
                fold.moveTo(11, 18);
                fold.lineTo(23, 10);
                fold.lineTo(15, 20);
                fold.lineTo(11, 24);
                fold.close();
                canvas.drawPath(fold, paint);
            } else {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(1.6f);
                Path bubble = new Path();
                bubble.moveTo(8, 23);
                bubble.lineTo(6, 27);
                bubble.lineTo(12, 25);
                bubble.cubicTo(26, 30, 31, 11, 20, 6);
                bubble.cubicTo(9, 1, 2, 14, 8, 23);
                canvas.drawPath(bubble, paint);
                paint.setStyle(Paint.Style.FILL);
                Path handset = new Path();
                handset.moveTo(11, 9);
                handset.cubicTo(8, 10, 10, 17, 16, 21);
                handset.cubicTo(20, 24, 24, 21, 23, 19);
                handset.lineTo(19, 17);
                handset.lineTo(17, 19);
                handset.cubicTo(14, 17, 13, 15, 13, 14);
                handset.lineTo(15, 12);
                handset.lineTo(13, 9);
                handset.close();
                canvas.drawPath(handset, paint);
            }
            canvas.restoreToCount(count);
        }

        @Override
        public void setAlpha(int alpha) { paint.setAlpha(alpha); invalidateSelf(); }

        @Override
        public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); invalidateSelf(); }

        @Override
        public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
    }
}
