/*
 * Fills its box one 1-pixel line at a time, interpolating each of the low three colour bytes
 * linearly from fromColor to toColor; the top byte of every colour it sets is 0.
 */
package de.dordalix.en.mylittlefarm;

/**
 * A box filled with a gradient from the first colour to the second: top to bottom for direction
 * 0, left to right otherwise.
 */
public final class GradientBar extends Widget {
    private int fromColor;
    private int toColor;
    private byte direction;

    public GradientBar(int x, int y, int width, int height, int fromColor, int toColor, byte direction) {
        posX = x;
        posY = y;
        this.width = width;
        this.height = height;
        this.fromColor = fromColor;
        this.toColor = toColor;
        this.direction = direction;
    }

    @Override
    final void draw(CanvasRenderer g) {
        int steps = direction == 0 ? height : width;
        for (int i = 0; i < steps; i++) {
            int color = 0;
            for (int shift = 0; shift <= 16; shift += 8) {
                int from = (fromColor >> shift) & 0xFF;
                int to = (toColor >> shift) & 0xFF;
                // Example: over 3 lines from 0x00 to 0xFF a channel gives 0, 127 and 255; max(1,
                // steps - 1) keeps a 1-line bar from dividing by zero, and a 0-line bar draws
                // nothing.
                color |= (from + (to - from) * i / Math.max(1, steps - 1)) << shift;
            }
            g.setColor(color);
            if (direction == 0) {
                g.fillRect(posX, posY + i, width, 1);
            } else {
                g.fillRect(posX + i, posY, 1, height);
            }
        }
    }
}
