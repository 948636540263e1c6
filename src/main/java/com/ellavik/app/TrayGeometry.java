/*
 * Converts CSS-pixel measurements from the web page into device pixels for the native tray, using
 * one scale k from scaleOf. rowPlacement gives the offsets and height of the tray's own page. of
 * places the frame in its parent's coordinates and clamps the visible band into it. Everything is
 * static and stateless: results depend only on the arguments.
 */
package com.ellavik.app;

/**
 * Pure geometry of the stories tray: device px per CSS px, where the frame sits for the slot the
 * web app reports, and how the tray's page is shifted so its row lands in the frame.
 */
final class TrayGeometry {
    /** The frame inside the content view, px: margins, size, the visible band, and whether it shows. */
    final int left, top, width, height, clipTop, clipBottom;
    final boolean shows;

    private TrayGeometry(int left, int top, int width, int height, int clipTop, int clipBottom, boolean shows) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        this.clipTop = clipTop;
        this.clipBottom = clipBottom;
        this.shows = shows;
    }

    /** Device px per CSS px: a view width over the page's viewport width, else the density. */
    static double scaleOf(double widthPx, double vw, double density) {
        // For example, a 1080 px view over a 360 CSS px viewport gives 3.0; when either width is 0
        // or unknown, the density is used.
        return widthPx > 0 && vw > 0 ? widthPx / vw : density;
    }

    /**
     * The row's top and left in tray px, which the tray is shifted up and left by, and the tray
     * height that covers the row and the whole frame below its top.
     */
    static int[] rowPlacement(double rowTop, double rowLeft, double rowHeight, double k, int slotPx) {
        // Top and left round to nearest, while the bottom rounds up to keep the row's last partial
        // pixel. With k 3, rowTop 10.2, rowHeight 20 and slotPx 200: top is 31 and bottom is
        // ceil(90.6) = 91. The height is then max(91, 231) = 231.
        int top = (int) Math.round(rowTop * k);
        int left = (int) Math.round(rowLeft * k);
        int bottom = (int) Math.ceil((rowTop + rowHeight) * k);
        return new int[] {top, left, Math.max(bottom, top + slotPx)};
    }

    /**
     * The frame for a slot at x, y (w by h, CSS px in the app page's viewport) whose visible band
     * runs from clipTop to clipBottom, with the page at pageX, pageY and the frame's parent at
     * parentX, parentY in the window.
     */
    static TrayGeometry of(double x, double y, double w, double h, double clipTop, double clipBottom,
                           boolean visible, double k, int pageX, int pageY, int parentX, int parentY) {
        int width = (int) Math.round(w * k), height = (int) Math.round(h * k);
        // Clip edges are measured from the slot's top and clamped to 0..height, and cb is kept at
        // or above ct. With y 100, h 100, clipTop 90, clipBottom 150 and k 2: height is 200, ct is
        // clamp(-20) = 0, and cb is 100.
        int ct = clamp((int) Math.round((clipTop - y) * k), height);
        int cb = Math.max(ct, clamp((int) Math.round((clipBottom - y) * k), height));
        // Adding the page's window offset and subtracting the parent's makes the margins relative
        // to the parent. The frame shows only if visible, it has area, and its band is non-empty.
        return new TrayGeometry((int) Math.round(pageX - parentX + x * k), (int) Math.round(pageY - parentY + y * k),
            width, height, ct, cb, visible && width > 0 && height > 0 && cb > ct);
    }

    private static int clamp(int v, int max) {
        return Math.max(0, Math.min(v, max));
    }
}
