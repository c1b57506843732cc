/*
 * Shows a long string word-wrapped to the available width and split into pages of whole lines. The
 * string is framed by a FramePanel, with previous and next arrow sprites on either side and an
 * optional label above that shows title text and "page/count". layout derives the box from the
 * screen size, wraps the text, and computes linesPerPage and pageCount; if the text fits, it
 * shrinks the box to its content and centres it vertically. draw renders only the current page's
 * lines, and onLeft and onRight move pageIndex within 0 to pageCount-1 and refresh the arrows and
 * the label.
 */
package de.dordalix.en.mylittlefarm;

import java.util.Vector;

public final class PagedTextList extends Widget {
    private int pageIndex = 0;
    /**
     * Wrapped lines of text, rebuilt by each layout call; draw indexes into this.
     */
    private Vector lines;
    private int align;
    /**
     * Both are zero until layout runs, and every layout recomputes them from the wrapped line
     * count.
     */
    private int linesPerPage, pageCount;
    private int contentHeight;
    private short titleTextId = -1;
    private String text;
    /**
     * A single rectangle reused for each line row during draw, so drawing allocates nothing per
     * line.
     */
    private Rect2 hitRect;
    
    private FramePanel frame;
    private MovingSprite prevButton, nextButton;
    private TextLabel pageLabel;
    
	/**
	 * A titleTextId of 0 or more is the text id used as the title prefix; a negative value means no
	 * title.
	 */
	public PagedTextList(String text, int align, int titleTextId) {
	    this.text = text;
	    this.align = align;
	    this.hitRect = new Rect2();
	    
        // Frame and page buttons
	    this.frame = new FramePanel();
	    this.prevButton = new MovingSprite(GameView.loadSprite(GameView.scrollButtonsId), 0);
	    this.nextButton = new MovingSprite(GameView.loadSprite(GameView.scrollButtonsId), 0, 2);
	    this.prevButton.setMode((byte) 1);
	    this.nextButton.setMode((byte) 2);
	    
	    // The label is created before layout so that layout can subtract its height; it shows a
	    // count of 0 until the updateTitle call inside layout rewrites it.
	    if (titleTextId >= 0) {
	        this.titleTextId = (short) titleTextId;
	        this.pageLabel = new TextLabel(SpriteHolder.getText(this.titleTextId) 
                            + " " 
                            + (this.pageIndex + 1) 
                            + "/" 
                            + this.pageCount);
	        this.pageLabel.createIcon();
	    }
	    
        // Set callbacks
	    this.prevButton.setPressCommand(new Command((short) 5));
	    this.nextButton.setPressCommand(new Command((short) 6));
	    
        this.prevButton.setReleaseCommand(new Command((short) 12));
        this.nextButton.setReleaseCommand(new Command((short) 13));
	    
	    // Fit in available height
	    layout();
	}
	
    /**
     * Shows the page number 1-based and centres the label above the frame. The y value subtracts
     * the frame thickness and a 2-pixel gap, so with posY 60, corner width 8 and label height 12
     * the label goes to y 38.
     */
    private void updateTitle() {
        if (this.pageLabel != null) {
            this.pageLabel.setText(SpriteHolder.getText(this.titleTextId) + " " + (this.pageIndex + 1) + "/" + this.pageCount, this.width);
            this.pageLabel.setPosition(this.posX + this.width / 2 - this.pageLabel.getWidth() / 2, 
                    this.posY - this.frame.cornerTopLeft.getWidth() - this.pageLabel.getHeight() - 2);
        }
    }
    
    /**
     * The previous arrow is hidden on the first page and the next arrow on the last, so a single
     * page hides both.
     */
    private void updateArrows() {
        this.prevButton.setVisible(this.pageIndex > 0);
        this.nextButton.setVisible(this.pageIndex < this.pageCount - 1);
    }

