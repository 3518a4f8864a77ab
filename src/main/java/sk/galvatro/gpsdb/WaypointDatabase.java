/*
 * Stores waypoints in a named RMS record store and mirrors them in a WaypointIndex for spatial
 * search. The constructor makes sure the store exists and starts a low-priority thread whose run()
 * reads every record into the index. bytesLoaded and recordCount drive getProgress during that
 * load. Each write method opens the store, changes one record and closes it again. saveWaypoint
 * treats a stored waypoint within distance 1 as a duplicate and, unless noWait is set, blocks
 * until configure() is called; enabled then decides which waypoint stays. The deleting flag makes
 * saves, inserts and searches return at once while dropDatabase runs.
 */
package sk.galvatro.gpsdb;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

import unnamed.BoundingBox;
import unnamed.GeoPoint3D;
import unnamed.Log;

public final class WaypointDatabase implements Runnable {
    private String dbName;

    private boolean noWait = false;

    private boolean enabled = true;

    /**
     * Set when a save meets a duplicate. takePending hands it out once and clears it.
     */
    private boolean requested = false;

    /**
     * volatile because saveWaypoint polls it in a loop on one thread while configure() clears it
     * on another.
     */
    private volatile boolean waiting = false;

    private Waypoint current = null;

    private Thread thread = null;

    private boolean deleting = false;

    public WaypointIndex index;

    private boolean failed = false;

    /**
     * Holds the store size in bytes after a load (getSize) but the number of records after an
     * insert (getNumRecords). getProgress divides by it.
     */
    public int recordCount;

    private int bytesLoaded;

    private boolean loaded;

    public WaypointDatabase(String dbName) {
	this.index = new WaypointIndex();
	Log.log("initializing database: " + dbName);
	this.dbName = dbName;
	// Opening with create set to true and closing at once only ensures the store exists. On
	// failure no loader thread starts, so isLoaded stays false.
	try {
	    RecordStore openRecordStore;
	    (openRecordStore = RecordStore.openRecordStore(dbName, true))
		    .closeRecordStore();
	} catch (RecordStoreException ee) {

	    this.failed = true;
	    Log.log("FAILED to create database!");
	    Log.log(ee.toString());
	}

	if (!this.failed) {
	    (this.thread = new Thread(this, "DBINT")).setPriority(1);
	    this.thread.start();
	}
    }

    /**
     * reads all records from database
     */
    public final void run() {
	int n = -1;
	int n2 = 0;
	RecordStore openRecordStore = null;
	try {
	    // A record that fails to read is logged and skipped. Any other failure ends the scan, but
	    // loaded is still set below, so isLoaded also turns true after an error.
	    this.recordCount = (openRecordStore = RecordStore.openRecordStore(this.dbName, true))
		    .getSize();
	    this.bytesLoaded = 0;
	    final RecordEnumeration enumerateRecords = openRecordStore
		    .enumerateRecords(null, null, false);
	    while (enumerateRecords.hasNextElement()) {
		try {
		    n = enumerateRecords.nextRecordId();
		    final byte[] record = openRecordStore.getRecord(n);
		    // The record id goes into the waypoint so that later updates and deletes can address
		    // its record.
		    final Waypoint waypoint = new Waypoint(record, n);
		    this.index.addWaypoint(waypoint);
		    this.bytesLoaded += record.length;
		    ++n2;
		} catch (RecordStoreException e) {
		    Log.log("FAILED loading waypoint id=" + n + "!");
		    Log.log(e.toString());
		}
	    }
	    enumerateRecords.destroy();
	    openRecordStore.closeRecordStore();
	} catch (Throwable ex2) {
	    Log.log("FAILED loading waypoints!");
	    Log.log(ex2.toString());
	    closeQuietly(openRecordStore);
	}
	Log.log("waypoints loaded: " + n2);
	this.loaded = true;
    }

    /**
     * loads all records without indexing them
     */
    public final Vector loadAll() {
	// Each returned waypoint carries its record id. This also resets bytesLoaded and recordCount,
	// which getProgress reads.
	int n = -1;
	int n2 = 0;
	final Vector vector = new Vector();
	RecordStore openRecordStore = null;
	try {
	    this.recordCount = (openRecordStore = RecordStore.openRecordStore(this.dbName, true))
		    .getSize();
	    this.bytesLoaded = 0;
	    final RecordEnumeration enumerateRecords = openRecordStore
		    .enumerateRecords(null, null, false);
	    while (enumerateRecords.hasNextElement()) {
		try {
		    n = enumerateRecords.nextRecordId();
		    final byte[] record = openRecordStore.getRecord(n);
		    vector.addElement(new Waypoint(record, n));
		    this.bytesLoaded += record.length;
		    ++n2;
		} catch (RecordStoreException e) {
		    Log.log("FAILED loading waypoint id=" + n + "!");
		    Log.log(e.toString());
		}
	    }
	    enumerateRecords.destroy();
	    openRecordStore.closeRecordStore();
	} catch (Throwable ex) {
	    Log.log("FAILED loading waypoints!");
	    Log.log(ex.toString());
	    closeQuietly(openRecordStore);
	}
	Log.log("waypoints loaded: " + n2);
	return vector;
    }

