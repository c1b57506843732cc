/*
 * Shows one or two logos on a plain panel and moves on with the command given to the constructor,
 * which serves as both its command and its press command. attach records the start time and routes
 * select to this widget. update checks the clock on each step.
 */
package de.dordalix.en.mylittlefarm;

/**
 * A start-up logo on a plain background: 0 the publisher logo with its web logo under it, 1 the
 * partner logo. After two seconds, or on select or a tap, it posts its command.
 */
public final class IntroScreen extends Widget {
    private ColoredPanel background;
    private ImageSprite logo;
    private ImageSprite webLogo;
    private long startTime;

    public IntroScreen(byte which, Command next) {
        background = new ColoredPanel(0, 0, GameView.screenWidth, GameView.screenHeight, 0xFFFFFF);
        if (which == 0) {
            logo = new ImageSprite(GameView.loadSprite(GameView.publisherLogoId));
            webLogo = new ImageSprite(GameView.loadSprite(GameView.publisherWebLogoId));
        } else {
            logo = new ImageSprite(GameView.loadSprite(GameView.partnerLogoId));
        }
        setCommand(next);
        setPressCommand(next);
    }

    @Override
    final void attach() {
        GameView.stage.addWidget(background);
        GameView.stage.addWidget(logo);
        if (webLogo != null) {
            GameView.stage.addWidget(webLogo);
        }
        GameView.stage.selectTarget = this;
        // The two seconds count from attach, not from construction.
        startTime = System.currentTimeMillis();
    }

    @Override
    final void layout() {
        width = GameView.screenWidth;
        height = GameView.screenHeight;
        background.setWidth(width);
        background.setHeight(height);
        logo.centerOnScreen();
        if (webLogo != null) {
            // The web logo sits 4 pixels below the centred logo and is centred horizontally.
            webLogo.setPosition(GameView.centerX - webLogo.getWidth() / 2, logo.getPosY() + logo.getHeight() + 4);
        }
    }

    @Override
    final void update() {
        // Clearing command after the call makes this timed path run only once, even though update
        // keeps being called.
        if (command != null && System.currentTimeMillis() - startTime > 2000) {
            onSelect();
            command = null;
        }
    }

    @Override
    final void release() {
        super.release();
        background = null;
        logo = null;
        webLogo = null;
    }
}
