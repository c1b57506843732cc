/*
 * Horizontal or vertical bar drawn from two overlapping rows of three sprites, plus a ColoredPanel
 * used as a handle. The constructor lays everything out horizontally and then calls
 * setOrientation. setOrientation, setWidth, setHeight and setPosition each finish by re-placing
 * the cells with layoutChildren and resizing the handle with positionHandle. slideState decides
 * whether the handle is pinned to the far end of the bar.
 */
package de.dordalix.en.mylittlefarm;

/**
 * Three-piece bar with a left cap, a stretched middle and a right cap. cells[1] uses frames 0 to 2
 * and cells[0] uses frames 3 to 5 at the same positions. The handle panel spans value/maxValue of
 * the bar length.
 */
public final class SplitButtonBar extends Widget {
    
    private ColoredPanel handle;
    /**
     * Only positionHandle reads these, so after a change the handle keeps its old size until
     * positionHandle runs.
     */
    int maxValue, value;
    private ImageSprite[][] cells;
    /**
     * A value of 1 (horizontal) or 3 (vertical) pins the handle to the far end of the bar; any
     * other value leaves it at the bar's origin.
     */
    private byte slideState;
    private byte orientation = 0;
    
    public SplitButtonBar(int buttonX, int buttonY, ImageSheet sheet, int leftFrameIndex, int leftVertFrameIndex, int middleFrameIndex, int middleVertFrameIndex, int rightFrameIndex, int rightVertFrameIndex, byte orientation, int width, int value, int maxValue, byte startState) {
        this.posX = this.posY = 0;
        
        // The pieces are built horizontally; the end of the constructor turns them to the given
        // orientation and then sets the given start state.
        this.orientation = 0;
        this.maxValue = maxValue;
        this.value = value;
        
        this.cells = new ImageSprite[2][3];
        this.width = width;
        this.height = sheet.getFrameHeight();
        
        // The middle piece gets the width left after the two end caps; for example, a 100-pixel
        // bar with 16-pixel frames gives 68.
        int availWidth = width - sheet.getFrameWidth() - sheet.getFrameWidth();
        
        this.cells[0][0] = new ImageSprite(sheet, 3, 0);
        this.cells[0][1] = new ImageSprite(sheet, 4, 0, availWidth, sheet.getFrameHeight());
        this.cells[0][2] = new ImageSprite(sheet, 5, 0);
        this.cells[1][0] = new ImageSprite(sheet, 0, 0);
        this.cells[1][1] = new ImageSprite(sheet, 1, 0, availWidth, sheet.getFrameHeight());
        this.cells[1][2] = new ImageSprite(sheet, 2, 0);
        
        // The handle starts covering the whole bar; positionHandle sizes it from value and
        // maxValue later.
        this.handle = new ColoredPanel(this.posX, this.posY, this.width, this.height, -1, -1);
        
        // Position each item
        int nextX = buttonX;
        // The cells start at buttonX on row 0; any later setPosition or orientation change
        // re-places them from posX and posY.
        for (int i = 0; i < 3; i++) {
            this.cells[1][i].setPosition(nextX, 0);
            nextX += this.cells[1][i].getWidth();
            
            this.cells[1][i].setParent(this.handle);
            this.cells[0][i].setPosition(this.cells[1][i].getPosX(), this.cells[1][i].getPosY());
        }
        // startState is applied after setOrientation because a change of orientation overwrites
        // slideState with 3 or 0.
        setOrientation(orientation);
        this.slideState = startState;
    }
    
    /**
     * Positions the cells along the current orientation
     */
    private void layoutChildren () {
        // The handle is reset to the bar origin here; positionHandle may then move it to the far
        // end.
        int x = this.posX;
        int y = this.posY;
        
        if (this.orientation == 0) {
            this.handle.setPosition(x, y);
            for (int i = 0; i < 3; i ++) {
                this.cells[1][i].setPosition(x, y);
                x += this.cells[1][i].getWidth();
                this.cells[0][i].setPosition(this.cells[1][i].getPosX(), this.cells[1][i].getPosY());
            }
        } else {
            this.handle.setPosition(x, y);
            for (int i = 0; i < 3; i ++) {
                this.cells[1][i].setPosition(x, y);
                y += this.cells[1][i].getHeight();
                this.cells[0][i].setPosition(this.cells[1][i].getPosX(), this.cells[1][i].getPosY());
            }
        }
    }

