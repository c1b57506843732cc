/*
 * Holds one bitmap with its cell size and the current frame, position and transform. Callers set
 * the frame, position and frameOffset and then call draw, which copies that cell through a matrix
 * onto the CanvasRenderer's canvas. These settings persist between draws, so a caller that wants
 * no transform sets frameOffset to 0 itself, as the font and the tiles do.
 */
package de.dordalix.en.mylittlefarm;

import android.graphics.Bitmap;

/**
 * A bitmap cut into equal cells, counted row by row. frameOffset is a J2ME Sprite transform: 0
 * none, 1 mirror and rotate 180, 2 mirror, 3 rotate 180, 4 mirror and rotate 270, 5 rotate 90, 6
 * rotate 270, 7 mirror and rotate 90; mirroring comes first and rotations turn clockwise.
 */
public final class ImageSheet {
    private Bitmap bitmap;
    private int cellWidth;
    private int cellHeight;
    private int columns;
    private int frame;
    private int x;
    private int y;
    int frameCount;
    int frameOffset;

    /**
     * The whole bitmap is one frame.
     */
    public ImageSheet(Bitmap bmp) {
        this(bmp, bmp.getWidth(), bmp.getHeight());
    }

    public ImageSheet(Bitmap bmp, int cellWidth, int cellHeight) {
        this.bitmap = bmp;
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
        // max(1, ...) keeps at least one column and one row when the bitmap is smaller than a
        // cell. Example: a 30 by 20 bitmap in 10 by 10 cells has 3 columns and 6 frames.
        this.columns = Math.max(1, bmp.getWidth() / cellWidth);
        this.frameCount = this.columns * Math.max(1, bmp.getHeight() / cellHeight);
    }

    final void setFrame(int index) {
        frame = index;
    }

    final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    final int getWidth() {
        return cellWidth;
    }

    final int getHeight() {
        return cellHeight;
    }

    final int getTileWidth() {
        return cellWidth;
    }

    final int getTileSize() {
        return cellWidth;
    }

    /**
     * Transforms 4 to 7 turn the cell by 90 degrees, so width and height swap.
     */
    final int getFrameWidth() {
        return frameOffset >= 4 ? cellHeight : cellWidth;
    }

    final int getFrameHeight() {
        return frameOffset >= 4 ? cellWidth : cellHeight;
    }

    /**
     * Draws the current frame with its top-left corner at the position, after the transform.
     */
    final void draw(CanvasRenderer g) {
        // Frames run row by row: with 3 columns, frame 4 is column 1, row 1, the cell at 10,10 in
        // 10-pixel cells.
        int cellX = (frame % columns) * cellWidth;
        int cellY = (frame / columns) * cellHeight;
        g.boundsRect.set(cellX, cellY, cellX + cellWidth, cellY + cellHeight);
        g.tempRectF.set(0, 0, cellWidth, cellHeight);
        g.tempMatrix.reset();
        if (frameOffset == 1 || frameOffset == 2 || frameOffset == 4 || frameOffset == 7) {
            g.tempMatrix.postScale(-1, 1);
        }
        switch (frameOffset) {
            case 1:
            case 3:
                g.tempMatrix.postRotate(180);
                break;
            case 5:
            case 7:
                g.tempMatrix.postRotate(90);
                break;
            case 4:
            case 6:
                g.tempMatrix.postRotate(270);
                break;
            default:
                break;
        }
        // mapRect turns the cell rectangle into the place where the mirrored and rotated cell
        // lands around the origin; shifting by minus its top-left puts the drawn cell's top-left
        // exactly at x, y. Example: rotate 90 maps a w by h cell to left -h, top 0, so the shift
        // is x + h.
        g.tempMatrix.mapRect(g.tempRectF);
        g.tempMatrix.postTranslate(x - g.tempRectF.left, y - g.tempRectF.top);
        // mapRect overwrote tempRectF, so it is reset to the untransformed destination that the
        // matrix then moves.
        g.tempRectF.set(0, 0, cellWidth, cellHeight);
        g.canvas.setMatrix(g.tempMatrix);
        g.canvas.drawBitmap(bitmap, g.boundsRect, g.tempRectF, null);
        // The identity matrix is restored so later drawing on the canvas is not transformed.
        g.canvas.setMatrix(g.identityMatrix);
    }
}
