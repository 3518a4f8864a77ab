package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import sk.galvatro.gpsdb.TrackPoint;

/**
 * Track kept in a record store of its own: record 1 is a header holding the name, then one
 * TrackPoint record per point.
 */
public final class TrackFile implements ImportTarget {
    private String name;
    private int size;

    /**
     * Opens the store, creating it with its header when it is new.
     */
    public TrackFile(String name) {
        this.name = name;
        try {
            RecordStore rs = RecordStore.openRecordStore(name, true);
            if (rs.getNumRecords() == 0) {
                byte[] header = name.getBytes();
                rs.addRecord(header, 0, header.length);
            }
            size = rs.getNumRecords() - 1;
            rs.closeRecordStore();
        } catch (RecordStoreException e) {
            Log.log("FAILED opening track " + name + ": " + e);
        }
    }

    public final void addPoint(TrackPoint point) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, true);
            byte[] data = point.toBytes();
            rs.addRecord(data, 0, data.length);
            size++;
            rs.closeRecordStore();
        } catch (RecordStoreException e) {
            Log.log("FAILED writing track " + name + ": " + e);
        }
    }

    /**
     * @return number of points in the track
     */
    public final int getSize() {
        return size;
    }
}
