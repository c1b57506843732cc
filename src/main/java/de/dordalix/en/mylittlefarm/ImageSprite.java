/*
 * A widget that shows either a whole bitmap or one frame of an ImageSheet. Bitmap sprites draw the
 * bitmap at its own size, or after setTint draw a cached ARGB pixel copy with scaled alpha. Sheet
 * sprites reapply their frame index and offset to the sheet on every draw. They then draw the
 * frame once when the widget matches its size, or tile it across the clipped area when it does
 * not. Every draw narrows the clip to the widget and restores it afterwards.
 */
package de.dordalix.en.mylittlefarm;

import android.graphics.Bitmap;

public final class ImageSprite extends Widget {
    ImageSheet sheet;
    int frameIndex;
    private int frameOffset;
    private int[] pixels;
    private Bitmap bitmap;
    /**
     * Alpha in percent; 100 is the untinted value and setTint stores the last one applied.
     */
    int alpha;

    public ImageSprite(Bitmap bmp) {
        alpha = 100;
        this.bitmap = bmp;
        width = bmp.getWidth();
        height = bmp.getHeight();
    }

    public ImageSprite(ImageSheet sheet) {
        this(sheet, 0, 0, sheet.getFrameWidth(), sheet.getFrameHeight());
    }

    /**
     * The frame and offset are written to the sheet before the size is read, so width and height
     * come from that frame.
     */
    public ImageSprite(ImageSheet sheet, int frame, int offset) {
        alpha = 100;
        this.sheet = sheet;
        sheet.setFrame(frame);
        sheet.frameOffset = offset;
        frameIndex = frame;
        frameOffset = offset;
        width = sheet.getFrameWidth();
        height = sheet.getFrameHeight();
    }

    /**
     * Takes the size as given without touching the sheet; when it differs from the frame size,
     * draw tiles the frame, as MenuScreen's screen-sized background does.
     */
    public ImageSprite(ImageSheet sheet, int frame, int offset, int w, int h) {
        alpha = 100;
        this.sheet = sheet;
        frameIndex = frame;
        frameOffset = offset;
        width = w;
        height = h;
    }

    @Override
    final void setWidth(int newWidth) {
        invalidate();
        width = newWidth;
        invalidate();
    }

    /**
     * With adjustSize, resizes the widget to the frame's size; either way it repaints both the old
     * and the new area.
     */
    final void setFrameOffset(int offset, boolean adjustSize) {
        invalidate();
        sheet.setFrame(frameIndex);
        sheet.frameOffset = offset;
        if (adjustSize) {
            width = sheet.getFrameWidth();
            height = sheet.getFrameHeight();
        }
        frameOffset = offset;
        invalidate();
    }

    @Override
    public final void draw(CanvasRenderer g) {
        int savedClipX = g.clipBounds.left;
        int savedClipY = g.clipBounds.top;
        int savedClipW = g.getWidth();
        int savedClipH = g.getHeight();

        g.intersectClip(posX, posY, width, height);

        if (bitmap != null) {
            // pixels stays null until setTint, so an untinted bitmap is drawn straight from the
            // Bitmap with source and destination of equal size, meaning no scaling.
            if (pixels == null) {
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                g.boundsRect.left = 0;
                g.boundsRect.top = 0;
                g.boundsRect.right = width;
                g.boundsRect.bottom = height;
                g.tempRect.left = posX;
                g.tempRect.top = posY;
                g.tempRect.right = posX + width;
                g.tempRect.bottom = posY + height;
                g.canvas.drawBitmap(bitmap, g.boundsRect, g.tempRect, null);
            } else {
                g.canvas.drawBitmap(pixels, 0, width, posX, posY, width, height, true, null);
            }
        } else if (sheet != null) {
            // Frame and offset live on the sheet, so they are reapplied from this sprite's fields
            // before each draw.
            sheet.setFrame(frameIndex);
            sheet.frameOffset = frameOffset;
            int frameW = sheet.getFrameWidth();
            int frameH = sheet.getFrameHeight();

            if (frameW == width && frameH == height) {
                sheet.setPosition(posX, posY);
                sheet.draw(g);
            } else {
                // Tile the frame over the visible part of the widget.
                int startCol = posX + (g.clipBounds.left - posX) / frameW * frameW;
                // startCol above and startRow here begin at the last tile edge at or before the
                // clip's left and top: posX 10, clip left 45, frame width 16 gives 10 + 35 / 16 *
                // 16 = 42, so tiles wholly left of the clip are skipped.
                int startRow = posY + (g.clipBounds.top - posY) / frameH * frameH;
                int endCol = g.clipBounds.left + g.getWidth();
                int endRow = g.clipBounds.top + g.getHeight();

                for (int row = startRow; row < endRow; row += frameH) {
                    for (int col = startCol; col < endCol; col += frameW) {
                        sheet.setPosition(col, row);
                        sheet.draw(g);
                    }
                }
            }
        }

        // Restores the clip saved above so intersectClip's narrowing does not carry over to the
        // next draw on this renderer.
        g.setClipRect(savedClipX, savedClipY, savedClipW, savedClipH);
    }

    @Override
    final void setHeight(int newHeight) {
        invalidate();
        height = newHeight;
        invalidate();
    }

    /**
     * Changes only which frame draw uses; width and height stay as they were.
     */
    final void setFrameIndex(int idx) {
        frameIndex = idx;
        invalidate();
    }

    @Override
    final void release() {
        super.release();
        bitmap = null;
        sheet = null;
        pixels = null;
    }

    // Scales the alpha of every bitmap pixel by newAlpha percent.
    final void setTint(int newAlpha) {
        if (pixels == null) {
            pixels = new int[width * height];
        }

        // Reading from the untouched bitmap each time keeps tints from compounding: 50 and then 50
        // again leaves alpha at half, not a quarter. This needs a bitmap sprite, and pixels is
        // sized once from the widget size.
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        // 6553600 is 100 << 16, so scale is newAlpha / 100 in 16.16 fixed point; with 50, an alpha
        // of 255 becomes 127 after the final shift.
        int alphaFixed = newAlpha << 16;
        int scale = GameView.fixedDivide(alphaFixed, 6553600);

        for (int i = pixels.length - 1; i >= 0; i--) {
            int c = pixels[i];
            int a = (c >> 24) & 0xFF;
            int newA = GameView.fixedMultiply(scale, a << 16) >> 16;
            // The colour bytes pass through unchanged; only the top byte is replaced.
            int nc = (newA << 24) | ((c & 0xFF0000) >> 16 << 16) | ((c & 0xFF00) >> 8 << 8) | (c & 0xFF);
            pixels[i] = nc;
        }

        alpha = newAlpha;
        invalidate();
    }

    final void setFrameAndOffset(int frame, int offset) {
        frameIndex = frame;
        frameOffset = offset;
        invalidate();
    }

    final int getFrameCount() {
        // A bitmap sprite counts as one frame, so hasNextFrame is false for it at index 0.
        return sheet != null ? sheet.frameCount : 1;
    }

    final boolean hasNextFrame() {
        return frameIndex < getFrameCount() - 1;
    }
}
