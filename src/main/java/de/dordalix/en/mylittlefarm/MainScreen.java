/*
 * Main menu screen: a full-screen background, a title image, a bobbing logo, a five-entry scroll
 * menu and two softkey sprites. The constructor builds everything. attach adds the parts to the
 * stage and sends select, up, down and the left softkey to the menu and the right softkey to the
 * right footer. layout places the parts for the current orientation and takes the menu's margins
 * from its frame corner width and arrow height.
 */
package de.dordalix.en.mylittlefarm;

public final class MainScreen extends Widget {
    private ImageSprite background;        
    private ScrollMenu menu;
    private MovingSprite footerLeft, footerRight;
    private ImageSprite titleBar;
    private BobbingSprites logo;
    
    public MainScreen() {
        // Sized to the full screen here, and sized again in layout, because the screen size can
        // change between construction and layout.
        this.background = new ImageSprite(GameView.loadSprite(GameView.bgTileId), 0, 0, GameView.screenWidth, GameView.screenHeight);
        
        // Create menu
        this.menu = new ScrollMenu((byte) 3);
       
        // Fill in items
        ImageSheet menuIconSheet = GameView.loadSprite(GameView.menuIconsId);
        // Menu id 3 is the key ScrollMenu uses to remember its selected row in the cache, so this
        // screen reopens on the last chosen entry. Every entry here shares icon frame 1 and the
        // same command shape; only the text id and the byte in the first sub-command differ (0, 2,
        // 4, 5, 6).
        this.menu.addItem(new TextLabel(SpriteHolder.getText(13)), new MovingSprite(menuIconSheet, 1), new Command((short) 19, new Command[] {
                new Command((short) 21, new Byte((byte) 0)),
                new Command((short) 32)
            }));
        this.menu.addItem(new TextLabel(SpriteHolder.getText(15)), new MovingSprite(menuIconSheet, 1), new Command((short) 19, new Command[] {
                new Command((short) 21, new Byte((byte) 2)),
                new Command((short) 32)
            }));
        this.menu.addItem(new TextLabel(SpriteHolder.getText(17)), new MovingSprite(menuIconSheet, 1), new Command((short) 19, new Command[] {
                new Command((short) 21, new Byte((byte) 4)),
                new Command((short) 32)
            }));
        this.menu.addItem(new TextLabel(SpriteHolder.getText(18)), new MovingSprite(menuIconSheet, 1), new Command((short) 19, new Command[] {
                new Command((short) 21, new Byte((byte) 5)),
                new Command((short) 32)
            }));
        this.menu.addItem(new TextLabel(SpriteHolder.getText(19)), new MovingSprite(menuIconSheet, 1), new Command((short) 19, new Command[] {
                new Command((short) 21, new Byte((byte) 6)),
                new Command((short) 32)
            }));
        
        // Footer setup
        this.footerLeft = new MovingSprite(GameView.loadSprite(GameView.softkeysId), 0);
        // The left footer only gets a press command, while the right footer gets both a command
        // and a press command.
        this.footerLeft.setPressCommand(new Command((short) 2));
        this.footerRight = new MovingSprite(GameView.loadSprite(GameView.softkeysId), 2);
        this.footerRight.setCommand(new Command((short) 32));
        this.footerRight.setPressCommand(new Command((short) 8));
        
        // Build logo
        this.titleBar = new ImageSprite(GameView.loadSprite(GameView.splashTitleId));
        this.logo = new BobbingSprites();
    }
    
    final void attach() {
        // Register all elements
        GameView.stage.addWidget(this.background);
        GameView.stage.addWidget(this.titleBar);
        GameView.stage.addWidget(this.logo);
        GameView.stage.addWidget(this.menu);
        GameView.stage.addWidget(this.footerLeft);
        GameView.stage.addWidget(this.footerRight);
        GameView.stage.selectTarget = this.menu;
        GameView.stage.leftSoftkeyTarget = this.menu;
        GameView.stage.upTarget = this.menu;
        GameView.stage.downTarget = this.menu;
        GameView.stage.rightSoftkeyTarget = this.footerRight;
    }

    final void layout() {
        this.background.setWidth(GameView.screenWidth);
        this.background.setHeight(GameView.screenHeight);
        // Orientation 0 puts the title across the top with the menu under it. For example, on a
        // 240x320 screen with corner width 8, arrow height 10, title height 40 and footer height
        // 20, the menu goes to (16,50) with width 240-32=208 and height 320-40-10-20-16=234, which
        // leaves room for the frame and the arrows outside it.
        if (GameView.orientation == 0) {
            this.titleBar.setPosition(0, 0);
            this.menu.setPosition(this.menu.frame.cornerTopLeft.getWidth() * 2, this.titleBar.getHeight() + this.menu.upArrow.getHeight());
            this.menu.setWidth(GameView.screenWidth - this.menu.frame.cornerTopLeft.getWidth() * 4);
            this.menu.setHeight(GameView.screenHeight - this.titleBar.getHeight() - this.menu.upArrow.getHeight() - this.footerLeft.getHeight() - this.menu.frame.cornerTopLeft.getWidth() * 2);

            this.logo.setPosition(GameView.screenWidth - this.titleBar.getWidth() / 2, this.titleBar.getPosY());
            
        } else {
            // Otherwise the title sits flush right and the menu fills the space to its left. For
            // example, with a screen width of 320, a title width of 120 and a corner width of 8,
            // the menu width is 320-120-16-4=180.
            this.titleBar.setPosition(GameView.screenWidth - this.titleBar.getWidth(), 0);
            this.menu.setPosition(this.menu.frame.cornerTopLeft.getWidth() * 2, this.menu.upArrow.getHeight() + this.menu.frame.cornerTopLeft.getWidth() / 2);
            this.menu.setWidth(GameView.screenWidth - this.titleBar.getWidth() - this.menu.frame.cornerTopLeft.getWidth() * 2 - this.menu.frame.cornerTopLeft.getWidth() / 2);
            this.menu.setHeight(GameView.screenHeight - this.menu.upArrow.getHeight() - this.menu.frame.cornerTopLeft.getWidth() * 2 - this.footerLeft.getHeight());

            // The logo is placed at the title's center x and at the title's bottom edge.
            this.logo.setPosition(this.titleBar.getCenterX(), this.titleBar.getPosY() + this.titleBar.getHeight());
        }
        
        // Position bottom bar
        this.footerLeft.setPosition(0, GameView.screenHeight - this.footerLeft.getHeight());
        // Both softkeys are anchored to the bottom screen corners in every orientation.
        this.footerRight.setPosition(GameView.screenWidth - this.footerRight.getWidth(), GameView.screenHeight - this.footerRight.getHeight());        
    }

    /**
     * Only drops the references; it does not remove anything from the stage.
     */
    final void release() {
        this.background = null;
        this.titleBar = null;
        this.menu = null;
        this.footerLeft = null;
        this.footerRight = null;
        this.logo = null;
    }
}
