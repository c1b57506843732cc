/*
 * Vertical list of rows, each an icon sprite and a text label, stored as Object[2] pairs {icon,
 * label}. The list is framed by a FramePanel, with up and down arrows and a cursor sprite centred
 * on the selected icon. layout stacks the rows from the top with padding and then calls
 * selectItem, which swaps the label fonts, moves the cursor, and shifts every row by the amount
 * the cursor sticks out of the box. The selected index is cached in GameView.stringCache under
 * "menu.<id>.index", so a new menu with the same id starts on the same row.
 */
package de.dordalix.en.mylittlefarm;

import java.util.Vector;

public final class ScrollMenu extends Widget {
    private byte menuId;
    /**
     * Package-visible like frame; MainScreen reads the arrow height and the frame's corner width
     * to leave margins around the menu.
     */
    MovingSprite upArrow;
    private MovingSprite downArrow;
    private MovingSprite cursor;
    private Vector items;
    /**
     * Can be restored larger than the current item count; selectItem clamps it before use.
     */
    private int selectedIndex;
    FramePanel frame;
    
    public ScrollMenu(byte id) {        
        menuId = id;
        this.posX = this.posY = 0;
        this.width = GameView.screenWidth;
        this.height = GameView.screenHeight;
        
        // Reads the Byte that selectItem writes under the same key; the index stays 0 when no Byte
        // is cached.
        Byte storedIndex = (Byte) GameView.stringCache.get("menu." + menuId + ".index");
        if (storedIndex != null)
            this.selectedIndex = storedIndex.byteValue();
        
        this.items = new Vector(10);
        
        cursor = new MovingSprite(GameView.loadSprite(GameView.menuIconHlId), 0);
        frame = new FramePanel();
        
        upArrow = new MovingSprite(GameView.loadSprite(GameView.scrollButtonsId), 0, 5);
        downArrow = new MovingSprite(GameView.loadSprite(GameView.scrollButtonsId), 0, 7);
        
        upArrow.setMode((byte) 3);
        downArrow.setMode((byte) 4);
        upArrow.setPressCommand(new Command((short) 3));
        downArrow.setPressCommand(new Command((short) 4));
        upArrow.setReleaseCommand(new Command((short) 10));
        downArrow.setReleaseCommand(new Command((short) 11));
        
    }
    
    /**
     * Needs at least one item, because both indexes are clamped to size-1 and then read. The old
     * label gets the normal font and the new one the second font; when both are the same row, the
     * second font is set last and wins.
     */
    private void selectItem(int newIndex) {
        Object[] oldItem, newItem;
        TextLabel titleLabel;
        MovingSprite icon, iconOver;
        
        if (this.selectedIndex > this.items.size() - 1) {
            this.selectedIndex = this.items.size() - 1;
        }
        if (newIndex > this.items.size() - 1) {
            newIndex = this.items.size() - 1;
        }
        
        oldItem = (Object[]) this.items.elementAt(this.selectedIndex);
        newItem = (Object[]) this.items.elementAt(newIndex);
        
        // Update fonts
        ((TextLabel) oldItem[1]).setFont(GameView.fontHandle);
        ((TextLabel) newItem[1]).setFont(GameView.font2Handle);
        
        icon = (MovingSprite) newItem[0];
        iconOver = this.cursor;
        
        // Centres the cursor on the icon; for example, a 24x24 icon at (10,100) with a 32x32
        // cursor puts the cursor at (6,96).
        iconOver.setPosition(icon.getPosX() + icon.getWidth() / 2 - iconOver.getWidth() / 2, icon.getPosY() + icon.getHeight() / 2 - iconOver.getHeight() / 2);
        
        int itemTop = iconOver.getPosY();
        int itemBottom = iconOver.getPosY() + iconOver.getHeight();
        int screenTop = this.posY;
        int screenBottom = this.posY + this.height;
        
        // Scrolls just enough to bring the cursor inside the box: with the box bottom at 250 and
        // the cursor bottom at 262, every icon and label moves up 12 and the cursor is recentred.
        if (itemBottom > screenBottom) {
            int diff = itemBottom - screenBottom;
            for (int i = 0; i < this.items.size(); i++) {
                Object[] item = (Object[]) this.items.elementAt(i);
                
                icon = (MovingSprite) item[0];
                titleLabel = (TextLabel) item[1];
                
                icon.moveBy(0, -diff);
                titleLabel.moveBy(0, -diff);
            }
            icon = (MovingSprite) newItem[0];
            iconOver = this.cursor;
            iconOver.setPosition(icon.getPosX() + icon.getWidth() / 2 - iconOver.getWidth() / 2, icon.getPosY() + icon.getHeight() / 2 - iconOver.getHeight() / 2);
        } else if (itemTop < screenTop) {
            // This is the mirror case: rows move down by the amount the cursor's top lies above
            // the box top.
            int diff = screenTop - itemTop;
            for (int i = 0; i < this.items.size(); i++) {
                Object[] item = (Object[]) this.items.elementAt(i);
                
                icon = (MovingSprite) item[0];
                titleLabel = (TextLabel) item[1];
                
                icon.moveBy(0, diff);
                titleLabel.moveBy(0, diff);
            }
            icon = (MovingSprite) newItem[0];
            iconOver = this.cursor;
            iconOver.setPosition(icon.getPosX() + icon.getWidth() / 2 - iconOver.getWidth() / 2, icon.getPosY() + icon.getHeight() / 2 - iconOver.getHeight() / 2);
        }
        
        // Stored after scrolling so that the arrows and the cache see the new row.
        this.selectedIndex = newIndex;
        
        // Remember current index
        GameView.stringCache.put("menu." + this.menuId + ".index", new Byte((byte) this.selectedIndex));
        
        // Arrows show only while the menu is visible and only when there is a row beyond the
        // current one in that direction.
        this.upArrow.setVisible(this.visible && this.selectedIndex > 0);
        this.downArrow.setVisible(this.visible && this.selectedIndex < this.items.size() - 1);
    }
    
