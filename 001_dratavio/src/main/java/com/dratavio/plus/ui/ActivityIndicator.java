/*
 * Circular activity indicator. It draws a pale full ring, an accent arc of 92°, and inside it
 * either a locale-formatted percentage or three dots. update stores the values and redraws only on
 * a change. While running, with animators enabled and the view shown, each onDraw schedules the
 * next frame, so the arc turns once every 1600 ms and the dots pulse. stop or detaching freezes
 * the arc at the top.
 */
package com.dratavio.plus.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.View;

import java.text.NumberFormat;
import java.util.Locale;

final class ActivityIndicator extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ring = new RectF();
    private final int accent;
    /**
     * Any negative value means no known percentage, and dots are drawn instead of text.
     */
    private int percent = -1;
    private boolean running;

    ActivityIndicator(Context context, int accent) {
        super(context);
        this.accent = accent;
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    void update(int percent, boolean running) {
        if (this.percent == percent && this.running == running) return;
        this.percent = percent;
        this.running = running;
        invalidate();
    }

    void stop() {
        running = false;
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        float size = Math.min(getWidth(), getHeight());
        float stroke = 7f * density;
        float cx = getWidth() * 0.5f;
        float cy = getHeight() * 0.5f;
        // Leaves room for the stroke plus a 3dp margin inside the smaller side, clamped at 0 for
        // very small views.
        float radius = Math.max(0f, size * 0.5f - stroke - 3f * density);
        ring.set(cx - radius, cy - radius, cx + radius, cy + radius);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(0xFFDCE8F2);
        paint.setAlpha(255);
        canvas.drawOval(ring, paint);

        boolean animate = running && ValueAnimator.areAnimatorsEnabled() && isShown();
        long period = 1600L;
        // E.g. uptime % 1600 = 400 gives a start of 90°; when static, -90° puts the arc at twelve
        // o'clock.
        float start = animate ? (SystemClock.uptimeMillis() % period) * 360f / period : -90f;
        paint.setColor(accent);
        canvas.drawArc(ring, start, 92f, false, paint);
        paint.setStyle(Paint.Style.FILL);
        if (percent >= 0) {
            paint.setTextSize(22f * density);
            paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
            paint.setTextAlign(Paint.Align.CENTER);
            Locale locale = getResources().getConfiguration().getLocales().get(0);
            // The value is divided by 100 because the percent formatter multiplies by 100, e.g. 42
            // → 0.42 → "42%" in locale style.
            String text = NumberFormat.getPercentInstance(locale).format(percent / 100.0);
            // Shifting the baseline by half of ascent plus descent centres the glyphs vertically
            // on cy.
            canvas.drawText(text, cx, cy - (paint.ascent() + paint.descent()) * 0.5f, paint);
        } else {
            for (int index = 0; index < 3; index++) {
                float phase = animate ? (float) (0.5 + 0.5 * Math.sin(
                        SystemClock.uptimeMillis() / 220.0 - index)) : 1f;
                paint.setAlpha((int) (110f + 145f * phase));
                canvas.drawCircle(cx + (index - 1) * 8f * density, cy, 2.5f * density, paint);
            }
            paint.setAlpha(255);
        }
        // Redraws keep themselves going only while animate holds, so the loop ends on its own once
        // stopped, hidden or detached.
        if (animate) postInvalidateOnAnimation();
    }

    @Override protected void onDetachedFromWindow() {
        running = false;
        super.onDetachedFromWindow();
    }
}
