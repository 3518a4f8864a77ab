/*
 * Connects the platform location API to the shared GPS state. The constructor registers a
 * LocationFixListener, which writes each fix into this object's position, speed, bearing and
 * calendar. The other methods report a receiver that is always fixed and active.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.location.LocationProvider;

public final class InternalGps extends BaseGps implements Localizable {
    public final String toString() {
        return "InternalGPS";
    }
    
    public InternalGps() {
        int timeIntervalSeconds = 1;
        LocationProvider lp = null;
        try
        {
            // With no provider available, the constructor returns normally and no updates ever
            // arrive.
            if (null == (lp=LocationProvider.getInstance(null)))
                return;
            lp.setLocationListener(new LocationFixListener(this, this), timeIntervalSeconds, -1, -1);
        } catch( Exception p) {
            Log.logException(p);
            // Any failure is logged, then thrown on as an IOException that the signature does not
            // declare; sneakyThrow throws, so the outer throw is never reached.
            throw InternalGps.<RuntimeException>sneakyThrow(new IOException(p.toString()));
        }
    }
    
    public final void processSentence(String sentence) {
    }
    public final void close() {
    }
    public final boolean isFixed() {
        return true;
    }
    public final boolean isActive() {
        return true;
    }
    public final void setActive(boolean active) {
    }
    public final int getType() {
        return 1;
    }
    public final void resetToDefaults() {
        
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
