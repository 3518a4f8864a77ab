package unnamed;

/**
 * Receives the item chosen in a menu, or Menu.exitItem when the menu is closed.
 */
public interface MenuListener {
    void onMenuEvent(Heading event);
}
