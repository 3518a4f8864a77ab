/*
 * Writes one fixed position into the shared GPS state every second from its own thread, and
 * reports itself as always fixed and active, with no sentence handling or shutdown.
 */
package unnamed;

/**
 * DummyGPS is a stand-in GPS class that sets a fixed position every second
 * so the program can be tested without a receiver.
 */
public final class DummyGps extends BaseGps implements Runnable {
    public final String toString() {
        return "DummyGPS";
    }
    
    /**
     * Field initializers run after the BaseGps constructor, so position already exists when the
     * constructor starts this thread.
     */
    private Thread thread = new Thread(this);
    public DummyGps(){
        thread.start();
    }
    public final String getHdopString() {
        return "HDOP: ?";
    }
    public final boolean isFixed() {
        return true;
    }
    public final boolean isActive() {
        return true;
    }
    public final void setActive(boolean active) {
    }
    public final void processSentence(String sentence) {
    }
    public final void close() {
    }
    public final int getType() {
        return 0;
    }
    public final void run() {
        // Loops with no exit; an interrupt is printed and the loop carries on.
        for (;;) {
            try { Thread.sleep(1000); } catch (InterruptedException e) {
                e.printStackTrace();
            }
            
            final long curTime = System.currentTimeMillis();
            
            final long tm = System.currentTimeMillis();
            position.setPosition("N51.054220","E013.737641");
        }
    }

    public final void resetToDefaults() {
        
    }

}
