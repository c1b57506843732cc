package de.dordalix.en.mylittlefarm;

public final class StartScreen extends Widget {
    private ImageSprite background;
    private TextLabel logo;
    private MovingSprite playButton;
    private MovingSprite helpButton;

    public StartScreen() {
        background = new ImageSprite(GameView.loadSprite(GameView.bgTileId), 0, 0, GameView.screenWidth, GameView.screenHeight);
        logo = new TextLabel(SpriteHolder.getText(2));
        logo.createIcon();

        playButton = new MovingSprite(GameView.loadSprite(GameView.softkeysId), 0);
        helpButton = new MovingSprite(GameView.loadSprite(GameView.softkeysId), 2);

        playButton.setCommand(new Command((short) 24));
        helpButton.setCommand(new Command((short) 22));

        playButton.setPressCommand(new Command((short) 7));
        helpButton.setPressCommand(new Command((short) 8));
    }

    /**
     * Children draw above this screen in the order added, so both softkeys sit on top.
     */
    @Override
    final void attach() {
        GameView.stage.addWidget(background);
        GameView.stage.addWidget(logo);
        GameView.stage.addWidget(playButton);
        GameView.stage.addWidget(helpButton);

        // Select and the left softkey go to the play key, the right softkey to the help key.
        GameView.stage.selectTarget = playButton;
        GameView.stage.leftSoftkeyTarget = playButton;
        GameView.stage.rightSoftkeyTarget = helpButton;
    }

    @Override
    final void layout() {
        background.setWidth(GameView.screenWidth);
        background.setHeight(GameView.screenHeight);

        playButton.setPosition(0, GameView.screenHeight - playButton.getHeight());
        helpButton.setPosition(GameView.screenWidth - helpButton.getWidth(), GameView.screenHeight - helpButton.getHeight());

        // Width is set first because the position uses it. The logo is centred at two thirds of
        // the height, divided first: 320 high gives 106 * 2 = 212.
        logo.setWidth(GameView.screenWidth - 10);
        logo.setPosition(GameView.centerX - logo.getWidth() / 2, GameView.screenHeight / 3 * 2 - logo.getHeight() / 2);
    }

    @Override
    final void release() {
        background = null;
        logo = null;
        playButton = null;
        helpButton = null;
    }
}