    /**
     * 
     * @return true if loaded
     */
    public final boolean isLoaded() {
	return this.loaded;
    }

    /**
     * 
     * @return current loading status
     */
    public final String getProgress() {
	// Worked examples: 1 byte of 16 gives 6.25, whose length is 4, so it returns "DB 06.25 %". 125
	// of 1000 gives 12.5, whose length is under 5, so it returns "12.5" without prefix or sign. 16
	// of 16 gives "DB 100.0 %". A recordCount of 0 gives NaN, which is returned as "NaN".
	final double n;
	final String s = new StringBuffer().append(
		n = this.bytesLoaded / (double) this.recordCount * 100.0)
		.toString();
	if (n <= 10.0) {
	    if (s.length() < 4) {
		return s;
	    }
	    return "DB 0" + s.substring(0, 4) + " %";
	} else {
	    if (s.length() < 5) {
		return s;
	    }
	    return "DB " + s.substring(0, 5) + " %";
	}
    }

    /**
     * configure database functionality
     * 
     * @param enabled
     *            true if an already stored nearby waypoint is kept instead of
     *            being replaced
     * @param noWait
     *            true if saving does not wait for a decision on duplicates
     */
    public final void configure(final boolean enabled,
	    final boolean noWait) {
	this.noWait = noWait;
	this.enabled = enabled;
	this.requested = false;
	// Clearing waiting releases a saveWaypoint blocked on a duplicate. That save then reads the
	// enabled value set here.
	this.waiting = false;
    }

    /**
     * takes the pending duplicate request
     * 
     * @return true if is pending, false is not
     */
    public final boolean takePending() {
	// Returns true at most once per duplicate, because the flag is cleared on read. A new save
	// also clears it.
	if (this.requested) {
	    this.requested = false;
	    return true;
	} else {
	    return false;
	}
    }

    /**
     * 
     * @return last waypoint given for saving
     */
    public final Waypoint getCurrent() {
	return this.current;
    }

    /**
     * saves waypoint
     * 
     * @param current
     *            waypoint to save
     */
    public final void saveWaypoint(final Waypoint current) {
	if (this.deleting) {
	    Log.log("Delete shouldn't be here");
	} else {
	    this.requested = false;
	    this.current = current;
	    final PointDistance find;
	    // find looks only in the base cell of the new waypoint's geohash. A stored point at
	    // distance 1.0 or less counts as a duplicate.
	    if ((find = this.index.find(current)) != null
		    && find.distance <= 1.0f) {
		if (!this.noWait) {
		    this.requested = true;
		    this.waiting = true;
		    // waits until configure() clears the request
		    while (this.waiting) {
			try {
			    Thread.sleep(100L);
			} catch (Exception ex) {
			}
		    }
		}
		// With enabled true, the stored waypoint stays and the new one is dropped. With false, the
		// stored one is deleted and the new one inserted.
		if (this.enabled) {
		    return;
		}
		this.deleteRecord((Waypoint) find.getPoint());
	    }
	    this.insertRecord(current);
	}
    }

    /**
     * insert record into database
     * 
     * @param waypoint
     *            waypoint to be recorded
     */
    public final void insertRecord(final Waypoint waypoint) {
	if (this.deleting) {
	    Log.log("Delete shouldn't be here");
	} else {
	    // The index is updated before the store is written, so on a store failure the waypoint
	    // stays indexed with record id -1.
	    this.index.addWaypoint(waypoint);
	    RecordStore openRecordStore = null;
	    try {
		openRecordStore = RecordStore
			.openRecordStore(this.dbName, true);
		final byte[] bytes = waypoint
			.toBytes();
		// addRecord returns the new record id, which update and delete need later.
		waypoint.setRecordId(openRecordStore.addRecord(bytes,
			0, bytes.length));
		this.recordCount = openRecordStore.getNumRecords();
		openRecordStore.closeRecordStore();
	    } catch (RecordStoreException ee) {
		Log.log("FAILED adding waypoint!");
		Log.log(ee.toString());
		closeQuietly(openRecordStore);
	    }
	}
    }

