/*
 * Builds the sound-setting widgets once in the constructor from GameView's loaded sheets and the
 * text table. The stage then calls attach to register them and route the keys, layout to place
 * them for the current screen metrics, and release to drop the references. The toggle starts in
 * the inverse of GameView.sound.muted, so it shows on while sound is not muted. Its two commands
 * share code 26 and differ only in the Boolean payload.
 */
package de.dordalix.en.mylittlefarm;

/**
 * The sound setting: a label and a toggle for the music. Select, the left softkey or a tap on the
 * toggle switches it (code 26 with the new state); the right softkey goes on to the title.
 */
public final class BoardScreen extends Widget {
    private ImageSprite background;
    private TextLabel label;
    private ToggleButton toggle;
    private MovingSprite leftButton;
    private MovingSprite rightButton;

    public BoardScreen() {
        background = new ImageSprite(GameView.loadSprite(GameView.bgTileId), 0, 0, GameView.screenWidth, GameView.screenHeight);
        label = new TextLabel(SpriteHolder.getText(10));

        ImageSheet icons = GameView.loadSprite(GameView.menuIconsId);
        toggle = new ToggleButton(icons, 0, 0, icons.getWidth(), icons.getHeight(), new Command((short) 26, Boolean.FALSE),
                new Command((short) 26, Boolean.TRUE), !GameView.sound.muted);
        toggle.setPressCommand(new Command((short) 2));

        leftButton = new MovingSprite(GameView.loadSprite(GameView.softkeysId), 0);
        leftButton.setPressCommand(new Command((short) 2));
        rightButton = new MovingSprite(GameView.loadSprite(GameView.softkeysId), 2);
        rightButton.setCommand(new Command((short) 27));
        rightButton.setPressCommand(new Command((short) 8));
    }

    @Override
    final void attach() {
        GameView.stage.addWidget(background);
        GameView.stage.addWidget(label);
        GameView.stage.addWidget(toggle);
        GameView.stage.addWidget(leftButton);
        GameView.stage.addWidget(rightButton);

        // Select and the left softkey both go to the toggle, so either key acts like a tap on it;
        // the right softkey goes to rightButton, whose command is 27.
        GameView.stage.selectTarget = toggle;
        GameView.stage.leftSoftkeyTarget = toggle;
        GameView.stage.rightSoftkeyTarget = rightButton;
    }

    @Override
    final void layout() {
        background.setWidth(GameView.screenWidth);
        background.setHeight(GameView.screenHeight);

        // The label and the toggle share one centred row.
        int rowWidth = label.getWidth() + 8 + toggle.getWidth();
        int x = GameView.centerX - rowWidth / 2;
        label.setPosition(x, GameView.centerY - label.getHeight() / 2);
        toggle.setPosition(x + label.getWidth() + 8, GameView.centerY - toggle.getHeight() / 2);

        // The softkey buttons sit flush with the bottom corners, so they follow the screen size on
        // every layout.
        leftButton.setPosition(0, GameView.screenHeight - leftButton.getHeight());
        rightButton.setPosition(GameView.screenWidth - rightButton.getWidth(), GameView.screenHeight - rightButton.getHeight());
    }

    @Override
    final void release() {
        background = null;
        label = null;
        toggle = null;
        leftButton = null;
        rightButton = null;
    }
}
