package unnamed;

/**
 * Receives the touches that reach the canvas while no menu is open.
 */
public interface PointerListener {

    /**
     * @param type 0 pressed, 1000 dragged, 2000 released
     */
    void onPointer(int x, int y, int type);
}