    ///////////////////////////////////////////////////////////////////////////////
    // Widget overrides
    final void attach() {
        // Add frame
        GameView.stage.replaceWidget(this, this.frame);
        
        // The arrows and the label are separate stage widgets and have to be removed again in
        // onRemove.
        GameView.stage.addWidget(this.prevButton);
        GameView.stage.addWidget(this.nextButton);
        
        if (this.pageLabel != null) {
            GameView.stage.addWidget(this.pageLabel);
        }
    }
    
    /**
     * Keeps the frame on the same rectangle and centres each arrow vertically, 1 pixel outside the
     * left and right sides of the box.
     */
    final void setPosition(int x, int y) {
        super.setPosition(x, y);
        
        this.frame.setPosition(this.posX, this.posY);
        this.prevButton.setPosition(this.posX - this.prevButton.getWidth() - 1, 
                this.posY + this.height / 2 - this.prevButton.getHeight() / 2);
        this.nextButton.setPosition(this.posX + this.width + 1, 
                this.posY + this.height / 2 - this.nextButton.getHeight() / 2);
        
        if (this.pageLabel != null) {
            this.pageLabel.setPosition(this.posX + this.width / 2 - this.pageLabel.getWidth() / 2, 
                    this.posY - this.frame.cornerTopLeft.getWidth() - this.pageLabel.getHeight() - 2);
        }
    }
    
    final void draw(CanvasRenderer canvas) {
        SpriteHolder font = GameView.loadSpriteHolder(GameView.fontHandle);
        int lineStart = this.pageIndex * this.linesPerPage;
        int lineEnd = lineStart + this.linesPerPage; 
        lineEnd = (lineEnd > this.lines.size()) ? this.lines.size() : lineEnd;
        
        // The incoming clip is saved so it can be restored after each line's narrower clip.
        int clipLeft = canvas.clipBounds.left;
        int clipTop = canvas.clipBounds.top;
        int clipWidth = canvas.getWidth();
        int clipHeight = canvas.getHeight();
        
        int x = this.posX;
        int y = this.posY;
        int align = 0;
        int lineHeight = font.getLineHeight();
        
        // Align 4, 1 and 8 anchor the text at the left edge, the centre and the right edge; any
        // other value keeps x at posX with anchor flag 0.
        if (this.align == 4) {
            x = this.posX;
            align = 0x14;
        } else if (this.align == 1) {
            x = this.posX + this.width / 2;
            align = 0x11;
        } else if (this.align == 8) {
            x = this.posX + this.width;
            align = 0x18;
        }
        
        // Draw to screen page
        this.hitRect.x = this.posX;
        // The hit rectangle covers one full-width row of one line height; only y changes per line.
        this.hitRect.width = this.width;
        this.hitRect.height = lineHeight;
        for (int i = lineStart; i < lineEnd; i ++) {

            this.hitRect.y = y;

            // Rows outside the current clip are skipped, and each drawn line is clipped to its own
            // row.
            if (this.hitRect.overlaps(clipLeft, clipTop, clipWidth, clipHeight)) {
                canvas.intersectClip(this.hitRect.x, this.hitRect.y, this.hitRect.width, this.hitRect.height);

                font.drawString((String) this.lines.elementAt(i), x, y, align, canvas);

                // Reset clip
                canvas.setClipRect(clipLeft, clipTop, clipWidth, clipHeight);
            }
            // y advances for skipped rows too, so later rows keep their place.
            y += lineHeight;
        }        

        // Reset clip
        canvas.setClipRect(clipLeft, clipTop, clipWidth, clipHeight);
    }
    
