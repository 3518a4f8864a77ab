/*
 * Draws a scrolling list of MenuItem rows under a title bar into an off-screen image cache, and
 * turns key and pointer input into cursor moves or a chosen item. Items are kept ordered by getId;
 * cursor indexes the focused item, topIndex the first visible one, and visibleCount how many rows
 * are shown. addItem, removeItem and clear work under lock and end in recalcLayout, which resizes
 * and drops the cache; draw then rebuilds it and repaints only dirty visible items. handleKey and
 * handlePointer tell the listener through a Heading and return the chosen item or exitItem, which
 * Screen acts on.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu
 * Simple menu container (uses MenuItem components at navigation entries)
 */
public final class Menu {

    /**
     * Shared item returned for a close request; Screen compares the result against it to pop the
     * menu.
     */
    public static final MenuItem exitItem = new MenuItem();

    private static Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
    /**
     * Row height, font height plus 4 pixels; row 0 is the title bar and items start at row 1.
     */
    private static int lineHeight = font.getHeight() + 4;
    /**
     * The icons are static, so every menu shares one loaded copy.
     */
    private static Image exitIcon = null;
    private static Image downIcon = null;
    private static Image upIcon = null;

    private Vector items = new Vector();
    /**
     * Guards items, itemCount and the scroll indices between the input thread and draw.
     */
    private Object lock = new Object();
    private String title;
    private MenuListener listener = null;
    private int cursor;
    private int topIndex;
    private int itemCount;
    private int visibleCount;
    private int maxVisible;
    private int x, y;
    private int width, height;
    /**
     * Set when the cache must be repainted; draw clears it after one repaint pass.
     */
    private boolean dirty = true;
    private Image cache;
    private Graphics cacheGraphics;
    private boolean closable;

    /**
     * Creates a new instance of Menu
     */
    public Menu(String title, int x, int y, int width, int height,
                          MenuListener listener, boolean closable) {
        this.title = title;
        this.listener = listener;
        topIndex = 0;
        cursor = 0;
        itemCount = 0;
        visibleCount = 0;
        this.x = 10;
        this.y = 20;
        this.width = width;
        this.height = lineHeight + 4;
        // Rows that fit in the passed height after a 4-pixel border. Example: height 200 and
        // lineHeight 16 give 196 / 16 = 12.
        maxVisible = (height - 4) / lineHeight;
        // Loading here makes missing icons show in the log at creation; draw loads them lazily
        // again if still null.
        loadExitIcon();
        loadDownIcon();
        loadUpIcon();
        this.closable = closable;
    }

    public final boolean isClosable() {
        return closable;
    }

    /**
     * Loads the image once and keeps it in the static field; on failure it logs and returns null,
     * and the next call tries again.
     */
    private static Image loadUpIcon() {
        if (upIcon == null) {
            try {
                upIcon = Image.createImage("/icons/up.png");
            } catch (Exception e) {
                Log.log("sk.galvatro.vlkui.VlkMenu: error loading image \"/icons/up.png\"");
            }
        }
        return upIcon;
    }

    public final int getMaxVisible() {
        return maxVisible;
    }

    private static Image loadDownIcon() {
        if (downIcon == null) {
            try {
                downIcon = Image.createImage("/icons/down.png");
            } catch (Exception e) {
                Log.log("sk.galvatro.vlkui.VlkMenu: error loading image \"/icons/down.png\"");
            }
        }
        return downIcon;
    }

    private static Image loadExitIcon() {
        if (exitIcon == null) {
            try {
                exitIcon = Image.createImage("/icons/exit.png");
            } catch (Exception e) {
                Log.log("sk.galvatro.vlkui.VlkMenu: error loading image \"/icons/exit.png\"");
            }
        }
        return exitIcon;
    }

    private void recalcLayout() {
        itemCount = items.size();
        // Example: maxVisible 12 and 20 items give visibleCount 12 and height 16 * 13 + 4 = 212
        // with lineHeight 16.
        visibleCount = (itemCount > maxVisible) ? maxVisible : itemCount;
        height = lineHeight * (visibleCount + 1) + 4;
        // The cached image has the old height, so it is dropped and rebuilt on the next draw, with
        // every row painted again.
        resetCache(); //force recreate
        dirty = true;
    }

    public final void setTitle(String title) {
        Log.log("Title " + title);
        this.title = title;
    }

