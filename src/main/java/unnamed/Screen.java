/*
 * A full-screen canvas that paints its layers in a fixed order (black fill, paint listener,
 * splash, debug overlay, top menu, ConfigStore) and runs a painter thread that ticks every 100 ms.
 * Key and pointer events go to the Menu on top of a stack when there is one, otherwise to the
 * input or pointer listener; a returned submenu item pushes a menu and exitItem pops one.
 * frameCounter decides when repaint is requested: input, or a menu that needs repainting, resets
 * it to 0 so the next tick repaints, otherwise every twelfth tick does. width and height are
 * static so other classes can read the screen size.
 */
package unnamed;

import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen
 * Canvas for the app, wraps a dispatcher of events.
 * Is the focused display widget.
 */
public final class Screen extends Canvas implements Runnable {

    /**
     * Updated in the constructor and in setFullScreen, after the screen mode is set.
     */
    public static int width, height;
    /**
     * Current midlet
     */
    private ScreenHost midlet = null;
    /**
     * Timing stuff
     */
    private long lastPaintMs;
    private long lastFrameMs;
    private boolean visible = false;
    private boolean showDebug = false;
    private boolean fullScreen = true;
    /**
     * When set, the backlight flashes after 10 seconds without input; backlightLong does the same
     * after 60 seconds.
     */
    private boolean backlightShort = false;
    private boolean backlightLong = false;
    /**
     * Reset by every key or pointer event and after each flash, so an idle screen flashes once per
     * interval.
     */
    private long lastInputMs;
    private Thread painterThread;
    /**
     * Menu Stack. Object of class Menu
     */
    private Stack menuStack = new Stack();
    private InputListener inputListener = null;
    private PointerListener pointerListener = null;
    private TickListener tickListener = null;
    private PaintListener paintListener = null;
    /**
     * One letter, p, d or r, for the last pointer event, shown in the debug line.
     */
    private String lastEvent = "?";
    private int pointerX = 0;
    private int pointerY = 0;
    /**
     * Ticks left until the next repaint; 0 means the next tick repaints.
     */
    private int frameCounter = 4;
    private static Font debugFont = Font.getFont(Font.FACE_MONOSPACE,
            Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static Image splashImage = null;
    /**
     * Once false, paint stops loading or drawing the splash.
     */
    private static boolean splashOk = true;
    /**
     * Set from hasPointerEvents; Menu reads it to decide whether to draw the touch
     * buttons.
     */
    public static boolean pointerEvents = false;

    /**
     * Creates a new instance of Screen
     * Also creates the painter thread and runs it
     */
    public Screen(ScreenHost midlet) {
        super();
        this.midlet = midlet;
        // The mode is set before the size is read, since full-screen mode changes getWidth and
        // getHeight.
        setFullScreenMode(fullScreen);
        width = getWidth();
        height = getHeight();
        // Set before any menu is drawn, since Menu.draw reads it for the touch buttons.
        pointerEvents = hasPointerEvents();
        painterThread = new Thread(this, "vlkUICanvas Painter");
        lastInputMs = System.currentTimeMillis();
        // The thread starts here; run waits 500 ms before its first tick.
        painterThread.start();
        painterThread.setPriority(Thread.NORM_PRIORITY);
    }

    /**
     * Loads the splash image once into the static field; a load failure sets splashOk to false, so
     * paint stops trying.
     */
    private synchronized Image loadSplash() {
        try {
            if (splashImage == null) {
                splashImage = Image.createImage("/splash.png");
                splashOk = true;
            }
        } catch (Exception ex) {
            Log.log("splashscreen not found");
            Log.log("" + ex);
            splashOk = false;
        }
        return splashImage;
    }

    /**
     * Main paint method, called with repaint
     */
    public final void paint(Graphics gr) {

        // Each layer is painted over the one before it, so a later layer hides an earlier one.
        try {
            long paintT = System.currentTimeMillis();
            gr.setColor(0, 0, 0);
            gr.fillRect(0, 0, width, height);
            gr.setClip(0, 0, width, height);

            if (paintListener != null) paintListener.onPaint(gr);

            gr.setClip(0, 0, width, height);
            //draw splash
            if (splashOk) {
                Image splashImage = loadSplash();
                if (splashImage != null)
                    gr.drawImage(splashImage, width / 2, height / 2,
                            Graphics.HCENTER | Graphics.VCENTER);
            }

            if (showDebug) {
                gr.setClip(0, 0, width, height);
                Log.paint(gr);

                gr.setColor(0, 255, 0);
                gr.setFont(debugFont);
                // Used memory as an integer percentage. Example: 2 MB free of 8 MB gives 100 - 25
                // = 75%.
                long free = Runtime.getRuntime().freeMemory();
                long total = Runtime.getRuntime().totalMemory();
                gr.drawString(lastEvent + " x:" + pointerX + " y:" + pointerY +
                        " " + lastPaintMs + "ms " +
                        lastFrameMs + "ms " + (100 - (100 * free / total)) +
                        "%", width, height, Graphics.BOTTOM | Graphics.RIGHT);
            }
            // midlet specific stuff
            gr.setClip(0, 0, width, height);
            if (!menuStack.empty()) {
                Menu c = (Menu) menuStack.peek();
                c.draw(gr);
            }

            gr.setClip(0, 0, width, height);
            ConfigStore.paint(gr);
            lastPaintMs = System.currentTimeMillis() - paintT;
        } catch (Throwable e) {
            showDebug = true;
            Log.logException(e);
        }
    }


    /**
     * Restart frame counter
     */
    public final void resetTimer() {
        frameCounter = 0;
    }

    public final void run() {
        try {
            try {
                Thread.sleep(500);
            } catch (Exception e) {
                Log.logException(e);
            }
            Log.log("initializing display..");
            // Each pass is one 100 ms tick; the inner catch logs errors and keeps the loop going.
            while (true) {
                try {
                    if (backlightShort && (lastInputMs + 10 * 1000 <
                            System.currentTimeMillis())) {
                        midlet.getDisplay().flashBacklight(1);
                        midlet.getDisplay().flashBacklight(0);
                        lastInputMs = System.currentTimeMillis();
                    }
                    if (backlightLong && (lastInputMs + 60 * 1000 <
                            System.currentTimeMillis())) {
                        midlet.getDisplay().flashBacklight(1);
                        midlet.getDisplay().flashBacklight(0);
                        lastInputMs = System.currentTimeMillis();
                    }
                    long frameT = System.currentTimeMillis();
                    // test repaint
                    if (!menuStack.empty()) {
                        Menu c = (Menu) menuStack.peek();
                        // needsRepaint also ticks the focused input field, so this runs on every
                        // tick.
                        if (c.needsRepaint()) {
                            resetTimer();
                        }
                    }
                    // Compares before decrementing. After a repaint the counter is 11, so values
                    // 11 down to 0 take 12 ticks, about 1.2 s; a reset to 0 repaints on the next
                    // tick.
                    if (frameCounter-- == 0) {
                        // Repaint is only requested while the canvas is shown.
                        if (visible) this.repaint();
                        frameCounter = 11;
                        System.gc();
                    }
                    try {
                        if (tickListener != null) tickListener.onTick(this);
                    } catch (Exception e) {
                        Log.log("VLKUI error: " + e);
                    }
                    lastFrameMs = System.currentTimeMillis() - frameT;
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                        Log.logException(e);
                    }
                } catch (Throwable e) {
                    Log.logException(e);
                }
            }
        } catch (Throwable e) {
            Log.logException(e);
        } finally {
            Log.log("vlkUiCanvas Left the run block");
        }
    }

