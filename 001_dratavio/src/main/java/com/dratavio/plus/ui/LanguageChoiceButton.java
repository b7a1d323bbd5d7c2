/*
 * Swaps an existing button for a custom-drawn language row. The new row keeps the original's slot,
 * layout parameters and enabled state, and forwards its clicks to the original. The constructor
 * sets the look, install performs the swap in the parent, and onDraw lays out the text. onDraw
 * splits the label at its first colon into a left key and a right-aligned value, shortening each
 * to fit.
 */
package com.dratavio.plus.ui;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.Button;

import com.dratavio.share.plus.PageTransitions;
import com.dratavio.share.plus.UiIcons;

public final class LanguageChoiceButton extends Button {
    private LanguageChoiceButton(Activity context, Button source) {
        super(context);
        setTag("dratavio.visual.language");
        setAllCaps(false); setSingleLine(false); setMaxLines(2);
        // The text is kept for the content description, but onDraw never calls super, so only the
        // custom drawing shows it.
        setText(DratavioVisualPolicy.languageRowText(ContactUi.language(context)));
        setContentDescription(getText());
        setTextColor(0xff183b5a); setTextSize(18f);
        setMinHeight(Math.round(56f * getResources().getDisplayMetrics().density)); setMinimumHeight(getMinHeight());
        setPadding(Math.round(12f * getResources().getDisplayMetrics().density), 0, Math.round(12f * getResources().getDisplayMetrics().density), 0);
        GradientDrawable background = new GradientDrawable(); float density = getResources().getDisplayMetrics().density;
        background.setColor(0xffffffff); background.setCornerRadius(18f * density); background.setStroke(Math.max(1, Math.round(density)), 0xff94b5cf);
        setBackground(background); setBackgroundTintList(null); setTypeface(null, Typeface.BOLD); setStateListAnimator(null); setElevation(0f);
        // The enabled state is copied once and not tracked afterwards. Clicks call performClick on
        // the detached source, so its own listener still runs.
        setEnabled(source.isEnabled()); PageTransitions.setClick(this, view -> source.performClick());
    }
    /**
     * Repeat calls are harmless: an already replaced button, or a source whose parent is not a
     * ViewGroup, is returned unchanged. Callers must keep the returned button.
     */
    public static Button install(Activity context, Button source) {
        if (source instanceof LanguageChoiceButton) return source;
        if (!(source.getParent() instanceof ViewGroup)) return source;
        // The index and layout params are captured before removal so the replacement lands in the
        // same slot.
        ViewGroup parent = (ViewGroup) source.getParent(); int index = parent.indexOfChild(source);
        ViewGroup.LayoutParams layout = source.getLayoutParams(); LanguageChoiceButton replacement = new LanguageChoiceButton(context, source);
        parent.removeView(source); parent.addView(replacement, index, layout); return replacement;
    }
    @Override protected void onDraw(Canvas canvas) {
        UiIcons.drawLanguage(this, canvas); String label = getText().toString();
        // "Language: English" gives key "Language" and value "English". A label with no colon
        // becomes all key, with an empty value and zero separator width.
        int separator = label.indexOf(':'); String key = separator < 0 ? label : label.substring(0, separator).trim();
        String value = separator < 0 ? "" : label.substring(separator + 1).trim();
        float density = getResources().getDisplayMetrics().density;
        float scale = getResources().getDisplayMetrics().scaledDensity;
        TextPaint keyPaint = new TextPaint(getPaint()); keyPaint.setTextSize(20f * scale);
        keyPaint.setColor(getCurrentTextColor());
        keyPaint.setTextAlign(Paint.Align.LEFT);
        TextPaint valuePaint = new TextPaint(getPaint()); valuePaint.setTextSize(18f * scale);
        valuePaint.setColor(isEnabled() ? 0xff2271b1 : 0xff71889b); valuePaint.setTextAlign(Paint.Align.LEFT);
        Paint.FontMetrics keyMetrics = keyPaint.getFontMetrics(), valueMetrics = valuePaint.getFontMetrics();
        float top = Math.min(keyMetrics.ascent, valueMetrics.ascent), bottom = Math.max(keyMetrics.descent, valueMetrics.descent);
        // top is negative (the ascent), so this baseline centers the combined ascent-to-descent
        // span vertically.
        float baseline = (getHeight() - top - bottom) / 2f, left = UiIcons.languageLeft(this), right = getWidth() - getPaddingRight();
        float gap = 16f * density, colon = 6f * density, separatorWidth = separator < 0 ? 0f : keyPaint.measureText(":") + colon;
        float preferredValue = valuePaint.measureText(value); float available = right - left;
        // The value is capped at 48% of the width. With 300 available and a 200-wide value, the
        // value gets 144, and the key gets what remains after the gap and separator.
        float valueWidth = Math.min(preferredValue, Math.max(0f, available * 0.48f));
        float keyWidth = Math.max(0f, available - valueWidth - gap - separatorWidth);
        String keyText = TextUtils.ellipsize(key, keyPaint, keyWidth, TextUtils.TruncateAt.END).toString();
        float usedKeyWidth = keyPaint.measureText(keyText);
        // The value is shortened again against the width actually left after the measured key, so
        // a short key frees room for a longer value.
        String valueText = TextUtils.ellipsize(value, valuePaint,
                Math.max(0f, available - usedKeyWidth - separatorWidth - gap), TextUtils.TruncateAt.END).toString();
        float afterKey = left + usedKeyWidth;
        valueWidth = valuePaint.measureText(valueText); float valueX = right - valueWidth;
        canvas.drawText(keyText, left, baseline, keyPaint); if (separator >= 0) canvas.drawText(":", afterKey + colon, baseline, keyPaint);
        canvas.drawText(valueText, valueX, baseline, valuePaint);
    }
}
