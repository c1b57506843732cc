/*
 * Animates a two-part sprite group. attach puts the anchor sprite and then the bobbing sprite on
 * the stage. layout puts the anchor's left edge at this widget's x, centres the bobbing sprite
 * horizontally on that x and resets the swing. Each update moves the bobbing sprite by the current
 * offset, then steps that offset one unit toward the active bound and reverses there.
 */
package de.dordalix.en.mylittlefarm;

public final class BobbingSprites extends Widget {
    private ImageSprite bobbingSprite;
    private ImageSprite anchorSprite;
    private byte bobOffset;
    private byte bobAmplitude;
    private byte bobDirection;

    public BobbingSprites() {
        bobbingSprite = new ImageSprite(GameView.loadSprite(GameView.splashCowHeadId));
        anchorSprite = new ImageSprite(GameView.loadSprite(GameView.splashCowBodyId));
        anchorSprite.setFrameOffset(2, true);
        bobOffset = 0;
        // A twelfth of the width by integer division: 48 wide gives 4, so the offset runs 0, 1 …
        // 4, 3 … -4 and back.
        bobAmplitude = (byte) (bobbingSprite.getWidth() / 12);
        bobDirection = 1;
    }

    @Override
    final void attach() {
        GameView.stage.addWidget(anchorSprite);
        GameView.stage.addWidget(bobbingSprite);
    }

    @Override
    final void setPosition(int x, int y) {
        super.setPosition(x, y);
        layout();
    }

    @Override
    final void layout() {
        anchorSprite.setPosition(posX, posY);
        bobbingSprite.setPosition(posX - bobbingSprite.getWidth() / 2, posY);
        bobOffset = 0;
        bobDirection = 1;
    }

    @Override
    final void update() {
        // The x shift is signed but the y shift uses its absolute value, so the sprite sits lowest
        // at both ends of the swing.
        bobbingSprite.setPosition(posX - bobbingSprite.getWidth() / 2 + bobOffset, posY + Math.abs(bobOffset));

        if (bobDirection > 0) {
            bobOffset++;
            if (bobOffset == bobAmplitude) bobDirection *= -1;
        } else {
            bobOffset--;
            if (bobOffset == -bobAmplitude) bobDirection *= -1;
        }
    }

    @Override
    final void release() {
        super.release();
        bobbingSprite = null;
        anchorSprite = null;
    }
}
