/*
 * Draws a pill-shaped progress bar: a rounded track plus a rounded fill. The fill either shows a
 * fraction (determinate) or, while the value is negative, slides across as an indeterminate
 * segment. setValue normalizes its input and redraws only on a real change. onDraw picks the mode
 * from value and, in indeterminate mode, asks for the next frame itself.
 */
package com.dratavio.plus;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;

final class ThickProgress extends View {
    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF box = new RectF();
    private final RectF part = new RectF();
    private final Path clip = new Path();
    /**
     * The animation phase counts from construction, so the sliding segment starts at the left when
     * the view is created.
     */
    private final long started = SystemClock.uptimeMillis();
    /**
     * -1 means indeterminate, and 0 to 1 is the filled fraction. The view starts out
     * indeterminate.
     */
    private float value = -1;
    ThickProgress(Context ctx, int back, int front) {
        super(ctx);
        track.setColor(back);
        fill.setColor(front);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    void setValue(float next) {
        next = next < 0 ? -1 : Math.min(1, next);
        // Determinate progress never moves backward: 0.6 followed by 0.4 keeps 0.6. Switching to
        // -1 is always accepted, and after -1 any value is taken, which resets that floor.
        if (next >= 0 && value >= 0 && next < value) {
            next = value;
        }
        if (next == value) {
            return;
        }
        value = next;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas c) {
        float width = getWidth();
        float height = getHeight();
        float radius = height / 2f;
        box.set(0, 0, width, height);
        c.drawRoundRect(box, radius, radius, track);
        if (value >= 0) {
            if (value > 0) {
                // The fill is at least as wide as it is tall, so tiny fractions still draw round
                // caps. For example, width 300, height 12 and value 0.01 give 3, raised to 12. A
                // value of 0 draws only the track.
                part.set(0, 0, Math.max(height, width * value), height);
                c.drawRoundRect(part, radius, radius, fill);
            }
            return;
        }
        float phase = (SystemClock.uptimeMillis() - started) % 1800 / 1800f;
        float segment = width * 0.32f;
        // A segment 32% of the width travels from fully off the left edge to fully off the right
        // edge every 1800 ms. For width 100, segment is 32 and start runs from -32 to 100.
        float start = -segment + (width + segment) * phase;
        clip.reset();
        clip.addRoundRect(box, radius, radius, Path.Direction.CW);
        c.save();
        // Clipping to the rounded track trims the partly hidden segment to the track's curved
        // ends. save and restore keep the clip from affecting later drawing.
        c.clipPath(clip);
        part.set(start, 0, start + segment, height);
        c.drawRoundRect(part, radius, radius, fill);
        c.restore();
        // Only indeterminate drawing reaches this line, so the animation stops once a non-negative
        // value is set.
        postInvalidateOnAnimation();
    }
}
