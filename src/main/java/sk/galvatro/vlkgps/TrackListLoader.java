/*
 * Fills the screen's track menu from the device's record stores: a fixed "ALL" entry comes first,
 * then one entry for each store whose name ends in ".tr".
 */
package sk.galvatro.vlkgps;

import javax.microedition.rms.RecordStore;

import unnamed.Log;
import unnamed.LabelItem;

final class TrackListLoader implements Runnable {
    
    private MainScreen screen;
    
    TrackListLoader(MainScreen screen) {
        this.screen = screen;
    }
    
    public final void run() {
        try {
            String[] arr = RecordStore.listRecordStores();
            // A null listing returns before the clear, so the current menu stays as it was.
            if (arr==null) return;
            int len = arr.length;
            MainScreen.getTrackMenu(screen).clear();
            // The stores are added in reverse listing order, and each label drops the
            // three-character suffix, so "walk.tr" shows as "walk".
            MainScreen.getTrackMenu(screen).addItem(new LabelItem("ALL", 0, VlkGps.localeStrings.getLocalized(110), "/icons/save.png"));
            while (len-->0) if (arr[len].endsWith(".tr")) MainScreen.getTrackMenu(screen).addItem(new LabelItem(arr[len], 0, arr[len].substring(0, arr[len].length()-3),"/icons/track.png"));
        } catch (Throwable t) { Log.logException(t); }
    }
}
