/*
 * Full-screen text page: a background tile stretched over the screen, a paged text box and a
 * softkey sprite in the bottom-right corner. attach puts all three on the stage and routes the
 * left and right keys to the text box, which pages on them, and the right softkey to the footer.
 * layout re-fits the background and the footer to the current screen size.
 */
package de.dordalix.en.mylittlefarm;

public final class HeaderPanel extends Widget {
    private ImageSprite background;
    private MovingSprite footer;
    private PagedTextList textBox;
    
    public HeaderPanel() {
    
	    this.background = new ImageSprite(GameView.loadSprite(GameView.bgTileId), 0, 0, GameView.screenWidth, GameView.screenHeight);
	    
	    this.footer = new MovingSprite(GameView.loadSprite(GameView.softkeysId), 2);
	    
	    // Pull text
	    this.textBox = new PagedTextList(SpriteHolder.getText(20), 1, 8);
	    
	    // Setup images
	    this.footer.setCommand(new Command((short) 22));
	    this.footer.setPressCommand(new Command((short) 8));
	}

	final void attach() {
	    // Register all elements
	    GameView.stage.addWidget(this.background);
	    GameView.stage.addWidget(this.textBox);
	    GameView.stage.addWidget(this.footer);
	    // Left and right both go to the text box, whose onLeft and onRight step back and forward
	    // through its pages.
	    GameView.stage.leftTarget = this.textBox;
	    GameView.stage.rightTarget = this.textBox;
	    GameView.stage.rightSoftkeyTarget = this.footer;		
	}

	final void layout() {

	    this.background.setWidth(GameView.screenWidth);
	    this.background.setHeight(GameView.screenHeight);
	    
	    // Subtracting the sprite's own size keeps its bottom-right corner on the screen's
	    // bottom-right corner.
	    this.footer.setPosition(GameView.screenWidth - this.footer.getWidth(), GameView.screenHeight - this.footer.getHeight());		
	}

	final void release() {
	    this.background = null;
	    this.footer = null;
	    this.textBox = null;
	}
}
