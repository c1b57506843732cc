/*
 * Base class for every on-screen element: it holds a position, size, visibility and up to three
 * commands, and reports repaint areas to the stage. Changes of size, position or visibility call
 * invalidate, which marks the area dirty after clipping it to the parent chain, so the stage
 * repaints only what changed. Key handlers post the widget's command; touches go through onClick.
 */
package de.dordalix.en.mylittlefarm;

public class Widget {
    int posX;
    int posY;
    int width;
    int height;
    boolean visible;
    Command command;
    private Command pressCommand;
    private Command releaseCommand;
    Widget parent;
    /**
     * Shared scratch rect used by invalidate and by WidgetScene.paintDirty; its contents hold only
     * until the next such call.
     */
    static Rect2 tmpRect = new Rect2();

    public Widget() {
        visible = true;
    }

    void attach() {
    }

    void setWidth(int newWidth) {
        invalidate();
        width = newWidth;
        invalidate();
    }

    /**
     * A hidden widget moves without marking anything dirty; setVisible marks its new area when it
     * is shown again.
     */
    void setPosition(int x, int y) {
        if (visible) {
            invalidate();
            posX = x;
            posY = y;
            invalidate();
        } else {
            posX = x;
            posY = y;
        }
    }

    // Clips the rect to the bounds of this widget and all of its parents.
    final void clipToAncestors(Rect2 rect) {
        Widget current = this;
        while (true) {
            rect.clipTo(current.posX, current.posY, current.width, current.height);
            if (current.parent == null) break;
            current = current.parent;
        }
    }

    final void centerOn(Widget other) {
        // Centres this widget on other: other at x 10 width 100 has centre 60, so a 20 wide widget
        // moves to x 50.
        setPosition((other.getCenterX()) - width / 2, (other.getCenterY()) - height / 2);
    }

    void draw(CanvasRenderer g) {
    }

    final void setCommand(Command cmd) {
        command = cmd;
    }

    void setVisible(boolean vis) {
        if (visible != vis) {
            visible = vis;
            invalidate();
        }
    }

    void layout() {
    }

    final void setParent(Widget p) {
        parent = p;
    }

    void setHeight(int newHeight) {
        invalidate();
        height = newHeight;
        invalidate();
    }

    void moveBy(int dx, int dy) {
        setPosition(posX + dx, posY + dy);
    }

    void handleCommand(Command cmd) {
    }

    void update() {
    }

    final void setPressCommand(Command cmd) {
        pressCommand = cmd;
    }

    /**
     * A press command is posted at once. A widget with only a release command still claims the
     * touch, posting nothing yet, so findHit records it for postReleaseCommand.
     */
    boolean onClick(int x, int y) {
        if (pressCommand != null) {
            GameView.postMessage(pressCommand);
            return true;
        }
        return releaseCommand != null;
    }

    void release() {
        command = null;
        pressCommand = null;
        releaseCommand = null;
        parent = null;
    }

    final void setReleaseCommand(Command cmd) {
        releaseCommand = cmd;
    }

    final void centerOnScreen() {
        setPosition(GameView.centerX - width / 2, GameView.centerY - height / 2);
    }

    final int getPosX() {
        return posX;
    }

    final int getPosY() {
        return posY;
    }

    final int getCenterX() {
        return posX + width / 2;
    }

    final int getCenterY() {
        return posY + height / 2;
    }

    final int getWidth() {
        return width;
    }

    final int getHeight() {
        return height;
    }

    final void invalidate() {
        // A top-level widget marks its whole rect; a child marks only the part inside its parent
        // chain.
        if (parent == null) {
            GameView.stage.markDirty(posX, posY, width, height);
        } else {
            tmpRect.x = posX;
            tmpRect.y = posY;
            tmpRect.width = width;
            tmpRect.height = height;
            parent.clipToAncestors(tmpRect);
            GameView.stage.markDirty(tmpRect.x, tmpRect.y, tmpRect.width, tmpRect.height);
        }
    }

    final boolean isVisible() {
        return visible;
    }

    /**
     * The default key handlers all post the same command, which may be null.
     */
    void onSelect() {
        GameView.postMessage(command);
    }

    void onLeftSoftkey() {
        GameView.postMessage(command);
    }

    void onRightSoftkey() {
        GameView.postMessage(command);
    }

    void onUp() {
        GameView.postMessage(command);
    }

    void onDown() {
        GameView.postMessage(command);
    }

    void onLeft() {
        GameView.postMessage(command);
    }

    void onRight() {
        GameView.postMessage(command);
    }

    void onRemove() {
    }

    void onResume() {
    }

    final void postReleaseCommand() {
        GameView.postMessage(releaseCommand);
    }
}
