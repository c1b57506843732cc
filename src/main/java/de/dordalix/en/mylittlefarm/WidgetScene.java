/*
 * Holds the stage's widget list and repaint state. Widgets are kept in drawing order. markDirty
 * collects changed areas as rects clipped to the stage bounds and reused from a pool, and
 * paintDirty merges them and redraws every visible widget that reaches each area, back to front.
 * The target fields route each key to one widget, and findHit hands touches to the frontmost
 * widget that accepts them. clear releases everything, resets routing and marks the whole stage
 * dirty.
 */
package de.dordalix.en.mylittlefarm;

import java.util.Vector;

public final class WidgetScene {
    Widget selectTarget;
    Widget leftSoftkeyTarget;
    Widget rightSoftkeyTarget;
    Widget upTarget;
    Widget downTarget;
    Widget leftTarget;
    Widget rightTarget;
    /**
     * The widget that last accepted a touch; findHit leaves it unchanged when no widget does.
     */
    Widget touchWidget;
    private int clipX;
    private int clipY;
    private int clipWidth;
    private int clipHeight;
    private Vector widgetList;
    private Vector dirtyRegions;
    private Vector rectPool;
    boolean dirty;

    public WidgetScene() {
        widgetList = new Vector(50);
        dirtyRegions = new Vector(50);
        rectPool = new Vector(50, 10);
    }

    private void poolRect(Rect2 r) {
        rectPool.addElement(r);
    }

    final void clear() {
        // Each widget is released before the list is emptied; the final markDirty covers the whole
        // stage so the next paint redraws it.
        for (int i = 0; i < widgetList.size(); i++) {
            Widget w = (Widget) widgetList.elementAt(i);
            w.release();
        }
        widgetList.removeAllElements();
        dirtyRegions.removeAllElements();
        rectPool.removeAllElements();
        selectTarget = null;
        leftSoftkeyTarget = null;
        rightSoftkeyTarget = null;
        upTarget = null;
        downTarget = null;
        leftTarget = null;
        rightTarget = null;
        touchWidget = null;
        markDirty(clipX, clipY, clipWidth, clipHeight);
    }

    public final void findHit(int px, int py) {
        // Scans from the end so widgets drawn last are hit first. A child must also have the point
        // within its direct parent, and a widget whose onClick returns false lets the search go
        // on.
        for (int i = widgetList.size() - 1; i >= 0; i--) {
            Widget w = (Widget) widgetList.elementAt(i);
            if (w.parent == null) {
                if (!w.isVisible()) continue;
                if (!Rect2.containsPoint(w.posX, w.posY, w.width, w.height, px, py)) continue;
                if (w.onClick(px, py)) {
                    touchWidget = w;
                    return;
                }
            } else {
                if (!w.isVisible()) continue;
                if (!w.parent.isVisible()) continue;
                if (!Rect2.containsPoint(w.parent.posX, w.parent.posY, w.parent.width, w.parent.height, px, py))
                    continue;
                if (!Rect2.containsPoint(w.posX, w.posY, w.width, w.height, px, py)) continue;
                if (w.onClick(px, py)) {
                    touchWidget = w;
                    return;
                }
            }
        }
    }

    final void setBounds(int x, int y, int w, int h) {
        clipX = 0;
        clipY = 0;
        clipWidth = w;
        clipHeight = h;
    }

    final void addWidget(Widget w) {
        // Duplicates are ignored. attach runs after the widget is listed, so parts it adds land
        // above it in drawing order.
        if (w != null && !widgetList.contains(w)) {
            widgetList.addElement(w);
            w.attach();
            markDirty(w.getPosX(), w.getPosY(), w.getWidth(), w.getHeight());
        }
    }

    /**
     * Puts newW just below oldW, which stays in the list: a widget's attach uses this to lay its
     * parts beneath itself.
     */
    final void replaceWidget(Widget oldW, Widget newW) {
        int idx = widgetList.indexOf(oldW);
        if (idx != -1) {
            widgetList.insertElementAt(newW, idx);
            newW.attach();
            markDirty(newW.getPosX(), newW.getPosY(), newW.getWidth(), newW.getHeight());
        }
    }

