package de.dordalix.en.mylittlefarm;

public final class SpriteDef {
    short kind;
    short index;
    short group;
    byte mode;
    byte layer;
    short width;
    short height;

    /**
     * mode starts at 2. Width and height are narrowed to short, so values above 32767 wrap.
     */
    public SpriteDef(short kind, short index, short group, int variant, int width, int height) {
        this.kind = kind;
        this.index = index;
        this.group = group;
        this.mode = 2;
        this.width = (short) width;
        this.height = (short) height;
    }
}
