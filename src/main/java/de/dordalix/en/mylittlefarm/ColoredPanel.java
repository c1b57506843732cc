/*
 * A rectangle widget that fills its bounds with one colour and can outline them with another; draw
 * paints the fill first and the outline over it.
 */
package de.dordalix.en.mylittlefarm;

import android.graphics.Paint;

public final class ColoredPanel extends Widget {
    int strokeColor;
    private int fillColor;
    private int padding;

    public ColoredPanel(int x, int y, int width, int height, int color) {
        posX = x;
        posY = y;
        this.width = width;
        this.height = height;
        fillColor = color;
        // draw skips any colour below zero, so -1 here means no outline.
        strokeColor = -1;
        padding = 0;
    }

    public ColoredPanel(int x, int y, int width, int height, int color, int strokeColor) {
        this(x, y, width, height, color);
        this.strokeColor = strokeColor;
    }

    @Override
    final void setWidth(int newWidth) {
        // Invalidating before and after the change repaints both the old and the new extent.
        invalidate();
        width = newWidth;
        invalidate();
    }

    @Override
    public final void draw(CanvasRenderer g) {
        if (fillColor >= 0) {
            g.setColor(fillColor);
            g.fillRect(posX, posY, width, height);
        }

        if (strokeColor >= 0) {
            g.setColor(strokeColor);
            g.paint.setStyle(Paint.Style.STROKE);
            // Right and bottom are one less than the far edges so the outline stays inside the
            // width by height area.
            g.canvas.drawRect(posX, posY, posX + width - 1, posY + height - 1, g.paint);
        }
    }

    @Override
    final void setHeight(int newHeight) {
        invalidate();
        height = newHeight;
        invalidate();
    }
}
