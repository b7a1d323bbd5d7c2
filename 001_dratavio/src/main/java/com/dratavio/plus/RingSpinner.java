/*
 * Draws an endless spinner: a full ring in the track color with a 100° round-capped arc circling
 * over it once every 1.4 s, redrawn on every animation frame.
 */
package com.dratavio.plus;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;

/** 环形进度指示：常亮背景环 + 圆滑旋转高亮弧。 */
final class RingSpinner extends View {
  private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint arc = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final RectF box = new RectF();
  /**
   * The rotation phase is measured from this time.
   */
  private final long started = SystemClock.uptimeMillis();

  RingSpinner(Context context, int trackColor, int arcColor, float stroke) {
    super(context);
    for (Paint paint : new Paint[] {track, arc}) {
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(stroke);
    }
    track.setColor(trackColor);
    arc.setColor(arcColor);
    arc.setStrokeCap(Paint.Cap.ROUND);
    setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // Insetting by half the stroke keeps the ring inside the largest square centered in the view.
    float inset = arc.getStrokeWidth() / 2f;
    float size = Math.min(getWidth(), getHeight());
    float x = (getWidth() - size) / 2f;
    float y = (getHeight() - size) / 2f;
    box.set(x + inset, y + inset, x + size - inset, y + size - inset);
    canvas.drawOval(box, track);
    // Elapsed time mod 1400 ms maps to 0..360°; at 350 ms the arc has turned 90°, and the -90
    // offset puts phase zero at the top.
    float sweep = ((SystemClock.uptimeMillis() - started) % 1_400) / 1_400f * 360f;
    canvas.drawArc(box, sweep - 90f, 100f, false, arc);
    postInvalidateOnAnimation();
  }
}