    /**
     * The index is updated in every case. The store record is overwritten in place only when the
     * waypoint has a record id of 0 or more.
     */
    public final void updateRecord(final Waypoint waypoint) {
	this.index.update(waypoint);
	if (waypoint.getRecordId() >= 0) {
	    RecordStore openRecordStore = null;
	    try {
		openRecordStore = RecordStore.openRecordStore(this.dbName,
			true);
		final byte[] bytes = waypoint.toBytes();
		openRecordStore.setRecord(waypoint.getRecordId(), bytes, 0,
			bytes.length);
		openRecordStore.closeRecordStore();
	    } catch (RecordStoreException ee) {
		Log.log("FAILED saving waypoint!");
		Log.log(ee.toString());
		closeQuietly(openRecordStore);
	    }
	}
    }

    /**
     * deletes record from database
     * 
     * @param waypoint
     *            waypoint to delete
     */
    public final void deleteRecord(final Waypoint waypoint) {
	boolean remove;
	// The store is touched only when the index actually held the waypoint and it has a record id.
	// Store errors are logged, not thrown.
	if ((remove = this.index.remove(waypoint))
		&& waypoint.getRecordId() >= 0) {
	    RecordStore openRecordStore = null;
	    try {
		(openRecordStore = RecordStore.openRecordStore(this.dbName,
			true)).deleteRecord(waypoint.getRecordId());
		openRecordStore.closeRecordStore();
		return;
	    } catch (Throwable t) {
		if (openRecordStore != null) {
		    try {
			openRecordStore.closeRecordStore();
		    } catch (RecordStoreNotOpenException ex) {
		    } catch (RecordStoreException ex2) {
		    }
		}
		Log.log("FAILED deleting waypoint!");
		Log.logException(t);
	    }
	}
    }

    /**
     * Closes a store that a failure left open; TrackLog and TrackExporter use it too.
     */
    static void closeQuietly(final RecordStore recordStore) {
	if (recordStore != null) {
	    try {
		recordStore.closeRecordStore();
	    } catch (RecordStoreException ex) {
	    }
	}
    }

    /**
     * deletes database
     */
    public final void dropDatabase() {
	// While deleting is raised, saves, inserts and searches log and return. Resetting precision to
	// 2 matches a new WaypointIndex.
	this.deleting = true;
	try {
	    RecordStore.deleteRecordStore(this.dbName);
	} catch (RecordStoreException ee) {
	    Log.log("FAILED deleting database!");
	    Log.log(ee.toString());
	}
	try {
	    this.index.baseCells = new Hashtable();
	    this.index.cells = new Hashtable();
	    this.index.precision = 2;
	} catch (Exception ex) {
	    Log.log("FAILED dropping Index!");
	    Log.log(ex.toString());
	}
	this.deleting = false;
    }

    /**
     * searches for the waypoint near location
     * 
     * @param boundingBox
     *            BoundingBox to search in
     * @param location
     *            Location to compute distance from
     * @return searched waypoints with distances
     */
    public final Vector searchNear(final BoundingBox boundingBox,
	    final GeoPoint3D location) {
	// Returns null while the database is being dropped. When the index finds nothing, its empty
	// result is returned. Otherwise each hit is paired with its distance from location and sorted
	// by DistanceComparator.
	final Vector vector = new Vector();
	if (this.deleting) {
	    Log.log("Delete shouldn't be here");
	    return null;
	}
	System.out.println("In to search");
	final Vector search;
	if ((search = this.index.search(boundingBox)).size() == 0) {
	    return search;
	}
	for (int i = 0; i < search.size(); ++i) {
	    final Waypoint waypoint = (Waypoint) search.elementAt(i);
	    vector.addElement(new PointDistance(location, waypoint));
	}
	System.out.println("Sort");
	BoundingBox.sort(vector, new DistanceComparator());
	System.out.println("Out of search");
	return vector;
    }

    /**
     * searches for the waypoints near the boundingBox center
     * 
     * @param boundingBox
     *            BoundingBox to search in
     * @return searched waypoints without distances
     */
    public final Vector searchAll(final BoundingBox boundingBox) {
	// Returns the index result as it is, unsorted and without distances, or null while the
	// database is being dropped.
	if (this.deleting) {
	    Log.log("Delete shouldn't be here");
	    return null;
	} else {
	    return this.index.search(boundingBox);
	}
    }
}