    final void layout() {
        
        // Leaves room for one arrow on each side plus half a frame thickness. For example, on a
        // 240-pixel screen with 16-pixel arrows and corner width 8, posX is 20 and width is
        // 240-32-8=200.
        this.posX = this.prevButton.getWidth() + this.frame.cornerTopLeft.getWidth() / 2;
        this.width = GameView.screenWidth - this.prevButton.getWidth() * 2 - this.frame.cornerTopLeft.getWidth();
                
        // Adjust height if title bar is used
        updateTitle();
        // updateTitle runs first so that the label height used here matches the current text; its
        // position is fixed again at the end, once posY is final.
        int titleHeight = this.pageLabel != null ? this.pageLabel.getHeight() : 0;
        
        // Consume the available screen height minus arrows, frame and title
        this.height = GameView.screenHeight
                - this.prevButton.getWidth() * 2
                - this.frame.cornerTopLeft.getWidth() * 3
                - titleHeight;
        this.posY = titleHeight + (this.prevButton.getHeight() + this.frame.cornerTopLeft.getWidth());
        
        // Fit in remaining space
        final SpriteHolder font = GameView.loadSpriteHolder(GameView.fontHandle);
        // Wrapping depends on width, so a width change only takes effect through this relayout.
        this.lines = font.wrapText(this.text, this.width);
        this.contentHeight = this.lines.size() * font.getLineHeight();
        
        // If contents are smaller than height change parent layout
        if (this.contentHeight < this.height) {
            // When the text fits there is one page, the box shrinks to the content and is centred
            // on centerY, and the title offset no longer applies. Empty text gives a height of 0
            // and 0 lines per page, so draw renders nothing.
            this.height = this.contentHeight;
            this.linesPerPage = this.lines.size();
            this.pageCount = 1;
            this.posY = GameView.centerY - this.height / 2;
        } else {
            // Whole lines per page, rounded up to the page count. For example, with height 200 and
            // line height 18 there are 11 lines per page, and 30 lines give 30/11=2 with remainder
            // 8, so 3 pages.
            this.linesPerPage = this.height / font.getLineHeight();
            this.pageCount = this.lines.size() / this.linesPerPage;
            
            // Give one more page if division was fuzzy!
            if (this.lines.size() % this.linesPerPage != 0) {
                this.pageCount += 1;
            }
        }
        
        // Always INIT
        this.pageIndex = 0;        
        // Every layout starts again at the first page, and the arrows are recentred on the new box
        // height.
        this.prevButton.setPosition(this.posX - this.prevButton.getWidth() - 1, 
                this.posY + this.height / 2 - this.prevButton.getHeight() / 2);
        this.nextButton.setPosition(this.posX + this.width + 1, 
                this.posY + this.height / 2 - this.nextButton.getHeight() / 2);
        
        // Fit arrows into view
        if (this.prevButton.getPosX() - 3 < 0) {
            // An arrow closer than 3 pixels to a screen edge is nudged 3 pixels inward.
            this.prevButton.moveBy(3, 0);
        }
        if (this.nextButton.getPosX() + this.nextButton.getWidth() + 3 > GameView.screenWidth) {
            this.nextButton.moveBy(-3, 0);
        }
        
        // Set boundaries to frame        
        this.frame.setPosition(this.posX, this.posY);
        // The frame shares the text rectangle exactly and draws its border outside it.
        this.frame.setWidth(this.width);
        this.frame.setHeight(this.height);
        
        updateTitle();
        updateArrows();
    }
    
    /**
     * Only drops references; stage removal happens in onRemove.
     */
    final void release() {
        this.lines = null;
        this.prevButton = null;
        this.nextButton = null;
        this.frame = null;
    }
    
    /**
     * The index is clamped at the first page, but the redraw and refresh happen even when it does
     * not move.
     */
    final void onLeft() {
        if (this.pageIndex > 0) {
            this.pageIndex --;
        }
        invalidate();
        updateArrows();
        updateTitle();
    }
    
    final void onRight() {
        if (this.pageIndex < this.pageCount - 1) {
            this.pageIndex ++;
        }
        invalidate();
        updateArrows();
        updateTitle();
    }
    
    /**
     * Takes off the frame, both arrows and, when present, the label that attach added.
     */
    final void onRemove() {
        GameView.stage.removeWidget(this.frame);
        
        GameView.stage.removeWidget(this.prevButton);
        GameView.stage.removeWidget(this.nextButton);
        
        if (this.pageLabel != null) {
            GameView.stage.removeWidget(this.pageLabel);
        }
    }    
}
