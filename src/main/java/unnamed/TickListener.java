/*
 * Screen's painter thread calls onTick about every 100 ms, logging errors.
 */
package unnamed;

public interface TickListener {

    void onTick(Screen c);
}