    final void paintDirty(CanvasRenderer g) {
        // Merge overlapping dirty regions until no two of them overlap.
        boolean merged = false;
        // Each merge changes the list, so the scan starts over from the first region, since a
        // union can reach regions it did not touch before. The loop ends after a pass with no
        // merge.
        while (!merged) {
            merged = true;
            int count = dirtyRegions.size();
            int i = 0;
            while (i < count) {
                Rect2 ri = (Rect2) dirtyRegions.elementAt(i);
                int j = i + 1;
                while (j < count) {
                    Rect2 rj = (Rect2) dirtyRegions.elementAt(j);
                    if (ri.intersects(rj)) {
                        ri.unionWith(rj);
                        dirtyRegions.removeElement(rj);
                        poolRect(rj);
                        merged = false;
                        break;
                    }
                    j++;
                }
                if (!merged) break;
                i++;
            }

        }

        int count = dirtyRegions.size();
        // dirty tells whether this pass painted anything.
        dirty = count != 0;

        for (int ri = 0; ri < count; ri++) {
            Rect2 rect = (Rect2) dirtyRegions.elementAt(ri);
            int widgetCount = widgetList.size();
            int wi = 0;
            while (wi < widgetCount) {
                Widget w = (Widget) widgetList.elementAt(wi);
                if (w.isVisible()) {
                    // tmpRect is reset for each widget because clipToAncestors narrows it in
                    // place.
                    Widget.tmpRect.set(rect.x, rect.y, rect.width, rect.height);
                    w.clipToAncestors(Widget.tmpRect);
                    // The widget is drawn with the clip set to the region cut down to its own and
                    // its ancestors' bounds.
                    if (rect.intersects(Widget.tmpRect)) {
                        g.setClipRect(Widget.tmpRect.x, Widget.tmpRect.y, Widget.tmpRect.width, Widget.tmpRect.height);
                        w.draw(g);
                    }
                }
                wi++;
            }
            // Painted regions return to the pool for markDirty to reuse.
            poolRect(rect);
        }
        dirtyRegions.removeAllElements();
    }

    final void layoutAll() {
        for (int i = 0; i < widgetList.size(); i++) {
            Widget w = (Widget) widgetList.elementAt(i);
            w.layout();
        }
    }

    final void markDirty(int x, int y, int w, int h) {
        // Zero or negative sizes are dropped.
        if (w <= 0 || h <= 0) return;

        Rect2 region;
        if (rectPool.isEmpty()) {
            region = new Rect2();
        } else {
            int idx = rectPool.size() - 1;
            region = (Rect2) rectPool.elementAt(idx);
            rectPool.removeElementAt(idx);
        }
        region.set(x, y, w, h);
        region.clipTo(clipX, clipY, clipWidth, clipHeight);

        // The new area joins the first region it overlaps, counting shared edges; the grown region
        // may now overlap others, which paintDirty resolves by merging.
        for (int i = dirtyRegions.size() - 1; i >= 0; i--) {
            Rect2 existing = (Rect2) dirtyRegions.elementAt(i);
            if (existing.intersects(region)) {
                existing.unionWith(region);
                poolRect(region);
                return;
            }
        }

        dirtyRegions.addElement(region);
    }

    final void removeWidget(Widget w) {
        if (w != null && widgetList.contains(w)) {
            // Marked dirty before removal, while the geometry is still at hand; the widget gets
            // onRemove but is not released.
            markDirty(w.getPosX(), w.getPosY(), w.getWidth(), w.getHeight());
            widgetList.removeElement(w);
            w.onRemove();
        }
    }

    final void pauseAll() {
        for (int i = 0; i < widgetList.size(); i++) {
            widgetList.elementAt(i);
        }
    }

    /**
     * Lets each widget react to resume, in list order.
     */
    final void resumeAll() {
        for (int i = 0; i < widgetList.size(); i++) {
            Widget w = (Widget) widgetList.elementAt(i);
            w.onResume();
        }
    }

    final void updateAll() {
        for (int i = 0; i < widgetList.size(); i++) {
            Widget w = (Widget) widgetList.elementAt(i);
            // Advances each widget one step per call, such as one unit of the BobbingSprites
            // swing.
            w.update();
        }
    }
}
