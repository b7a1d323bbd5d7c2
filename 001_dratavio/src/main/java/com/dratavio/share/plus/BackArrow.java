/*
 * Strokes a left-pointing arrow, a horizontal shaft plus a chevron, in a 24-unit design box that
 * is scaled uniformly to the smaller side of the bounds and centered in them.
 */
package com.dratavio.share.plus;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/** Vector back arrow glyph. */
final class BackArrow extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    BackArrow() {
        paint.setColor(0xFF173A57);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    @Override public void draw(Canvas c) {
        Rect b = getBounds();
        // For bounds of 48×36, s is 1.5, so the 36×36 arrow box sits centered with 6 px free on
        // the left and right.
        float s = Math.min(b.width(), b.height()) / 24f;
        // Save and restore keep the translate and scale from leaking to later drawing on this
        // canvas.
        int n = c.save();
        c.translate(b.exactCenterX() - 12 * s, b.exactCenterY() - 12 * s);
        c.scale(s, s);
        // Stroke width is in design units, so it scales with s along with the path.
        paint.setStrokeWidth(2.8f);
        Path p = new Path();
        p.moveTo(20, 12);
        p.lineTo(4, 12);
        p.moveTo(11, 5);
        p.lineTo(4, 12);
        p.lineTo(11, 19);
        c.drawPath(p, paint);
        c.restoreToCount(n);
    }

    @Override public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
        invalidateSelf();
    }

    @Override public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override public int getIntrinsicWidth() { return 24; }

    @Override public int getIntrinsicHeight() { return 24; }
}