    /**
     * The new item goes after every item whose id is equal or lower, so equal ids keep the order
     * they were added in. Exceptions are logged, not thrown.
     */
    public final void addItem(MenuItem i) {
        try {
            synchronized (lock) {
                int pos = 0;
                // The item reports to this menu, and markDirty makes its row paint on the next
                // draw.
                i.setListener(this);
                i.markDirty();
                // Uses the cached itemCount, which matches items.size() because recalcLayout
                // follows every change.
                while (pos < itemCount &&
                        ((MenuItem) items.elementAt(pos)).getId() <= i.getId()) {
                    pos++;
                }
                if (pos == itemCount) {
                    // Only the first item added to an empty menu gets focus, matching cursor 0.
                    if (pos == 0) i.setFocused(true);
                    items.addElement(i);
                } else {
                    items.insertElementAt(i, pos);
                    // The cursor moves with the focused item it points at.
                    if (pos <= cursor) cursor++;
                }
                recalcLayout();
                dirty = true;
            }
        } catch (Exception ex) {
            Log.logException(ex);
        }
    }

    public final void removeItem(MenuItem i) {
        synchronized (lock) {
            items.removeElement(i);
            recalcLayout();
            // Keeps the window within the list after shrinking. Example: 10 items, visibleCount 5,
            // topIndex 6 becomes 10 - 5 = 5.
            if (topIndex + visibleCount > itemCount) topIndex = itemCount - visibleCount;
            // A cursor past the end moves to the last item.
            if (cursor >= itemCount) {
                if (itemCount > 0) cursor = itemCount - 1;
                else itemCount = 0;
            }
        }
    }

    public final void clear() {
        Log.log("Menu Clean");
        synchronized (lock) {
            items.removeAllElements();
            recalcLayout();
            cursor = 0;
            topIndex = 0;
        }
        Log.log("Menu Clean Out");
    }

    /**
     * Works in two stages: when there is no cache, a new image gets the grey background, the touch
     * icons and the blue title bar; then dirty item rows in the visible window are painted into it
     * and the image is copied to the screen. Errors are logged, not thrown.
     */
    public final void draw(Graphics gr) {
        try {
            if (cache == null) {
                cache = Image.createImage(width, height);
                cacheGraphics = cache.getGraphics();
                cacheGraphics.setFont(font);
                cacheGraphics.setColor(191, 191, 191);
                cacheGraphics.fillRect(0, 0, width, height);
                int moffset = 0;
                // With touch input, three 20-pixel buttons sit at the right of the title row at
                // width - 11, - 31 and - 51, and the title bar is 60 pixels shorter to leave room;
                // handlePointer uses the same 20-pixel zones for exit, down and up.
                if (Screen.pointerEvents) {
                    moffset += 60;
                    if (loadExitIcon() != null) {
                        cacheGraphics.drawImage(loadExitIcon(), width - 11,
                                ((lineHeight / 2) + 1),
                                Graphics.VCENTER | Graphics.HCENTER);
                    }
                    if (loadDownIcon() != null) {
                        cacheGraphics.drawImage(loadDownIcon(), width - 31,
                                ((lineHeight / 2) + 1),
                                Graphics.VCENTER | Graphics.HCENTER);
                    }
                    if (loadUpIcon() != null) {
                        cacheGraphics.drawImage(loadUpIcon(), width - 51,
                                ((lineHeight / 2) + 1),
                                Graphics.VCENTER | Graphics.HCENTER);
                    }
                }
                cacheGraphics.setColor(63, 63, 191);
                cacheGraphics.fillRect(2, 2, width - moffset - 4, lineHeight - 1);
                cacheGraphics.setColor(255, 255, 255);
                cacheGraphics.drawString(title, 4, 4, Graphics.TOP | Graphics.LEFT);
                // A fresh cache has blank rows; resetCache already marked every item dirty, so
                // they all repaint below.
                dirty = true;
            }
            synchronized (lock) {
                int pos = 0;
                MenuItem ii;
                // Only rows in the window from topIndex are checked; a dirty one forces the
                // repaint pass.
                while (pos < visibleCount) {
                    ii = (MenuItem) items.elementAt(pos + topIndex);
                    if (ii.isDirty()) dirty = true;
                    pos++;
                }
            }
            // Nothing changed, so the cached image is copied as it is.
            if (!dirty) {
                gr.setClip(x, y, x + width, y + height);
                if (cache != null) gr.drawImage(cache, x, y, Graphics.TOP | Graphics.LEFT);
                return;
            }
            dirty = false;

            if (cache != null) gr.drawImage(cache, x, y, Graphics.TOP | Graphics.LEFT);

            synchronized (lock) {
                int pos = 0;
                MenuItem ii;
                while (pos < visibleCount) {
                    ii = (MenuItem) items.elementAt(pos + topIndex);
                    // Row pos is drawn one row below the title. Example: pos 0 with lineHeight 16
                    // is painted at y 18.
                    if (ii.isDirty())
                        ii.paint(cacheGraphics, 2, 2 + ((pos + 1) * lineHeight),
                                width - 4, lineHeight);
                    pos++;
                }
            }
            gr.setClip(x, y, width, height);
            if (cache == null) return;
            gr.drawImage(cache, x, y, Graphics.TOP | Graphics.LEFT);
        } catch (Exception ex) {
            Log.logException(ex);
        }
    }

