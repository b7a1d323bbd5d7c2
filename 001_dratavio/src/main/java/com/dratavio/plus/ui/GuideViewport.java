/*
 * Tracks where the guide page sits on screen. x and y are the screen offset of the page's top-left
 * corner, scale is screen pixels per page unit, and zoom is a factor on top of the fitted scale,
 * kept between 1 and 3. reset fits the page first, and every later move ends in clamp.
 */
package com.dratavio.plus.ui;

/** Page-to-screen transform for the guide image; centers/clamps and preserves zoom across resizes. */
public final class GuideViewport {
    public float scale = 1f;
    public float x;
    public float y;
    public float pageWidth;
    public float pageHeight;
    private float maxWidth;
    public float zoom = 1f;
    public float viewWidth;
    public float viewHeight;

    /**
     * Fits the page to the smaller of the viewport width and maxContentWidth. Example: a view 1000
     * wide, a max of 800 and a page 400 wide give scale 2 and x of 100.
     */
    public void reset(float viewportWidth, float viewportHeight, float width, float height, float maxContentWidth) {
        viewWidth = Math.max(1f, viewportWidth);
        viewHeight = Math.max(1f, viewportHeight);
        pageWidth = Math.max(1f, width);
        pageHeight = Math.max(1f, height);
        maxWidth = Math.max(1f, maxContentWidth);
        zoom = 1f;
        float visibleWidth = Math.min(viewWidth, maxWidth);
        scale = visibleWidth / pageWidth;
        x = (viewWidth - pageWidth * scale) / 2f;
        y = 0f;
        clamp();
    }

    public void pan(float deltaX, float deltaY) {
        x += deltaX;
        y += deltaY;
        clamp();
    }

    public void restore(float savedZoom, float focusXRatio, float focusYRatio) {
        zoom = Math.max(1f, Math.min(3f, savedZoom));
        float visibleWidth = Math.min(viewWidth, maxWidth);
        scale = visibleWidth / pageWidth * zoom;
        x = viewWidth / 2f - focusXRatio * pageWidth * scale;
        y = -focusYRatio * pageHeight * scale;
        clamp();
    }

    /**
     * The focus ratios must be read before reset, because reset overwrites viewWidth and scale.
     * The page point at the top centre is then put back there at the old zoom.
     */
    public void resize(float viewportWidth, float viewportHeight, float maxContentWidth) {
        float savedZoom = zoom;
        float focusXRatio = pageX(viewWidth / 2f) / pageWidth;
        float focusYRatio = pageY(0f) / pageHeight;
        reset(viewportWidth, viewportHeight, pageWidth, pageHeight, maxContentWidth);
        restore(savedZoom, focusXRatio, focusYRatio);
    }

    public void zoomBy(float factor, float focusX, float focusY) {
        if (Float.isNaN(factor) || Float.isInfinite(factor) || factor <= 0f) return;
        float nextZoom = Math.max(1f, Math.min(3f, zoom * factor));
        // applied is the step actually taken after the limit. Example: zoom 2.5 with factor 2 caps
        // at 3, so applied is 1.2, and the page point under the focus stays put.
        float applied = nextZoom / zoom;
        x = focusX - (focusX - x) * applied;
        y = focusY - (focusY - y) * applied;
        scale *= applied;
        zoom = nextZoom;
        clamp();
    }

    public void clamp() {
        float w = pageWidth * scale;
        float h = pageHeight * scale;
        // A page narrower than the view is centred, and one shorter than the view is pinned to the
        // top. Otherwise the offset stays between viewWidth - w and 0, so no gap shows at either
        // edge.
        x = w <= viewWidth ? (viewWidth - w) / 2f : Math.max(viewWidth - w, Math.min(0f, x));
        y = h <= viewHeight ? 0f : Math.max(viewHeight - h, Math.min(0f, y));
    }
    public float pageX(float screenX) { return (screenX - x) / scale; }
    public float pageY(float screenY) { return (screenY - y) / scale; }
    public float minX() { return Math.min(0f, viewWidth - pageWidth * scale); }
    public float minY() { return Math.min(0f, viewHeight - pageHeight * scale); }
}
