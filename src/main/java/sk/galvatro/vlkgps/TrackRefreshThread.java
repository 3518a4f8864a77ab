/*
 * A thread that runs MainScreen.refreshTrackList for one screen and logs any Throwable instead of
 * letting it escape run.
 */
package sk.galvatro.vlkgps;

import unnamed.Log;

final class TrackRefreshThread extends Thread {
    
    private MainScreen screen;
    
    TrackRefreshThread(MainScreen screen) {
        this.screen = screen;
    }
    
    public final void run() {
        try {
            MainScreen.refreshTrackList(screen);
        } catch (Throwable t) { Log.logException(t);}
    }
}