    ///////////////////////////////////////////////////////////////////////////////
    // Widget overrides
    final void attach() {
        
        // Add frame
        GameView.stage.addWidget(this.frame);
        
        // Add selector
        GameView.stage.addWidget(this.cursor);
        // The cursor, icons and labels get this menu as parent, while layout still gives them
        // absolute positions.
        this.cursor.setParent(this);
        
        // Register all items
        for (int i = 0; i < this.items.size(); i ++) {
            Object[] item = (Object[]) this.items.elementAt(i);
            
            MovingSprite icon = (MovingSprite) item[0];
            TextLabel label = (TextLabel) item[1];
            
            GameView.stage.addWidget(icon);
            GameView.stage.addWidget(label);
            
            icon.setParent(this);
            label.setParent(this);
        }
        
        // Arrows
        GameView.stage.addWidget(this.upArrow);
        // Arrow visibility is not set here; selectItem and setVisible decide it.
        GameView.stage.addWidget(this.downArrow);
    }
    
    /**
     * The command, when given, is shared by label and icon; the press commands below are set even
     * when cmd is null.
     */
    final void addItem(TextLabel label, MovingSprite icon, Command cmd) {
        Object[] item;
        item = new Object[2];
        
        if (cmd != null) {
            label.setCommand(cmd);
            icon.setCommand(cmd);
        }
        
        item[0] = icon;
        item[1] = label;
        // Rows are appended, so the index used by selectItem and handleCommand follows the
        // insertion order.
        this.items.addElement(item);
        // Anchor top left
        label.anchor = 20;
        
        // Set the press events
        icon.setPressCommand(new Command((short) 43, 
                                       new Object[] { this, new Command((short) 16, icon) }));
        // Each press carries a code-16 command naming the pressed widget. handleCommand
        // matches that widget against the rows.
        label.setPressCommand(new Command((short) 43, 
                                        new Object[] { this, new Command((short) 16, label) }));        
    }

    final void setVisible(boolean flag) {
        super.setVisible(flag);
        
        this.cursor.setVisible(flag);
        
        // Show all items
        for (int i = 0; i < this.items.size(); i ++) {
            Object[] item = (Object[]) this.items.elementAt(i);
            MovingSprite icon = (MovingSprite) item[0];
            TextLabel label = (TextLabel) item[1];
            
            icon.setVisible(flag);
            label.setVisible(flag);
        }
        this.frame.setVisible(flag);
        
        // Showing the menu brings back only the arrows that have a row beyond the selection;
        // hiding hides both.
        if (flag) {
            this.upArrow.setVisible(this.selectedIndex > 0);
            this.downArrow.setVisible(this.selectedIndex < this.items.size() - 1);
        } else {
            this.upArrow.setVisible(flag);
            this.downArrow.setVisible(flag);
        }
        
    }

