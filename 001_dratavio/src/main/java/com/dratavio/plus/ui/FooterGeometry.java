/*
 * Computes the footer's pixel boundaries from width and density: help at left, version in the
 * middle, regulations after it and a logo at the right edge.
 */
package com.dratavio.plus.ui;

/** Pure footer measurements. */
public final class FooterGeometry {
    public final int height, helpRight, versionLeft, versionRight;
    public final int regLeft, regRight, logoLeft, logoRight, logoTop, logoBottom;

    public FooterGeometry(int totalWidth, float density) {
        height = Math.round(48f * density);
        int gap = Math.round(8f * density), seam = Math.round(4f * density);
        int logo = Math.round(34f * density);
        int third = Math.round(totalWidth / 3f);
        int minSide = Math.round(94f * density);
        // A third of the width, at least 94dp, capped at half of width minus height. Width 1080 at
        // density 3: side 360, version 360 to 720, regulations 732 to 954, logo 978 to 1080.
        int side = Math.min(Math.max(third, minSide), (totalWidth - height) / 2);
        helpRight = side - gap;
        versionLeft = side;
        versionRight = totalWidth - side;
        regLeft = versionRight + seam;
        logoRight = totalWidth;
        logoLeft = logoRight - logo;
        regRight = logoLeft - gap;
        logoTop = (height - logo) / 2;
        logoBottom = logoTop + logo;
    }
}
