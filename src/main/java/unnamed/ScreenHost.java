package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Base midlet that owns the display and the root canvas.
 */
public abstract class ScreenHost extends MIDlet {

    /**
     * Current Display
     */
    private Display display = null;

    /**
     * The canvas (root widget)
     */
    protected Screen canvas = null;

    /**
     * Note: When midlet destroyed canvas is destroyed.
     *
     * @return Screen object of this window
     */
    public final Screen getCanvas() {
        return canvas;
    }

    /**
     * Constructor
     */
    public ScreenHost() {
        super();
    }

    private static long pausedAt = 0;

    /**
     * Also called when resuming from pause. The canvas and painter thread are created only on the
     * first call; a resume only logs the time since pauseApp.
     */
    public void startApp() {
        try {
            if (canvas == null) {
                Log.log("VlkUI");
                display = Display.getDisplay(this);
                canvas = new Screen(this);
                display.setCurrent(canvas);
                initUi();
            } else {
                Log.log("..wakeUp " + (System.currentTimeMillis() - pausedAt));
            }
        } catch (Exception ex) {
            Log.logException(ex);
        }
    }

    public void destroyApp(boolean param) {
        Log.log("destroy..");
        // Dropping the canvas means a later startApp would build a new Screen and call initUi
        // again.
        canvas = null;
        display = null;
    }

    public void pauseApp() {
        pausedAt = System.currentTimeMillis();
        Log.log("pause..");
    }

    public void onExit(){

    }

    public abstract void initUi();

    public final Display getDisplay() {
        return display;
    }
}