    ///////////////////////////////////////////////////////////////////////////////
    // Widget overrides
    final void layout() {
        // Needs at least one item, because the padding comes from the first icon: (cursorWidth -
        // iconHeight)/2. For example, a 32-pixel cursor and a 24-pixel icon give padding 4, titleX
        // posX+34 and availWidth width-34.
        MovingSprite icon0 = (MovingSprite) ((Object[]) this.items.elementAt(0))[0];
        int padding = (this.cursor.getWidth() - icon0.getHeight()) / 2;
        int x0 = this.posX + padding;
        int y0 = this.posY + padding;
        int titleX = this.posX + this.cursor.getWidth() + 2;
        int availWidth = this.width - (this.cursor.getWidth() + 2);
        MovingSprite icon;
        TextLabel titleLabel;
        
        // Adjust width of all item titles
        for (int i = 0; i < this.items.size(); i ++) {
            Object[] item = (Object[]) this.items.elementAt(i);
            titleLabel = (TextLabel) item[1];
            // Label widths are set before the positioning loop, which reads each label's height.
            titleLabel.setWidth(availWidth);
        }
        
        // Position all items
        for (int i = 0; i < this.items.size(); i++) {
            Object[] item = (Object[]) this.items.elementAt(i);

            icon = (MovingSprite) item[0];
            titleLabel = (TextLabel) item[1];
            
            // Each row is as tall as the taller of icon and label, and the other is centred
            // against it. For example, with a 24-pixel icon and a 16-pixel label, the label sits
            // at y0+4 and y0 then advances by 24+4.
            if (icon.getHeight() >= titleLabel.getHeight()) {
                icon.setPosition(x0, y0);
                titleLabel.setPosition(titleX, y0 + icon.getHeight() / 2 - titleLabel.getHeight() / 2);
                y0 += icon.getHeight();
            } else {
                icon.setPosition(x0, y0 + titleLabel.getHeight() / 2 - icon.getHeight() / 2);
                titleLabel.setPosition(titleX, y0);
                y0 += titleLabel.getHeight();
            }
            
            y0 += padding;
        }
        
        // Position frame
        this.frame.setPosition(this.posX, this.posY);
        this.frame.setWidth(this.width);
        this.frame.setHeight(this.height);
        
        // Position arrows
        this.upArrow.setPosition(
                this.posX + this.width / 2 - this.upArrow.getWidth() / 2, 
                this.posY - this.upArrow.getHeight());
        // The down arrow shares the up arrow's x and sits directly under the box.
        this.downArrow.setPosition(this.upArrow.getPosX(), this.posY + this.height);
        
        // This centers selected label
        selectItem(selectedIndex);
    }

    /**
     * Only the item list is dropped; the frame, cursor and arrows keep their references.
     */
    final void release() {
        this.items = null;
    }

    /**
     * Selecting is forwarded to the icon of the current row; the left softkey below does the same.
     */
    final void onSelect() {
        MovingSprite icon = (MovingSprite) ((Object[]) this.items.elementAt(this.selectedIndex))[0];
        icon.onSelect();
    }

    final void onLeftSoftkey() {
        onSelect();
    }

    /**
     * Movement stops at either end without wrapping.
     */
    final void onUp() {
        if (this.selectedIndex > 0) {
            selectItem(this.selectedIndex - 1);
        }
    }

    final void onDown() {
        if (this.selectedIndex < this.items.size() - 1) {
            selectItem(this.selectedIndex + 1);
        }
    }

    final void onRemove() {
        // Remove frame
        GameView.stage.removeWidget(this.frame);
        
        // Remove selector
        GameView.stage.removeWidget(this.cursor);
        
        // Remove all items
        for (int i = 0; i < this.items.size(); i ++) {
            Object[] item = (Object[]) this.items.elementAt(i);
            
            MovingSprite icon = (MovingSprite) item[0];
            TextLabel label = (TextLabel) item[1];
            
            GameView.stage.removeWidget(icon);
            GameView.stage.removeWidget(label);
        }
        
        // Arrows
        GameView.stage.removeWidget(this.upArrow);
        GameView.stage.removeWidget(this.downArrow);
    }

    /**
     * Shrinks the box to fit short lists. The content height runs from the first row's top to the
     * last row's bottom, plus cursorWidth-iconHeight, which adds back the padding at both ends.
     * For example, rows from 54 to 200 with a 32-pixel cursor and a 24-pixel icon give 154.
     */
    final void layoutItems() {
        layout();
        
        Object[] first = ((Object[]) this.items.elementAt(0));
        Object[] last = ((Object[]) this.items.elementAt(this.items.size() - 1));
        
        MovingSprite iconTop = (MovingSprite) first[0];
        TextLabel titleTop = (TextLabel) first[1];
        MovingSprite iconBottom = (MovingSprite) last[0];
        TextLabel titleBottom = (TextLabel) last[1];
        
        int bottom1 = iconBottom.getPosY() + iconBottom.getHeight();
        int bottom2 = titleBottom.getPosY() + titleBottom.getHeight();
        
        int cmpHeight = Math.min(iconTop.getPosY(), titleTop.getPosY());
        
        cmpHeight = Math.max(bottom1, bottom2) - cmpHeight + this.cursor.getWidth() - iconTop.getHeight();
       
        // Only shrinking happens here; the box is centred on screen and laid out again with the
        // smaller height.
        if (cmpHeight < this.height) {
            invalidate();
            this.height = cmpHeight;
            centerOnScreen();
            layout();
        }
    }

    final void handleCommand(Command cmd) {
        Object[] item;
        switch (cmd.code) {
            case 16:
                Widget payload = (Widget) cmd.payload;
                
                for (int i = 0; i < this.items.size(); i++) {
                    item = (Object[]) this.items.elementAt(i);
                    // The first row whose icon or label is the payload is selected and its icon's
                    // onSelect runs; no match or any other command code does nothing.
                    if (payload == item[0] || payload == item[1]) {
                        selectItem(i);
                        ((Widget) item[0]).onSelect();
                        break;
                    }
                }            
                break;
        }

    }
}
