/*
 * Runs on its own thread and replaces the owner's current fix with a provider chosen by mode. For
 * the dummy provider it also resets the last stored position. It then polls once per second until
 * the menu's connected toggle exists, and sets that toggle from whether the new fix is fixed.
 */
package sk.galvatro.vlkgps;

import sk.galvatro.gpsdb.TrackPoint;

import unnamed.BaseGps;
import unnamed.DummyGps;
import unnamed.InternalGps;
import unnamed.Log;
import unnamed.SppConnection;
import unnamed.ExternalGps;

/**
 * Loads the GPS provider on a background thread.
 */
final class ProviderLoader extends Thread {
    private GpsController owner;
    private final int mode;
    private final String path;
    private final boolean overwrite;

    ProviderLoader(final GpsController owner, final int mode,
            final String path, final boolean overwrite) {
        this.owner = owner;
        this.mode = mode;
        this.path = path;
        this.overwrite = overwrite;
    }

    /**
     * Mode 0 installs a dummy provider, mode 1 the built-in location provider, and mode 2 a
     * ExternalGps over SppConnection. Any other mode leaves the current fix unchanged.
     */
    public final void run() {
        try {
            BaseGps fix;
            switch (mode) {
            case 0:
                fix = new DummyGps();
                owner.gps.currentFix = fix;
                // The last position is replaced so the next movement test in onTick is measured
                // from this point, not from the old provider's last position.
                GpsController.setLastPos(owner, new TrackPoint());
                break;

            case 1:
                try {
                    // This looks up the location API class first. If it is missing, the lookup
                    // throws, and the Throwable catch falls back to the dummy provider.
                    Class.forName("javax.microedition.location.LocationProvider");
                    fix = new InternalGps();
                    owner.gps.currentFix = fix;
                } catch (Throwable e) {
                    Log.logException(e);
                    owner.gps.currentFix = new DummyGps();
                    GpsController.setLastPos(owner, new TrackPoint());
                }
                break;

            case 2: {
                fix = new ExternalGps(new SppConnection());
                owner.gps.currentFix = fix;
                // A URL is set and activation is applied only when a path is given. Both read and
                // resetToDefaults pass null.
                if (path != null) {
                    ((ExternalGps) fix).setUrl(path);
                    fix.setActive(overwrite);
                }
                break;
            }
            }

            // wait until the menu is ready
            while (owner.gps == null || owner.gps.getMenu() == null
                    || owner.gps.getMenu().connectedToggle == null) {
                // There is no timeout, so the thread keeps polling until the menu exists.
                // Interrupts are ignored.
                try {
                    sleep(1000);
                } catch (InterruptedException e) {
                }
            }

            if (owner.gps.getMenu() != null &&
                    owner.gps.getMenu().connectedToggle != null) {
                owner.gps.getMenu().connectedToggle
                        .setChecked(owner.gps.currentFix.isFixed());
            }

        } catch (Exception e) {
            Log.logException(e);
        }
    }
}
