/*
 * Replaces a plain Button in its layout with a custom-drawn copy that shows an icon at the left
 * and up to two centred lines of text: the first in a larger dark paint, the second in a smaller,
 * lighter one. install swaps the views and returns the copy. The private constructor copies the
 * label, description, enabled state and left compound icon from the source and styles the
 * background, while onDraw and drawLine render the icon and text themselves. Clicks on the copy
 * are forwarded to the detached source, so any listener the source already had keeps working.
 */
package com.dratavio.plus.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.dratavio.share.plus.PageTransitions;

/** Кнопка выбора контакта: значок слева и две строки текста (сервис и адрес) по центру. */
final class ContactChoiceButton extends Button {
    /**
     * Holds the source's left compound drawable, or a decoded resource bitmap for the special
     * label prefix; it is null when the source had none, and onDraw then skips the icon.
     */
    private final Drawable icon;
    private final TextPaint servicePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint addressPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Private so instances are made only through install, which also takes the source out of its
     * parent.
     */
    private ContactChoiceButton(Activity activity, Button source) {
        super(activity);
        setText(source.getText());
        // Falls back to the label so accessibility still announces something when the source had
        // no description.
        setContentDescription(source.getContentDescription() != null ?
                source.getContentDescription() : source.getText());
        setAllCaps(false);
        setIncludeFontPadding(false);
        setPadding(0, 0, 0, 0);
        setTextColor(0xFF183B5A);
        setTextSize(17);
        setSingleLine(false);
        setStateListAnimator(null);
        setElevation(0);
        setBackgroundTintList(null);
        setEnabled(source.isEnabled());
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xFFBAD0F0);
        background.setCornerRadius(dp(14));
        background.setStroke(dp(1), 0xFF86A6D1);
        setBackground(background);
        // scaledDensity includes the user's font scale, so both paints follow the system text
        // size, while layout offsets use plain density through dp.
        float scaledDensity = getResources().getDisplayMetrics().scaledDensity;
        servicePaint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        servicePaint.setTextSize(17 * scaledDensity);
        servicePaint.setColor(0xFF183B5A);
        addressPaint.setTypeface(servicePaint.getTypeface());
        addressPaint.setTextSize(15 * scaledDensity);
        addressPaint.setColor(0xFF426782);
        // Keeps room for both text lines at any font scale; at density 2 and scale 1, 40*2+32=112
        // is below dp(64)=128, so 128 px wins.
        setMinHeight(Math.max(dp(64), Math.round(40 * scaledDensity + dp(16))));
        setMinimumHeight(getMinHeight());
        Drawable source_icon = source.getCompoundDrawables()[0];
        // For labels starting with this prefix, a bundled drawable looked up by name replaces the
        // source icon; if the name is not found (id 0) or decoding returns null, the source icon
        // stays.
        if (source.getText().toString().startsWith("WhatsApp")) {
            int iconId = getResources().getIdentifier("dratavio_whatsapp_contact",
                    "drawable", activity.getPackageName());
            if (iconId != 0) {
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeResource(getResources(), iconId, bounds);
                bounds.inSampleSize = 1;
                while (bounds.outWidth / (bounds.inSampleSize * 2) >= dp(64)) bounds.inSampleSize *= 2;
                bounds.inJustDecodeBounds = false;
                // Turns off density scaling so the sampled bitmap is not enlarged again during
                // decoding.
                bounds.inScaled = false;
                Bitmap image = BitmapFactory.decodeResource(getResources(), iconId, bounds);
                if (image != null) source_icon = new BitmapDrawable(getResources(), image);
            }
        }
        icon = source_icon;
        PageTransitions.setClick(this, view -> source.performClick());
    }

    /**
     * Returns the source unchanged when it is already a replacement or has no ViewGroup parent, so
     * repeated calls never wrap it twice.
     */
    static Button install(Activity activity, Button source) {
        if (source instanceof ContactChoiceButton || !(source.getParent() instanceof ViewGroup)) return source;
        ViewGroup parent = (ViewGroup) source.getParent();
        int index = parent.indexOfChild(source);
        ViewGroup.LayoutParams originalLayout = source.getLayoutParams();
        ContactChoiceButton choice = new ContactChoiceButton(activity, source);
        ViewGroup.LayoutParams layout = originalLayout;
        // Only linear-layout params are copied and widened to full width with a 10dp bottom gap;
        // other kinds are reused as they are.
        if (layout instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams linear = new LinearLayout.LayoutParams((LinearLayout.LayoutParams) layout);
            linear.width = LinearLayout.LayoutParams.MATCH_PARENT;
            linear.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            linear.bottomMargin = choice.dp(10);
            layout = linear;
        }
        // The copy is inserted at the source's index, so the on-screen order is kept.
        parent.removeView(source);
        parent.addView(choice, index, layout);
        if (parent instanceof LinearLayout) {
            parent.setPadding(choice.dp(18), choice.dp(8), choice.dp(18), 0);
        }
        return choice;
    }
    /**
     * super.onDraw is not called, so the Button's own text rendering is skipped; the background is
     * still drawn by the view before this method runs.
     */
    @Override protected void onDraw(Canvas canvas) {
        if (icon != null) {
            int size = dp(32);
            int left = dp(12);
            int top = (getHeight() - size) / 2;
            icon.setBounds(left, top, left + size, top + size);
            icon.draw(canvas);
        }
        // A limit of 2 splits only at the first newline, so any later newlines stay inside the
        // second line.
        String[] parts = getText().toString().split("\\n", 2);
        float leftText = dp(56);
        float rightText = getWidth() - dp(12);
        float centre = (leftText + rightText) / 2f;
        float gap = dp(5);
        // The block height is both lines' ascent-to-descent spans plus the gap; centring that
        // block vertically and subtracting the negative ascent gives the first baseline.
        float height = servicePaint.getFontMetrics().descent - servicePaint.getFontMetrics().ascent + gap
                + addressPaint.getFontMetrics().descent - addressPaint.getFontMetrics().ascent;
        float baseline = (getHeight() - height) / 2f - servicePaint.getFontMetrics().ascent;
        drawLine(canvas, parts[0], servicePaint, leftText, rightText, centre, baseline);
        if (parts.length > 1) {
            drawLine(canvas, parts[1], addressPaint, leftText, rightText, centre,
                    baseline + servicePaint.getFontMetrics().descent + gap - addressPaint.getFontMetrics().ascent);
        }
    }
    private void drawLine(Canvas canvas, String text, TextPaint paint, float left, float right,
                          float centre, float baseline) {
        // Text wider than the space between the icon area and the right inset is cut with an
        // ellipsis, then centred on the midpoint of that space.
        CharSequence visible = TextUtils.ellipsize(text, paint, Math.max(0, right - left),
                TextUtils.TruncateAt.END);
        canvas.drawText(visible.toString(), centre - paint.measureText(visible.toString()) / 2f, baseline, paint);
    }

    /**
     * Converts dp to whole pixels by rounding; for example, 14 at density 2.75 gives 38.5, which
     * rounds to 39.
     */
    private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }
}
