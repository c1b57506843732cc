package de.dordalix.en.mylittlefarm;

public final class SpriteDef {
    short farmBitmapId;
    short shopBitmapId;
    short nameTextId;
    byte mode;
    byte state;
    short farmX;
    short farmY;

    /**
     * mode starts at 2. farmX and farmY are narrowed to short, so values above 32767 wrap.
     */
    public SpriteDef(short farmBitmapId, short shopBitmapId, short nameTextId, int variant, int farmX, int farmY) {
        this.farmBitmapId = farmBitmapId;
        this.shopBitmapId = shopBitmapId;
        this.nameTextId = nameTextId;
        this.mode = 2;
        this.farmX = (short) farmX;
        this.farmY = (short) farmY;
    }
}