    private void handleKeyEvent(int keyCode, int type) {
        lastInputMs = System.currentTimeMillis();
        if (!menuStack.empty()) {
            // The event type is added to the key code so Menu sees press, repeat and release as
            // different codes; a repeated -2 arrives as 998.
            MenuItem item = currentMenu().handleKey(keyCode + type);
            if (item != null) {
                // Type 2 with data opens a submenu; the data must be a Menu.
                if (item.getType() == 2 && item.getData() != null) {
                    pushMenu((Menu) item.getData());
                } else if (item.equals(Menu.exitItem)) {
                    popMenu(false);
                }
            }
        } else {
            if (inputListener != null) inputListener.onKey(keyCode, type);
        }
    }

    private void handlePointerEvent(int x, int y, int type) {
        lastInputMs = System.currentTimeMillis();
        if (!menuStack.empty()) {
            MenuItem item = currentMenu().handlePointer(x, y, type);
            if (item != null) {
                if (item.getType() == 2 && item.getData() != null) {
                    pushMenu((Menu) item.getData());
                } else if (item.equals(Menu.exitItem)) {
                    popMenu(false);
                }
            }
        } else {
            if (pointerListener != null) pointerListener.onPointer(x, y, type);
        }
    }

    private Menu currentMenu() {
        return (Menu) menuStack.peek();
    }

