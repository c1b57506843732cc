package de.dordalix.en.mylittlefarm;

public final class StartScreen extends Widget {
    private ImageSprite background;
    private TextLabel question;
    private MovingSprite yesButton;
    private MovingSprite noButton;

    public StartScreen() {
        background = new ImageSprite(GameView.loadSprite(GameView.bgTileId), 0, 0, GameView.screenWidth, GameView.screenHeight);
        question = new TextLabel(SpriteHolder.getText(2));
        question.createIcon();

        yesButton = new MovingSprite(GameView.loadSprite(GameView.softkeysId), 0);
        noButton = new MovingSprite(GameView.loadSprite(GameView.softkeysId), 2);

        yesButton.setCommand(new Command((short) 24));
        noButton.setCommand(new Command((short) 22));

        yesButton.setPressCommand(new Command((short) 7));
        noButton.setPressCommand(new Command((short) 8));
    }

    /**
     * Children draw above this screen in the order added, so both softkeys sit on top.
     */
    @Override
    final void attach() {
        GameView.stage.addWidget(background);
        GameView.stage.addWidget(question);
        GameView.stage.addWidget(yesButton);
        GameView.stage.addWidget(noButton);

        // Select and the left softkey go to the yes key, the right softkey to the no key.
        GameView.stage.selectTarget = yesButton;
        GameView.stage.leftSoftkeyTarget = yesButton;
        GameView.stage.rightSoftkeyTarget = noButton;
    }

    @Override
    final void layout() {
        background.setWidth(GameView.screenWidth);
        background.setHeight(GameView.screenHeight);

        yesButton.setPosition(0, GameView.screenHeight - yesButton.getHeight());
        noButton.setPosition(GameView.screenWidth - noButton.getWidth(), GameView.screenHeight - noButton.getHeight());

        // Width is set first because the position uses it. The question is centred at two thirds of
        // the height, divided first: 320 high gives 106 * 2 = 212.
        question.setWidth(GameView.screenWidth - 10);
        question.setPosition(GameView.centerX - question.getWidth() / 2, GameView.screenHeight / 3 * 2 - question.getHeight() / 2);
    }

    @Override
    final void release() {
        background = null;
        question = null;
        yesButton = null;
        noButton = null;
    }
}
