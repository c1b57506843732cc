/*
 * Builds the start-up sound question from a full-screen background, a question label with centred
 * lines and two softkey buttons. attach registers them with the stage and binds select and the
 * left softkey to yesButton and the right softkey to noButton. layout places them for the current
 * screen size, and release drops them.
 */
package de.dordalix.en.mylittlefarm;

/**
 * The sound question at start-up: the left softkey plays with music, the right one without; both
 * then show the title.
 */
public final class ConfirmScreen extends Widget {
    private ImageSprite background;
    private TextLabel question;
    private MovingSprite yesButton;
    private MovingSprite noButton;

    public ConfirmScreen() {
        background = new ImageSprite(GameView.loadSprite(GameView.bgTileId), 0, 0, GameView.screenWidth, GameView.screenHeight);
        question = new TextLabel(SpriteHolder.getText(3));
        question.createIcon();

        yesButton = new MovingSprite(GameView.loadSprite(GameView.softkeysId), 0);
        noButton = new MovingSprite(GameView.loadSprite(GameView.softkeysId), 2);

        // Each button sends one code 19 command whose payload is an ordered array: first 26 with
        // the chosen music state, then 27.
        yesButton.setCommand(new Command((short) 19, new Command[] { new Command((short) 26, Boolean.TRUE), new Command((short) 27) }));
        noButton.setCommand(new Command((short) 19, new Command[] { new Command((short) 26, Boolean.FALSE), new Command((short) 27) }));

        yesButton.setPressCommand(new Command((short) 7));
        noButton.setPressCommand(new Command((short) 8));
    }

    @Override
    final void attach() {
        GameView.stage.addWidget(background);
        GameView.stage.addWidget(question);
        GameView.stage.addWidget(yesButton);
        GameView.stage.addWidget(noButton);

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

        // The question wraps to the screen width less 10 pixels before it is centred, so a long
        // question breaks into several lines instead of running off the screen.
        question.setWidth(GameView.screenWidth - 10);
        question.centerOnScreen();
    }

    @Override
    final void release() {
        background = null;
        question = null;
        yesButton = null;
        noButton = null;
    }
}
