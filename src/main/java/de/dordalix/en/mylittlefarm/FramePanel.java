/*
 * Draws a stretchable border from one border sheet: four corners, four edges and an optional fill.
 * The panel's own rectangle (posX, posY, width, height) is the inner area, and corners and edges
 * are placed outside it, so the visible frame is larger by one piece thickness on each side.
 * setPosition, setWidth and setHeight store the new value and then call layoutPieces, which
 * re-places every piece from the current rectangle. attach hands the pieces to the stage in place
 * of the panel, onRemove takes the same set off again, and release drops the references.
 */
package de.dordalix.en.mylittlefarm;

public final class FramePanel extends Widget {
    /**
     * Package-visible because the menu, paged-text and main-screen code in this package read its
     * width as the border thickness for their own layout.
     */
    ImageSprite cornerTopLeft;
    private ImageSprite cornerTopRight;
    private ImageSprite cornerBottomLeft;
    private ImageSprite cornerBottomRight;
    private ImageSprite edgeLeft;
    private ImageSprite edgeRight;
    private ImageSprite edgeTop;
    private ImageSprite edgeBottom;
    private ImageSprite fill;
    ImageSheet sheet;

    public FramePanel() {
        this(true);
    }

    public FramePanel(boolean hasFill) {
        final ImageSheet sprite = GameView.loadSprite(GameView.borderId);
        this.sheet = sprite;
        
        // The panel starts at one sheet frame in each direction; owners resize it later through
        // setWidth and setHeight.
        this.width = sprite.getFrameWidth();
        this.height = sprite.getFrameHeight();

        // Frame indices go around the border clockwise: 0 top-left, 1 top, 2 top-right, 3 right, 4
        // bottom-right, 5 bottom, 6 bottom-left, 7 left, with 8 as the fill.
        this.cornerTopLeft = new ImageSprite(sprite, 0, 0);
        this.cornerTopRight = new ImageSprite(sprite, 2, 0);
        this.cornerBottomLeft = new ImageSprite(sprite, 6, 0);
        this.cornerBottomRight = new ImageSprite(sprite, 4, 0);

        // Edges are built with an explicit size so they can be stretched along their long side;
        // the short side stays one frame thick.
        this.edgeTop = new ImageSprite(sprite, 1, 0, this.width, sprite.getFrameHeight());
        this.edgeBottom = new ImageSprite(sprite, 5, 0, this.width, sprite.getFrameHeight());
        this.edgeLeft = new ImageSprite(sprite, 7, 0, sprite.getFrameWidth(), this.height);
        this.edgeRight = new ImageSprite(sprite, 3, 0, sprite.getFrameWidth(), this.height);
        
        // Without a fill the interior is left undrawn, and every later use of fill checks for
        // null.
        if (hasFill) {
            this.fill = new ImageSprite(sprite, 8, 0, this.width, this.height);
        }        
    }
    
    /**
     * Places each corner diagonally outside the inner rectangle by its own size. For example, with
     * posX 10, posY 20, width 50 and 4x4 corners, top-left goes to (6,16) and top-right to
     * (60,16).
     */
    private void layoutPieces() {
        // Now position pieces
        this.cornerTopLeft.setPosition(this.posX - this.cornerTopLeft.getWidth(), this.posY - this.cornerTopLeft.getHeight());
        this.cornerTopRight.setPosition(this.posX + this.width, this.posY - this.cornerTopRight.getHeight());
        this.cornerBottomLeft.setPosition(this.posX - this.cornerBottomLeft.getWidth(), this.posY + this.height);
        this.cornerBottomRight.setPosition(this.posX + this.width, this.posY + this.height);
        this.edgeTop.setPosition(this.posX, this.posY - this.edgeTop.getHeight());
        this.edgeBottom.setPosition(this.posX, this.posY + this.height);
        this.edgeLeft.setPosition(this.posX - this.edgeLeft.getWidth(), this.posY);
        this.edgeRight.setPosition(this.posX + this.width, this.posY);
        
        if (this.fill != null) {
            this.fill.setPosition(this.posX, this.posY);
            this.fill.setWidth(this.width);
            this.fill.setHeight(this.height);
        }
        
        // Edges are stretched last; only their long side changes, so the positions above, which
        // read their thin side, stay valid.
        this.edgeTop.setWidth(this.width);
        this.edgeBottom.setWidth(this.width);
        this.edgeLeft.setHeight(this.height);
        this.edgeRight.setHeight(this.height);        
        
    }

