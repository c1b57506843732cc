/*
 * Measures and draws text with one ImageSheet of fixed-size glyphs, so a string is its length
 * times the cell width wide and a line is one cell high. TextLabel uses wrapText for layout and
 * drawString for each line. getText only forwards to Texts.
 */
package de.dordalix.en.mylittlefarm;

import java.util.Vector;

/**
 * Bitmap font over an ImageSheet whose cell i holds ISO-8859-1 character 32 + i. Every glyph
 * advances one cell. Anchors are J2ME Graphics bits: HCENTER 1, LEFT 4, RIGHT 8, TOP 16.
 */
public final class SpriteHolder {
    private ImageSheet glyphs;

    public SpriteHolder(ImageSheet sheet) {
        glyphs = sheet;
    }

    static String getText(int id) {
        return Texts.getText(id);
    }

    final void release() {
        glyphs = null;
    }

    final int getLineHeight() {
        return glyphs.getHeight();
    }

    final int getStringWidth(String s) {
        return s.length() * glyphs.getWidth();
    }

    final void drawString(String s, int x, int y, int anchor, CanvasRenderer g) {
        // Example: "abc" in 8-pixel glyphs is 24 wide, so HCENTER at x 100 starts at 88 and RIGHT
        // at 76; with neither bit set, x is the left edge.
        if ((anchor & 1) != 0) {
            x -= getStringWidth(s) / 2;
        } else if ((anchor & 8) != 0) {
            x -= getStringWidth(s);
        }
        // Clears any transform left on the sheet so that glyphs draw unturned.
        glyphs.frameOffset = 0;
        for (int i = 0; i < s.length(); i++) {
            int c = s.charAt(i);
            // A space draws nothing but still advances one cell.
            if (c != ' ') {
                // Anything outside the font's 32..255 range is drawn as '?'.
                glyphs.setFrame((c < 32 || c > 255 ? '?' : c) - 32);
                glyphs.setPosition(x, y);
                glyphs.draw(g);
            }
            x += glyphs.getWidth();
        }
    }

    /**
     * Breaks the text at "\n" and at spaces into lines no wider than width; a word longer than a
     * line is cut.
     */
    final Vector wrapText(String text, int width) {
        Vector lines = new Vector();
        // perLine is the number of glyphs that fit, at least one. Example: width 40 with 8-pixel
        // glyphs gives 5, and "ab cd efghijkl" becomes "ab cd", "efghi" and "jkl".
        int perLine = Math.max(1, width / glyphs.getWidth());
        // The -1 limit keeps empty paragraphs, so "a\n\nb" yields three lines, the middle one
        // empty.
        String[] paragraphs = text.split("\n", -1);
        for (int p = 0; p < paragraphs.length; p++) {
            String line = "";
            String[] words = paragraphs[p].split(" ");
            for (int w = 0; w < words.length; w++) {
                String word = words[w];
                if (line.length() > 0 && line.length() + 1 + word.length() > perLine) {
                    lines.addElement(line);
                    line = "";
                }
                while (word.length() > perLine) {
                    if (line.length() > 0) {
                        lines.addElement(line);
                        line = "";
                    }
                    lines.addElement(word.substring(0, perLine));
                    word = word.substring(perLine);
                }
                line = line.length() > 0 ? line + " " + word : word;
            }
            lines.addElement(line);
        }
        return lines;
    }
}