    public final MenuItem handlePointer(int x, int y, int action) {
        try {
            // Only press events (action 0) are handled; drag and release return null.
            if (action != 0) return null;
            x = x - this.x;
            y = y - this.y;
            if (x > 0 && x < width && y > 0) {
                Log.log("menu ptr: x:" + this.x + " y:" + this.y);
                if (itemCount > 0) {
                    int lastCursor = cursor;
                    int lastTopIndex = topIndex;
                    // The focused item gets the press first as key 0; if it consumes it, nothing
                    // else happens except the scroll checks below.
                    if (!((MenuItem) items.elementAt(cursor)).handleKey(0)) {
                        if (y >= lineHeight) { // menu items
                            int pos = 0;
                            while (pos < visibleCount) {
                                // Row pos covers y strictly between 2 + (pos + 1) * lineHeight and
                                // 2 + (pos + 2) * lineHeight, so points exactly on a boundary hit
                                // no row.
                                if (y > 2 + ((pos + 1) * lineHeight) &&
                                        y < 2 + ((pos + 2) * lineHeight)) {
                                    // selected
                                    Log.log("selected: " + cursor);
                                    cursor = pos + topIndex;
                                    ((MenuItem) items.elementAt(lastCursor)).setFocused(false);
                                    ((MenuItem) items.elementAt(cursor)).setFocused(true);
                                    // The tapped item receives -5 first; only if it does not
                                    // consume it is the listener told and the item returned.
                                    if (!((MenuItem) items.elementAt(cursor)).handleKey(-5)) {
                                        try {
                                            listener.onMenuEvent(new Heading(this,
                                                    (MenuItem) items.elementAt(cursor)));
                                        } catch (Exception e) {
                                            Log.log("VLKUIMENU error: " + e);
                                        }
                                        return (MenuItem) items.elementAt(cursor);
                                    }
                                }
                                pos++;
                            }
                        } else {
                            // Taps on the title row: the rightmost 20 pixels close, the next zone
                            // moves to the next item and wraps to the top, the one after moves to
                            // the previous item and wraps to the last.
                            if (x > width - 20) {
                                if (listener != null) try {
                                    listener.onMenuEvent(new Heading(this, exitItem));
                                } catch (Exception e) {
                                    Log.log("VLKUIMENU error: " + e);
                                }
                                return exitItem;
                            } else if (x > width - 40 && x < width - 20) {
                                cursor++;
                                if (cursor == itemCount) {
                                    cursor = 0;
                                    topIndex = 0;
                                }
                            } else if (x > width - 60 && x < width - 40) {
                                if (cursor-- == 0) {
                                    cursor = itemCount - 1;
                                }
                            }
                        }
                    }
                    // Scrolls so the cursor is not on the first or last visible row where
                    // possible, then clamps to 0 and itemCount - visibleCount. Example:
                    // visibleCount 5, topIndex 3, cursor 3 gives topIndex 2; cursor 0 drives
                    // topIndex to -1, clamped to 0.
                    while (cursor <= topIndex) {
                        topIndex--;
                    }
                    while (cursor >= topIndex + visibleCount - 1) {
                        topIndex++;
                    }
                    if (topIndex < 0) topIndex = 0;
                    if (topIndex + visibleCount > itemCount) topIndex =
                            itemCount - visibleCount;
                    // As with keys, a scroll repaints every row and focus follows the cursor.
                    if (lastTopIndex != topIndex) for (int i = 0; i < itemCount; i++) ((MenuItem) items.elementAt(i)).markDirty();
                    if (lastCursor != cursor) {
                        ((MenuItem) items.elementAt(lastCursor)).setFocused(false);
                        ((MenuItem) items.elementAt(cursor)).setFocused(true);
                    }
                }
            }
        } catch (Exception ex) {
            Log.logException(ex);
        }
        return null;
    }

