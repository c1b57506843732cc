/*
 * Mutable integer rectangle used for dirty-region bookkeeping, with point and overlap tests that
 * count shared edges, clamping to a clip box and growing to a bounding box.
 */
package de.dordalix.en.mylittlefarm;

public final class Rect2 {
    int x;
    int y;
    int width;
    int height;

    static boolean containsPoint(int rx, int ry, int rw, int rh, int px, int py) {
        // Edges are inclusive: the rect 0, 0, 10, 10 contains the point 10, 10.
        return px >= rx && py >= ry && px <= rx + rw && py <= ry + rh;
    }

    final void set(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    final boolean intersects(Rect2 other) {
        return overlaps(other.x, other.y, other.width, other.height);
    }

    final void clipTo(int clipX, int clipY, int clipWidth, int clipHeight) {
        int clipRight = clipX + clipWidth;
        int clipBottom = clipY + clipHeight;
        int left = x;
        int top = y;
        int right = x + width;
        int bottom = y + height;

        // Each edge is clamped into the clip box, so a rect wholly outside ends as zero size on
        // the clip edge: x 50 width 10 clipped to 0..40 gives x 40 width 0.
        left = left < clipX ? clipX : (left > clipRight ? clipRight : left);
        top = top < clipY ? clipY : (top > clipBottom ? clipBottom : top);

        if (right > clipRight) right = clipRight;
        if (right < left) right = left;

        if (bottom > clipBottom) bottom = clipBottom;
        if (bottom < top) bottom = top;

        x = left;
        y = top;
        width = right - left;
        height = bottom - top;
    }

    /**
     * Grows to the smallest box holding both rects, which may cover area in neither.
     */
    final void unionWith(Rect2 other) {
        int otherLeft = other.x;
        int otherTop = other.y;
        int otherRight = other.x + other.width;
        int otherBottom = other.y + other.height;

        int left = x;
        int top = y;
        int right = x + width;
        int bottom = y + height;

        int minLeft = Math.min(left, otherLeft);
        int minTop = Math.min(top, otherTop);
        int maxRight = Math.max(right, otherRight);
        int maxBottom = Math.max(bottom, otherBottom);

        x = minLeft;
        y = minTop;
        width = maxRight - minLeft;
        height = maxBottom - minTop;
    }

    final boolean overlaps(int otherX, int otherY, int otherWidth, int otherHeight) {
        int left = x;
        int top = y;
        int right = x + width;
        int bottom = y + height;

        // Touching counts as overlap: 0, 0, 10, 10 and 10, 0, 5, 5 share only the line x 10 yet
        // overlap, so adjacent dirty regions get merged.
        return otherX <= right && otherX + otherWidth >= left && otherY <= bottom && otherY + otherHeight >= top;
    }
}
