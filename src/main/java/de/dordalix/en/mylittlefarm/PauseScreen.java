/*
 * Builds a background and a centred, screen-wide label and registers them in attach. It posts code
 * 41 from update rather than from attach.
 */
package de.dordalix.en.mylittlefarm;

/**
 * "Please wait" between the town and the puzzle: its first update opens the puzzle (41).
 */
public final class PauseScreen extends Widget {
    private ImageSprite background;
    private TextLabel label;
    private boolean posted;

    public PauseScreen() {
        background = new ImageSprite(GameView.loadSprite(GameView.bgTileId), 0, 0, GameView.screenWidth, GameView.screenHeight);
        label = new TextLabel(SpriteHolder.getText(11));
        label.createIcon();
    }

    @Override
    final void attach() {
        GameView.stage.addWidget(background);
        GameView.stage.addWidget(label);
    }

    @Override
    final void layout() {
        background.setWidth(GameView.screenWidth);
        background.setHeight(GameView.screenHeight);
        label.setWidth(GameView.screenWidth);
        label.centerOnScreen();
    }

    @Override
    final void update() {
        // The posted flag limits the post to the first update; later updates do nothing while the
        // screen stays shown.
        if (!posted) {
            posted = true;
            GameView.postMessage(new Command((short) 41));
        }
    }

    @Override
    final void release() {
        super.release();
        background = null;
        label = null;
    }
}