    /**
     * Call this to attach everything to display list
     */
    final void attach() {
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 3; j++) {
                if (this.cells[i][j] != null) {
                    GameView.stage.addWidget(this.cells[i][j]);
                }
            }
        }
        positionHandle();
    }

    /**
     * Switches the bar between horizontal and vertical orientation.
     * @param orientation 0 for horizontal, 1 for vertical
     */
    final void setOrientation(byte orientation) {
        // Width and height swap on a change, so a 100x16 bar becomes 16x100; the same orientation
        // does nothing.
        if (this.orientation != orientation) {
            invalidate();
            // Set proper frame indices as well as width/height
            if (this.orientation == 0) {
                int _w = this.height;
                this.height = this.width;
                this.width = _w;
                
                for (int j = 0; j < 3; j++) {
                    // Turning vertical shifts all six cells by frame offset 5, and turning back
                    // resets them to offset 0.
                    this.cells[0][j].setFrameOffset(5, true);
                    this.cells[1][j].setFrameOffset(5, true);
                }
                // Each change of orientation resets slideState to the pinned value for vertical or
                // to 0 for horizontal.
                this.slideState = 3;
            } else {
                int _h = this.height;
                this.height = this.width;
                this.width = _h;
                
                for (int j = 0; j < 3; j++) {
                    this.cells[0][j].setFrameOffset(0, true);
                    this.cells[1][j].setFrameOffset(0, true);
                }
                this.slideState = 0;
            }

            // Set colored panel values            
            this.handle.setWidth(this.width);
            this.handle.setHeight(this.height);
            
            this.orientation = orientation;
            layoutChildren();
            positionHandle();
            
            invalidate();
        }
    }
    
    /*****  WIDGET OVERRIDES *******************/
    /**
     * Override to resize the width of bar.
     */
    final void setWidth(int width) {
        // Ignored while the bar is vertical; only the middle pieces stretch, taking the new width
        // minus two cap widths.
        if (this.orientation == 0) {
            invalidate();
            this.width = width;
            width = width - this.cells[0][0].getWidth() * 2;
            this.cells[0][1].setWidth(width);
            this.cells[1][1].setWidth(width);
            layoutChildren();
            positionHandle();
            invalidate();
        }
    }
    
    final void setPosition(int x, int y) {
        super.setPosition(x, y);
        layoutChildren();
        positionHandle();
    }
    
    final void setVisible(boolean flag) {
        // Returning early when nothing changed avoids invalidating without a need; only the six
        // cells are toggled.
        if (this.visible == flag) return;
        this.visible = flag;
        invalidate();
        for (int j = 0; j < 2; j++) {
            for (int i = 0; i < 3; i++) {
                if (this.cells[j][i] != null) {
                    this.cells[j][i].setVisible(this.visible);
                }
            }
        }
    }
    
    /**
     * Override to resize the height of bar.
     */
    final void setHeight(int height) {
        // This is the vertical counterpart of setWidth and is ignored while the bar is horizontal.
        if (this.orientation == 1) {
            invalidate();
            this.height = height;
            height = height - this.cells[0][0].getHeight() * 2;
            this.cells[0][1].setHeight(height);
            this.cells[1][1].setHeight(height);
            layoutChildren();
            positionHandle();
            invalidate();
        }
    }
    
    /**
     * Call this to remove everything from display list
     */
    final void onRemove() {
        for (int j = 0; j < 2; j++) {
            for (int i = 0; i < 3; i++) {
                if (this.cells[j][i] != null) {
                    GameView.stage.removeWidget(this.cells[j][i]);
                }
            }
        }
    }
    
    /**
     * The handle length is value/maxValue of the bar length along the current axis; value 30 of
     * 120 on a 200-pixel bar gives a 50-pixel handle.
     */
    final void positionHandle() {
        if (this.orientation == 0) {
            // (pct * width * 65536) >> 16
            int barSize = GameView.fixedDivide(this.value << 16, this.maxValue << 16);
            int panelWidth = (GameView.fixedMultiply(
                    barSize, 
                    this.width << 16)) >> 16;
            
            this.handle.setWidth(panelWidth);

            // State 1 pins the handle's right edge to the bar's right end; otherwise it stays at
            // the bar start, where layoutChildren left it.
            if (this.slideState == 1) {
                this.handle.setPosition(this.posX + this.width - this.handle.getWidth(), this.posY);
            }
            
        } else {
            int barSize = GameView.fixedDivide(this.value << 16, this.maxValue << 16);
            int panelHeight = (GameView.fixedMultiply(
                    barSize, 
                    this.height << 16)) >> 16;
            
            this.handle.setHeight(panelHeight);

            // State 3 pins the handle's bottom edge to the bar's bottom end.
            if (this.slideState == 3) {
                this.handle.setPosition(this.posX, this.posY + this.height - this.handle.getHeight());
            }            
        }
    }    
}