    /**
     * The focused item sees the key first. Codes arrive from Screen as key code plus event type,
     * with 0 for press, 1000 for repeat and 2000 for release, so 998 and 999 are the repeats of -2
     * and -1, and released keys match no case and return null.
     */
    public final MenuItem handleKey(int keyCode) {
        if (itemCount > 0) {
            int lastCursor = cursor;
            MenuItem ii = (MenuItem) items.elementAt(cursor);
            if (!ii.handleKey(keyCode)) {
                switch (keyCode) {
                    case -11: // close menu
                    case -7:
                    case -3:
                        if (listener != null) try {
                            listener.onMenuEvent(new Heading(this, exitItem));
                        } catch (Exception e) {
                            Log.log("VLKUIMENU error: " + e);
                        }
                        return exitItem;
                    case -6: // select item
                    case -5:
                    case -4:
                        if (listener != null) try {
                            listener.onMenuEvent(new Heading(this, ii));
                        } catch (Exception e) {
                            Log.log("VLKUIMENU error: " + e);
                        }
                        return ii;
                    case -2: // next item
                    case 998:
                        // Moving past the last item wraps to the first and scrolls to the top.
                        if (itemCount > 0) {
                            dirty = true;
                            cursor++;
                            if (cursor == itemCount) {
                                cursor = 0;
                                topIndex = 0;
                            }
                        }
                        break;
                    case -1: // previous item
                    case 999:
                        if (itemCount > 0) {
                            dirty = true;
                            // The test reads cursor before the decrement, so moving back from item
                            // 0 wraps to the last item.
                            if (cursor-- == 0) {
                                cursor = itemCount - 1;
                            }
                        }
                        break;
                }
                int lastTopIndex = topIndex;
                while (cursor <= topIndex) {
                    topIndex--;
                }
                while (cursor >= topIndex + visibleCount - 1) {
                    topIndex++;
                }
                if (topIndex < 0) topIndex = 0;
                if (topIndex + visibleCount > itemCount) {
                    topIndex = itemCount - visibleCount;
                }
                // A scroll moves every row, so all items are marked for repainting, not only the
                // visible ones.
                if (lastTopIndex != topIndex) {
                    int pos = 0;
                    int size = items.size();
                    while (pos < size) {
                        ((MenuItem) items.elementAt(pos)).markDirty();
                        pos++;
                    }
                }
            }
            // Focus moves from the old item to the new one only when the cursor changed.
            if (lastCursor != cursor) {
                ((MenuItem) items.elementAt(lastCursor)).setFocused(false);
                ((MenuItem) items.elementAt(cursor)).setFocused(true);
            }
        } else {
            // An empty menu only reacts to the close keys.
            switch (keyCode) {
                case -11: // close menu
                case -7:
                case -3:
                    if (listener != null) try {
                        listener.onMenuEvent(new Heading(this, exitItem));
                    } catch (Exception e) {
                        Log.log("VLKUIMENU error: " + e);
                    }
                    return exitItem;
            }
        }
        return null; // not handled
    }

    /**
     * Any selectable item makes this return true on every tick, which keeps Screen repainting at
     * the fast rate. It is also the tick of the focused input field, which commits a pending
     * multi-tap letter after a pause.
     */
    public final boolean needsRepaint() {
        int pos = 0, size = items.size();
        if (cursor < size && items.elementAt(cursor) instanceof InputField) ((InputField) items.elementAt(cursor)).tick();
        while (pos < size) {
            MenuItem ii = (MenuItem) items.elementAt(pos);
            if (ii.isSelectable()) return true;
            pos++;
        }
        // With no selectable items, the result is the menu's own dirty flag, which draw clears.
        return dirty;
    }

    public final void markDirty() {
        dirty = true;
    }

    public final int getItemCount() {
        // Logs when the cached itemCount differs from the list, and returns the live size.
        if (items.size() != itemCount) //not equal value
            Log.log("Warning " + items.size() + "!=" + itemCount);
        return items.size();
    }

    /**
     * Every item loses focus first, so after the call only the chosen item is focused.
     */
    public final void selectIndex(int index) {
        for (int i = 0; i < items.size(); i++) {
            ((MenuItem) items.elementAt(i)).setFocused(false);
        }
        if (items.size() == 0) return;
        int lastTopIndex = topIndex;
        if (index < items.size()) {
            ((MenuItem) items.elementAt(index)).setFocused(true);
            cursor = index;
            // An index within the first maxVisible items shows the list from the top. Otherwise
            // the list is scrolled so that index lands on the bottom row of the window.
            if (index < maxVisible) topIndex = 0;
            else topIndex = index - maxVisible + 1;
        } else {
            int pos = 0;
            // An index past the end selects the last item. Example: 20 items and visibleCount 12
            // give cursor 19 and topIndex 8.
            if (index > 0) pos = items.size() - 1;
            ((MenuItem) items.elementAt(pos)).setFocused(true);
            cursor = pos;
            topIndex = pos + 1 - visibleCount;
        }
        // A scroll moves every row to a new position, so all items must repaint.
        if (lastTopIndex != topIndex) for (int i = 0; i < items.size(); i++) ((MenuItem) items.elementAt(i)).markDirty();
    }

    /**
     * Dropping the image makes the next draw build a new one; marking all items dirty repaints
     * every row into it.
     */
    public final void resetCache() {
        cache = null;
        cacheGraphics = null;
        int size = items.size();
        for (int i = 0; i < size; i++) {
            ((MenuItem) items.elementAt(i)).markDirty();
        }
    }
}
