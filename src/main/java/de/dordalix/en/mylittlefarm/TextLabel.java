/*
 * Keeps the text, its wrapped lines and a font handle; every measure and draw asks
 * GameView.loadSpriteHolder for that font's SpriteHolder.
 */
package de.dordalix.en.mylittlefarm;

import java.util.Vector;

/**
 * Lines of text in one of the registered fonts. It sizes itself to its text until setWidth wraps
 * the text to a width.
 */
public final class TextLabel extends Widget {
    private String text;
    private Vector lines;
    private short font;
    /**
     * J2ME Graphics anchor: 20 is TOP|LEFT, 17 is TOP|HCENTER.
     */
    int anchor;

    public TextLabel(String text) {
        this.text = text;
        font = GameView.fontHandle;
        anchor = 20;
        SpriteHolder holder = GameView.loadSpriteHolder(font);
        // With an Integer.MAX_VALUE width only "\n" breaks lines, so the label is as wide as its
        // longest line and as tall as its line count times the line height.
        lines = holder.wrapText(text, Integer.MAX_VALUE);
        for (int i = 0; i < lines.size(); i++) {
            width = Math.max(width, holder.getStringWidth((String) lines.elementAt(i)));
        }
        height = lines.size() * holder.getLineHeight();
    }

    /**
     * Its lines are centred in its width.
     */
    final void createIcon() {
        anchor = 17;
    }

    final void setFont(short handle) {
        // The lines and the size stay as wrapped in the old font until setWidth or setText runs.
        font = handle;
        invalidate();
    }

    @Override
    final void setWidth(int newWidth) {
        invalidate();
        SpriteHolder holder = GameView.loadSpriteHolder(font);
        width = newWidth;
        lines = holder.wrapText(text, newWidth);
        height = lines.size() * holder.getLineHeight();
        invalidate();
    }

    final void setText(String newText, int newWidth) {
        text = newText;
        setWidth(newWidth);
    }

    @Override
    final void draw(CanvasRenderer g) {
        SpriteHolder holder = GameView.loadSpriteHolder(font);
        // With HCENTER, x is the label's middle and drawString centres each line on it; otherwise
        // every line starts at posX, and lines stack one line height apart from posY.
        int x = (anchor & 1) != 0 ? posX + width / 2 : posX;
        for (int i = 0; i < lines.size(); i++) {
            holder.drawString((String) lines.elementAt(i), x, posY + i * holder.getLineHeight(), anchor, g);
        }
    }
}
