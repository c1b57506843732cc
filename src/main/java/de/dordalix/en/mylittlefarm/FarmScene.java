/*
 * The constructor reads column GameView.currentColumn of GameView.tileGrid and makes, for each of
 * the four rows, a shop sprite, the tile's item bitmap and, unless the tile is in state 1, a mark
 * sprite. attach registers everything, sends select, the left softkey and all four arrows to this
 * widget, and may open the town hint. layout derives gridX, gridY and the cells that select, the
 * arrow handlers and onClick all share. Choosing an open shop stores its tile in
 * GameView.selectedTile and posts code 40.
 */
package de.dordalix.en.mylittlefarm;

/**
 * The town: four shops in a 2x2 grid, shop i offering tile row i of the current column. A padlock
 * covers a locked item (state 0) and the sold sign a won one (state 2). Select or a tap on an open
 * shop plays for its item; the right softkey returns to the farm.
 */
public final class FarmScene extends Widget {
    private ImageSprite background;
    private ImageSprite town;
    private ImageSprite[] shops = new ImageSprite[4];
    private ImageSprite[] items = new ImageSprite[4];
    private ImageSprite[] marks = new ImageSprite[4];
    private ColoredPanel cursor;
    private TextLabel info;
    private MovingSprite leftButton;
    private MovingSprite rightButton;
    private PagedTextList dialog;
    /**
     * Shop index 0 to 3: index % 2 is the column and index / 2 the row, so 0 and 1 form the top
     * row and 2 and 3 the bottom one.
     */
    private int selected;
    /**
     * Set only when a shop hint opens, so closing that hint goes on to start the shop instead of
     * stopping as a closed town hint does.
     */
    private boolean startAfterHint;
    private int gridX;
    private int gridY;
    private int cellWidth;
    private int cellHeight;

    public FarmScene() {
        background = new ImageSprite(GameView.loadSprite(GameView.bgTileId), 0, 0, GameView.screenWidth, GameView.screenHeight);
        town = new ImageSprite(GameView.loadSprite(GameView.townId));
        short[] shopIds = { GameView.townShop0Id, GameView.townShop1Id, GameView.townShop2Id, GameView.townShop3Id };
        for (int row = 0; row < 4; row++) {
            SpriteDef tile = GameView.tileGrid[row][GameView.currentColumn];
            shops[row] = new ImageSprite(GameView.loadSprite(shopIds[row]));
            items[row] = new ImageSprite(GameView.loadBitmap(tile.shopBitmapId));
            if (tile.state != 1) {
                marks[row] = new ImageSprite(GameView.loadSprite(tile.state == 0 ? GameView.padlockId : GameView.soldId));
            }
        }
        // The cell size is fixed before layout because the cursor panel is built with it.
        cellWidth = GameView.pickShort(GameView.cellWidths);
        cellHeight = GameView.pickShort(GameView.cellHeights);
        cursor = new ColoredPanel(0, 0, cellWidth, cellHeight, -1, 0xE00000);
        info = new TextLabel("");
        info.createIcon();

        leftButton = new MovingSprite(GameView.loadSprite(GameView.softkeysId), 0);
        leftButton.setPressCommand(new Command((short) 7));
        rightButton = new MovingSprite(GameView.loadSprite(GameView.softkeysId), 2);
        rightButton.setCommand(new Command((short) 38));
        rightButton.setPressCommand(new Command((short) 8));
    }

    @Override
    final void attach() {
        GameView.stage.addWidget(background);
        GameView.stage.addWidget(town);
        for (int row = 0; row < 4; row++) {
            GameView.stage.addWidget(shops[row]);
            GameView.stage.addWidget(items[row]);
            GameView.stage.addWidget(marks[row]);
        }
        GameView.stage.addWidget(cursor);
        GameView.stage.addWidget(info);
        GameView.stage.addWidget(leftButton);
        GameView.stage.addWidget(rightButton);
        GameView.stage.selectTarget = this;
        GameView.stage.leftSoftkeyTarget = this;
        GameView.stage.rightSoftkeyTarget = rightButton;
        setKeysToShops();
        if (GameView.showTownHint) {
            showHint(23);
        }
    }

    @Override
    final void layout() {
        background.setWidth(GameView.screenWidth);
        background.setHeight(GameView.screenHeight);
        width = GameView.pickShort(GameView.barWidths);
        height = GameView.pickShort(GameView.barHeights);
        // The box sits above the vertical centre by the softkey height, clamped at 0 so a short
        // screen never pushes it above the top edge.
        setPosition(GameView.centerX - width / 2, Math.max(0, GameView.centerY - leftButton.getHeight() - height / 2));
        town.setWidth(width);
        town.setHeight(height);
        town.setPosition(posX, posY);
        // The four cells stand centred on the town in two rows of two.
        gridX = posX + (width - cellWidth * 2) / 2;
        gridY = posY + (height - cellHeight * 2) / 2;
        for (int row = 0; row < 4; row++) {
            // Example: index 3 gives column 1 and row 1, so its cell starts at gridX + cellWidth,
            // gridY + cellHeight; each shop is centred in its cell, the item on the shop and the
            // mark on the item.
            int cellX = gridX + (row % 2) * cellWidth;
            int cellY = gridY + (row / 2) * cellHeight;
            shops[row].setPosition(cellX + (cellWidth - shops[row].getWidth()) / 2, cellY + (cellHeight - shops[row].getHeight()) / 2);
            items[row].centerOn(shops[row]);
            if (marks[row] != null) {
                marks[row].centerOn(items[row]);
            }
        }
        info.setPosition(0, posY + height + 4);
        leftButton.setPosition(0, GameView.screenHeight - leftButton.getHeight());
        rightButton.setPosition(GameView.screenWidth - rightButton.getWidth(), GameView.screenHeight - rightButton.getHeight());
        select(selected);
    }

