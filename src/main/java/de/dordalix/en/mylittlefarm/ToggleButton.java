/*
 * A two-state button drawn from one sheet: frame 8 when off and frame 7 with offset 0 when on.
 * Selecting it flips the state, posts the matching command and repaints.
 */
package de.dordalix.en.mylittlefarm;

public final class ToggleButton extends MovingSprite {
    private int onFrame;
    private int onOffset;
    private Command onCommand;
    private boolean isOn;

    public ToggleButton(ImageSheet sheet, int x, int y, int width, int height, Command offCommand, Command onCommand, boolean on) {
        super(sheet, 8, 0);
        posX = x;
        posY = y;
        this.width = width;
        this.height = height;

        onFrame = 7;
        onOffset = 0;

        // The inherited command field holds the off command; onSelect posts it when turning off.
        command = offCommand;
        this.onCommand = onCommand;
        isOn = on;
    }

    @Override
    public final void draw(CanvasRenderer g) {
        // Draws straight from the sheet at the widget's position, reapplying frame and offset each
        // time.
        if (isOn) {
            sheet.setFrame(onFrame);
            sheet.frameOffset = onOffset;
            sheet.setPosition(posX, posY);
            sheet.draw(g);
        } else {
            sheet.setFrame(frameIndex);
            sheet.frameOffset = variant;
            sheet.setPosition(posX, posY);
            sheet.draw(g);
        }
    }

    @Override
    final void release() {
        super.release();
        onCommand = null;
    }

    /**
     * The state flips first, so turning on posts onCommand and turning off posts offCommand.
     */
    @Override
    final void onSelect() {
        isOn = !isOn;
        GameView.postMessage(isOn ? onCommand : command);
        invalidate();
    }
}
