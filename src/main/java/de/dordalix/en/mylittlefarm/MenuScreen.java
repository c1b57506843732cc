/*
 * Builds the main menu screen: a tiled background, a corner image, a BobbingSprites group, a
 * ScrollMenu toolbar of captioned icons each tied to a command, and two softkey buttons. attach
 * adds them to the stage in drawing order and routes keys to the toolbar and the right button.
 * layout places them for the current orientation. The toolbar gets one entry fewer when
 * canContinue is false.
 */
package de.dordalix.en.mylittlefarm;

public final class MenuScreen extends Widget {
    private ImageSprite background;
    private ScrollMenu toolbar;
    private MovingSprite leftButton;
    private MovingSprite rightButton;
    private ImageSprite cornerSprite;
    private BobbingSprites bobbingSprites;

    public MenuScreen() {
        // Sized to the screen rather than the frame, so ImageSprite.draw tiles the background
        // frame across it; layout resizes it for the current screen.
        background = new ImageSprite(GameView.loadSprite(GameView.bgTileId), 0, 0, GameView.screenWidth, GameView.screenHeight);
        toolbar = new ScrollMenu((byte) 0);

        ImageSheet icons = GameView.loadSprite(GameView.menuIconsId);

        // When canContinue holds, text 4 comes first with the two-command entry and text 5 gets
        // a plain command. Otherwise text 5 takes the two-command entry. Toolbar items keep the
        // order they are added in.
        if (GameView.canContinue()) {
            toolbar.addItem(new TextLabel(SpriteHolder.getText(4)), new MovingSprite(icons, 1),
                    new Command((short) 19, new Command[]{new Command((short) 42), new Command((short) 38)}));

            toolbar.addItem(new TextLabel(SpriteHolder.getText(5)), new MovingSprite(icons, 2),
                    new Command((short) 45));
        } else {
            toolbar.addItem(new TextLabel(SpriteHolder.getText(5)), new MovingSprite(icons, 2),
                    new Command((short) 19, new Command[]{new Command((short) 36), new Command((short) 38)}));
        }

        toolbar.addItem(new TextLabel(SpriteHolder.getText(6)), new MovingSprite(icons, 5),
                new Command((short) 32));

        toolbar.addItem(new TextLabel(SpriteHolder.getText(7)), new MovingSprite(icons, 3),
                new Command((short) 37));

        toolbar.addItem(new TextLabel(SpriteHolder.getText(8)), new MovingSprite(icons, 4),
                new Command((short) 35));

        toolbar.addItem(new TextLabel(SpriteHolder.getText(9)), new MovingSprite(icons, 8),
                new Command((short) 23));

        leftButton = new MovingSprite(GameView.loadSprite(GameView.softkeysId), 0);
        // The left button has only a press command; its key goes to the toolbar in attach.
        leftButton.setPressCommand(new Command((short) 2));

        rightButton = new MovingSprite(GameView.loadSprite(GameView.softkeysId), 2);
        // setCommand and setPressCommand fill separate slots: Widget posts the plain command from
        // its key handlers and the press command from onClick.
        rightButton.setCommand(new Command((short) 23));
        rightButton.setPressCommand(new Command((short) 8));

        cornerSprite = new ImageSprite(GameView.loadSprite(GameView.splashTitleId));
        bobbingSprites = new BobbingSprites();
    }

    @Override
    final void attach() {
        // Order matters: paintDirty draws in list order, so the background goes first, and findHit
        // searches from the end, so the softkey buttons get touches first.
        GameView.stage.addWidget(background);
        GameView.stage.addWidget(cornerSprite);
        GameView.stage.addWidget(bobbingSprites);
        GameView.stage.addWidget(toolbar);
        GameView.stage.addWidget(leftButton);
        GameView.stage.addWidget(rightButton);

        // Select, the left softkey and up and down go to the toolbar; the right softkey goes to
        // rightButton.
        GameView.stage.selectTarget = toolbar;
        GameView.stage.leftSoftkeyTarget = toolbar;
        GameView.stage.upTarget = toolbar;
        GameView.stage.downTarget = toolbar;
        GameView.stage.rightSoftkeyTarget = rightButton;
    }

    @Override
    final void layout() {
        background.setWidth(GameView.screenWidth);
        background.setHeight(GameView.screenHeight);

        // Orientation 0 puts the corner image top left with the toolbar below it; otherwise the
        // image sits top right and the toolbar fills the space to its left.
        if (GameView.orientation == 0) {
            cornerSprite.setPosition(0, 0);
            toolbar.setPosition(toolbar.frame.sheet.getTileWidth() * 2, cornerSprite.getHeight() + toolbar.upArrow.getHeight());
            // A two-tile margin on each side: with a 240 wide screen and 8 pixel tiles the toolbar
            // is 240 - 32 = 208 wide, starting at x 16.
            toolbar.setWidth(GameView.screenWidth - toolbar.frame.sheet.getTileWidth() * 4);
            toolbar.setHeight(GameView.screenHeight - cornerSprite.getHeight() - toolbar.upArrow.getHeight() - leftButton.getHeight() - toolbar.frame.sheet.getTileWidth() * 2);
            // BobbingSprites centres its moving sprite on this x, which is half a corner width in
            // from the right edge, level with the corner's top.
            bobbingSprites.setPosition(GameView.screenWidth - cornerSprite.getWidth() / 2, cornerSprite.getPosY());
        } else {
            cornerSprite.setPosition(GameView.screenWidth - cornerSprite.getWidth(), 0);
            toolbar.setPosition(toolbar.frame.sheet.getTileWidth() * 2, toolbar.upArrow.getHeight() + toolbar.frame.sheet.getTileWidth() / 2);
            toolbar.setWidth(GameView.screenWidth - cornerSprite.getWidth() - toolbar.frame.sheet.getTileWidth() * 2 - toolbar.frame.sheet.getTileWidth() / 2);
            toolbar.setHeight(GameView.screenHeight - toolbar.upArrow.getHeight() - toolbar.frame.sheet.getTileWidth() * 2 - leftButton.getHeight());
            // Here the group goes under the corner image, centred on it.
            bobbingSprites.setPosition(cornerSprite.getCenterX(), cornerSprite.getPosY() + cornerSprite.getHeight());
        }

        leftButton.setPosition(0, GameView.screenHeight - leftButton.getHeight());
        rightButton.setPosition(GameView.screenWidth - rightButton.getWidth(), GameView.screenHeight - rightButton.getHeight());
    }

    @Override
    final void release() {
        // Only the references are dropped; each widget was added to the stage, and
        // WidgetScene.clear releases every listed widget.
        background = null;
        cornerSprite = null;
        toolbar = null;
        leftButton = null;
        rightButton = null;
        bobbingSprites = null;
    }
}