    /**
     * Moves the cursor to shop index and shows its item's name and state.
     */
    private void select(int index) {
        selected = index;
        cursor.setPosition(gridX + (index % 2) * cellWidth, gridY + (index / 2) * cellHeight);
        SpriteDef tile = GameView.tileGrid[index][GameView.currentColumn];
        // The second line is text 28, 29 or 30 for tile state 0, 1 or 2.
        info.setText(SpriteHolder.getText(tile.nameTextId) + "\n" + SpriteHolder.getText(28 + tile.state), GameView.screenWidth);
    }

    /**
     * Called on attach and after a hint closes, undoing the routing that showHint sets up.
     */
    private void setKeysToShops() {
        GameView.stage.upTarget = this;
        GameView.stage.downTarget = this;
        GameView.stage.leftTarget = this;
        GameView.stage.rightTarget = this;
    }

    private void showHint(int textId) {
        // While the hint is open, up and down go nowhere and left and right go to the dialog;
        // select and the left softkey still reach onSelect, which closes it.
        dialog = new PagedTextList(SpriteHolder.getText(textId), 1, 22);
        GameView.stage.addWidget(dialog);
        GameView.stage.upTarget = null;
        GameView.stage.downTarget = null;
        GameView.stage.leftTarget = dialog;
        GameView.stage.rightTarget = dialog;
    }

    /**
     * Closes an open hint (the town hint clears showTownHint, a shop hint its flag and then starts
     * that shop); otherwise an open shop shows its hint first while its flag is set, or starts.
     */
    @Override
    final void onSelect() {
        if (dialog != null) {
            GameView.stage.removeWidget(dialog);
            dialog.release();
            dialog = null;
            setKeysToShops();
            GameView.showTownHint = false;
            if (!startAfterHint) {
                return;
            }
            startAfterHint = false;
        }
        SpriteDef tile = GameView.tileGrid[selected][GameView.currentColumn];
        // Only state 1 plays; a locked (0) or won (2) shop ignores select, and a tap on it only
        // moves the cursor.
        if (tile.state != 1) {
            return;
        }
        // Each shop hint shows once: its flag is cleared as it opens, and startAfterHint makes the
        // select that closes it fall through to here, now posting.
        if (GameView.showShopHint[selected]) {
            GameView.showShopHint[selected] = false;
            startAfterHint = true;
            showHint(24 + selected);
            return;
        }
        // selectedTile is set before code 40 is posted so that the handler of 40 finds the chosen
        // tile.
        GameView.selectedTile = tile;
        GameView.postMessage(new Command((short) 40));
    }

    @Override
    final void onLeftSoftkey() {
        onSelect();
    }

    @Override
    final void onUp() {
        // Vertical keys keep the column and horizontal keys keep the row: from 3, up gives 1 and
        // left gives 2; a key toward an edge already reached reselects the same shop.
        select(selected % 2);
    }

    @Override
    final void onDown() {
        select(selected % 2 + 2);
    }

    @Override
    final void onLeft() {
        select(selected - selected % 2);
    }

    @Override
    final void onRight() {
        select(selected - selected % 2 + 1);
    }

    /**
     * A tap on a shop chooses it at once; a tap anywhere closes an open hint.
     */
    @Override
    final boolean onClick(int x, int y) {
        if (dialog == null) {
            // Integer division truncates toward zero, so a point just left of or above the grid
            // would still give 0, which the x < gridX and y < gridY checks reject. Example: with
            // gridX 10 and cellWidth 40, x 5 gives col 0 but is refused, and x 95 gives col 2 and
            // is refused.
            int col = (x - gridX) / cellWidth;
            int row = (y - gridY) / cellHeight;
            if (x < gridX || y < gridY || col > 1 || row > 1) {
                return false;
            }
            select(row * 2 + col);
        }
        // With a hint open the grid test is skipped, so a tap anywhere reaches onSelect and closes
        // it.
        onSelect();
        return true;
    }

    @Override
    final void release() {
        super.release();
        background = null;
        town = null;
        shops = null;
        items = null;
        marks = null;
        cursor = null;
        info = null;
        leftButton = null;
        rightButton = null;
        dialog = null;
    }
}
