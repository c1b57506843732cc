/*
 * Callers drive a tile through setState and animateTo, and each update call advances it by one
 * step, either moving it toward its target or playing the match effect. The static counters moving
 * and falling are kept only by setState. Reading those two ints tells whether any tile is still
 * moving or matching, so state must change through setState and not by direct assignment.
 */
package de.dordalix.en.mylittlefarm;

/**
 * One orb of the puzzle board. kind is the orbs.png frame: 0 to 5 colours, 6 and 7 wild. state: 0
 * idle, 1 under the cursor, 2 moving to its target, 3 and 4 matched (the match effect plays), 5
 * gone. moving and falling count the tiles in state 2 and in states 3 or 4.
 */
public final class Tile extends Widget {
    static int moving;
    static int falling;
    byte kind;
    byte state;
    private ImageSheet orbs;
    private ImageSheet effect;
    private int effectFrame;
    private int targetX;
    private int targetY;
    private int speed;

    public Tile(ImageSheet orbs, int kind) {
        this.orbs = orbs;
        this.kind = (byte) kind;
        effect = GameView.loadSprite(GameView.matchEffectId);
        width = orbs.getWidth();
        height = orbs.getHeight();
    }

    final boolean isWild() {
        return kind == 6 || kind == 7;
    }

    final boolean sameKind(Tile other) {
        // A wild tile matches every kind, on either side of the comparison.
        return kind == other.kind || isWild() || other.isWild();
    }

    final boolean isScorable() {
        return state == 3 || state == 4;
    }

    /**
     * A wild tile multiplies a reward passing through it: 6 doubles it, 7 triples it.
     */
    final int chain(int reward) {
        return kind == 6 ? reward * 2 : kind == 7 ? reward * 3 : reward;
    }

    final void animateTo(int x, int y) {
        targetX = x;
        targetY = y;
        speed = GameView.pickByte(GameView.speedTable);
    }

    final void setState(byte newState) {
        boolean wasMoving = state == 2;
        boolean wasMatched = isScorable();
        state = newState;
        if (wasMoving != (state == 2)) {
            // The counters change only when the tile enters or leaves a group: 0 to 2 adds one to
            // moving and 2 to 0 removes it, while 3 to 4 leaves falling and effectFrame unchanged.
            moving += wasMoving ? -1 : 1;
        }
        if (wasMatched != isScorable()) {
            falling += wasMatched ? -1 : 1;
            effectFrame = 0;
        }
        invalidate();
    }

    /**
     * A moving tile starts at speedTable pixels a step and speeds up by one a step up to
     * maxSpeedTable; a matched tile shows one match effect frame a step.
     */
    @Override
    final void update() {
        if (state == 2) {
            // Each axis moves at most speed pixels toward its target. Example: speed 3 with 10
            // pixels to go moves 3, then 4, then the last 3, provided maxSpeedTable allows 5.
            int dx = Math.max(-speed, Math.min(speed, targetX - posX));
            int dy = Math.max(-speed, Math.min(speed, targetY - posY));
            setPosition(posX + dx, posY + dy);
            speed = Math.min(speed + 1, GameView.pickByte(GameView.maxSpeedTable));
            // Reaching the target returns the tile to state 0, which also decrements moving.
            if (posX == targetX && posY == targetY) {
                setState((byte) 0);
            }
        } else if (isScorable()) {
            if (effectFrame < effect.frameCount - 1) {
                effectFrame++;
                invalidate();
            } else {
                // After the effect's last frame the tile enters state 5, which decrements falling
                // and stops it from being drawn.
                setState((byte) 5);
            }
        }
    }

    @Override
    final void draw(CanvasRenderer g) {
        if (state == 5) {
            return;
        }
        orbs.setFrame(kind);
        orbs.frameOffset = 0;
        orbs.setPosition(posX, posY);
        orbs.draw(g);
        if (isScorable()) {
            effect.setFrame(effectFrame);
            effect.frameOffset = 0;
            effect.setPosition(posX + (width - effect.getWidth()) / 2, posY + (height - effect.getHeight()) / 2);
            effect.draw(g);
        }
    }
}
