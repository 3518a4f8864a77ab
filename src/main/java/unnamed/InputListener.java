package unnamed;

/**
 * Receives the keys that reach the canvas while no menu is open.
 */
public interface InputListener {

    /**
     * @param type 0 pressed, 1000 repeated, 2000 released
     */
    void onKey(int keyCode, int type);
}