    ///////////////////////////////////////////////////////////////////////////////
    // Widget overrides
    final void attach() {        
        // Replace in array
        if (this.fill != null) {
            // The stage is given each piece through replaceWidget with this panel as the first
            // argument; onRemove must take off the same set, including the fill only when it
            // exists.
            GameView.stage.replaceWidget(this, this.fill);
        }
        GameView.stage.replaceWidget(this, this.cornerTopLeft);
        GameView.stage.replaceWidget(this, this.cornerTopRight);
        GameView.stage.replaceWidget(this, this.cornerBottomLeft);
        GameView.stage.replaceWidget(this, this.cornerBottomRight);
        GameView.stage.replaceWidget(this, this.edgeLeft);
        GameView.stage.replaceWidget(this, this.edgeRight);
        GameView.stage.replaceWidget(this, this.edgeTop);
        GameView.stage.replaceWidget(this, this.edgeBottom);
    }
    
    /**
     * Width is the inner width; the relayout re-stretches the top and bottom edges and the fill
     * and moves the right-hand corners and edge.
     */
    final void setWidth(int width) {
        this.width = width;
        layoutPieces();
    }
    
    /**
     * All pieces hold absolute positions, so moving the panel re-runs the whole layout.
     */
    final void setPosition(int x, int y) {
        super.setPosition(x, y);
        layoutPieces();
    }
    
    /**
     * Only the pieces are shown or hidden; the panel's own visible flag is not changed here.
     */
    final void setVisible(boolean flag) {
        this.cornerTopLeft.setVisible(flag);
        this.cornerTopRight.setVisible(flag);
        this.cornerBottomLeft.setVisible(flag);
        this.edgeLeft.setVisible(flag);
        this.edgeRight.setVisible(flag);
        this.edgeTop.setVisible(flag);
        this.edgeBottom.setVisible(flag);
        this.cornerBottomRight.setVisible(flag);
        
        if (this.fill != null) {
            this.fill.setVisible(flag);
        }
    }

    final void setHeight(int height) {
        this.height = height;
        layoutPieces();
    }
    
    /**
     * After this every piece reference is null, so any later layout, visibility or onRemove call
     * would throw a NullPointerException.
     */
    final void release() {
        super.release();
        this.cornerTopLeft = null;
        this.cornerTopRight = null;
        this.cornerBottomLeft = null;
        this.cornerBottomRight = null;
        this.edgeLeft = null;
        this.edgeRight = null;
        this.edgeTop = null;
        this.edgeBottom = null;
        this.fill = null;
    }

    /**
     * Removes exactly the set that attach handed to the stage, with the fill guarded the same way.
     */
    final void onRemove() {
        if (this.fill != null) {
            GameView.stage.removeWidget(this.fill);
        }
        GameView.stage.removeWidget(this.cornerTopLeft);
        GameView.stage.removeWidget(this.cornerTopRight);
        GameView.stage.removeWidget(this.cornerBottomLeft);
        GameView.stage.removeWidget(this.cornerBottomRight);
        GameView.stage.removeWidget(this.edgeLeft);
        GameView.stage.removeWidget(this.edgeRight);
        GameView.stage.removeWidget(this.edgeTop);
        GameView.stage.removeWidget(this.edgeBottom);
    }    
}
