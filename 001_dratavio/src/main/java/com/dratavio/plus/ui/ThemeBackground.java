/*
 * Paints a full-bleed background from a fixed colour function. Each channel is a quadratic
 * polynomial in normalised coordinates u (across) and v (down), evaluated once into a cached
 * 256×512 bitmap that draw stretches over the drawable's bounds with bitmap filtering. apply
 * installs the drawable on a view and takes the status and navigation bar colours from the
 * top-centre and bottom-centre of the same function, so the bars match the edges of the texture.
 */
package com.dratavio.plus.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Draws the shipped quadratic colour field as a sampled texture.
 */
public final class ThemeBackground extends Drawable {
    /**
     * Row order matches the terms in colorAt (constant, u, v, uv, u², v²); column order is red,
     * green, blue.
     */
    private static final double[][] C = {
        {210.05926125174082d, 253.41289086398828d, 250.12799918936895d},
        {5.254915021008301d, -23.743782850890085d, 6.432264541228966d},
        {-100.81408384058497d, -26.69702895508859d, 6.979071190220908d},
        {58.1526831396784d, 9.430572575751212d, -3.4490997167382513d},
        {-90.17669898201915d, -17.135126354757d, -4.873833642548965d},
        {-10.136616734734808d, -19.739284675498986d, -4.860417994023303d}
    };

    private static Bitmap texture;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

    public static int colorAt(double u, double v) {
        int[] rgb = new int[3];
        int max = 0;
        for (int i = 0; i < 3; i++) {
            double x = C[0][i] + C[1][i] * u + C[2][i] * v
                    + u * v * C[3][i] + u * u * C[4][i] + v * v * C[5][i];
            // Each channel is rounded and clamped to 0..255 before the desaturation step.
            rgb[i] = (int) Math.max(0, Math.min(255, Math.round(x)));
            max = Math.max(max, rgb[i]);
        }
        // Pulls each channel 5% toward the brightest one, which lowers saturation while keeping
        // the peak: channels 100, 200, 150 become 105, 200, 153.
        for (int i = 0; i < 3; i++) rgb[i] = (int) Math.round(max + (rgb[i] - max) * 0.95d);
        return 0xff000000 | (rgb[0] << 16) | (rgb[1] << 8) | rgb[2];
    }

    /**
     * Built lazily on first draw and shared by all instances; synchronized so concurrent first
     * calls don't build it twice. Dividing x by 255 and y by 511 puts the last column and row
     * exactly at u = 1 and v = 1.
     */
    private static synchronized Bitmap texture() {
        if (texture == null) {
            int[] pixels = new int[256 * 512];
            for (int y = 0; y < 512; ++y) {
                for (int x = 0; x < 256; ++x) pixels[y * 256 + x] = colorAt(x / 255d, y / 511d);
            }
            texture = Bitmap.createBitmap(pixels, 256, 512, Bitmap.Config.ARGB_8888);
        }
        return texture;
    }

    public static void apply(Activity activity, View root) {
        // Reuses an existing ThemeBackground, so repeated calls such as one on every resume don't
        // replace the drawable.
        if (!(root.getBackground() instanceof ThemeBackground)) {
            root.setBackground(new ThemeBackground());
        }
        activity.getWindow().setStatusBarColor(colorAt(.5d, 0d));
        activity.getWindow().setNavigationBarColor(colorAt(.5d, 1d));
    }

    @Override public void draw(Canvas canvas) {
        canvas.drawBitmap(texture(), null, getBounds(), paint);
    }

    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); invalidateSelf(); }
    @Override public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter); invalidateSelf();
    }
    /**
     * Reported opaque because every texture pixel has full alpha.
     */
    @Override public int getOpacity() { return PixelFormat.OPAQUE; }
}