    /**
     * Add menu to Stack
     */
    public final void pushMenu(Menu c) {
        // Focuses the first item and scrolls to the top before the menu becomes the one drawn.
        c.selectIndex(0);
        menuStack.push(c);
    }

    public final void closeMenu() {
        popMenu(false);
    }

    public final void popMenu(boolean force) {
        Menu menu = (Menu) menuStack.peek();
        // A menu that cannot be closed stays open, and focus moves to its last item.
        if (!force && !menu.isClosable()) {
            menu.selectIndex(menu.getItemCount() - 1);
        } else {
            if (menuStack.size() > 0) {
                Menu p = (Menu) menuStack.pop();
                // The popped menu drops its cache so it rebuilds if shown again; resetTimer makes
                // the next tick repaint what is underneath.
                p.resetCache();
                resetTimer();
            }
        }
    }

    /**
     * Resets every menu's cache on the way out, so any of them redraws in full if pushed again.
     */
    public final void clearMenus() {
        while (menuStack.size() > 0) {
            Menu p = (Menu) menuStack.pop();
            p.resetCache();
        }
        menuStack.removeAllElements();
    }

    /**
     * Key handler
     */
    public final void keyPressed(int keyCode) {
        // Type 0 marks a press; keyRepeated passes 1000 and keyReleased 2000.
        handleKeyEvent(ConfigStore.mapKey(keyCode),
                0);
        resetTimer();
    }

    public final void keyRepeated(int keyCode) {
        handleKeyEvent(ConfigStore.mapKey(keyCode),
                1000);
        resetTimer();
    }

    public final void keyReleased(int keyCode) {
        handleKeyEvent(ConfigStore.mapKey(keyCode),
                2000);
        resetTimer();
    }

    /**
     * Touchscreen support - pointer pressed
     */
    public final void pointerPressed(int x, int y) {
        pointerX = x;
        pointerY = y;
        lastEvent = "p";
        // Only type 0, a press, is acted on by Menu; drags (1000) and releases (2000) reach it and
        // return null.
        handlePointerEvent(x, y, 0);
        resetTimer();
    }

    /**
     * Touchscreen support - pointer dragged
     */
    public final void pointerDragged(int x, int y) {
        pointerX = x;
        pointerY = y;
        lastEvent = "d";
        handlePointerEvent(x, y, 1000);

        resetTimer();
    }

    /**
     * Touchscreen support - pointer released
     */
    public final void pointerReleased(int x, int y) {
        pointerX = x;
        pointerY = y;
        lastEvent = "r";
        handlePointerEvent(x, y, 2000);

        resetTimer();
    }

    public final void hideNotify() {
        // Clears the flag run checks, so no repaints are requested while hidden.
        visible = false;
    }

    public final void showNotify() {
        visible = true;
    }

    public final void exitApp() {
        Log.log("application exit");
        midlet.notifyDestroyed();
    }

    public final void setInputListener(InputListener il) {
        inputListener = il;
    }

    public final void setPointerListener(PointerListener pl) {
        pointerListener = pl;
    }

    public final void setTickListener(TickListener ticker) {
        tickListener = ticker;
    }

    public final void setPaintListener(PaintListener p) {
        paintListener = p;
    }

    /**
     * Clears the loaded image and stops splash drawing in paint.
     */
    public static void resetSplash(boolean reset) {
        splashImage = null;
        splashOk = false;
    }

    public final void setBacklightShort(boolean b) {
        backlightShort = b;
    }

    public final void setBacklightLong(boolean b) {
        backlightLong = b;
    }

    public final void setDebug(boolean b) {
        showDebug = b;
    }

    public final void setFullScreen(boolean fs) {
        // Phone types 3 and 4 always get full screen, whatever fs is.
        fullScreen = fs | (ConfigStore.getPhoneType() == 4 ||
                ConfigStore.getPhoneType() == 3);
        setFullScreenMode(fullScreen);
        // The size is read again because the mode change alters the drawable area.
        width = getWidth();
        height = getHeight();
    }

    public final boolean isBacklightShort() {
        return backlightShort;
    }

    public final boolean isBacklightLong() {
        return backlightLong;
    }

    public final boolean isDebug() {
        return showDebug;
    }

    public final boolean isFullScreen() {
        return fullScreen;
    }
}
